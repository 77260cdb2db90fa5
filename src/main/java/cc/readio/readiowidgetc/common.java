/*
 * Central static toolbox for the quote widget app: it holds the preference keys, database column
 * names, intent-extra keys, analytics names and request codes that other classes share, plus typed
 * read and write wrappers over one private SharedPreferences file. Quote data moves as JSON text.
 * The downloaded feed stored under PREF_JSON_DATA is parsed by getTodayQuotes, isThereTodayQuote
 * and getSelectedQuotes into Quote objects, and quotesToJSON and jsonToQuotes convert a named
 * section in both directions. ZipFiles and UnzipFiles pack and restore files by relative path. One
 * lazily created MediaPlayer is shared by playVoiceFile and isPlayingVoice.
 */
package cc.readio.readiowidgetc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no per-instance state; the only mutable shared state
 * is URL_JSON_DATA and the mediaPlayer field.
 */
public class common
{
	public static final String URL_FACEBOOK = "https://m.facebook.com/examplepage";
	public static final String URL_ANALYTICS_LOG = "http://www.analytics.example/AnalyticsLog.php";

	public static final int NUMBER_OF_BUILT_IN_BG = 60;
	/**
	 * Default background size, width by height; 360 by 640 is a 9:16 portrait shape.
	 */
	public static final int defaultBackgroundWidth = 360;
	public static final int defaultBackgroundHeight = 640;
	
	public static final int PORTRAIT_LR_MARGIN = 20;
	public static final int PORTRAIT_TB_MARGIN = 100;
	public static final int LANDSCAPE_LR_MARGIN = 60;
	public static final int LANDSCAPE_TB_MARGIN = 40;
	
	/**
	 * Returns one of ten fixed built-in background indices, chosen at random on each call; the
	 * result is always one of the listed values, never any other index.
	 */
	public static int getDefaultBackgroundIndex()
	{
		int[] defaultBgIndex = {3, 10, 19, 21, 22, 24, 26, 28, 30, 35};
		java.util.Random random = new java.util.Random();
		// nextInt(10) yields 0 to 9, so each listed index is equally likely.
		int idx = random.nextInt(defaultBgIndex.length);
		return defaultBgIndex[idx];
	}
	
	/**
	 * Integer quote type codes, set on Quote.type (getSelectedQuotes assigns QUOTE_TYPE_SELECTED);
	 * they follow the same order as the QuoteViewingMode constants.
	 */
	public static final int QUOTE_TYPE_DAILY = 0;
	public static final int QUOTE_TYPE_FAVORITE = 1;
	public static final int QUOTE_TYPE_CUSTOM = 2;
	public static final int QUOTE_TYPE_SELECTED = 3;
	
	/**
	 * Any code outside 0 to 3 matches no case and yields an empty string.
	 */
	public static String getQuoteTypeDisplayText(int quoteType)
	{
		String qtStr = "";
		switch (quoteType)
		{
		case QUOTE_TYPE_DAILY:
			qtStr = "Daily";
			break;
		case QUOTE_TYPE_FAVORITE:
			qtStr = "Favorite";
			break;
		case QUOTE_TYPE_CUSTOM:
			qtStr = "Custom";
			break;
		case QUOTE_TYPE_SELECTED:
			qtStr = "Selected";
			break;
		}
		return qtStr;
	}

	/**
	 * Mirrors the four int quote types one to one and in the same order, but no conversion between
	 * the enum and the ints is done here.
	 */
	public enum QuoteViewingMode
	{
		qvmDaily,
		qvmFavorite,
		qvmCustom,
		qvmSelected
	}
	
	/**
	 * Gives the same labels as getQuoteTypeDisplayText; null or an unmatched value leaves the
	 * empty string.
	 */
	public static String getQuoteViewingModeDisplayText(QuoteViewingMode quoteViewingMode)
	{
		String vm = "";
		if (quoteViewingMode == QuoteViewingMode.qvmDaily)
			vm = "Daily";
		else if (quoteViewingMode == QuoteViewingMode.qvmFavorite)
			vm = "Favorite";
		else if (quoteViewingMode == QuoteViewingMode.qvmCustom)
			vm = "Custom";
		else if (quoteViewingMode == QuoteViewingMode.qvmSelected)
			vm = "Selected";
		
		return vm;
	}
	
	/**
	 * Builds an ACTION_VIEW intent for the URL and, when one of the resolving activities has
	 * "youtube" in its class name, pins the intent to the first such activity.
	 */
	public static Intent getYouTubeIntent(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		final PackageManager pm = context.getPackageManager();
		// Flags of 0 list every activity that can handle the view action for this URL, with no
		// default-only filtering.
		List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
		for (int i = 0; i < activityList.size(); i++)
		{
		    ResolveInfo app = activityList.get(i);
		    // The match is case-sensitive and checks the activity class name, not the package
		    // name.
		    if (app.activityInfo.name.contains("youtube"))
		    {
		        intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
		        return intent;
		    }
		}
		
		// With no match the intent stays unpinned, so starting it leaves the choice of handler to
		// the system.
		return intent;
	}
	
