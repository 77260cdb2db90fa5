/*
 * Builds the news list from the "news2" array in the stored JSON settings: one button row per
 * entry, each with a badge image, followed by a fixed feedback row. An entry with id "version"
 * shows its badge only when its value is above the installed versionCode, and tapping its button
 * downloads the file at its link on a DownloadNewVersionTask. That task checks the file's signer
 * against the installed app before passing it to the package installer. Every other entry opens
 * its link and saves its value in the stored news map, which keeps its badge hidden on later
 * builds. CheckNew applies the same comparisons without building views, so callers can tell
 * whether anything is unseen.
 */
package cc.readio.readiowidgetc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {
	private View rootView;
	/**
	 * Badges in row order, one per news entry; each button's tag is its index here, which lets a
	 * click handler hide its own badge.
	 */
	private List<ImageView> newImgs = new LinkedList<ImageView>();
	/**
	 * Shown by the version button's click handler, then dismissed and set back to null by
	 * DownloadNewVersionTask.onPostExecute.
	 */
	private ProgressDialog progDlg = null;

	public NewsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_news, container, false);
		setupView(rootView);
		return rootView;
	}
	
	private void setupView(View v) {
		// A view made again starts a new row list, so tags index this view's badges.
		newImgs.clear();
		// If this text does not parse, or has no "news2" array, the JSONException skips every news
		// row, but the feedback row below is still added.
		String jsonData = common.readPrefsToGetJsonData(getActivity());
		LinearLayout lytNewsContainer = v.findViewById(R.id.lytNewsContainer);
		// Converts dp to pixels for the current density; for example, at density 2.0 the 50 dp row
		// is 100 px, and the cast truncates any fraction.
		int rowHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f, getResources().getDisplayMetrics());
		int dp10 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, getResources().getDisplayMetrics());
		int dp16 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics());
		int dp32 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32.0f, getResources().getDisplayMetrics());
		Button btn;
		try {
			JSONObject jsonRoot = new JSONObject(jsonData);
			JSONArray newsArray = jsonRoot.getJSONArray("news2");
			// Maps each entry id to the value it had when it was last opened; it is final so every
			// click listener updates this same object and writes it back whole.
			final JSONObject prefsNews = new JSONObject(common.readPrefsToGetNewsData(getActivity()));
			
			for (int i = 0; i < newsArray.length(); i++) {
				// An entry missing id, title, value or link throws here, which ends the loop; rows
				// added before it stay on screen.
				JSONObject obj = newsArray.getJSONObject(i);
				String id = obj.getString("id");
				String title = obj.getString("title");
				String value = obj.getString("value");
				final String link = obj.getString("link");
				RelativeLayout row = new RelativeLayout(getActivity());
				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
				rowParams.setMargins(dp16, dp10, dp16, dp10);
				row.setLayoutParams(rowParams);
				
				btn = new Button(getActivity());
				RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				btnParams.setMargins(dp16, 0, dp16, 0);
				btn.setLayoutParams(btnParams);
				btn.setBackgroundResource(R.drawable.rounded_btn);
				btn.setText(title);
				btn.setTextColor(getResources().getColor(R.color.white));
				btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); 
				// The tag i matches this row's position in newImgs, because the list was cleared
				// first and each pass adds exactly one image.
				btn.setTag(i);
				row.addView(btn);
				
				ImageView img = new ImageView(getActivity());
				RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(dp32, dp32);
				// The badge is added after the button, so RelativeLayout draws it on top, pinned
				// to the right edge and vertically centred.
				imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				imgParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				img.setLayoutParams(imgParams);
				img.setImageResource(R.drawable.ic_new);
				row.addView(img);
				newImgs.add(img);
				
				lytNewsContainer.addView(row);
				
				if (id.equals("version")) {
					try {
						int newVer = Integer.parseInt(value);
						// Example: a value of "12" against an installed versionCode of 11 shows
						// the badge and attaches the download handler.
						if (newVer > getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode) {
							img.setVisibility(View.VISIBLE);
							// btn is reassigned on every pass, so the listener captures this final
							// copy instead.
							final Button button = btn;
							btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Keeps the title so onPostExecute can restore it if the
									// download fails.
									String strOrgText = (String)button.getText();
									button.setText("下載新版中...");
									button.setBackgroundColor(getResources().getColor(R.color.light_gray_bg));
									button.setTextColor(getResources().getColor(R.color.black));
									// Disabling the button stops a second download from starting
									// while this one runs.
									button.setEnabled(false);
									progDlg = ProgressDialog.show(v.getContext(), "下載新版", "檔案傳輸中請耐心等候...\n(下載完成會開始安裝)");
									// The thread pool executor lets the download start without
									// queuing behind other AsyncTasks.
									new DownloadNewVersionTask(v.getContext(), link, button, strOrgText).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							});
						} else {
							// When the installed version is current, the button gets no listener,
							// so tapping it does nothing.
							img.setVisibility(View.GONE);
						}						
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					String valueOfId = "";
					if (prefsNews.has(id)) {
						valueOfId = prefsNews.getString(id);
					}
					
					// Example: stored "3" and feed value "4" shows the badge until the row is
					// tapped; a feed value of "0" never shows it.
					if (value.equals("0") || valueOfId.equals(value)) {
						img.setVisibility(View.GONE);
					} else {
						img.setVisibility(View.VISIBLE);
					}
					
					final Button button = btn;
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// The value is saved before the link is opened, so the badge stays
								// hidden on the next build even if no activity handles the link.
								prefsNews.put(id, value);
								common.writePrefsToSetNewsData(getActivity(), prefsNews.toString());
								// Hides only this row's badge at once, without rebuilding the
								// list.
								newImgs.get((int)button.getTag()).setVisibility(View.GONE);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Intent intentToGo;
							// The host check is case-insensitive because the link is lower-cased
							// first; matching links go through common.getYouTubeIntent.
							if (link.toLowerCase().contains("://www.youtube.com") || link.toLowerCase().contains("://youtu.be")) {
								intentToGo = common.getYouTubeIntent(getActivity(), link.trim());
							} else {
								intentToGo = new Intent(Intent.ACTION_VIEW,Uri.parse(link.trim()));
							}
							// A null intent skips the launch, but the item is still recorded as
							// seen.
							if (intentToGo != null) {
								// NEW_TASK starts the target activity in its own task.
								intentToGo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						        startActivity(intentToGo);
							}
						}
					});
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Feedback button at the end of the list
		RelativeLayout row = new RelativeLayout(getActivity());
		// The feedback row uses the same sizes as the news rows and is always added last, whether
		// or not the JSON parsed.
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
		rowParams.setMargins(dp16, dp10, dp16, dp10);
		row.setLayoutParams(rowParams);
		
		btn = new Button(getActivity());
		RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		btnParams.setMargins(dp16, 0, dp16, 0);
		btn.setLayoutParams(btnParams);
		btn.setBackgroundResource(R.drawable.rounded_btn);
		btn.setText("句樂簿意見回饋");
		btn.setTextColor(getResources().getColor(R.color.white));
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); 
		row.addView(btn);
		lytNewsContainer.addView(row);
		
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(getNativeBrowserIntent(getActivity(),"https://m.facebook.com/example.page"));
			}
		});
	}
	
	/**
	 * Returns 2 when a "version" entry is above the installed versionCode, otherwise 1 when any
	 * other entry is unseen, otherwise 0; a newer version wins even when unseen news also exists.
	 * After a JSONException it reports only what the entries read before the error produced.
	 */
	public static int CheckNew(Context context) {
		boolean bNews = false, bNewVer = false;
		
		String jsonData = common.readPrefsToGetJsonData(context);
		try {
			JSONObject jsonRoot = new JSONObject(jsonData);
			JSONArray newsArray = jsonRoot.getJSONArray("news2");
			JSONObject prefsNews = new JSONObject(common.readPrefsToGetNewsData(context));
			
			for (int i = 0; i < newsArray.length(); i++) {
				JSONObject obj = newsArray.getJSONObject(i);
				String id = obj.getString("id");
				String value = obj.getString("value");
				
				if (id.equals("version")) {
					try {
						int newVer = Integer.parseInt(value);
						if (newVer > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode) {
							bNewVer = true;
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					String valueOfId = "";
					if (prefsNews.has(id)) {
						valueOfId = prefsNews.getString(id);
					}
					
					// The same test as setupView's badge: not "0" and different from the stored
					// value.
					if (!value.equals("0") && !valueOfId.equals(value)) {
						bNews = true;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (bNewVer) {
			return 2;
		} else if (bNews) {
			return 1;
		}
		
		return 0;
	}
	
	/**
	 * Builds a VIEW intent for the URL, targeting the stock Android browser if one is installed.
	 */
	private static Intent getNativeBrowserIntent(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
		for(int i = 0; i < activityList.size(); i++) {
			ResolveInfo app = activityList.get(i);
			// Matches on a substring of the activity class name, and the first match wins; with no
			// match the intent stays implicit and the system picks the handler.
			if (app.activityInfo.name.contains("android.browser")) {  
				intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
				break;
			}
		}
		return intent;
	}
	
	/**
	 * Same lookup as getNativeBrowserIntent, but picks the first activity whose class name
	 * contains "google.android.finsky".
	 */
	private static Intent getGooglePlayIntent(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
		for(int i = 0; i < activityList.size(); i++) {
			ResolveInfo app = activityList.get(i);
			if (app.activityInfo.name.contains("google.android.finsky")) {  
				intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
				break;
			}
		}
		return intent;
	}
	
	/**
	 * A non-static inner class, so it can reach the fragment's progDlg; it holds the button and
	 * its original title so a failed download can restore them.
	 */
	private class DownloadNewVersionTask extends AsyncTask<String, Void, String> {
		Context context;
		String url;
		Button btn;
		String orgtext;
		
		public DownloadNewVersionTask(Context ctx, String strUrl, Button btnNew, String strOrgText) {
			context = ctx;
			url = strUrl;
			btn = btnNew;
			orgtext = strOrgText;
		}
		
		@Override
		protected void onPreExecute() {
	        super.onPreExecute();
	    }
		
		@Override
		protected String doInBackground(String... params) {
			File folder = new File(common.EXTERNAL_STORAGE_FOLDER);
			boolean success = true;
			// mkdir creates only the last folder level; if it fails, the task returns null, which
			// onPostExecute treats as a failure.
			if (!folder.exists()) {
				success = folder.mkdir();
			}

			if (success) {
				// Takes the text after the last slash; for example, the path "/dl/app.apk" gives
				// "app.apk".
				String filename = url.substring(url.lastIndexOf('/') + 1, url.length());
				File ofn = new File(folder, filename);
				// Data is written under the name with "_" appended and renamed only after copying,
				// so an unfinished file never has the final name.
				File fDownloading = new File(folder, filename + "_");
				try {
					// Old copies are removed first, so a failed download cannot leave a stale file
					// to be installed.
					if (ofn.exists()) {
						ofn.delete();
					}
					if (fDownloading.exists()) {
						fDownloading.delete();
					}
					URL theUrl = new URL(url);
					HttpURLConnection connection = (HttpURLConnection)theUrl.openConnection();
					connection.connect();
					int responseCode = connection.getResponseCode();
					// Any code other than 200, redirects included, returns a message that does not
					// start with the folder path, so onPostExecute shows the failure toast.
					if (responseCode != 200) {
						String message = "Server returned HTTP " + responseCode + " " + connection.getResponseMessage();
						connection.disconnect();
						return message;
					} else {
						InputStream input = connection.getInputStream();
						OutputStream fos = new FileOutputStream(fDownloading);
						byte[] data = new byte[4096];
						int count;
						while ((count = input.read(data)) != -1) {
							// stop copying once the task has been cancelled
							if (isCancelled()) {
								input.close();
								break;
							} else {
								fos.write(data, 0, count);
							}
						}
						
						try {
							if (fos != null) fos.close();
							if (input != null) input.close();
							connection.disconnect();
							fDownloading.renameTo(ofn); //rename temporary name of a finished file
							// The check runs on the renamed file; on a mismatch the file is
							// deleted and the returned message routes to the failure branch.
							if (!hasSameSigner(context, ofn)) {
								ofn.delete();
								return "Downloaded package is not signed like the installed app";
							}
							// The success result is the folder path plus the file name, and
							// onPostExecute detects success by that prefix.
							return common.EXTERNAL_STORAGE_FOLDER + filename;
						} catch (IOException e) {
							// An IOException while closing falls through to the final return null,
							// which is also reported as a failure.
							if (connection != null) connection.disconnect();
						}
					}
				} catch (Exception e) {
					// Any other exception returns its text, which again takes the failure branch.
					return e.toString();
				}
			}
			return null;
		}
		
		private boolean hasSameSigner(Context ctx, File apk) {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			// Rejects an archive that cannot be parsed, has no signatures, or declares a different
			// package name than this app.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !ctx.getPackageName().equals(archive.packageName)) {
				return false;
			}
			try {
				PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
				// Arrays.equals compares the two signature arrays element by element, in order.
				return Arrays.equals(installed.signatures, archive.signatures);
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
		
		/**
		 * Starts and colours through the task's context, as the fragment may be detached by now.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progDlg != null) {
				progDlg.dismiss();
				progDlg = null;
			}
			
			// Only a path result counts as success; null, an HTTP message or exception text all
			// restore the button.
			if (result != null && result.startsWith(common.EXTERNAL_STORAGE_FOLDER)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The package-archive MIME type routes this file URI to the system installer.
				intent.setDataAndType(Uri.fromFile(new File(result)), "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Toast.makeText(context, "請先暫時關閉藍光保護程式，即可安裝此程式", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, "下載失敗！\n可能是暫時性的網路問題\n請稍後再試一次", Toast.LENGTH_LONG).show();
				btn.setText(orgtext);
				btn.setEnabled(true);
				// The restored button gets a main_red background colour instead of the rounded_btn
				// drawable set at build time.
				btn.setBackgroundColor(context.getResources().getColor(R.color.main_red));
				btn.setTextColor(context.getResources().getColor(R.color.white));
			}
		}
	}
}
