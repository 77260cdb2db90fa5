/*
 * Drives the user guide and the main screen through Robolectric. The guide's layout changes with
 * whether a widget exists; the main screen has tabs, badges and a settings button; a developer
 * menu sits on the header; and the back key closes the screen. Intents the activities start are
 * read from their shadows rather than launched, and dialogs come from the latest AlertDialog
 * shadow.
 */
package cc.readio.readiowidgetc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class GuideAndMainTest extends AppTest {
    @After
    public void tearDown() {
        // The developer menu rewrites this static field, so it is put back after each test to keep
        // later tests on the normal source.
        common.URL_JSON_DATA = common.URL_JSON_DATA_URL;
    }

    /**
     * Reads the title of the most recent AlertDialog; it fails if no dialog has been shown.
     */
    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle().toString();
    }

    private ActivityController<MainActivity> startMain() {
        Intent intent = new Intent(app, MainActivity.class);
        // Daily mode is passed under the same extra key the guide uses when it opens the list.
        intent.putExtra("KEY_QUOTE_VIEWING_MODE", common.QuoteViewingMode.qvmDaily);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
    }

    @Test
    public void firstTimeGuideShowsQuickStartAndItsMessage() {
        // With no widget placed and no stored data, the guide shows its first-time state.
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();

        assertEquals(View.VISIBLE, guide.findViewById(R.id.txtFirstTimeMsg).getVisibility());
        assertEquals(View.INVISIBLE, guide.findViewById(R.id.txtQuoteList).getVisibility());
        assertEquals(R.drawable.tab_selected, shadowOf(guide.findViewById(R.id.txtQuickStart).getBackground()).getCreatedFromResId());
        assertNotNull(((ImageView) guide.findViewById(R.id.imgContent)).getDrawable());

        guide.findViewById(R.id.btnMore).performClick();
        Intent more = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals(Uri.parse("https://sites.google.com/site/example-widget/"), more.getData());
    }

    @Test
    public void guideWithAWidgetOpensTheListsAndSettings() {
        common.writePrefsToSetJsonData(app, quotesJson());
        common.writePrefsToSetLastUpdateDate(app, common.getTodayPrefix());
        // A placed clock widget plus data updated today makes the guide hide the first-time
        // message and show its full layout.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(ClockWidget.class, R.layout.widget_main);
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();

        assertEquals(View.GONE, guide.findViewById(R.id.txtFirstTimeMsg).getVisibility());
        assertEquals(app.getResources().getColor(R.color.gray_dk), ((TextView) guide.findViewById(R.id.txtUserGuide)).getCurrentTextColor());

        guide.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // A long click opens a device information dialog, identified here by its title.
        guide.findViewById(R.id.btnSettings).performLongClick();
        assertEquals("手機資訊", dialogTitle());

        guide.findViewById(R.id.txtQuoteList).performClick();
        Intent list = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(common.QuoteViewingMode.qvmDaily, list.getSerializableExtra("KEY_QUOTE_VIEWING_MODE"));
        // Opening the list also finishes the guide.
        assertTrue(guide.isFinishing());
    }

    @Test
    public void mainScreenMarksTabsAndBadges() {
        common.writePrefsToSetJsonData(app, quotesJson());
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        // Window focus is delivered as on a device before the tab and badge checks.
        controller.windowFocusChanged(true);

        Button tab1 = main.findViewById(R.id.tab1);
        // The current tab is disabled and drawn white. Both new-item badges start visible because
        // the stored data has not yet been looked at.
        assertFalse(tab1.isEnabled());
        assertEquals(app.getResources().getColor(R.color.white), tab1.getCurrentTextColor());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgSelectedNew).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgNewsNew).getVisibility());

        // Opening a tab clears its dirty flag, hides its badge, and enables again the tab that was
        // current.
        main.findViewById(R.id.tab4).performClick();
        assertTrue(tab1.isEnabled());
        assertFalse(main.findViewById(R.id.tab4).isEnabled());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imgNewsNew).getVisibility());
        assertFalse(common.readPrefsToGetNewsDirty(app));

        main.findViewById(R.id.tab3).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imgSelectedNew).getVisibility());
        assertFalse(common.readPrefsToGetSelectedDirty(app));

        main.findViewById(R.id.btnMainSetting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btnMainSetting).performLongClick();
        assertEquals("手機資訊", dialogTitle());
    }

    @Test
    public void developerMenuSwitchesTheSourceAndForgetsTheDate() {
        common.writePrefsToSetLastUpdateDate(app, common.getTodayPrefix());
        MainActivity main = startMain().get();
        main.findViewById(R.id.imgMainHeader).performLongClick();
        assertEquals("Developer Only", dialogTitle());

        // The first item of the developer dialog switches the data URL and clears the stored last
        // update date.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("http://www.quotes-site.example/Readlife/quotes5.json", common.URL_JSON_DATA);
        assertEquals("", common.readPrefsToGetLastUpdateDate(app));
    }

    @Test
    public void backKeyClosesAndTheStayIsLogged() {
        ActivityController<MainActivity> controller = startMain();
        assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(controller.get().isFinishing());
        // Pausing and stopping the activity writes the stay event, with param2 naming the list
        // screen.
        controller.pause().stop();

        Cursor cursor = new DBHelperAnalytics(app).getReadableDatabase().rawQuery("SELECT log_type, param2 FROM analytics", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Stay", cursor.getString(0));
        assertEquals("List", cursor.getString(1));
        cursor.close();
    }
}