	/**
	 * arrTextSizes and arrTextSizesDisplay are parallel five-element arrays, and an index chooses
	 * the same slot in both; the default index 2 gives size 22 and the third label.
	 */
	public static final int defaultTextSizeIndex = 2; 
	public static final int[] arrTextSizes = {16, 20, 22, 24, 28};
	public static final String[] arrTextSizesDisplay = {"微", "小", "中", "大", "巨"};
	
	/**
	 * Every wrapper below opens this one private preference file. Values are looked up by the
	 * exact key strings, so changing a key string leaves values saved under the old string unread.
	 */
	public static final String PREF_FILENAME = "ReadioWC.pref"; 
	public static final String PREF_JSON_DATA = "PREF_JSON_DATA"; 
	public static final String PREF_LAST_QUOTES_JSON_DATA = "PREF_LAST_QUOTES_JSON_DATA"; 
	public static final String PREF_CUSTOM_QUOTES_JSON_DATA = "PREF_CUSTOM_QUOTES_JSON_DATA"; 
	public static final String PREF_NEWS_DATA = "PREF_NEWS_DATA"; 
	public static final String PREF_LAST_UPDATE_DATE = "PREF_LAST_UPDATE_DATE";
	public static final String PREF_LAST_CHECK_VER_DATE = "PREF_LAST_CHECK_VER_DATE";
	public static final String PREF_COPY_TEXT_SETTING = "PREF_COPY_TEXT_SETTING";
	public static final String PREF_NONAME_SETTING = "PREF_NONAME_SETTING";
	public static final String PREF_CLOCK_SETTING = "PREF_CLOCK_SETTING";
	/**
	 * The key is stored using its literal string value, so that value has to stay as it is for
	 * rotation speeds that are already saved to be read back.
	 */
	public static final String PREF_ROTATION_SPEED = "PREF_ROTATION_SPPED";
	public static final String PREF_USE_NOTIFICATION = "PREF_USE_NOTIFICATION";
	public static final String PREF_ROTATION_CONFIG = "PREF_ROTATION_CONFIG";
	public static final String PREF_DAILY_NEW_QUOTE_MSG = "PREF_DAILY_NEW_QUOTE_MSG";
	public static final String PREF_DEFAULT_TEXT_SIZE_IDX = "PREF_DEFAULT_TEXT_SIZE_IDX";
	public static final String PREF_NEED_TO_UPDATE_FAVORITE_DB = "PREF_NEED_TO_UPDATE_FAVORITE_DB";
	public static final String PREF_DESKTOP_CONFIG = "PREF_DESKTOP_CONFIG";
	public static final String PREF_LIST_DIRTY = "PREF_LIST_DIRTY";
	public static final String PREF_SELECTED_DIRTY = "PREF_SELECTED_DIRTY";
	public static final String PREF_NEWS_DIRTY = "PREF_NEWS_DIRTY";
	public static final String PREF_NEW_USER = "PREF_NEW_USER";
	public static final String PREF_VOICE_BUTTON_YPOS = "PREF_VOICE_BUTTON_YPOS";
	public static final String PREF_LINK_BUTTON_YPOS = "PREF_LINK_BUTTON_YPOS";

	/**
	 * Resolved once at class load from the external storage root, with a trailing slash so file or
	 * folder names can be appended directly.
	 */
	public static final String EXTERNAL_STORAGE_FOLDER = Environment.getExternalStorageDirectory() + "/ReadioWidgetC/"; 
	public static final String EXTERNAL_STORAGE_FOLDER_OLD = Environment.getExternalStorageDirectory() + "/ReadLifeWidget/"; 
	public static final String EXTERNAL_STORAGE_FOLDER_TEMP = Environment.getExternalStorageDirectory() + "/ReadioWidgetC_/"; 
	/**
	 * Bare subfolder names with no separators.
	 */
	public static final String CUSTOM_BG_FOLDER = "mybg"; 
	public static final String EXT_BG_FOLDER = "ext"; 
	public static final String LOGO_FOLDER = "logo"; 
	public static final String TEMP_BG_FOLDER = "tmp";
	public static final String VOICE_FOLDER = "voice";
	public static final String FONT_FOLDER = "font";
	
	public static final String ZIP_BACKUP_FILE_NAME = "ReadioWidgetC.zbk";
	public static final String OFL_FILE_NAME = "OFL.txt";
	public static final String FQ_BACKUP_FILE_NAME = "FavoriteQuotes.qwb";
	
	public static final String URL_JSON_DATA_URL = "http://www.quotes.example/data/quotes5.json"; 
	public static final String URL_JSON_DATA_SNOOPY = "https://mirror1.example/data/quotes5.json"; 
	public static final String URL_JSON_DATA_YX = "https://mirror2.example/data/quotes5.json"; 
	/**
	 * The only non-final URL; it starts at the primary data URL and can be reassigned at runtime
	 * to one of the mirror constants, which changes it for every reader in the process.
	 */
	public static String URL_JSON_DATA = URL_JSON_DATA_URL; 
	
