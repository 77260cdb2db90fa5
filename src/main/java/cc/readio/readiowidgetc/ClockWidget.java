/*
 * Keeps a home-screen clock widget running as a chain of one-shot alarms. Each onUpdate draws
 * every given widget through drawWidgets, advances the shared quoteIndex and schedules the next
 * update broadcast with AlarmManager. drawWidgets sets the time and colour, picks one quote from
 * getRotationQuotes by quoteIndex modulo the list size, and links that quote to MainActivity. When
 * the stored last-update date is not today, onUpdate also starts DownloadJsonTask, which fetches
 * the quote data off the main thread, stores it with today's date and redraws every widget of this
 * provider. onDisabled cancels the pending alarm.
 */
package cc.readio.readiowidgetc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home-screen widget: a clock and one quote of the rotation that the settings choose. Each
 * update draws every widget and sets the next update with AlarmManager; once a day it also
 * downloads the quote data.
 */
public class ClockWidget extends AppWidgetProvider {
    /**
     * Seconds between updates for the rotation speed setting 0, 1 and 2.
     */
    private static final int[] ROTATION_SECONDS = {10, 15, 20};

    /**
     * The favourites are read again only when the database has changed since.
     */
    private static List<Quote> favoriteQuotes = null;
    /**
     * Static, so all widgets share it and it lasts only as long as the process. It grows by one
     * per update and is reduced modulo the list size when used, so it is never reset.
     */
    private static int quoteIndex = 0;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        drawWidgets(context, appWidgetManager, appWidgetIds);
        // Advanced after drawing, so this draw uses the current index and the next alarm shows the
        // following quote; the redraw from DownloadJsonTask does not advance it.
        quoteIndex++;

        // The developer menu empties the date, so the next update downloads again.
        if (!common.readPrefsToGetLastUpdateDate(context).equals(common.getTodayPrefix())) {
            // Started with the application context, which stays valid after this broadcast ends.
            // The task runs asynchronously, so this update still draws the old data and
            // onPostExecute redraws.
            new DownloadJsonTask(context.getApplicationContext()).execute();
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // One-shot RTC alarm, which does not wake a sleeping device. Because getUpdateIntent
        // always builds an equal PendingIntent, each call replaces the earlier alarm instead of
        // adding one. Example: speed setting 1 gives 15 * 1000 = 15000 ms from now.
        alarmManager.set(AlarmManager.RTC,
                System.currentTimeMillis() + ROTATION_SECONDS[common.readPrefsToGetRotationSpeed(context)] * 1000L,
                getUpdateIntent(context, appWidgetIds));
    }

    @Override
    public void onDisabled(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancel needs only an equal PendingIntent, and intent matching ignores extras, so an
        // empty id array still finds the alarm set in onUpdate.
        alarmManager.cancel(getUpdateIntent(context, new int[0]));
    }

