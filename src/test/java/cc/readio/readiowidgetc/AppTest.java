/*
 * Base for the Robolectric tests. Before each test, setUpApp gets the application, makes AsyncTask
 * background work run inline and clears the new-user flag. idle runs what is queued on the main
 * looper, which delivers posted task results and widget redraws. The static helpers build quote
 * JSON in the form the app stores, give the quote id expected for the current hour, and start a
 * local HTTP server whose requests a test can count.
 */
package cc.readio.readiowidgetc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests share: the app, background tasks run inline, the quote data the app stores, and
 * a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected MainActivity main;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // AsyncTask background work runs inline on the calling thread, so a download ends during
        // execute; results delivered through the main looper appear after idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        common.writePrefsToSetNewUser(app, false);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the main screen in a viewing mode and gives the view of the pager's page. */
    protected View mainPage(common.QuoteViewingMode mode, int position) {
        Intent intent = new Intent(app, MainActivity.class);
        intent.putExtra("KEY_QUOTE_VIEWING_MODE", mode);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        idle();
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so the page
        // is found by that tag.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerMain + ":" + position).getView();
    }

    protected static Quote favourite(String id, String text) {
        // Only id and text are set; the other fields keep Quote's defaults.
        Quote q = new Quote();
        q.id = id;
        q.quote = text;
        return q;
    }

    /** yyyyMMdd of today plus offset days. */
    protected static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        // Example: offset -1 gives yesterday's date as eight digits.
        return android.text.format.DateFormat.format("yyyyMMdd", c).toString();
    }

    protected static String quote(String id, String text, String author, String more) {
        // Values go in unescaped, so they must hold no quote marks or backslashes; more must start
        // with a comma to add fields.
        return "{\"id\":\"" + id + "\",\"quote\":\"" + text + "\",\"author\":\"" + author
                + "\",\"from\":\"\",\"bg\":\"3\"" + more + "}";
    }

    /** Yesterday and today with a quote for each half of the day, two selected quotes, news. */
    protected static String quotesJson() {
        // Quote ids are the day followed by 01 or 11; today's 01 quote has a voice, today's 11
        // quote has a link, and background 3 has bginfo.
        return "{\"quotes\":["
                + "{\"date\":\"" + day(-1) + "\",\"data\":[" + quote(day(-1) + "01", "昨夜", "甲", "") + ","
                + quote(day(-1) + "11", "昨日", "乙", "") + "]},"
                + "{\"date\":\"" + day(0) + "\",\"data\":[" + quote(day(0) + "01", "今夜", "丙", ",\"voice\":\"true\"") + ","
                + quote(day(0) + "11", "今日", "丁", ",\"link\":\"http://www.quotes.example/today\"") + "]}],"
                + "\"selected_quotes\":[" + quote("2026110111", "精選一", "戊", "") + ","
                + quote("2026110211", "精選二", "己", "") + "],"
                + "\"news2\":[{\"id\":\"seen\",\"title\":\"舊消息\",\"value\":\"0\",\"link\":\"http://www.quotes.example/old\"},"
                + "{\"id\":\"tips\",\"title\":\"新消息\",\"value\":\"2\",\"link\":\"https://youtu.be/VIDEO_ID\"}],"
                + "\"bginfo\":[{\"id\":3,\"text\":\"底圖三\",\"link\":\"http://www.quotes.example/bg3\"}]}";
    }

    /** The id that getTodayQuotes gives for quotesJson at this hour. */
    protected static String currentQuoteId() {
        // Example: at hour 3 the id is yesterday plus 01, at hour 10 today plus 11, and at hour 20
        // today plus 01.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour < 6) {
            return day(-1) + "01";
        }
        return day(0) + (hour < 18 ? "11" : "01");
    }

    /** A server on 127.0.0.1 that answers every request with status and body, noting its URI. */
    protected static HttpServer serve(int status, String body, List<String> requests) throws IOException {
        // Port 0 takes a free port, which callers read from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, which covers an empty body such as the 404 answer.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
