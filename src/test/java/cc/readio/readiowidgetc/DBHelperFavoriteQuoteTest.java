/*
 * Drives the favourite-quote SQLite helper directly. Adding sets the preference flags that other
 * screens read, a JSON export can be imported again, and ids come back from the largest down.
 * Search covers text, author and date-like keywords, and a version 1 database is upgraded with
 * default style values.
 */
package cc.readio.readiowidgetc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

public class DBHelperFavoriteQuoteTest extends AppTest {
    /**
     * Adds an author to the inherited favourite builder, which takes only an id and text.
     */
    private static Quote favourite(String id, String text, String author) {
        Quote q = favourite(id, text);
        q.author = author;
        return q;
    }

    @Test
    public void addsExportsImportsUpdatesAndDeletes() {
        DBHelperFavoriteQuote db = new DBHelperFavoriteQuote(app);
        // Both flags are cleared first, so the assertion below proves that addQuote set them.
        common.writePrefsToSetNeedToUpdateFavoriteDb(app, false);
        common.writePrefsToSetListDirty(app, false);
        db.addQuote(favourite("2026121311", "天行健", "佚名"));
        db.addQuote(favourite("2026121401", "不積跬步", "荀子"));
        assertTrue(common.readPrefsToGetNeedToUpdateFavoriteDb(app) && common.readPrefsToGetListDirty(app));
        assertTrue(db.hasQuotes());

        String exported = db.getAllQuotesToJSON();
        db.deleteQuoteById("2026121311");
        db.deleteQuoteById("2026121401");
        assertFalse(db.hasQuotes());
        assertTrue(db.importQuotes(exported));
        // An empty keyword returns every id, ordered from the largest id down.
        assertEquals(Arrays.asList("2026121401", "2026121311"), db.getQuoteIds(""));
        // Text that is not JSON makes importQuotes return false.
        assertFalse(db.importQuotes("not json"));

        Quote q = db.existsQuoteById("2026121311");
        assertEquals(1, q.type);
        q.text_alignment = 2;
        db.updateQuote(q);
        assertEquals(2, db.existsQuoteById("2026121311").text_alignment);
        assertNull(db.existsQuoteById("none"));

        // Only the first id is stored. existsQuotesByIds fills that entry from the database and
        // marks it type 1, while the unmatched entry receives the type passed in, here 3.
        List<Quote> list = new LinkedList<>(Arrays.asList(favourite("2026121311", "", ""), favourite("other", "", "")));
        db.existsQuotesByIds(list, 3);
        assertEquals(1, list.get(0).type);
        assertEquals("天行健", list.get(0).quote);
        assertEquals(3, list.get(1).type);
    }

    @Test
    public void searchMatchesTextAuthorAndDateLikeKeywordsInIds() {
        DBHelperFavoriteQuote db = new DBHelperFavoriteQuote(app);
        db.addQuote(favourite("2026121311", "天行健", "佚名"));
        db.addQuote(favourite("2026121401", "不積跬步", "荀子"));
        db.addQuote(favourite("2026121501", "海內存知己 2026/12/13", "王勃"));

        assertEquals(Arrays.asList("2026121401"), db.getQuoteIds("荀子"));
        // A slash-separated date keyword matches the third quote's text and also the id built from
        // the same digits. Results again come in descending id order.
        assertEquals(Arrays.asList("2026121501", "2026121311"), db.getQuoteIds("2026/12/13"));
        // Too short to look like a date: ids are not searched.
        assertTrue(db.getQuoteIds("14").isEmpty());
        assertEquals("天行健", db.getQuotes("天行").get(0).quote);
    }

    @Test
    public void upgradesADatabaseOfVersionOne() {
        // Builds the old schema by hand, with a bg column and no style columns, and marks it
        // version 1 so that opening the helper runs the upgrade. The old row then reads back with
        // font size index 2, alignment 1 and an empty font.
        app.getDatabasePath("favoritequote.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("favoritequote.db"), null);
        old.execSQL("CREATE TABLE favoritequote ( id TEXT PRIMARY KEY, quote TEXT, author TEXT, _from TEXT, bg INTEGER )");
        old.execSQL("INSERT INTO favoritequote VALUES ('2015051511', '舊句子', '佚名', '', 3)");
        old.setVersion(1);
        old.close();

        Quote q = new DBHelperFavoriteQuote(app).existsQuoteById("2015051511");
        assertEquals("舊句子", q.quote);
        assertEquals(2, q.fontsize_index);
        assertEquals(1, q.text_alignment);
        assertEquals("", q.font);
    }
}
