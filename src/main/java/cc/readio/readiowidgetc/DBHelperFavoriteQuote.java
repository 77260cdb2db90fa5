/*
 * Stores the quotes a user marks as favorite in a SQLite table keyed by a text id. Adding,
 * deleting and importing write rows, then set two preference flags through common; add and delete
 * also log a "QuoteFavorite" analytics event. Lookups turn rows into Quote objects and tag them as
 * favorites, and keyword search matches quote, author and source text, plus the id when the
 * keyword is digits with slashes. Schema upgrades add one version's columns at a time in one
 * transaction. Most methods open and close their own database handle per call.
 */
package cc.readio.readiowidgetc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

public class DBHelperFavoriteQuote extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "favoritequote.db";
    /**
     * Each increase needs a matching case in onUpgrade; onCreate alone builds the full current
     * schema.
     */
    private static final int DATABASE_VERSION = 8;

    private static final String TABLE_NAME = "favoritequote";

    /**
     * Used for the preference flags and to create the analytics helper.
     */
    private Context context;

    public DBHelperFavoriteQuote(Context c) {
        super(c, DATABASE_NAME, null, DATABASE_VERSION);
        context = c;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is TEXT PRIMARY KEY, so inserting an id already stored fails; SQLiteDatabase.insert
        // reports that by returning -1, not by throwing.
        String strTableCreate = "CREATE TABLE "+TABLE_NAME+" ( " +
                "id TEXT PRIMARY KEY, "+
                "quote TEXT, "+
                "author TEXT, "+
                "_from TEXT, "+
                "bg INTEGER, " +
                "quote_ypos INTEGER DEFAULT -1, "+
                "author_ypos INTEGER DEFAULT -1, "+
                "fontsize_index INTEGER DEFAULT 2, "+
                "text_config INTEGER DEFAULT 0, "+
                "text_alignment INTEGER DEFAULT 1, "+
                "custom_bg TEXT DEFAULT '', "+
                "voice INTEGER DEFAULT 0, "+
                "link TEXT DEFAULT '', "+
                "font TEXT DEFAULT '' )";
        db.execSQL(strTableCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The switch starts at the old version and falls through every later case, so upgrading
        // from 3 adds text_alignment, custom_bg, voice, link and font in that order.
        if(newVersion>oldVersion) {
            db.beginTransaction();
            try {
                // 如果新版本高於原版本，則更新DataBase的內容
                switch (oldVersion) {
                    // 若舊版本為1
                    case 1:
                        try {
                            // 新增 quote_ypos INTEGER DEFAULT -1 欄位
                            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN quote_ypos INTEGER DEFAULT -1", TABLE_NAME));
                            // 新增 author_ypos INTEGER DEFAULT -1 欄位
                            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN author_ypos INTEGER DEFAULT -1", TABLE_NAME));
                            // 新增 fontsize_index INTEGER DEFAULT 2 欄位
                            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN fontsize_index INTEGER DEFAULT 2", TABLE_NAME));
                        } catch(Exception ex) {
                            // A failed ALTER leaves the switch before the commit in case 7, so
                            // endTransaction rolls back every column added in this run.
                            break;
                        }
                    // 若舊版本為2
                    case 2:
                        try {
                            // 新增 text_config INTEGER DEFAULT 0 欄位
                            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN text_config INTEGER DEFAULT 0", TABLE_NAME));
                        } catch(Exception ex) {
                            break;
                        }
                    case 3:
                        try {
                            // 新增 text_alignment INTEGER DEFAULT 1 欄位
                            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN text_alignment INTEGER DEFAULT 1", TABLE_NAME));
                        } catch(Exception ex) {
                            break;
                        }
                    case 4:
                        try {
                            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN custom_bg TEXT DEFAULT ''", TABLE_NAME));
                        } catch(Exception ex) {
                            break;
                        }
                    case 5:
                        try {
                            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN voice INTEGER DEFAULT 0", TABLE_NAME));
                        } catch(Exception ex) {
                            break;
                        }
                    case 6:
                        try {
                            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN link TEXT DEFAULT ''", TABLE_NAME));
                        } catch(Exception ex) {
                            break;
                        }
                    case 7:
                        try {
                            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN font TEXT DEFAULT ''", TABLE_NAME));
                            // Reached only after every ALTER this upgrade needed has succeeded; it
                            // is the single commit point.
                            db.setTransactionSuccessful();
                        } catch(Exception ex) {
                            break;
                        }

                }
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * The flags and the analytics event are written even when the insert is refused for a
     * duplicate id.
     */
    public void addQuote(Quote q)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = q.toContentValues();
        db.insert(TABLE_NAME, null, values);
        db.close();
        common.writePrefsToSetNeedToUpdateFavoriteDb(context, true);
        common.writePrefsToSetListDirty(context, true);
        DBHelperAnalytics dbAnalytics = new DBHelperAnalytics(context);
        dbAnalytics.addLog("QuoteFavorite", "Add", q.id, "", "", "");
    }



    /**
     * Parses quotes listed under "FavoriteQuotes" and inserts them one by one; returns false only
     * when parsing yields null or an insert throws.
     */
    public boolean importQuotes(String fq_json)
    {
        SQLiteDatabase db = getWritableDatabase();
        List<Quote> Quotes = common.jsonToQuotes("FavoriteQuotes", fq_json);

        if(Quotes == null)
            return false;

        boolean bResult = true;
        try {
            for(int i = 0; i < Quotes.size(); i++)
            {
                ContentValues values = Quotes.get(i).toContentValues();
                // A duplicate id returns -1 here without throwing, so that quote is skipped and
                // the result stays true.
                db.insert(TABLE_NAME, null, values);
            }

        } catch (Exception e) {
            e.printStackTrace();
            bResult = false;
        } finally {
            db.close();
        }
        // Set even when an insert threw, so readers refresh either way.
        common.writePrefsToSetNeedToUpdateFavoriteDb(context, true);
        common.writePrefsToSetListDirty(context, true);
        return bResult;
    }

    /**
     * Export counterpart of importQuotes: every row in ascending id order, tagged as favorite and
     * wrapped under "FavoriteQuotes".
     */
    public String getAllQuotesToJSON()
    {
        List<Quote> mQuotes = new LinkedList<Quote>();
        String query = "SELECT * FROM "+TABLE_NAME+" ORDER BY id";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                Quote quote = new Quote(cursor);
                quote.type = common.QUOTE_TYPE_FAVORITE;
                mQuotes.add(quote);
            } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return common.quotesToJSON("FavoriteQuotes", mQuotes);
    }


    /**
     * An empty keyword returns every row; keyword must be non-null, since its length is read
     * first.
     */
    public List<Quote> getQuotes(String keyWord)
    {
        List<Quote> mQuotes = new LinkedList<Quote>();
        String whereClause = "";
        List<String> args = new LinkedList<String>();
        if(keyWord.length()>0) {
            // The keyword is bound as a parameter, but "%" or "_" inside it still act as LIKE
            // wildcards.
            String likeArg = "%" + keyWord + "%";
            whereClause = " WHERE quote LIKE ? OR author LIKE ? OR _from LIKE ?";
            args.add(likeArg);
            args.add(likeArg);
            args.add(likeArg);
            // Needs at least three digits with optional slashes, so "12/34/56" also searches id
            // LIKE "%123456%", while "12" does not.
            if(keyWord.matches("[0-9]+[/]*[0-9]+[/]*[0-9]+")) { // 含斜線之數字字串
                whereClause+= " OR id LIKE ?";
                args.add("%" + keyWord.replace("/", "") + "%");
            }
        }
        // Newest ids first, in the same order as getQuoteIds.
        String query = "SELECT * FROM "+TABLE_NAME+whereClause+" ORDER BY id DESC";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, args.toArray(new String[0]));
        if (cursor.moveToFirst()) {
            do {
                Quote quote = new Quote(cursor);
                quote.type = common.QUOTE_TYPE_FAVORITE;
                mQuotes.add(quote);
            } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return mQuotes;
    }
    /**
     * Uses the same filter as getQuotes but reads only ids, so both must change together to keep
     * their results matching.
     */
    public List<String> getQuoteIds(String keyWord)
    {
        List<String> lstIds = new LinkedList<String>();
        String whereClause = "";
        List<String> args = new LinkedList<String>();
        if(keyWord.length()>0) {
            String likeArg = "%" + keyWord + "%";
            whereClause = " WHERE quote LIKE ? OR author LIKE ? OR _from LIKE ?";
            args.add(likeArg);
            args.add(likeArg);
            args.add(likeArg);
            if(keyWord.matches("[0-9]+[/]*[0-9]+[/]*[0-9]+")) { // 含斜線之數字字串
                whereClause+= " OR id LIKE ?";
                args.add("%" + keyWord.replace("/", "") + "%");
            }
        }
        String query = "SELECT id FROM "+TABLE_NAME+whereClause+" ORDER BY id DESC";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, args.toArray(new String[0]));
        if (cursor.moveToFirst()) {
            do {
                lstIds.add(cursor.getString(cursor.getColumnIndex("id")));
            } while(cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return lstIds;
    }

    /**
     * True when the table has at least one row.
     */
    public boolean hasQuotes()
    {
        String query = "SELECT count(*) FROM "+TABLE_NAME;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        int cnt = 0;
        if (cursor.moveToFirst()) {
            cnt = cursor.getInt(0);
            cursor.close();
        }
        return cnt>0?true:false;
    }

    /**
     * Deleting an id that is not stored removes nothing, but the flags and the "Remove" event are
     * still written.
     */
    public void deleteQuoteById(String id)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME,
                "id = ?",
                new String[] { id });
        db.close();

        common.writePrefsToSetNeedToUpdateFavoriteDb(context, true);
        common.writePrefsToSetListDirty(context, true);

        DBHelperAnalytics dbAnalytics = new DBHelperAnalytics(context);
        dbAnalytics.addLog("QuoteFavorite", "Remove", id, "", "", "");
    }
    /**
     * Overwrites every column from the quote where the id matches; no match changes nothing, and
     * no flags are set here.
     */
    public void updateQuote(Quote q) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = q.toContentValues();

        db.update(TABLE_NAME,

                values, // column/value

                "id = ?", // selections

                new String[] { q.id }); // selection args

        db.close();
    }
    /**
     * Returns the stored quote tagged as favorite, or null when the id is not in the table.
     */
    public Quote existsQuoteById(String id) {
        String query = "SELECT * FROM "+TABLE_NAME+" WHERE id = ?";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(id) });
        Quote quote = null;
        if (cursor.moveToFirst()) {
            quote = new Quote(cursor);
            quote.type = common.QUOTE_TYPE_FAVORITE;
        }
        cursor.close();
        db.close();
        return quote;
    }

    /**
     * Works in place: every element first gets defaultQuoteType, then one query with an "id = ?"
     * test per element finds the stored ones. For [a, b, c] with only b stored, a and c keep their
     * objects with the default type and b is replaced by the database copy tagged as favorite.
     */
    public void existsQuotesByIds(List<Quote> quotes, int defaultQuoteType) {
        if (quotes == null || quotes.size() == 0)
            return;
        // %S upper-cases the table name, which SQLite matches without regard to case.
        String query = String.format("SELECT * FROM %S", TABLE_NAME);
        String[] args = new String[quotes.size()];
        int i = 0;
        Quote q = null;
        for (i = 0; i < quotes.size(); i++) {
            q = quotes.get(i);
            q.type = defaultQuoteType; // 修改type內容
            quotes.set(i, q);
            if (i == 0)
                query += String.format(" WHERE %s = ?", "id");
            else
                query += String.format(" OR %s = ?", "id");
            args[i] = String.valueOf(quotes.get(i).id);
        }

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, args);

        if (cursor.moveToFirst()) {
            do {
                Quote fq = new Quote(cursor);
                for (i = 0; i < quotes.size(); i++) {
                    if (quotes.get(i).id.equals(fq.id)) {
                        fq.type = common.QUOTE_TYPE_FAVORITE;
                        quotes.set(i, fq);
                        // With duplicate ids in the list, only the first one is replaced.
                        break;
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }
    /**
     * Returns how many favorites use this custom background, 0 when none do, not just whether one
     * exists.
     */
    public int existsQuoteByCustomBg(String customBg) {
        String query = "SELECT count(*) FROM "+TABLE_NAME+" WHERE custom_bg = ?";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(customBg) });
        int cnt = 0;
        if (cursor.moveToFirst())
            cnt = cursor.getInt(0);
        cursor.close();
        return cnt;
    }
}
