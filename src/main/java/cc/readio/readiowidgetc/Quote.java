/*
 * Holds one quote, its author and source, and its display settings, and converts them to and from
 * four forms: a JSONObject, a hand-built JSON string, a database row (Cursor in, ContentValues
 * out) and a Bundle. The JSON constructor reads each key in its own try, so a missing or mistyped
 * key keeps that field's default while the rest still load. Each form has its own key names: the
 * database column for from is "_from", and Bundle keys carry a KEY_ prefix. The database mapping
 * has no column for type or bannerid.
 */
package cc.readio.readiowidgetc;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Quote {
	public String id;
	public String quote;
	public String author;
	public String from;
	/**
	 * Numeric settings; the meaning of each value is set by the code that draws the quote.
	 */
	public int bg;
	public int quote_ypos;
	public int author_ypos;
	public int fontsize_index;
	public int text_config;
	public int text_alignment;
	public String bannerid;
	public int type;
	public String custom_bg;
	/**
	 * Kept as a boolean here, but stored in the database as 1 or 0.
	 */
	public boolean voice;
	public String link;
	public String font;
	
	/**
	 * The JSON constructor starts each field from these same defaults.
	 */
	public Quote() {
		id = "";
		quote = "";
		author = "";
		from = "";
		bg = 0;
		quote_ypos = -1;
		author_ypos = -1;
		fontsize_index = -1;
		text_config = 0;
		text_alignment = 1;
		bannerid = "";
		type = common.QUOTE_TYPE_DAILY;
		custom_bg = "";
		voice = false;
		link = "";
		font = "";
	}
	
	/**
	 * Android's org.json converts numeric strings in getInt and "true"/"false" strings in
	 * getBoolean, so the quoted values written by toString read back as numbers and booleans.
	 */
	public Quote(JSONObject jObj) {
		id = "";
		try {
			id = jObj.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		quote = "";
		try {
			quote = jObj.getString("quote");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		author = "";
		try {
			author = jObj.getString("author");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		from = "";
		try {
			from = jObj.getString("from");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		bg = 0;
		try {
			bg = jObj.getInt("bg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		quote_ypos = -1;
		try {
			quote_ypos = jObj.getInt("quote_ypos");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		author_ypos = -1;
		try {
			author_ypos = jObj.getInt("author_ypos");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		fontsize_index = -1;
		try {
			fontsize_index = jObj.getInt("fontsize_index");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		text_config = 0;
		try {
			text_config = jObj.getInt("text_config");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		text_alignment = 1;
		try {
			text_alignment = jObj.getInt("text_alignment");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		bannerid = "";
		try {
			bannerid = jObj.getString("bannerid");
		} catch (JSONException je) {
			je.printStackTrace();
		}
		type = common.QUOTE_TYPE_DAILY;
		try {
			type = jObj.getInt("type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		custom_bg = "";
		try {
			custom_bg = jObj.getString("custom_bg");
		} catch (JSONException je) {
			je.printStackTrace();
		}
		voice = false;
		try {
			voice = jObj.getBoolean("voice");
		} catch (JSONException je) {
			je.printStackTrace();
		}
		link = "";
		try {
			link = jObj.getString("link");
		} catch (JSONException je) {
			je.printStackTrace();
		}
		font = "";
		try {
			font = jObj.getString("font");
		} catch (JSONException je) {
			je.printStackTrace();
		}
	}
	
	/**
	 * Delegates to toString, so both return the same text.
	 */
	public String toJSON() {
		return toString();
	}
	
	/**
	 * Builds the JSON by concatenation, writing numbers and voice as quoted strings; for example,
	 * bg 3 becomes "bg":"3" and voice becomes "voice":"true".
	 */
	public String toString() {
		String jsonData = "";
		// Backslashes are escaped first, then newlines and double quotes. For example, a\b becomes
		// a\\b, a line break becomes backslash-n, and a"b becomes a\"b.
		String this_id = id.replace("\\", "\\\\").replace("\n", "\\n");
		String this_quote = quote.replace("\\", "\\\\").replace("\n", "\\n");
		String this_author = author.replace("\\", "\\\\").replace("\n", "\\n");
		String this_from = from.replace("\\", "\\\\").replace("\n", "\\n");
		// Quotes are escaped after backslashes; in the other order, the backslash added before a
		// quote would be doubled, so a"b would become a\\"b and end the string early.
		this_id = this_id.replace("\"", "\\\"");
		this_quote = this_quote.replace("\"", "\\\"");
		this_author = this_author.replace("\"", "\\\"");
		this_from = this_from.replace("\"", "\\\"");
		
		jsonData += "{\"id\":\"" + this_id + "\",";
		jsonData += "\"quote\":\"" + this_quote + "\",";
		jsonData += "\"author\":\"" + this_author + "\",";
		jsonData += "\"from\":\"" + this_from + "\",";
		jsonData += "\"bg\":\"" + String.valueOf(bg) + "\",";
		jsonData += "\"quote_ypos\":\"" + String.valueOf(quote_ypos) + "\",";
		jsonData += "\"author_ypos\":\"" + String.valueOf(author_ypos) + "\",";
		jsonData += "\"fontsize_index\":\"" + String.valueOf(fontsize_index) + "\",";
		jsonData += "\"text_config\":\"" + String.valueOf(text_config) + "\",";
		jsonData += "\"text_alignment\":\"" + String.valueOf(text_alignment) + "\",";
		jsonData += "\"type\":\"" + String.valueOf(type) + "\",";
		jsonData += "\"custom_bg\":\"" + custom_bg + "\",";
		jsonData += "\"voice\":\"" + String.valueOf(voice) + "\",";
		jsonData += "\"link\":\"" + link + "\",";
		jsonData += "\"font\":\"" + font + "\"}"; //no comma at the last one
		
		return jsonData;
	}
	
	/**
	 * Reads the row the cursor is on, so the caller must move it to a row first; any non-zero
	 * voice value becomes true.
	 */
	public Quote(Cursor cursor) {
		id = cursor.getString(cursor.getColumnIndex("id"));
		quote = cursor.getString(cursor.getColumnIndex("quote"));
		author = cursor.getString(cursor.getColumnIndex("author"));
		from = cursor.getString(cursor.getColumnIndex("_from"));
		bg = cursor.getInt(cursor.getColumnIndex("bg"));
		quote_ypos = cursor.getInt(cursor.getColumnIndex("quote_ypos"));
		author_ypos = cursor.getInt(cursor.getColumnIndex("author_ypos"));
		fontsize_index = cursor.getInt(cursor.getColumnIndex("fontsize_index"));
		text_config = cursor.getInt(cursor.getColumnIndex("text_config"));
		text_alignment = cursor.getInt(cursor.getColumnIndex("text_alignment"));
		custom_bg = cursor.getString(cursor.getColumnIndex("custom_bg"));
		voice = (cursor.getInt(cursor.getColumnIndex("voice")) != 0);
		link = cursor.getString(cursor.getColumnIndex("link"));
		font = cursor.getString(cursor.getColumnIndex("font"));
	}
	
	/**
	 * Writes the same column names the Cursor constructor reads, with voice stored as 1 or 0.
	 */
	public ContentValues toContentValues() {
		ContentValues v = new ContentValues();
		v.put("id", id);
		v.put("quote", quote);
		v.put("author", author);
		v.put("_from", from);
		v.put("bg", bg);
		v.put("quote_ypos", quote_ypos);
		v.put("author_ypos", author_ypos);
		v.put("fontsize_index", fontsize_index);
		v.put("text_config", text_config);
		v.put("text_alignment", text_alignment);
		v.put("custom_bg", custom_bg);
		v.put("voice", (voice)?1:0);
		v.put("link", link);
		v.put("font", font);
		return v;
	}
	
	/**
	 * A missing key gives null for strings, 0 for ints and false for voice, so unlike the other
	 * constructors this one can leave string fields null.
	 */
	public Quote(Bundle b) {
		id = b.getString("KEY_QUOTE_ID");
		quote = b.getString("KEY_QUOTE");
		author = b.getString("KEY_AUTHOR");
		from = b.getString("KEY_FROM");
		bg = b.getInt("KEY_BG");
		quote_ypos = b.getInt("KEY_QUOTE_YPOS");
		author_ypos = b.getInt("KEY_AUTHOR_YPOS");
		fontsize_index = b.getInt("KEY_FONTSIZE_INDEX");
		text_config = b.getInt("KEY_TEXT_CONFIG");
		text_alignment = b.getInt("KEY_TEXT_ALIGNMENT");
		type = b.getInt("KEY_TYPE");
		custom_bg = b.getString("KEY_CUSTOM_BG");
		voice = b.getBoolean("KEY_VOICE");
		link = b.getString("KEY_LINK");
		font = b.getString("KEY_FONT");
	}
	
	/**
	 * Writes the same keys that Quote(Bundle) reads, so a round trip restores every field except
	 * bannerid.
	 */
	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putString("KEY_QUOTE_ID", id);
		b.putString("KEY_QUOTE", quote);
		b.putString("KEY_AUTHOR", author);
		b.putString("KEY_FROM", from);
		b.putInt("KEY_BG", bg);
		b.putInt("KEY_QUOTE_YPOS", quote_ypos);
		b.putInt("KEY_AUTHOR_YPOS", author_ypos);
		b.putInt("KEY_FONTSIZE_INDEX", fontsize_index);
		b.putInt("KEY_TEXT_CONFIG", text_config);
		b.putInt("KEY_TEXT_ALIGNMENT", text_alignment);
		b.putInt("KEY_TYPE", type);
		b.putString("KEY_CUSTOM_BG", custom_bg);
		b.putBoolean("KEY_VOICE", voice);
		b.putString("KEY_LINK", link);
		b.putString("KEY_FONT", font);
		return b;
	}
}
