/*
 * Exercises the shared helpers of the common class: which stored quotes count as today's, how
 * quotes survive the JSON, Bundle and database round trips, small model types and display texts,
 * and the zip backup format. Each test writes its input through the same preference setters the
 * app uses and reads it back through the public getters. The assertions therefore pin the format
 * these helpers agree on, not any storage detail.
 */
package cc.readio.readiowidgetc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;

public class CommonTest extends AppTest {
    /**
     * Joins quote ids with single spaces so a whole list can be compared in one assertion; an
     * empty list gives an empty string because of the final trim.
     */
    private static String ids(List<Quote> quotes) {
        StringBuilder sb = new StringBuilder();
        for (Quote q : quotes) {
            sb.append(q.id).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void todaysQuotesFollowTheHalfOfTheDay() {
        assertEquals(day(0), common.getTodayPrefix());
        // The built-in sample is an earlier day, which stands in for today.
        assertEquals(1, common.getTodayQuotes(app, false).size());

        // Once the sample data is stored, only one of today's quotes comes back: the one whose
        // suffix matches the current half of the day, as currentQuoteId computes it. Selected
        // quotes keep their order in the data and come back typed 3.
        common.writePrefsToSetJsonData(app, quotesJson());
        assertEquals(currentQuoteId(), ids(common.getTodayQuotes(app, false)));
        assertTrue(common.isThereTodayQuote(app));
        assertEquals("2026110111 2026110211", ids(common.getSelectedQuotes(app)));
        assertEquals(3, common.getSelectedQuotes(app).get(0).type);
    }

    @Test
    public void withoutTodayTheLatestEarlierDayIsUsed() {
        // The last two characters of the current id pick the half, one of the two suffixes each
        // day below carries. The days are five and two days back and three ahead. The newest day
        // not after today wins, so the expected id is the day two back plus that suffix.
        // isThereTodayQuote stays false because that day is not today.
        String half = currentQuoteId().substring(currentQuoteId().length() - 2);
        common.writePrefsToSetJsonData(app, "{\"quotes\":["
                + "{\"date\":\"" + day(-5) + "\",\"data\":[" + quote(day(-5) + "01", "", "", "") + "," + quote(day(-5) + "11", "", "", "") + "]},"
                + "{\"date\":\"" + day(-2) + "\",\"data\":[" + quote(day(-2) + "01", "", "", "") + "," + quote(day(-2) + "11", "", "", "") + "]},"
                + "{\"date\":\"" + day(3) + "\",\"data\":[" + quote(day(3) + "01", "", "", "") + "," + quote(day(3) + "11", "", "", "") + "]}]}");
        assertEquals(day(-2) + half, ids(common.getTodayQuotes(app, false)));
        assertFalse(common.isThereTodayQuote(app));

        // Nothing before today: nothing to show.
        common.writePrefsToSetJsonData(app, "{\"quotes\":[{\"date\":\"" + day(3) + "\",\"data\":[" + quote(day(3) + "01", "", "", "") + "]}]}");
        assertTrue(common.getTodayQuotes(app, false).isEmpty());
    }

    @Test
    public void quotesSurviveJsonCursorAndBundle() throws Exception {
        // The JSON literal holds an escaped quote pair, a newline and a trailing backslash, and
        // the next assertions check that they decode to real characters. The extra voice and
        // alignment fields make the round trips carry more than id and text.
        Quote q = new Quote(new JSONObject(quote("2026121311", "說\\\"好\\\"\\n第二行\\\\", "佚名", ",\"voice\":\"true\",\"text_alignment\":\"2\"")));
        q.type = 1;
        // A default Quote rides along to show that an empty entry survives encoding and still
        // counts as an element.
        List<Quote> back = common.jsonToQuotes("LastQuotes", common.quotesToJSON("LastQuotes", Arrays.asList(q, new Quote())));
        assertEquals(2, back.size());
        assertEquals("說\"好\"\n第二行\\", back.get(0).quote);
        assertEquals(q.toJSON(), back.get(0).toJSON());
        assertEquals(q.toJSON(), new Quote(q.toBundle()).toJSON());
        // A null list encodes to an empty string, and an empty string decodes to null rather than
        // an empty list, so callers must check for null.
        assertEquals("", common.quotesToJSON("LastQuotes", null));
        assertNull(common.jsonToQuotes("LastQuotes", ""));

        DBHelperFavoriteQuote db = new DBHelperFavoriteQuote(app);
        db.addQuote(q);
        assertEquals(q.toJSON(), db.existsQuoteById("2026121311").toJSON());

        // A missing link field reads back as an empty string, not null.
        BgInfo bgInfo = new BgInfo(new JSONObject("{\"id\":7,\"text\":\"底圖\"}"));
        assertEquals(7, bgInfo.id);
        assertEquals("", bgInfo.link);
        // The last constructor argument does not appear in the string form.
        assertEquals("Banner [id=1, icon=a.png, icongroup=2, link=http://x]", new Banner("1", "a.png", 2, "http://x", "p").toString());
        assertEquals("Selected", common.getQuoteTypeDisplayText(common.QUOTE_TYPE_SELECTED));
        assertEquals("Custom", common.getQuoteViewingModeDisplayText(common.QuoteViewingMode.qvmCustom));
    }

    @Test
    public void zipAndUnzipKeepEntriesInsideTheTarget() throws Exception {
        File source = new File(app.getFilesDir(), "src/");
        new File(source, "mybg").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(source, "mybg/a.png"));
        out.write(1);
        out.close();
        File zip = new File(app.getFilesDir(), "backup.zbk");
        // Entry names are relative to the source folder, which is passed with a trailing slash so
        // the two strings join into a full path.
        assertTrue(common.ZipFiles(source.getPath() + "/", new String[]{"mybg/a.png"}, zip.getPath()));

        File target = new File(app.getFilesDir(), "target");
        assertTrue(common.UnzipFiles(target.getPath() + "/", zip.getPath()));
        assertEquals(1, new File(target, "mybg/a.png").length());

        // An entry whose name begins with a parent step would resolve outside the target;
        // UnzipFiles must return false and leave no file one level up.
        File evil = new File(app.getFilesDir(), "evil.zbk");
        ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(evil));
        zout.putNextEntry(new ZipEntry("../outside.txt"));
        zout.write(1);
        zout.close();
        assertFalse(common.UnzipFiles(target.getPath() + "/", evil.getPath()));
        assertFalse(new File(app.getFilesDir(), "outside.txt").exists());
    }
}