    private static PendingIntent getUpdateIntent(Context context, int[] appWidgetIds) {
        Intent intent = new Intent(context, ClockWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // Request code 0 and the fixed action and component make every call return the same
        // PendingIntent; FLAG_UPDATE_CURRENT swaps in the latest id array.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void drawWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One RemoteViews is built and applied to every id, so all widgets show the same time,
        // colour and quote.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_main);

        // Clock setting 1 is the 24-hour clock, which needs no AM/PM.
        Calendar now = Calendar.getInstance();
        boolean use24h = common.readPrefsToGetClockSetting(context) == 1;
        // "h:mm" gives an unpadded hour, so the text is four or five characters, e.g. 9:05.
        views.setTextViewText(R.id.Time, DateFormat.format(use24h ? "kk:mm" : "h:mm", now));
        views.setTextViewText(R.id.AmPm, now.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
        views.setViewVisibility(R.id.AmPm, use24h ? View.GONE : View.VISIBLE);

        // Desktop setting 0 is white text, 1 black, in the order of the settings' radio buttons.
        int color = context.getResources().getColor(common.readPrefsToGetDesktopConfig(context) == 1 ? R.color.black : R.color.white);
        views.setTextColor(R.id.Time, color);
        views.setTextColor(R.id.AmPm, color);
        views.setTextColor(R.id.txtQuote, color);

        List<Quote> quotes = getRotationQuotes(context);
        // With no quotes, the text view and its click are left unset; since updateAppWidget
        // applies this whole RemoteViews, the layout's own text shows.
        if (quotes.size() > 0) {
            // Example: quoteIndex 7 with 3 quotes shows the quote at index 1.
            Quote quote = quotes.get(quoteIndex % quotes.size());
            views.setTextViewText(R.id.txtQuote, quote.quote + "\n" + quote.author);

            // The same extras that QuoteActivity.switchToMain sends back to the main screen.
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("KEY_QUOTE_VIEWING_MODE",
                    quote.type == common.QUOTE_TYPE_FAVORITE ? common.QuoteViewingMode.qvmFavorite : common.QuoteViewingMode.qvmDaily);
            intent.putExtra("KEY_QUOTE_ID", quote.id);
            intent.putExtra("KEY_FQ_KEYWORD", "");
            views.setOnClickPendingIntent(R.id.txtQuote,
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    /**
     * Rotation setting, in the order of the settings' radio buttons: 0 today's quotes, 1 the
     * favourites, 2 both, 3 both and the own quotes.
     */
    private static List<Quote> getRotationQuotes(Context context) {
        int rotationConfig = common.readPrefsToGetRotationConfig(context);
        List<Quote> quotes = new LinkedList<Quote>();
        // Config 1 skips today's quotes. The list is built in the order today's quotes,
        // favourites, own quotes; e.g. config 2 gives today's quotes followed by every favourite.
        if (rotationConfig != 1) {
            quotes.addAll(common.getTodayQuotes(context, false));
        }
        if (rotationConfig != 0) {
            // The static cache is filled on first use and read again whenever the need-update flag
            // is set. The flag is cleared right after, so each change costs one database read.
            if (favoriteQuotes == null || common.readPrefsToGetNeedToUpdateFavoriteDb(context)) {
                favoriteQuotes = new DBHelperFavoriteQuote(context).getQuotes("");
                common.writePrefsToSetNeedToUpdateFavoriteDb(context, false);
            }
            quotes.addAll(favoriteQuotes);
        }
        if (rotationConfig == 3) {
            List<Quote> customQuotes = common.jsonToQuotes("CustomQuotes", common.readPrefsToGetCustomQuotesJsonData(context));
            // A null list adds nothing.
            if (customQuotes != null) {
                quotes.addAll(customQuotes);
            }
        }
        return quotes;
    }

    /**
     * Downloads common.URL_JSON_DATA. Only a JSON object with "quotes" is stored; a failed
     * download changes nothing, and the next update tries again.
     */
    private static class DownloadJsonTask extends AsyncTask<Void, Void, String> {
        private Context context;

        public DownloadJsonTask(Context c) {
            context = c;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays null unless a 200 answer is read fully; any exception is printed and also
            // leaves null, which onPostExecute treats as a failed download.
            String result = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(common.URL_JSON_DATA).openConnection();
                // Only the wait for the connection is bounded, at 5 seconds.
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null)
                        sb.append(line).append("\n");
                    reader.close();
                    result = sb.toString();
                }
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String json) {
            // Runs on the main thread. The body must parse as a JSON object with a "quotes" key;
            // null, other JSON and unparsable text all return before anything is written, so the
            // date stays old and the next update downloads again.
            try {
                if (json == null || !new JSONObject(json).has("quotes")) {
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            common.writePrefsToSetJsonData(context, json);
            // The date is written only together with the data, so a day counts as downloaded only
            // after a stored success; every success also raises the list, selected and news dirty
            // flags.
            common.writePrefsToSetLastUpdateDate(context, common.getTodayPrefix());
            common.writePrefsToSetListDirty(context, true);
            common.writePrefsToSetSelectedDirty(context, true);
            common.writePrefsToSetNewsDirty(context, true);

            DBHelperAnalytics dbAnalytics = new DBHelperAnalytics(context);
            dbAnalytics.addLog("DownloadJSON", common.URL_JSON_DATA, "", "", "", "");

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // The task holds no widget ids, so it asks the manager for every id of this provider.
            // This redraw keeps quoteIndex, so the same position is shown with the new data.
            drawWidgets(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, ClockWidget.class)));
        }
    }
}