	/**
	 * Column names shared by code that reads and writes quote rows; renaming one without changing
	 * existing tables would break lookups of that column.
	 */
	public static final String DB_COL_NAME_ID = "id"; 
	public static final String DB_COL_NAME_QUOTE = "quote"; 
	public static final String DB_COL_NAME_LINK = "link"; 
	public static final String DB_COL_NAME_FROM = "_from"; 
	public static final String DB_COL_NAME_AUTHOR = "author"; 
	public static final String DB_COL_NAME_CUSTOM_BG = "custom_bg"; 
	public static final String DB_COL_NAME_BG = "bg"; 
	public static final String DB_COL_NAME_VOICE = "voice"; 
	public static final String DB_COL_NAME_QYPOS = "quote_ypos"; 
	public static final String DB_COL_NAME_AYPOS = "author_ypos"; 
	public static final String DB_COL_NAME_TEXT_CONFIG = "text_config"; 
	public static final String DB_COL_NAME_FONT = "font"; 
	public static final String DB_COL_NAME_TEXT_ALIGNMENT = "text_alignment"; 
	public static final String DB_COL_NAME_FONTSIZE_IDX = "fontsize_index"; 
	
	/**
	 * Extra keys for passing quote fields and viewing state between activities through Intent
	 * extras or Bundles.
	 */
	public static final String KEY_TYPE = "KEY_TYPE";	
	public static final String KEY_QUOTE_ID = "KEY_QUOTE_ID";
	public static final String KEY_QUOTE_INDEX = "KEY_QUOTE_INDEX";
	public static final String KEY_COME_FROM_INNER_ACTIVITY = "KEY_COME_FROM_INNER_ACTIVITY";
	public static final String KEY_QUOTE_VIEWING_MODE = "KEY_QUOTE_VIEWING_MODE";
	public static final String KEY_IMAGE_FILEPATH = "KEY_IMAGE_FILEPATH";
	public static final String KEY_QUOTE = "KEY_QUOTE";
	public static final String KEY_QUOTE_YPOS = "KEY_QUOTE_YPOS";
	public static final String KEY_AUTHOR = "KEY_AUTHOR";
	public static final String KEY_AUTHOR_YPOS = "KEY_AUTHOR_YPOS";
	public static final String KEY_LINK = "KEY_LINK";
	public static final String KEY_FROM = "KEY_FROM";
	public static final String KEY_BG = "KEY_BG";
	public static final String KEY_CUSTOM_BG = "KEY_CUSTOM_BG";
	public static final String KEY_VOICE = "KEY_VOICE";
	public static final String KEY_TEXT_CONFIG = "KEY_TEXT_CONFIG";
	public static final String KEY_FONT = "KEY_FONT";
	public static final String KEY_TEXT_ALIGNMENT = "KEY_TEXT_ALIGNMENT";
	public static final String KEY_FONTSIZE_INDEX = "KEY_FONTSIZE_INDEX";
	public static final String KEY_FQ_KEYWORD = "KEY_FQ_KEYWORD";
	
    /**
     * String codes for analytics events, kept next to the analytics column names that follow.
     */
    public static final String ANLYT_LOG_TYPE_DOWNLOAD_JSON = "DownloadJSON";
    public static final String ANLYT_LOG_TYPE_RESTORE = "Restore";
    public static final String ANLYT_LOG_TYPE_BACKUP = "Backup";
    public static final String ANLYT_LOG_TYPE_STAY = "Stay";
    public static final String ANLYT_LOG_TYPE_QUOTE_SHARE = "QuoteShare";
    public static final String ANLYT_LOG_TYPE_QUOTE_VIEW = "QuoteView";
    public static final String ANLYT_LOG_TYPE_QUOTE_VOICE = "QuoteVoice";
    public static final String ANLYT_LOG_TYPE_QUOTE_SAVE = "QuoteSave";
    public static final String ANLYT_LOG_TYPE_QUOTE_FAVORITE = "QuoteFavorite";
    public static final String ANLYT_LOG_TYPE_QUOTE_SET_AS = "QuoteSetAs";
    public static final String ANLYT_LOG_TYPE_QUOTE_LINK = "QuoteLink";
    public static final String ANLYT_LOG_TYPE_PROMOTION_LINK = "PromotionLink";
    public static final String ANLYT_LOG_TYPE_LOGO_LINK = "LogoLink";
    public static final String ANLYT_LOG_TYPE_SEARCH = "Search";
    public static final String ANLYT_LOG_TYPE_ALARM_CLOCK = "AlarmClock";

    public static final String ANLYT_DB_COL_NAME_SN = "sn";
    public static final String ANLYT_DB_COL_NAME_DEVICE_ID = "device_id";
    public static final String ANLYT_DB_COL_NAME_VER = "app_ver";
    public static final String ANLYT_DB_COL_NAME_LOG_TIME = "log_time";
    public static final String ANLYT_DB_COL_NAME_LOG_TYPE = "log_type";
    public static final String ANLYT_DB_COL_NAME_PARAM1 = "param1";
    public static final String ANLYT_DB_COL_NAME_PARAM2 = "param2";
    public static final String ANLYT_DB_COL_NAME_PARAM3 = "param3";
    public static final String ANLYT_DB_COL_NAME_PARAM4 = "param4";
    public static final String ANLYT_DB_COL_NAME_PARAM5 = "param5";

