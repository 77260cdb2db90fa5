/*
 * Checks how analytics events are kept and sent. addLog stores an event; when a send succeeds, the
 * stored events follow and the table empties, while a refused send leaves them queued. A local
 * HttpServer acts as the HTTP proxy, set through the standard system properties, so requests for
 * the analytics host reach it and the test can read their absolute URLs.
 */
package cc.readio.readiowidgetc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DBHelperAnalyticsTest extends AppTest {
    private HttpServer server;

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop(0);
        }
    }

    private long storedEvents(DBHelperAnalytics analytics) {
        return DatabaseUtils.queryNumEntries(analytics.getReadableDatabase(), "analytics");
    }

    @Test
    public void storesUnsentEventsAndSendsThemOldestFirstAfterASuccess() throws Exception {
        DBHelperAnalytics analytics = new DBHelperAnalytics(app);
        analytics.addLog("Search", "甲 乙", "", "", "", "");
        assertEquals(1, storedEvents(analytics));
        // showLogs toasts one numbered line per stored event.
        analytics.showLogs();
        assertEquals("(1)Search\n", ShadowToast.getTextOfLatestToast());

        // Inserted straight into the table with an older log_time, so it sorts before the event
        // stored above.
        ContentValues older = new ContentValues();
        older.put("device_id", "x");
        older.put("log_time", "20000101000000");
        older.put("app_ver", "1.0");
        older.put("log_type", "Backup");
        analytics.getWritableDatabase().insert("analytics", null, older);

        List<String> requests = new ArrayList<>();
        server = serve(200, "[OK]", requests);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        analytics.addLog("Restore", "", "", "", "", "");

        // Three requests arrive: the new event first, then the stored ones oldest first.
        // Parameters are form-encoded as UTF-8, so the space becomes a plus sign.
        assertEquals(3, requests.size());
        assertTrue(requests.get(0), requests.get(0).startsWith("http://analytics.example/AnalyticsLog.php?device_id="));
        assertTrue(requests.get(0).contains("log_type=Restore"));
        assertTrue(requests.get(1).contains("log_type=Backup"));
        assertTrue(requests.get(2).contains("log_type=Search&param1=%E7%94%B2+%E4%B9%99"));
        assertEquals(0, storedEvents(analytics));

        // All stored events went through, so numbering starts again.
        System.clearProperty("http.proxyHost");
        // Without the proxy the send does not reach the server, so this event is stored, and the
        // toast numbers it from one again.
        analytics.addLog("Stay", "1", "List", "", "", "");
        analytics.showLogs();
        assertEquals("(1)Stay\n", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsEventsTheServerDoesNotAccept() throws Exception {
        DBHelperAnalytics analytics = new DBHelperAnalytics(app);
        // A 500 reply counts as failure, so the event stays in the table.
        server = serve(500, "", new ArrayList<>());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        analytics.addLog("QuoteShare", "", "", "", "", "");
        assertEquals(1, storedEvents(analytics));
    }
}
