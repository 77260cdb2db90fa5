/*
 * Shows a two-tab guide screen for the app's home-screen widget, with an image and a "more" link
 * for each tab. onCreate wires the views and opens a tab: the page from the launching intent's
 * "Page" extra if a widget is already placed, or the quick-start tab otherwise. switchPage is the
 * one place that changes tab styling, the content image, the first-time message and urlMore, which
 * the "more" button later opens. Long-pressing the settings button shows a dialog of device and
 * build details.
 */
package cc.readio.readiowidgetc;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class UserGuideActivity extends Activity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Not final because switchPage replaces it with the current tab's link; the btnMore handler
     * always reads the value set by the latest switchPage call.
     */
    private String urlMore = "https://sites.google.com/site/example-widget/";
    private final String urlQuickStart = "https://sites.google.com/site/example-widget/";
    private final String urlUserGuide = "https://youtu.be/VIDEO_ID";

    /**
     * Shown on the quick-start tab as is; on the user-guide tab, switchPage swaps its "下列說明"
     * phrase for the quick-start tab's label.
     */
    private final String msgFirstTime = "您已經完成了50%的安裝程序，請依照下列說明將小工具(Widget)放到手機桌面上...";

    private TextView     txtQuickStart, txtUserGuide, txtQuoteList;
    private ImageButton  btnSettings;
    private ScrollView   scrollView;
    private Button       btnMore;
    private ImageView    imgContent;

    /**
     * Hidden at startup; onCreate shows it only when no widget is placed and no quotes are stored.
     */
    private TextView     txtFirstTimeMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_guide);

		txtQuickStart = findViewById(R.id.txtQuickStart);
		txtQuickStart.setOnClickListener(this);

		txtUserGuide  = findViewById(R.id.txtUserGuide);
		txtUserGuide.setOnClickListener(this);

        txtQuoteList = findViewById(R.id.txtQuoteList);
        txtQuoteList.setOnClickListener(this);
        txtQuoteList.setOnLongClickListener(this);

        scrollView = findViewById(R.id.scrollView);

        btnSettings = findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(this);
        btnSettings.setOnLongClickListener(this);

        btnMore = findViewById(R.id.btnMore);
        btnMore.setOnClickListener(this);

		imgContent = findViewById(R.id.imgContent);
        txtFirstTimeMsg = findViewById(R.id.txtFirstTimeMsg);
        // Hidden first so it stays hidden unless the first-use branch below shows it.
        txtFirstTimeMsg.setVisibility(View.GONE);

        // 如果有使用過 Widget，就顯示指定的頁面
        if (getNumberOfWidgetInstance()>0) {
            // Defaults to page 1, the user-guide tab, when the extra is missing; a value other
            // than 0 or 1 leaves the tabs unstyled.
            int Page = getIntent().getIntExtra("Page", 1);
            switchPage(Page);
        } else {
            // 沒使用過就秀出使用說明
            switchPage(0);
            SharedPreferences settings = getSharedPreferences("ReadioWC.pref", android.content.Context.MODE_PRIVATE); //取得Preference
            // An empty string is the default, so a missing key and an empty stored value both
            // count as no quotes and lead to the first-use layout.
            String json_data = settings.getString("PREF_JSON_DATA", ""); //取得之前儲存的語錄
            if (json_data.length() == 0) {
                // 連語錄都沒有，顯示首次使用的訊息
                txtFirstTimeMsg.setVisibility(View.VISIBLE);
                txtQuoteList.setVisibility(View.INVISIBLE);
                btnSettings.setVisibility(View.INVISIBLE);
            }
        }

	}


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fires on every gain of focus, including a return from another activity. After 100 ms it
        // scrolls to the bottom, then 500 ms later back to the top.
        if (hasFocus) {
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_UP);
                        }
                    }, 500);
                }
            }, 100);
        }
    }


	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txtQuoteList) {
            Intent i = new Intent(this, MainActivity.class);
            // CLEAR_TOP drops any activities above an existing MainActivity, and finish() then
            // closes this guide as well.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("KEY_QUOTE_VIEWING_MODE", common.QuoteViewingMode.qvmDaily);
            startActivity(i);
            finish();
        } else if (v.getId() == R.id.btnSettings) {
            Intent i = new Intent(this, SettingActivity.class);
            // BROUGHT_TO_FRONT is set and this activity stays open, so Back returns here from the
            // settings screen.
            i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(i);
        } else if (v.getId() == R.id.txtQuickStart) {
			switchPage(0);
            // Same down-then-up scroll as in onWindowFocusChanged, run after the tab switch.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_UP);
                        }
                    }, 500);
                }
            }, 100);

		} else if (v.getId() == R.id.txtUserGuide) {
			switchPage(1);
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_UP);
                        }
                    }, 500);
                }
            }, 100);

		} else if (v.getId() == R.id.btnMore) {
            // YouTube 連結交給 YouTube，其他連結用瀏覽器開啟
            Intent intent;
            if (urlMore.toLowerCase().contains("://www.youtube.com") || urlMore.toLowerCase().contains("://youtu.be") ) {
                intent = common.getYouTubeIntent(this, urlMore);
            } else {
                // The URL is trimmed only here, not for the YouTube branch.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlMore.trim()));
            }

            // No check is made that an activity can handle the intent.
            startActivity(intent);
        }

	}


    /**
     * Returns true for every view, so a long press never also triggers onClick. Only btnSettings
     * does anything on a long press.
     */
    @Override public boolean onLongClick(View v) {
        if (v.getId() == R.id.btnSettings){
            showDeviceInfo(this);
        }

        if (v.getId() == R.id.txtQuoteList) {
        }


        return true;
    }


    /**
     * Only cases 0 and 1 change anything. For any other value, the styling, image and urlMore stay
     * as they were, and only the visibility check at the end runs.
     */
    private void switchPage(int page) {
        switch(page) {
            case 0:
                txtQuickStart.setBackgroundResource(R.drawable.tab_selected);
                txtQuickStart.setTextColor(getResources().getColor(R.color.gray_dk));
                txtUserGuide.setBackgroundResource(R.drawable.tab_unselected);
                txtUserGuide.setTextColor(getResources().getColor(R.color.gray_border));
                setContentImageFromResouce(R.drawable.quick_start);
                txtFirstTimeMsg.setText(msgFirstTime);
                urlMore = urlQuickStart;
            break;
            case 1:
                txtUserGuide.setBackgroundResource(R.drawable.tab_selected);
                txtUserGuide.setTextColor(getResources().getColor(R.color.gray_dk));
                txtQuickStart.setBackgroundResource(R.drawable.tab_unselected);
                txtQuickStart.setTextColor(getResources().getColor(R.color.gray_border));
                setContentImageFromResouce(R.drawable.user_guide);
                // Uses the quick-start tab's text, so editing that label in the layout also
                // changes this message.
                txtFirstTimeMsg.setText( msgFirstTime.replace("下列說明", String.format("「%s」", txtQuickStart.getText())) );
                urlMore = urlUserGuide;
            break;
        }

        // Both links are non-empty, so after case 0 or 1 the button and its finger image are
        // always shown. The else branch applies only if urlMore is null or empty.
        if(urlMore != null && urlMore.length() > 0) {
            btnMore.setVisibility(View.VISIBLE);
            findViewById(R.id.imgFinger).setVisibility(View.VISIBLE);
        } else {
            btnMore.setVisibility(View.INVISIBLE);
            findViewById(R.id.imgFinger).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Decodes the drawable in two passes. The first reads only its size; the second decodes pixels
     * at a chosen sample size and puts the result in imgContent.
     */
    void setContentImageFromResouce (int resId) {

        System.gc();

        // 取得 Bitmap 原始大小
        BitmapFactory.Options optBound = new BitmapFactory.Options();
        optBound.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no bitmap is returned; only optBound.outWidth and outHeight
        // are filled.
        BitmapFactory.decodeResource(getResources(), resId, optBound);
        DisplayMetrics dm = getResources().getDisplayMetrics();

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = false;
        opt.inDither = false;
        // A null config lets the decoder choose the pixel format.
        opt.inPreferredConfig = null;
        opt.inPurgeable = true;
        opt.inInputShareable = true;

        // 如果圖片寬度的 80% 超過螢幕寬度就縮圖
        if (optBound.outWidth * 0.8f  > dm.widthPixels)  {
            opt.inDither = true;
            opt.inSampleSize = 2;
        } else {
            opt.inSampleSize = 1;
        }

        // 若有 Bitmap.Options.inNativeAlloc 欄位，就把 Bitmap 放到 Native Heap
        try {
            // Set by reflection because the field may not exist. If it does not,
            // NoSuchFieldException is printed and decoding goes ahead without it.
            BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(opt, true);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        InputStream is = getResources().openRawResource(resId);
        Bitmap bmp = BitmapFactory.decodeStream(is, null, opt);
        // If decoding fails, the previous image stays in place.
        if (bmp != null) {
            imgContent.setImageBitmap(bmp);
        }
        try {
            // The stream is closed even when decoding returned null.
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    private int getNumberOfWidgetInstance() {
        AppWidgetManager awm   = AppWidgetManager.getInstance(this);
        ComponentName    cmpnt = new ComponentName(this, ClockWidget.class);
        // Counts placed instances of the ClockWidget provider only. Zero sends onCreate to the
        // first-use path.
        int[] nbrWidgetInstance = awm.getAppWidgetIds(cmpnt);
        return nbrWidgetInstance.length;
    }


    /**
     * Static and given a Context, so any activity can show the same dialog.
     */
    public static void showDeviceInfo(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

        String strMsg = "Android SDK版本：" + String.valueOf(Build.VERSION.SDK_INT)
                + String.format("\n螢幕解析度：%d x %d", dm.widthPixels, dm.heightPixels)
                + "\n設備序號：" + Build.SERIAL
                + "\n品牌名稱：" + Build.BRAND
                + "\n主機版名稱：" + Build.BOARD
                + "\nCPU+ABI：" + Build.CPU_ABI
                + "\nCPU+ABI2：" + Build.CPU_ABI2
                + "\n設備名稱：" + Build.DEVICE
                + "\n版本號碼：" + Build.DISPLAY
                + "\n設備識別碼：" + Build.FINGERPRINT
                + "\n版本號碼：" + Build.ID
                + "\n製造商：" + Build.MANUFACTURER
                + "\n模組號碼：" + Build.MODEL
                + "\n產品名稱：" + Build.PRODUCT
                + "\n設備描述：" + Build.TAGS
                + "\n設備類別 ：" + Build.TYPE
                + "\n使用者：" + Build.USER
                + "\n硬體：" + Build.HARDWARE
                + "\nHOST：" + Build.HOST;

        AlertDialog dlg = new AlertDialog.Builder(ctx).create();
        dlg.setTitle("手機資訊");
        dlg.setMessage(strMsg);
        //按下返回鍵，dlg會dismiss()掉
        dlg.setCancelable(true);

        //按下Dialog框以外的範圍，則Dialog會因而dismiss()掉。
        dlg.setCanceledOnTouchOutside(true);

        dlg.show();
    }

}