    /**
     * Top-level JSON keys. getSelectedQuotes reads the selected section from the feed data, and
     * the other names are sections for quotesToJSON and jsonToQuotes.
     */
    public static final String SELECTED_QUOTES_JSON_SECTION_NAME = "selected_quotes";
    public static final String FAVORITE_QUOTES_JSON_SECTION_NAME = "FavoriteQuotes";
    public static final String CUSTOM_QUOTES_JSON_SECTION_NAME = "CustomQuotes";
    public static final String LAST_QUOTES_JSON_SECTION_NAME = "LastQuotes";

    /**
     * Distinct request codes let a result callback tell the image picker, text editor and settings
     * results apart.
     */
    public static final int REQUEST_PICK_IMAGE = 101;
    public static final int REQUEST_EDIT_TEXT = 102;
    public static final int REQUEST_SETTINGS = 103;
    
    /**
     * Single process-wide player, created on first use by playVoiceFile and never released here.
     */
    private static MediaPlayer mediaPlayer = null;

    /**
     * Returns defaultTextSizeIndex (2) until a value is written.
     */
    public static int readPrefsToGetDefaultTextSizeIndex(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	return mPrefs.getInt(PREF_DEFAULT_TEXT_SIZE_IDX, defaultTextSizeIndex); 
	} 

