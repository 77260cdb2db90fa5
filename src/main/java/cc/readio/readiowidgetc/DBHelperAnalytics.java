/*
 * Records analytics events and delivers them to a server, keeping the ones that could not be sent
 * in a local SQLite table. addLog stamps an event with device serial, local time and app version,
 * then hands it to a background task that sends it as a GET query string. When the server's reply
 * contains "[ok]", the task also resends every queued row and deletes those the server accepts.
 * When it does not, the new event is inserted into the table for a later attempt. showLogs lists
 * the queued rows in a Toast, and the nested log type reads the outer helper's context to find the
 * app version.
 */
package cc.readio.readiowidgetc;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DBHelperAnalytics extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "analytics.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NAME = "analytics";
    /**
     * Used by showLogs for the Toast and by AnalyticsLog to look up the package version name.
     */
    private Context context;

    public DBHelperAnalytics(Context c) {
        super(c, DATABASE_NAME, null, DATABASE_VERSION);
        context = c;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // sn is the autoincrement key that rows are deleted by once sent; the param columns
        // default to '' when a value is left out.
        String strTableCreate = "CREATE TABLE "+TABLE_NAME+" ( " +
                "sn INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "device_id TEXT NOT NULL, "+
                "log_time TEXT NOT NULL, "+
                "app_ver TEXT NOT NULL, "+
                "log_type TEXT NOT NULL, "+
                "param1 TEXT DEFAULT '', "+
                "param2 TEXT DEFAULT '', "+
                "param3 TEXT DEFAULT '', "+
                "param4 TEXT DEFAULT '', "+
                "param5 TEXT DEFAULT '' )";
        db.execSQL(strTableCreate);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The transaction is opened and closed with nothing in it, so an upgrade leaves the table
        // in its version-1 layout.
        if(newVersion>oldVersion) {
            db.beginTransaction();
            db.endTransaction();
        }
    }

    /**
     * Returns at once; the send and any insert or delete run on the task's background thread.
     */
    public void addLog(String log_type, String param1, String param2, String param3, String param4, String param5)
    {
        AnalyticsLog analyticsLog = new AnalyticsLog(log_type, param1, param2, param3, param4, param5);
        new AsyncPostLogToServer(this, analyticsLog).execute();
    }

    /**
     * Reads every queued row oldest first and shows one "(sn)log_type" line per row, for example
     * "(3)QuoteFavorite"; an empty table gives an empty Toast.
     */
    public void showLogs()
    {
        String msg = "";
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT * FROM "+TABLE_NAME+" ORDER BY log_time";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                AnalyticsLog analyticsLog = new AnalyticsLog(cursor);
                msg += String.format("(%d)%s\n", analyticsLog.sn, analyticsLog.log_type);
            } while(cursor.moveToNext());
        }
        cursor.close();
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
    /**
     * Sends one new log and, on success, flushes the queue; holds the helper so it can open the
     * database off the UI thread.
     */
    private class AsyncPostLogToServer extends AsyncTask<Void, Void, Void>
    {
        DBHelperAnalytics dbHelper;
        AnalyticsLog log;

        public AsyncPostLogToServer(DBHelperAnalytics _dbHelper, AnalyticsLog _log)
        {
            dbHelper = _dbHelper;
            log = _log;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns the response body with its line breaks dropped, because readLine strips them and
         * lines are appended without separators, or null on a non-200 status or any exception.
         */
        private String httpHelper(AnalyticsLog anlyLog)
        {
            String result = null;
            // The params string already starts with "?", so it is appended straight to the path.
            String strParams = anlyLog.toUrlParams();
            try {
                URL theUrl = new URL("http://analytics.example/AnalyticsLog.php" + strParams);
                HttpURLConnection connection = (HttpURLConnection)theUrl.openConnection();

                connection.setRequestProperty("Accept-Charset", "UTF-8");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                // A connect that takes longer than 5000 ms throws, which the catch turns into a
                // null result.
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    StringBuilder sb = new StringBuilder();

                    BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(bis, "UTF-8"));
                    String line = null;
                    while((line = reader.readLine()) != null)
                        sb.append(line);
                    bis.close();
                    result = sb.toString();
                }

                connection.disconnect();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The database is opened before the network call and closed at the end of both
            // branches.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String result = null;

            result = httpHelper(log);
            // The check is case-insensitive and matches anywhere in the body, so "Done [OK]"
            // counts as success; a null result means failure.
            if(result != null && result.toLowerCase().contains("[ok]")) {
                /*
                 * 無需新增到資料庫
                 * 檢查資料表，有記錄則嘗試將它發送至伺服器
                 * 發送成功則將記錄從資料表刪除
                 * */
                List<Integer> removedList = new ArrayList<Integer>();
                // Queued rows are resent oldest first, one request each.
                String query = "SELECT * FROM "+TABLE_NAME+" ORDER BY log_time";
                Cursor cursor = db.rawQuery(query, null);

                // The count is taken before any delete so it can be compared with the number of
                // accepted rows.
                int cnt = cursor.getCount();
                if (cursor.moveToFirst()) {
                    do {
                        AnalyticsLog anlytLog = new AnalyticsLog(cursor);
                        String rslt = httpHelper(anlytLog);
                        // A row that is refused stays queued and is only retried after a later new
                        // event is accepted.
                        if(rslt != null && rslt.toLowerCase().contains("[ok]")) {
                            // Record removedList to delete later
                            removedList.add(anlytLog.sn);
                        }
                    } while(cursor.moveToNext());
                }
                cursor.close();

                // Deletes run after the cursor is closed, so the table is not changed while the
                // query is still being read.
                for(int i=0;i<removedList.size();i++)
                {
                    // 本方法需在非UI Thread內執行
                    db.delete(TABLE_NAME,
                            "sn = "+removedList.get(i).toString(), null);
                }
                // Only when the queue held rows and all of them were accepted: 3 sent and 3 ok
                // clears the sequence so sn starts again at 1, while 3 sent and 2 ok keeps it so
                // new sn values follow the remaining row.
                if(cnt > 0 && cnt==removedList.size())
                {
                    // Reset table id if all records will be removed
                    String strSql = String.format("DELETE FROM sqlite_sequence WHERE name = '%s'",
                            TABLE_NAME);
                    db.execSQL(strSql);
                }
            }
            else
            {
                // The event keeps the log_time taken when it was created, so a later resend
                // reports when it happened, not when it was sent.
                ContentValues values = log.toContentValues();
                db.insert(TABLE_NAME, null, values);
            }
            db.close();

            return null;
        }

    }

    /**
     * Built either from a queued cursor row or fresh for a new event; inner, not static, so it can
     * reach the outer context.
     */
    private class AnalyticsLog {
        /**
         * Stays -1 for a new event; the database assigns the real sn on insert.
         */
        private int sn = -1;
        private String device_id;
        private String log_time;
        private String ver;
        private String log_type;
        private String param1;
        private String param2;
        private String param3;
        private String param4;
        private String param5;

        public AnalyticsLog(Cursor c)
        {
            // The cursor must sit on a row of a SELECT * query, since every column is looked up by
            // name.
            sn = c.getInt(c.getColumnIndex("sn"));
            device_id = c.getString(c.getColumnIndex("device_id"));
            log_time = c.getString(c.getColumnIndex("log_time"));
            ver = c.getString(c.getColumnIndex("app_ver"));
            log_type = c.getString(c.getColumnIndex("log_type"));
            param1 = c.getString(c.getColumnIndex("param1"));
            param2 = c.getString(c.getColumnIndex("param2"));
            param3 = c.getString(c.getColumnIndex("param3"));
            param4 = c.getString(c.getColumnIndex("param4"));
            param5 = c.getString(c.getColumnIndex("param5"));
        }

        public AnalyticsLog(String _log_type, String _param1, String _param2, String _param3, String _param4, String _param5)
        {
            device_id = Build.SERIAL;
            // Fixed-width 14-digit local timestamp, so ordering by log_time as text is
            // chronological.
            log_time = DateFormat.format("yyyyMMddkkmmss", Calendar.getInstance()).toString();
            // Kept when the package lookup throws.
            ver = "unknown";
            try {
                ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            log_type = _log_type;
            param1 = _param1;
            param2 = _param2;
            param3 = _param3;
            param4 = _param4;
            param5 = _param5;
        }

        /**
         * sn is left out so the insert gets a fresh autoincrement value.
         */
        public ContentValues toContentValues()
        {
            ContentValues values = new ContentValues();
            values.put("device_id", this.device_id);
            values.put("log_time", this.log_time);
            values.put("app_ver", this.ver);
            values.put("log_type", this.log_type);
            values.put("param1", this.param1);
            values.put("param2", this.param2);
            values.put("param3", this.param3);
            values.put("param4", this.param4);
            values.put("param5", this.param5);
            return values;
        }

        /**
         * The five params are URL-encoded as UTF-8 and must be non-null, since URLEncoder.encode
         * throws on null; device_id, log_time, ver and log_type go in unencoded.
         */
        public String toUrlParams()
        {
            String url = "";
            try {
                url = String.format("?device_id=%s&log_time=%s&ver=%s&log_type=%s&param1=%s&param2=%s&param3=%s&param4=%s&param5=%s",
                        this.device_id, this.log_time, this.ver, this.log_type,
                        URLEncoder.encode(this.param1, "utf-8"), URLEncoder.encode(this.param2, "utf-8"),
                        URLEncoder.encode(this.param3, "utf-8"), URLEncoder.encode(this.param4, "utf-8"),
                        URLEncoder.encode(this.param5, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                // On failure url stays "", so the request is sent with no query string.
                e.printStackTrace();
            }
            // URLEncoder already turns spaces into "+", so this only affects the unencoded fields,
            // for example a log_type "Quote Add" becomes "Quote%20Add".
            return url.replace(" ", "%20");
        }
    }
}
