/*
 * Drives ClockWidget through Robolectric. placeWidget has the widget manager create a widget,
 * which calls onUpdate, then idles and returns the drawn view. Later updates come from firing the
 * alarm that onUpdate scheduled in the shadow AlarmManager. Downloads go to a local server whose
 * URL replaces common.URL_JSON_DATA; tearDown puts the URL back and stops the server so tests do
 * not affect each other.
 */
package cc.readio.readiowidgetc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class ClockWidgetTest extends AppTest {
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    @After
    public void tearDown() {
        common.URL_JSON_DATA = common.URL_JSON_DATA_URL;
        if (server != null) {
            server.stop(0);
        }
    }

    private View placeWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget inflates the layout and calls onUpdate for the new id.
        int id = widgets.createWidget(ClockWidget.class, R.layout.widget_main);
        idle();
        return widgets.getViewFor(id);
    }

    private String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private void serveQuotes(int status, String body) throws Exception {
        server = serve(status, body, requests);
        // The server answers any path, and the request list records each call.
        common.URL_JSON_DATA = "http://127.0.0.1:" + server.getAddress().getPort() + "/quotes5.json";
    }

    @Test
    public void showsClockAndQuoteAndOpensTheQuoteList() throws Exception {
        common.writePrefsToSetJsonData(app, quotesJson());
        common.writePrefsToSetRotationConfig(app, 0);
        View widget = placeWidget();

        assertTrue(text(widget, R.id.Time).matches("\\d{1,2}:\\d\\d"));
        assertEquals(Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM", text(widget, R.id.AmPm));
        assertTrue(text(widget, R.id.txtQuote).startsWith(common.getTodayQuotes(app, false).get(0).quote));
        assertEquals(app.getResources().getColor(R.color.white), ((TextView) widget.findViewById(R.id.txtQuote)).getCurrentTextColor());

        widget.findViewById(R.id.txtQuote).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(common.QuoteViewingMode.qvmDaily, started.getSerializableExtra("KEY_QUOTE_VIEWING_MODE"));
        // The tap sends the id of the quote that currentQuoteId expects for this hour.
        assertEquals(currentQuoteId(), started.getStringExtra("KEY_QUOTE_ID"));
    }

    @Test
    public void twentyFourHourClockInBlack() {
        common.writePrefsToSetClockSetting(app, 1);
        common.writePrefsToSetDesktopConfig(app, 1);
        View widget = placeWidget();

        assertTrue(text(widget, R.id.Time).matches("\\d\\d:\\d\\d"));
        assertEquals(View.GONE, widget.findViewById(R.id.AmPm).getVisibility());
        assertEquals(app.getResources().getColor(R.color.black), ((TextView) widget.findViewById(R.id.Time)).getCurrentTextColor());
    }

    @Test
    public void rotatesFavouritesAtTheChosenSpeedAndSeesNewOnes() {
        common.writePrefsToSetRotationConfig(app, 1);
        common.writePrefsToSetRotationSpeed(app, 1);
        DBHelperFavoriteQuote db = new DBHelperFavoriteQuote(app);
        db.addQuote(favourite("2026010111", "收藏一"));
        View widget = placeWidget();
        assertTrue(text(widget, R.id.txtQuote).startsWith("收藏一"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        long step = next.getTriggerAtMs() - System.currentTimeMillis();
        // Speed 1 is 15 seconds, so the alarm lies at most 15000 ms ahead; a little time passes
        // before it is read, hence the lower bound.
        assertTrue("step " + step, step > 14000 && step <= 15000);

        // Added after the first draw; the test relies on addQuote making getRotationQuotes read
        // the favourites again.
        db.addQuote(favourite("2026010211", "收藏二"));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // quoteIndex is static and shared with earlier tests, so the starting quote is
            // unknown; two updates over two favourites must still show both.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            idle();
            shown.add(text(widget, R.id.txtQuote).split("\n")[0]);
        }
        assertTrue(shown.toString(), shown.contains("收藏一") && shown.contains("收藏二"));
    }

    @Test
    public void downloadsTheDataOnceADay() throws Exception {
        serveQuotes(200, quotesJson());
        // The dirty flags are cleared first, so the check below proves the download raised them.
        common.writePrefsToSetListDirty(app, false);
        common.writePrefsToSetSelectedDirty(app, false);
        common.writePrefsToSetNewsDirty(app, false);
        common.writePrefsToSetRotationConfig(app, 0);
        View widget = placeWidget();

        assertEquals(1, requests.size());
        // The stored text is the body plus the newline added after its last line.
        assertEquals(quotesJson() + "\n", common.readPrefsToGetJsonData(app));
        assertEquals(common.getTodayPrefix(), common.readPrefsToGetLastUpdateDate(app));
        assertTrue(common.readPrefsToGetListDirty(app) && common.readPrefsToGetSelectedDirty(app) && common.readPrefsToGetNewsDirty(app));
        assertTrue(text(widget, R.id.txtQuote).startsWith(common.getTodayQuotes(app, false).get(0).quote));

        // Downloaded today: the next update does not ask again.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm-driven update finds today's date and makes no request.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        assertEquals(1, requests.size());
    }

    @Test
    public void failedDownloadKeepsTheOldData() throws Exception {
        // The first answer has no "quotes" key, so it is not stored and the date stays; the data
        // is written directly instead.
        serveQuotes(200, "{\"news2\":[]}");
        common.writePrefsToSetJsonData(app, quotesJson());
        placeWidget();
        server.stop(0);
        // The 404 gives doInBackground nothing to return, so nothing is stored.
        serveQuotes(404, "");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();

        assertEquals(quotesJson(), common.readPrefsToGetJsonData(app));
        // Neither answer was stored, so the date keeps the value the prefs held before.
        assertEquals("20150515", common.readPrefsToGetLastUpdateDate(app));
        // The date never became today, so the alarm-driven update asked again.
        assertEquals(2, requests.size());
    }
}