    /**
     * commit() writes synchronously before returning; its success result is ignored. Every writer
     * below follows the same pattern.
     */
    public static void writePrefsToSetDefaultTextSizeIndex(Context ctx, int textSize) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putInt(PREF_DEFAULT_TEXT_SIZE_IDX, textSize);
	  	editor.commit();
	} 

    /**
     * Returns 0 when nothing has been saved.
     */
    public static int readPrefsToGetDesktopConfig(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	return mPrefs.getInt(PREF_DESKTOP_CONFIG, 0); 
	} 

    public static void writePrefsToSetDesktopConfig(Context ctx, int desktopConfig) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putInt(PREF_DESKTOP_CONFIG, desktopConfig);
	  	editor.commit();
	} 

    /**
     * Before any download is stored, returns a built-in seed feed with one dated entry holding two
     * quotes, so the parsing methods always have valid data.
     */
    public static String readPrefsToGetJsonData(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	// The seed ids end in 01 and 11. Because getTodayQuotes filters on the second-to-last
	  	// digit, one seed quote is shown at night and the other during the day.
	  	return mPrefs.getString(PREF_JSON_DATA, "{\"quotes\":[{\"date\":\"20150515\",\"data\":[{\"id\":\"2015051501\",\"quote\":\"稍後試著點擊句子、圖示或時間，看看有什麼驚喜！\",\"author\":\"佚名\",\"from\":\"\",\"bg\":\"0\"},{\"id\":\"2015051511\",\"quote\":\"稍後試著點擊句子、圖示或時間，看看有什麼驚喜！\",\"author\":\"佚名\",\"from\":\"\",\"bg\":\"0\"}]}]}"); 
	}

    public static void writePrefsToSetJsonData(Context ctx, String json) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putString(PREF_JSON_DATA, json);
	  	editor.commit();
	} 

    /**
     * The empty-string default is not valid JSON, so jsonToQuotes returns null for it rather than
     * an empty list.
     */
    public static String readPrefsToGetLastQuotesJsonData(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	return mPrefs.getString(PREF_LAST_QUOTES_JSON_DATA, ""); 
	} 

    public static void writePrefsToSetLastQuotesJsonData(Context ctx, String json) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putString(PREF_LAST_QUOTES_JSON_DATA, json);
	  	editor.commit();
	} 

    /**
     * The empty default behaves like the last-quotes default: jsonToQuotes returns null until a
     * section is written.
     */
    public static String readPrefsToGetCustomQuotesJsonData(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	return mPrefs.getString(PREF_CUSTOM_QUOTES_JSON_DATA, ""); 
	} 

    public static void writePrefsToSetCustomQuotesJsonData(Context ctx, String json) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putString(PREF_CUSTOM_QUOTES_JSON_DATA, json);
	  	editor.commit();
	} 

    /**
     * Defaults to an empty JSON object, which parses without error.
     */
    public static String readPrefsToGetNewsData(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	return mPrefs.getString(PREF_NEWS_DATA, "{}"); 
	} 

    public static void writePrefsToSetNewsData(Context ctx, String json) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putString(PREF_NEWS_DATA, json);
	  	editor.commit();
	} 

    /**
     * The default matches the date of the seed feed's single entry, so the stored date and the
     * seed data agree on a fresh install.
     */
    public static String readPrefsToGetLastUpdateDate(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	return mPrefs.getString(PREF_LAST_UPDATE_DATE, "20150515"); 
	} 

    public static void writePrefsToSetLastUpdateDate(Context ctx, String date) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putString(PREF_LAST_UPDATE_DATE, date);
	  	editor.commit();
	} 

    public static String readPrefsToGetLastCheckVerDate(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	return mPrefs.getString(PREF_LAST_CHECK_VER_DATE, "20150515"); 
	} 

    public static void writePrefsToSetLastCheckVerDate(Context ctx, String date) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putString(PREF_LAST_CHECK_VER_DATE, date);
	  	editor.commit();
	} 

    public static void writePrefsToSetCopyTextSetting(Context ctx, int setting) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putInt(PREF_COPY_TEXT_SETTING, setting);
	  	editor.commit();
	} 

    /**
     * This setting defaults to 1, while the other int settings here default to 0.
     */
    public static int readPrefsToGetCopyTextSetting(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	return mPrefs.getInt(PREF_COPY_TEXT_SETTING, 1); 
	} 

    public static void writePrefsToSetNoNameSetting(Context ctx, int setting) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putInt(PREF_NONAME_SETTING, setting);
	  	editor.commit();
	} 

    public static int readPrefsToGetNoNameSetting(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	return mPrefs.getInt(PREF_NONAME_SETTING, 0); 
	} 

    public static int readPrefsToGetClockSetting(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	return mPrefs.getInt(PREF_CLOCK_SETTING, 0); 
	} 

    public static void writePrefsToSetClockSetting(Context ctx, int setting) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putInt(PREF_CLOCK_SETTING, setting);
	  	editor.commit();
	} 

    public static int readPrefsToGetRotationSpeed(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	return mPrefs.getInt(PREF_ROTATION_SPEED, 0);
	} 

    public static void writePrefsToSetRotationSpeed(Context ctx, int setting) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putInt(PREF_ROTATION_SPEED, setting);
	  	editor.commit();
	} 

    /**
     * Rotation config defaults to 2 when unset.
     */
    public static int readPrefsToGetRotationConfig(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	return mPrefs.getInt(PREF_ROTATION_CONFIG, 2);
	} 

    public static void writePrefsToSetRotationConfig(Context ctx, int setting) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putInt(PREF_ROTATION_CONFIG, setting);
	  	editor.commit();
	} 

    /**
     * Defaults to false, so no favorite database update is requested until one is flagged.
     */
    public static boolean readPrefsToGetNeedToUpdateFavoriteDb(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	return mPrefs.getBoolean(PREF_NEED_TO_UPDATE_FAVORITE_DB, false);
	} 

    public static void writePrefsToSetNeedToUpdateFavoriteDb(Context ctx, boolean newSetting) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putBoolean(PREF_NEED_TO_UPDATE_FAVORITE_DB, newSetting);
	  	editor.commit();
	} 

    /**
     * The dirty flags default to true, so a fresh install reads the list, selected and news data
     * as needing a refresh.
     */
    public static boolean readPrefsToGetListDirty(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	return mPrefs.getBoolean(PREF_LIST_DIRTY, true);
	} 

    public static void writePrefsToSetListDirty(Context ctx, boolean newSetting) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putBoolean(PREF_LIST_DIRTY, newSetting);
	  	editor.commit();
	} 

    public static boolean readPrefsToGetSelectedDirty(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	return mPrefs.getBoolean(PREF_SELECTED_DIRTY, true);
	} 

    public static void writePrefsToSetSelectedDirty(Context ctx, boolean newSetting) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putBoolean(PREF_SELECTED_DIRTY, newSetting);
	  	editor.commit();
	} 

    public static boolean readPrefsToGetNewsDirty(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	return mPrefs.getBoolean(PREF_NEWS_DIRTY, true);
	} 

    public static void writePrefsToSetNewsDirty(Context ctx, boolean newSetting) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putBoolean(PREF_NEWS_DIRTY, newSetting);
	  	editor.commit();
	} 

    /**
     * Reads true until writePrefsToSetNewUser stores false.
     */
    public static boolean readPrefsToGetNewUser(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	return mPrefs.getBoolean(PREF_NEW_USER, true);
	} 

    public static void writePrefsToSetNewUser(Context ctx, boolean newUser) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putBoolean(PREF_NEW_USER, newUser);
	  	editor.commit();
	} 

    /**
     * The daily new-quote message is on by default.
     */
    public static boolean readPrefsToGetDailyNewQuoteMsg(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	return mPrefs.getBoolean(PREF_DAILY_NEW_QUOTE_MSG, true);
	} 

    public static void writePrefsToSetDailyNewQuoteMsg(Context ctx, boolean showMsg) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putBoolean(PREF_DAILY_NEW_QUOTE_MSG, showMsg);
	  	editor.commit();
	} 

    /**
     * Returns -1 when unset, which is distinct from any non-negative saved position; the link
     * button position uses the same convention.
     */
    public static int readPrefsToGetVoiceButtonYPos(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	return mPrefs.getInt(PREF_VOICE_BUTTON_YPOS, -1);
	} 

    public static void writePrefsToSetVoiceButtonYPos(Context ctx, int ypos) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putInt(PREF_VOICE_BUTTON_YPOS, ypos);
	  	editor.commit();
	} 

    public static int readPrefsToGetLinkButtonYPos(Context ctx) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
	  	return mPrefs.getInt(PREF_LINK_BUTTON_YPOS, -1);
	} 

    public static void writePrefsToSetLinkButtonYPos(Context ctx, int ypos) 
	{ 
		SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILENAME, android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
	  	editor.putInt(PREF_LINK_BUTTON_YPOS, ypos);
	  	editor.commit();
	} 

    /**
     * Today's date as yyyyMMdd in the device's local time zone, the same form as the "date" fields
     * in the feed JSON.
     */
    public static String getTodayPrefix()
	{
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(System.currentTimeMillis());
		return android.text.format.DateFormat.format("yyyyMMdd", mCalendar).toString();
	}

    /**
     * Picks one dated entry from the stored feed and returns its quotes for the current half of
     * the day. Today's entry is used from 6:00 onward, or before 6:00 when force is true.
     * Otherwise the previous entry is used, or the latest date before today when today is missing.
     * A parse failure or an unusable index gives an empty list.
     */
    public static List<Quote> getTodayQuotes(Context context, boolean force)
	{
		List<Quote> mQuotes = new LinkedList<Quote>();
		
		String jsonData = readPrefsToGetJsonData(context);
		try {
			JSONObject raw0 = new JSONObject(jsonData);
			JSONArray raw = raw0.getJSONArray("quotes");
			int theDateIndex = 0;
			String todayPrefix = getTodayPrefix();
			ArrayList<String> arrDate = new ArrayList<String>();

			// The test looks at the raw text, so the date can also match inside an id or a quote.
			// If no entry's date equals today, theDateIndex stays 0.
			if (jsonData.contains(todayPrefix))
			{
				for (int i = 0; i < raw.length(); i ++)
				{
					String theDate = raw.getJSONObject(i).getString("date");
					if (theDate.equals(todayPrefix))
					{
						theDateIndex = i;
						break;
					}
					
				}

				// Before 6 AM, today's quotes are not shown yet unless forced
				Date dateNow = new Date();
				Calendar cal6AM = Calendar.getInstance();
				cal6AM.set(Calendar.HOUR_OF_DAY, 6);
				cal6AM.set(Calendar.MINUTE, 0);
				cal6AM.set(Calendar.SECOND, 0);
				Calendar calNow = Calendar.getInstance();
				calNow.setTime(dateNow);
				// A positive difference means now is before 6:00 today. At 05:30 it is 30 minutes,
				// so the index steps back one entry, which is the previous day only if entries are
				// stored in ascending date order.
				long timeDiff6AM = cal6AM.getTime().getTime() - calNow.getTime().getTime();
				if (timeDiff6AM > 0 && force == false)
					theDateIndex--;
			}
			else
			{
				// Today has no entry. Every date plus today is sorted, and the slot just before
				// today is the latest earlier date. Dates 0514 and 0516 with today 0515 sort to
				// [0514, 0515, 0516], and today at position 1 gives index 0.
				for (int i = 0; i < raw.length(); i ++)
				{
					String theDate = raw.getJSONObject(i).getString("date");
					arrDate.add(theDate);
				}
				arrDate.add(todayPrefix);
				Collections.sort(arrDate);
				for (int i = 0; i < arrDate.size(); i ++)
				{
					String theDate = arrDate.get(i);
					if (theDate.equals(todayPrefix))
					{
						// The sorted position is used as an index into raw, which assumes raw
						// lists dates in ascending order. If today sorts first, the index becomes
						// -1.
						theDateIndex = i - 1;
						break;
					}
					
				}
			}
			
			// An index of -1, or one past the end, makes getJSONObject throw JSONException, which
			// the catch below turns into an empty result.
			JSONArray json = raw.getJSONObject(theDateIndex).getJSONArray("data");
			
			Date dateNow = new Date();
			Calendar calNow = Calendar.getInstance();
			calNow.setTime(dateNow);
			
			Calendar cal6AM = Calendar.getInstance();
			cal6AM.set(Calendar.HOUR_OF_DAY, 6);
			cal6AM.set(Calendar.MINUTE, 0);
			cal6AM.set(Calendar.SECOND, 0);
			Calendar cal6PM = Calendar.getInstance();
			cal6PM.set(Calendar.HOUR_OF_DAY, 18);
			cal6PM.set(Calendar.MINUTE, 0);
			cal6PM.set(Calendar.SECOND, 0);
			
			// Between 6 AM and 6 PM keep quotes whose id has '1' as second-to-last digit, otherwise '0'
			for( int i = 0; i < json.length(); i ++)
			{
				Quote q = new Quote(json.getJSONObject(i));
				
				// Both differences are taken from the same instant for every quote. Daytime means
				// strictly after 6:00 and before 18:00, and every other time, including the hours
				// before 6:00, counts as night.
				long timeDiff6AM = calNow.getTime().getTime() - cal6AM.getTime().getTime();
				long timeDiff6PM = calNow.getTime().getTime() - cal6PM.getTime().getTime();

				boolean bNeedToAdd = true;
				if (timeDiff6AM > 0 && timeDiff6PM < 0)
				{
					// substring(len-2, len-1) is the second-to-last character. An id ending in 11
					// gives "1" and is kept only in daytime, while one ending in 01 gives "0" and
					// is kept only at night.
					if (!q.id.substring(q.id.length() - 2, q.id.length() - 1).equals("1"))
						bNeedToAdd = false;
				}
				else
				{
					if (!q.id.substring(q.id.length() - 2, q.id.length() - 1).equals("0"))
						bNeedToAdd = false;
				}
				
				if (bNeedToAdd)
				{
					mQuotes.add(q);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return mQuotes;
	}

    /**
     * True only when some entry's date equals today exactly. Unlike getTodayQuotes, it ignores the
     * 6:00 cutoff, and any parse error gives false.
     */
    public static boolean isThereTodayQuote(Context context)
	{
		boolean isThere = false;
		String jsonData = readPrefsToGetJsonData(context);
		try {
			JSONObject raw0 = new JSONObject(jsonData);
			JSONArray raw = raw0.getJSONArray("quotes");
			String todayPrefix = getTodayPrefix();
			
			if (jsonData.contains(todayPrefix))
			{
				for (int i = 0; i < raw.length(); i ++)
				{
					String theDate = raw.getJSONObject(i).getString("date");
					if (theDate.equals(todayPrefix))
					{
						isThere = true;
						break;
					}
					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return isThere;
	}

    /**
     * Reads the selected section from the same stored feed as getTodayQuotes. The seed feed has no
     * such section, so jsonToQuotes returns null here and an empty list is used instead.
     */
    public static List<Quote> getSelectedQuotes(Context context)
	{
		String todayJsonData = readPrefsToGetJsonData(context);
		
		List<Quote> mQuotes = jsonToQuotes(SELECTED_QUOTES_JSON_SECTION_NAME, todayJsonData);
		if (mQuotes == null)
			mQuotes = new LinkedList<Quote>();
			
		// Marks every quote as QUOTE_TYPE_SELECTED, whatever type the JSON gave it.
		for (Quote q : mQuotes)
			q.type = QUOTE_TYPE_SELECTED;
		
		return mQuotes;
	}

    /**
     * Serialises quotes as one object with a single array under sectionName, using each Quote's
     * toJSON. Null or empty input gives "", which jsonToQuotes reads back as null, not as an empty
     * list.
     */
    public static String quotesToJSON(String sectionName, List<Quote> Quotes)
		{
	    	String jsonData = "";
	    	
	    	if (Quotes == null || Quotes.size() == 0)
	      		return jsonData;
	    	
	      	int totalQuotes = Quotes.size();
	      	if (totalQuotes > 0)
	      	{
	      		jsonData = "{\n\"" + sectionName + "\":\n[\n";
	      		for (int i = 0; i < totalQuotes; i ++)
	      		{
	      		 	// Two quotes A and B build "{\n\"sec\":\n[\nA,\nB,\n" at this point.
	      		 	jsonData += Quotes.get(i).toJSON() + ",\n";
	      		}
	      		// Removes the trailing ",\n" left by the last element, giving "...A,\nB" before
	      		// the closing "\n]\n}" is added.
	      		jsonData = jsonData.substring(0, jsonData.length() - 2);
	      		jsonData += "\n]\n}";
	      	}
	    	
	      	return jsonData;
	    }

    /**
     * Parses the array under sectionName into Quote objects in order.
     */
    public static List<Quote> jsonToQuotes(String sectionName, String jsonData)
	    {
	   		List<Quote> Quotes = new LinkedList<Quote>();
	        try {
	        	JSONObject raw0 = new JSONObject(jsonData);
	      		JSONArray raw = raw0.getJSONArray(sectionName);
	
		        for( int i = 0; i < raw.length(); i ++)
		        	Quotes.add(new Quote(raw.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
				// A missing section, malformed text or empty input discards any quotes parsed so
				// far and returns null, so callers must check for null.
				Quotes = null;
			}
	    	
	    	return Quotes;
	    }

    /**
     * Shows a toast with a custom view inflated from the my_toast layout, applying the message, a
     * text size in sp, gravity and duration.
     */
    public static void showToast(Activity activity, String msg, int gravity, int fontsize, int duration)
	    {
	    	// Get the layout inflater
			LayoutInflater inflater = activity.getLayoutInflater();

	    	// Inflate the Layout
	    	View layout = inflater.inflate(R.layout.my_toast, activity.findViewById(R.id.layToast));

	    	// Set the Text to show in TextView
	    	TextView text = layout.findViewById(R.id.txtToastMsg);
	    	text.setText(msg);
	    	text.setTextSize(TypedValue.COMPLEX_UNIT_SP , fontsize);

	    	Toast toast = new Toast(activity);
	    	// Centered toasts have no vertical offset, and any other gravity is shifted 150 pixels
	    	// from that edge.
	    	toast.setGravity(gravity, 0, gravity == Gravity.CENTER?0:150);
	    	toast.setDuration(duration);
	    	toast.setView(layout);
	    	toast.show();
	    }

    /**
     * Writes each path in folder, read from sourceFolder + folder[i], as one entry of a new zip at
     * zipFile. Returns true only if every entry is written and the archive is closed, and false on
     * the first exception.
     */
    public static boolean ZipFiles(String sourceFolder, String[] folder, String zipFile)
	    {
	    	boolean result = false;
	        try 
	        {
	        	BufferedInputStream origin = null;
	        	FileOutputStream dest = new FileOutputStream(zipFile);
	    		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
	    		byte data[] = new byte[2048];

	    		for(int i=0; i < folder.length; i++)
	    		{
	    			// Names are concatenated directly, so sourceFolder must end with a separator.
	    			// Each element names a file, and a directory here would fail to open.
	    			FileInputStream fi = new FileInputStream(sourceFolder + folder[i]);
	    			origin = new BufferedInputStream(fi, 2048);

	    			// The entry is named by the relative path only, so unzipping into another
	    			// folder recreates the same layout beneath it.
	    			ZipEntry entry = new ZipEntry(folder[i]);
	    			out.putNextEntry(entry);
	    			int count;

	    			while ((count = origin.read(data, 0, 2048)) != -1) 
	    			{
	    				out.write(data, 0, count);
	    			}
	    			origin.close();
	    		}

	    		// Closing the ZipOutputStream writes the zip's central directory; the archive
	    		// cannot be read until this step has run.
	    		out.close();
	    		result = true;
	        } 
	        catch(Exception e) 
	        {
	    		e.printStackTrace();
	        }

	        return result;
	    }

	    /**
	     * Extracts every entry of the zip at source into destination, creating folders as needed.
	     * Returns true only after all entries are written. Any exception, including an entry
	     * outside destination, stops extraction with false and leaves the files already written in
	     * place.
	     */
	    public static boolean UnzipFiles(String destination, String source)
	    {
	    	int size;
	    	boolean result = false;
	        byte[] buffer = new byte[2048];

	        try 
	        {
	            _dirChecker(destination);
	            // The canonical form resolves ".." segments and symbolic links, so the containment
	            // test compares real locations.
	            String destCanonical = new File(destination).getCanonicalPath();
	            // The trailing separator keeps a sibling folder from passing the test; for a
	            // destination "/d/dst", a target "/d/dst2/x" does not start with "/d/dst/".
	            String destPrefix = destCanonical.endsWith(File.separator) ? destCanonical : destCanonical + File.separator;
	        	
	        	FileInputStream fin = new FileInputStream(source);
	        	ZipInputStream zin = new ZipInputStream(fin);
	            ZipEntry ze = null;
	            while ((ze = zin.getNextEntry()) != null) 
	            {
	            	String fileName = ze.getName();
	            	String targetCanonical = new File(destination + fileName).getCanonicalPath();
	            	// Each entry must resolve to destination itself or a path beneath it.
	            	// Otherwise the IOException aborts the whole extraction.
	            	if (!targetCanonical.equals(destCanonical) && !targetCanonical.startsWith(destPrefix))
	            	{
	            		throw new IOException("Zip entry is outside of the target folder: " + fileName);
	            	}
	            	if(ze.isDirectory())
	            	{
	            		_dirChecker(destination + ze.getName());
	            	}
	            	else
	            	{
	            		// An entry's parent folders may not have their own directory entries, so
	            		// they are created from the part of the name before the last "/".
	            		if(fileName.contains("/"))
	            		{
	            			_dirChecker(destination + fileName.substring(0, fileName.lastIndexOf("/")));
	            		}

	            		// Names are appended directly, so destination must end with a separator,
	            		// just as the containment check above assumes.
	            		FileOutputStream fout = new FileOutputStream(destination + fileName);

	            		while ((size = zin.read(buffer)) != -1) 
	            		{
	            			fout.write(buffer, 0, size);
	            		}
	            	
	            		fout.close();
	            		zin.closeEntry();
	            	}
	            }
	            zin.close();

	            result = true;
	        }
	        catch(Exception e)
	        {
	        	e.printStackTrace();
	        }
	        return result;
	    }

	    /**
	     * Creates dir and any missing parents when it is not already a directory. A failed mkdirs
	     * is not reported here and only shows up when a later file write fails.
	     */
	    private static void _dirChecker(String dir)
	    {
	        File f = new File(dir);

	        if(!f.isDirectory())
	        {
	            f.mkdirs();
	        }
	    }
	    
	    /**
	     * Plays the file at filePath through the shared player and calls the listener when
	     * playback ends. Any current playback stops first. A null or empty path only stops
	     * playback.
	     */
	    public static void playVoiceFile(Context ctx, String filePath, MediaPlayer.OnCompletionListener onCompletionListener) 
	    {
	    	if (mediaPlayer == null)
	    		mediaPlayer = new MediaPlayer();
	    	
	    	// reset() returns the player to its idle state, which setDataSource requires whether
	    	// the player was playing, finished or never used.
	    	mediaPlayer.reset();
	    	if(filePath != null && filePath.length() > 0) {
			    try {
			      // Uri.parse accepts both plain file paths and content or file URIs. prepare()
			      // blocks the calling thread until the source is ready.
			      mediaPlayer.setDataSource(ctx, Uri.parse(filePath));
			      mediaPlayer.prepare();
			      mediaPlayer.setOnCompletionListener(onCompletionListener);
			      mediaPlayer.start();
			    } catch (IOException e) {
			      // A file that cannot be opened or prepared is only logged, and the player stays
			      // reset and silent.
			      e.printStackTrace();
			    }
			  }
	  }
	  
	  /**
	   * False when no voice has ever been played, otherwise the shared player's current isPlaying
	   * state.
	   */
	  public static boolean isPlayingVoice() 
	  {
		  boolean playing = false;
		  if (mediaPlayer != null)
			  playing = mediaPlayer.isPlaying();
		  
		  return playing;
	  }
}
