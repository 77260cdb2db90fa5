/*
 * Exercises the news page of the main screen. CheckNew ranks a downloadable version above unseen
 * news, and each news row is a button with a badge that a tap clears. Video links open in an app
 * that can handle them. A failed update download is reported and cleaned up, even after the page
 * is gone. Version entries are injected at the front of the news2 array of the sample data.
 */
package cc.readio.readiowidgetc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

public class NewsFragmentTest extends AppTest {
    private ViewGroup newsRows() {
        // The news page is page 3 of the main pager; its container holds one row per entry.
        return (ViewGroup) mainPage(common.QuoteViewingMode.qvmDaily, 3).findViewById(R.id.lytNewsContainer);
    }

    /**
     * Each row holds its button at child 0 and its badge at child 1.
     */
    private static Button button(ViewGroup rows, int i) {
        return (Button) ((ViewGroup) rows.getChildAt(i)).getChildAt(0);
    }

    private static View badge(ViewGroup rows, int i) {
        return ((ViewGroup) rows.getChildAt(i)).getChildAt(1);
    }

    private static String withVersion(String link) {
        // Prepends a version entry with value 2 that points at the given link, so it becomes row
        // 0.
        return quotesJson().replace("\"news2\":[", "\"news2\":[{\"id\":\"version\",\"title\":\"下載新版\",\"value\":\"2\",\"link\":\"" + link + "\"},");
    }

    @Test
    public void checkNewRanksANewVersionAboveUnseenNews() {
        common.writePrefsToSetJsonData(app, withVersion("http://www.quotes.example/app-2.apk"));
        // Two means a new version and one means unseen news. After the tips value is stored, the
        // news counts as seen and the result is zero.
        assertEquals(2, NewsFragment.CheckNew(app));
        common.writePrefsToSetJsonData(app, quotesJson());
        assertEquals(1, NewsFragment.CheckNew(app));
        common.writePrefsToSetNewsData(app, "{\"tips\":\"2\"}");
        assertEquals(0, NewsFragment.CheckNew(app));
    }

    @Test
    public void aTapMarksNewsSeenAndOpensYouTubeLinksInTheApp() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/VIDEO_ID"));
        ResolveInfo youtube = new ResolveInfo();
        youtube.activityInfo = new ActivityInfo();
        youtube.activityInfo.packageName = "com.example.youtube";
        youtube.activityInfo.name = "com.example.youtube.WatchActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, youtube);
        common.writePrefsToSetJsonData(app, quotesJson());
        ViewGroup rows = newsRows();

        assertEquals(3, rows.getChildCount());
        assertEquals("舊消息", button(rows, 0).getText().toString());
        assertEquals(View.GONE, badge(rows, 0).getVisibility());
        assertEquals(View.VISIBLE, badge(rows, 1).getVisibility());

        button(rows, 1).performClick();
        assertEquals(View.GONE, badge(rows, 1).getVisibility());
        // The tap stores the seen value for this entry, the same record CheckNew compares against.
        assertEquals("{\"tips\":\"2\"}", common.readPrefsToGetNewsData(app));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("com.example.youtube.WatchActivity", opened.getComponent().getClassName());

        button(rows, 2).performClick();
        assertEquals(Uri.parse("https://m.facebook.com/example.page"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void aNewVersionThatIsNotSignedLikeTheAppIsRefused() throws Exception {
        List<String> requests = new ArrayList<>();
        // The reply is not a package, so the download must be rejected and its file removed.
        HttpServer server = serve(200, "not an apk", requests);
        try {
            common.writePrefsToSetJsonData(app, withVersion("http://127.0.0.1:" + server.getAddress().getPort() + "/app-2.apk"));
            new File(common.EXTERNAL_STORAGE_FOLDER).getParentFile().mkdirs();
            ViewGroup rows = newsRows();
            assertEquals(View.VISIBLE, badge(rows, 0).getVisibility());

            // While the download runs, a progress dialog shows and the button is disabled.
            button(rows, 0).performClick();
            assertEquals(1, requests.size());
            assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
            assertFalse(button(rows, 0).isEnabled());

            idle();
            assertEquals("下載失敗！\n可能是暫時性的網路問題\n請稍後再試一次", ShadowToast.getTextOfLatestToast());
            assertFalse(new File(common.EXTERNAL_STORAGE_FOLDER + "app-2.apk").exists());
            // After the failure the button is enabled again and keeps its title.
            assertTrue(button(rows, 0).isEnabled());
            assertEquals("下載新版", button(rows, 0).getText().toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aDownloadThatEndsAfterTheNewsPageIsGoneStillTellsTheUser() throws Exception {
        HttpServer server = serve(404, "", new ArrayList<>());
        try {
            common.writePrefsToSetJsonData(app, withVersion("http://127.0.0.1:" + server.getAddress().getPort() + "/app-2.apk"));
            button(newsRows(), 0).performClick();
            FragmentManager fragments = main.getSupportFragmentManager();
            // Removes the news fragment under the tag FragmentPagerAdapter gives page 3, so the
            // download finishes with no page attached; the failure toast must still appear.
            fragments.beginTransaction().remove(fragments.findFragmentByTag("android:switcher:" + R.id.pagerMain + ":3")).commit();
            fragments.executePendingTransactions();

            idle();
            assertEquals("下載失敗！\n可能是暫時性的網路問題\n請稍後再試一次", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }
}
