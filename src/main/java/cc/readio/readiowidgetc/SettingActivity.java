/*
 * Runs a settings screen: each radio group and switch is loaded from a stored preference and
 * writes every change straight back through common's prefs helpers. A text size can be suggested
 * by measuring sample views laid out at each candidate size against the quote view's width, and
 * this runs once by itself for a new user when the window first gains focus. Backup and restore of
 * favourite quotes run on a worker thread behind a progress dialog that cannot be cancelled. The
 * worker stores its result in a shared flag before dismissing the dialog, and the dismiss listener
 * reads that flag to show the outcome.
 */
package cc.readio.readiowidgetc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Handles clicks for the four buttons registered in onCreate, while the radio groups and switches
 * use their own anonymous listeners.
 */
public class SettingActivity extends Activity implements View.OnClickListener {
    /**
     * Kept as a field because suggTextSize checks a button in it later; RadioGroup.check also
     * fires the group's change listener, so a suggestion is saved as well as shown.
     */
    RadioGroup radGrpTextSize;
    /**
     * One sample per entry 0 to 4 of common.arrTextSizes; their order must match radGrpTextSize's
     * children, because the loop index in calcAdaptiveTextSizeIndex becomes the button position.
     */
    TextView txtTestWidth0, txtTestWidth1, txtTestWidth2, txtTestWidth3, txtTestWidth4;
    /**
     * Only its width is read: it is the space that one line of quote text must fit in.
     */
    TextView txtQuoteToShareQuote;
    /**
     * A new dialog is created for each backup or restore; when the worker thread dismisses it, the
     * result dialog is shown.
     */
    ProgressDialog dlgProgress = null;
    /**
     * Shared by backup and restore: the worker thread writes it just before dismissing
     * dlgProgress, and the dismiss listener reads it.
     */
    boolean bBackupRestoreSucc = false;
    /**
     * Set by the backup choice dialog before backupFavoriteQuotesUI runs; it decides whether an
     * archive is made and which file name the result and share texts show.
     */
    private boolean backupPicture = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        RadioGroup radGrpRotationSpeed = findViewById(R.id.radGrpRotationSpeed);
        int rotationSpeed = common.readPrefsToGetRotationSpeed(this);
        // The stored value is used as a child position, so it must lie between 0 and the group's
        // child count minus one, or getChildAt gives no view to take the id from.
        radGrpRotationSpeed.check(radGrpRotationSpeed.getChildAt(rotationSpeed).getId());
        radGrpRotationSpeed.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The position of the checked button is stored, not its view id, so reordering the
                // buttons in the layout changes what existing stored values select; the other
                // groups follow the same rule.
                int pos = radioGroup.indexOfChild(findViewById(checkedId));
                common.writePrefsToSetRotationSpeed(SettingActivity.this, pos);
            }
        });

        RadioGroup radGrpRotationConfig = findViewById(R.id.radGrpRotationConfig);
        int rotationConfig = common.readPrefsToGetRotationConfig(this);
        radGrpRotationConfig.check(radGrpRotationConfig.getChildAt(rotationConfig).getId());
        radGrpRotationConfig.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                int pos = radioGroup.indexOfChild(findViewById(checkedId));
                common.writePrefsToSetRotationConfig(SettingActivity.this, pos);
            }
        });

        RadioGroup radGrpDesktopConfig = findViewById(R.id.radGrpDesktopConfig);
        int desktopConfig = common.readPrefsToGetDesktopConfig(this);
        radGrpDesktopConfig.check(radGrpDesktopConfig.getChildAt(desktopConfig).getId());
        radGrpDesktopConfig.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                int pos = radioGroup.indexOfChild(findViewById(checkedId));
                common.writePrefsToSetDesktopConfig(SettingActivity.this, pos);
            }
        });

        radGrpTextSize = findViewById(R.id.radGrpTextSize);
        int defaultTextSizeIndex = common.readPrefsToGetDefaultTextSizeIndex(this);
        radGrpTextSize.check(radGrpTextSize.getChildAt(defaultTextSizeIndex).getId());
        radGrpTextSize.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                int pos = radioGroup.indexOfChild(findViewById(checkedId));
                common.writePrefsToSetDefaultTextSizeIndex(SettingActivity.this, pos);
            }
        });

        Button btnSuggTextSize = findViewById(R.id.btnSuggTextSize);
        btnSuggTextSize.setOnClickListener(this);

        Button btnBackup = findViewById(R.id.btnBackup);
        btnBackup.setOnClickListener(this);

        Button btnRestore = findViewById(R.id.btnRestore);
        btnRestore.setOnClickListener(this);

        Button btnEditMyQuote = findViewById(R.id.btnEditMyQuote);
        btnEditMyQuote.setOnClickListener(this);

        Switch switchUse24h = findViewById(R.id.switchUse24h);
        // The setting is stored as an int: any positive value shows the switch on, and the
        // listener writes back only 1 or 0.
        switchUse24h.setChecked(common.readPrefsToGetClockSetting(this) > 0);
        switchUse24h.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                common.writePrefsToSetClockSetting(SettingActivity.this, (isChecked ? 1 : 0));
            }
        });

        Switch switchCopyText = findViewById(R.id.switchCopyText);
        switchCopyText.setChecked(common.readPrefsToGetCopyTextSetting(this) > 0);
        switchCopyText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                common.writePrefsToSetCopyTextSetting(SettingActivity.this, (isChecked ? 1 : 0));
            }
        });

        Switch switchNoName = findViewById(R.id.switchNoName);
        switchNoName.setChecked(common.readPrefsToGetNoNameSetting(this) > 0);
        switchNoName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                common.writePrefsToSetNoNameSetting(SettingActivity.this, (isChecked ? 1 : 0));
            }
        });

        TextView txtSettingVersionInfo = findViewById(R.id.txtSettingVersionInfo);
        try {
            // The label is the widget name followed by versionName; if the package lookup fails,
            // the view keeps the text from the layout.
            String strVersionName = getResources().getString(R.string.widget_name) + " "
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            txtSettingVersionInfo.setText(strVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Every sample shows the same two-character text at its own size, so its width after
        // layout, scaled up, estimates the width of a full line at that size.
        txtTestWidth0 = findViewById(R.id.txtTestWidth0);
        txtTestWidth0.setText("測寬");
        txtTestWidth0.setTextSize(common.arrTextSizes[0]);

        txtTestWidth1 = findViewById(R.id.txtTestWidth1);
        txtTestWidth1.setText("測寬");
        txtTestWidth1.setTextSize(common.arrTextSizes[1]);

        txtTestWidth2 = findViewById(R.id.txtTestWidth2);
        txtTestWidth2.setText("測寬");
        txtTestWidth2.setTextSize(common.arrTextSizes[2]);

        txtTestWidth3 = findViewById(R.id.txtTestWidth3);
        txtTestWidth3.setText("測寬");
        txtTestWidth3.setTextSize(common.arrTextSizes[3]);

        txtTestWidth4 = findViewById(R.id.txtTestWidth4);
        txtTestWidth4.setText("測寬");
        txtTestWidth4.setTextSize(common.arrTextSizes[4]);

        txtQuoteToShareQuote = findViewById(R.id.txtQuoteToShareQuote);

        //新手訊息
        View txtNewUserMsg = findViewById(R.id.txtNewUserMsg);
        // The hint is shown only while the new-user flag is set; onWindowFocusChanged clears the
        // flag after the first suggestion, so the hint is gone on the next visit.
        txtNewUserMsg.setVisibility(common.readPrefsToGetNewUser(this) ? View.VISIBLE : View.GONE);
    }

    /**
     * Estimates the size for a 13-character line, then checks that button, which also saves it
     * through the group's listener; the toast repeats the chosen button's label.
     */
    private void suggTextSize() {
        int suggIdx = calcAdaptiveTextSizeIndex(13);
        radGrpTextSize.check(radGrpTextSize.getChildAt(suggIdx).getId());
        common.showToast(this, String.format("建議您選用「%s」字型",
                ((RadioButton) radGrpTextSize.getChildAt(suggIdx)).getText()),
                Gravity.CENTER, 18, Toast.LENGTH_LONG);
    }

    // 自動測試計算最適合的字型索引
    private int calcAdaptiveTextSizeIndex(int chtWords) {
        // Density turns the fixed 20 dp margin below into pixels.
        float densityMultiplier = getResources().getDisplayMetrics().density;

        // Widths are read at call time, so they only mean something after layout; that is why the
        // automatic call waits for window focus.
        int quoteTextViewWidth = txtQuoteToShareQuote.getWidth();
        int adaptiveIdx = -1;
        int adaptiveW = 0;

        // The ratio of target characters to sample characters: for 13 characters and the
        // two-character sample, mul is 6.5.
        float mul = (float) chtWords / txtTestWidth0.getText().length();
        TextView[] txtTestWidths = new TextView[]{txtTestWidth0, txtTestWidth1,
                txtTestWidth2, txtTestWidth3, txtTestWidth4};
        for (int i = 0; i < txtTestWidths.length; ++i) {
            // The predicted line width plus margin: a sample 60 px wide at density 2 gives 60 ×
            // 6.5 + 40 = 430 px.
            int w = Math.round(txtTestWidths[i].getWidth() * mul
                    + (20.0f * densityMultiplier));
            // Keeps the widest prediction that still fits, so the largest fitting size wins
            // whatever the index order; with a 450 px quote view and predictions 300, 360, 430,
            // 500 and 570, index 2 is chosen.
            if (w <= quoteTextViewWidth && w > adaptiveW) {
                adaptiveW = w;
                adaptiveIdx = i;
            }
        }

        // Nothing fits when even the smallest size is too wide, or when the views are not laid out
        // yet and the quote view's width is 0. The default index is then used.
        if (adaptiveIdx < 0)
            adaptiveIdx = common.defaultTextSizeIndex;

        // The result is always a valid index for radGrpTextSize as long as
        // common.defaultTextSizeIndex is one.
        return adaptiveIdx;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // 新手會自動設定一次
        if (hasFocus && common.readPrefsToGetNewUser(this)) {
            // Focus is gained after layout, so the sample and quote widths are real by now; the
            // flag is cleared right away so this runs only once.
            suggTextSize();
            common.writePrefsToSetNewUser(this, false);
        }
    }

    /**
     * The screen finishes whenever it is paused, so any activity started from here, such as the
     * share chooser or QuoteActivity, ends it.
     */
    @Override
    public void onPause() {
        super.onPause();
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, MainActivity is started with CLEAR_TOP so an instance
        // already in the task is reused, with activities above it cleared, and daily viewing mode
        // is requested.
        setResult(RESULT_OK);

        Intent intent = new Intent(SettingActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("KEY_QUOTE_VIEWING_MODE",
                common.QuoteViewingMode.qvmDaily);
        startActivity(intent);
    }

    /**
     * The back key is sent to onBackPressed so the hardware key also returns to MainActivity;
     * returning true marks the event as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                break;
            default:
                bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }

    /**
     * Up navigation only finishes this screen and, unlike back, starts no MainActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                bRet = super.onOptionsItemSelected(item);
        }
        return bRet;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSuggTextSize:
                suggTextSize();
                break;
            case R.id.btnEditMyQuote:
                //先檢查有無預設"我的自訂"
                if (common.readPrefsToGetCustomQuotesJsonData(this).equals("")) {
                    // An empty stored string means there are no custom quotes, so a single blank
                    // custom quote is saved first to give QuoteActivity an entry at index 0.
                    List<Quote> Quotes = new LinkedList<>();
                    Quote quote = new Quote();
                    // The id is the eight-digit current date followed by c0.
                    quote.id = DateFormat.format("yyyyMMdd", Calendar.getInstance()).toString() + "c0";
                    quote.quote = "";
                    quote.author = "";
                    quote.bg = common.getDefaultBackgroundIndex();
                    quote.type = common.QUOTE_TYPE_CUSTOM;
                    Quotes.add(quote);
                    common.writePrefsToSetCustomQuotesJsonData(this,
                            common.quotesToJSON("CustomQuotes", Quotes));
                }
                // Index 0 is either the quote just saved or the first one already stored.
                switchToCustomQuote(0);
                break;
            case R.id.btnBackup:
                onBtnBackupClicked();
                break;
            case R.id.btnRestore:
                onBtnRestoreClicked();
                break;
        }
    }

    /**
     * Writes the favourites JSON to a file in EXTERNAL_STORAGE_FOLDER and, when backupPicture is
     * set, zips it together with every file in mybg/. It runs on the worker thread and returns
     * true only when the write, and the zip if asked for, succeed; any exception gives false.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private boolean backupFavoriteQuotes() {
        DBHelperAnalytics analyticsDBHelper = new DBHelperAnalytics(this);
        // The attempt is logged before any work, so it is recorded even when the backup fails.
        analyticsDBHelper.addLog("Backup", "", "", "", "", "");

        boolean succ = false;
        DBHelperFavoriteQuote db = new DBHelperFavoriteQuote(this);
        String jsonData = db.getAllQuotesToJSON();
        File folder = new File(common.EXTERNAL_STORAGE_FOLDER);
        // If the folder still does not exist after this, the write below throws and is caught,
        // leaving succ false.
        if (!folder.exists())
            folder.mkdir();
        String fileFullPath = common.EXTERNAL_STORAGE_FOLDER + "FavoriteQuotes.qwb";
        try {
            FileOutputStream out = new FileOutputStream(fileFullPath);
            // Encoded with the "Unicode" charset name, which restoreFavoriteQuotes also uses to
            // read the file, so the two must change together.
            out.write(jsonData.getBytes("Unicode"));
            out.close();
            // The plain file is always written; the archive is made in addition to it, not in its
            // place.
            if (backupPicture) {
                File folder_mybg = new File(common.EXTERNAL_STORAGE_FOLDER
                        + "mybg/");
                String[] filesToZip;
                if (folder_mybg.exists()) {
                    String[] children = folder_mybg.list();
                    // Paths are relative to EXTERNAL_STORAGE_FOLDER, the base passed to ZipFiles:
                    // for images a.jpg and b.png the list is mybg/a.jpg, mybg/b.png,
                    // FavoriteQuotes.qwb.
                    filesToZip = new String[children.length + 1];
                    for (int i = 0; i < children.length; i++)
                        filesToZip[i] = "mybg/" + children[i];
                    filesToZip[children.length] = "FavoriteQuotes.qwb";
                } else
                    filesToZip = new String[]{"FavoriteQuotes.qwb"};
                // The zip result becomes the return value, so a failed archive reports failure
                // even though the plain file was written.
                succ = common.ZipFiles(common.EXTERNAL_STORAGE_FOLDER,
                        filesToZip, common.EXTERNAL_STORAGE_FOLDER
                                + "ReadioWidgetC.zbk");
            } else
                succ = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return succ;
    }

    /**
     * A backup is offered only when favourites exist; the two dialog buttons differ only in the
     * backupPicture value they set.
     */
    private void onBtnBackupClicked() {
        final DBHelperFavoriteQuote db = new DBHelperFavoriteQuote(this);
        if (!db.hasQuotes())
            common.showToast(this, "您尚未收藏任何句子！",
                    Gravity.CENTER, 18, Toast.LENGTH_SHORT);
        else {
            AlertDialog.Builder altDlgBldr = new AlertDialog.Builder(this);
            altDlgBldr.setIcon(android.R.drawable.ic_menu_gallery)
                    .setTitle(R.string.app_name)
                    .setMessage("是否同時備份自選底圖？")
                    .setPositiveButton("是",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Set before the call so the worker and the dismiss listener
                                    // both see the choice.
                                    backupPicture = true;
                                    backupFavoriteQuotesUI();
                                }

                            })
                    .setNegativeButton("否",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    backupPicture = false;
                                    backupFavoriteQuotesUI();
                                }
                            }).show();
        }
    }

    /**
     * Registers the dismiss listener before starting the thread, so the listener is already in
     * place when the worker dismisses the dialog.
     */
    private void backupFavoriteQuotesUI() {
        dlgProgress = ProgressDialog.show(SettingActivity.this, "我的收藏",
                "資料備份中...", true);
        // Because the dialog cannot be cancelled, only the worker's dismiss closes it, and the
        // listener always runs after the result flag is set.
        dlgProgress.setCancelable(false);
        dlgProgress.setCanceledOnTouchOutside(false);
        dlgProgress
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The path matches the file that backupFavoriteQuotes made for the same
                        // backupPicture value.
                        final String fileFullPath = common.EXTERNAL_STORAGE_FOLDER
                                + (backupPicture ? "ReadioWidgetC.zbk" : "FavoriteQuotes.qwb");
                        AlertDialog.Builder altDlgBldr = new AlertDialog.Builder(
                                SettingActivity.this);
                        altDlgBldr.setTitle("我的收藏");
                        altDlgBldr.setCancelable(false);
                        String strMsg;
                        // Reads the flag the worker set just before dismissing.
                        if (bBackupRestoreSucc) {
                            strMsg = "已成功備份所有句子！\n\n備份檔案：\n"
                                    + fileFullPath.replace(Environment
                                    .getExternalStorageDirectory()
                                    .getPath(), "手機儲存");
                            strMsg += "\n\n您可以將此檔案置於新手機同樣資料夾再進行還原併入\n\n是否要傳給自己或朋友？";
                            altDlgBldr.setMessage(strMsg);
                            altDlgBldr.setNegativeButton("不用了", null);
                            altDlgBldr
                                    .setPositiveButton("傳出",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {
                                                    Uri uri = Uri
                                                            .fromFile(new File(
                                                                    fileFullPath));
                                                    Intent intent = new Intent(
                                                            android.content.Intent.ACTION_SEND);
                                                    intent.setType("*/*");
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.putExtra(
                                                            Intent.EXTRA_STREAM,
                                                            uri);
                                                    intent.putExtra(
                                                            Intent.EXTRA_SUBJECT,
                                                            String.format(
                                                                    "%s - 收藏句子備份 %s",
                                                                    getResources().getString(R.string.app_name),
                                                                    DateFormat.format("yyyy-MM-dd", Calendar.getInstance())));
                                                    // The message tells the receiver which file to put
                                                    // where, showing the folder with the storage root
                                                    // replaced by a readable label.
                                                    String strText = "當您要還原收藏句子時，請將附件："
                                                            + "\n["
                                                            + (backupPicture ? "ReadioWidgetC.zbk"
                                                            : "FavoriteQuotes.qwb")
                                                            + "]"
                                                            + "\n\n放置於："
                                                            + "\n["
                                                            + common.EXTERNAL_STORAGE_FOLDER
                                                            .replace(
                                                                    Environment
                                                                            .getExternalStorageDirectory()
                                                                            .getPath(),
                                                                    "手機儲存")
                                                            + "]"
                                                            + "\n目錄中。";
                                                    strText += "\n\n至設定頁面點選「還原併入」，"
                                                            + "就可以將您所收藏的句子併入新手機，"
                                                            + "也可以用同樣地方式，"
                                                            + "將您的收藏分享給朋友！";
                                                    strText += "\n\n\n「"
                                                            + getResources()
                                                            .getString(
                                                                    R.string.app_name)
                                                            + "」下載網址："
                                                            + "\nhttps://app.example/download";
                                                    intent.putExtra(
                                                            Intent.EXTRA_TEXT,
                                                            strText);
                                                    Intent chooser = Intent.createChooser(
                                                            intent, "分享");
                                                    startActivity(chooser);
                                                }
                                            });
                        } else {
                            altDlgBldr.setMessage("備份失敗！");
                            altDlgBldr.setNeutralButton("OK", null);
                        }
                        altDlgBldr.show();
                    }
                });
        // File and database work run off the UI thread, and the dialogs stay on the dismiss
        // listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is assigned before dismiss because dismissing triggers the listener
                // that reads it.
                bBackupRestoreSucc = backupFavoriteQuotes();
                dlgProgress.dismiss();
            }
        }).start();
    }

    /**
     * Calls UnzipFiles on the archive and ignores its result, then reads FavoriteQuotes.qwb from
     * the current folder or, if it is not there, from EXTERNAL_STORAGE_FOLDER_OLD, and merges it
     * through importQuotes. It returns false when neither file exists or reading fails.
     */
    private boolean restoreFavoriteQuotes() {
        boolean succ = false;
        common.UnzipFiles(common.EXTERNAL_STORAGE_FOLDER,
                common.EXTERNAL_STORAGE_FOLDER + "ReadioWidgetC.zbk");
        DBHelperFavoriteQuote db = new DBHelperFavoriteQuote(this);
        String fileFullPath = common.EXTERNAL_STORAGE_FOLDER
                + "FavoriteQuotes.qwb";
        String jsonData = "";
        try {
            File f = new File(fileFullPath);
            // Falls back to the older folder so backups placed there can still be restored.
            if (!f.exists()) {
                fileFullPath = common.EXTERNAL_STORAGE_FOLDER_OLD
                        + "FavoriteQuotes.qwb";
                f = new File(fileFullPath);
            }
            if (f.exists()) {
                BufferedReader inBR = new BufferedReader(new InputStreamReader(
                        new FileInputStream(fileFullPath), "Unicode"));
                String line;
                // readLine drops line breaks, so the lines are joined into one JSON string.
                while ((line = inBR.readLine()) != null)
                    jsonData += line;
                inBR.close();
                // Success depends only on the import result, not on the unzip.
                succ = db.importQuotes(jsonData);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return succ;
    }

    /**
     * Uses the same progress, worker and dismiss pattern as backupFavoriteQuotesUI, and shares its
     * dialog and result fields with it.
     */
    private void onBtnRestoreClicked() {
        DBHelperAnalytics analyticsDBHelper = new DBHelperAnalytics(this);
        analyticsDBHelper.addLog("Restore", "", "", "", "", "");
        dlgProgress = ProgressDialog.show(SettingActivity.this, "我的收藏",
                "資料併入中...", true);
        dlgProgress.setCancelable(false);
        dlgProgress.setCanceledOnTouchOutside(false);
        dlgProgress
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The failure text names both the archive and the plain file, the two
                        // sources restoreFavoriteQuotes reads from.
                        String fileFullPath = common.EXTERNAL_STORAGE_FOLDER
                                + "ReadioWidgetC.zbk";
                        AlertDialog.Builder altDlgBldr = new AlertDialog.Builder(SettingActivity.this);
                        altDlgBldr.setTitle("我的收藏");
                        altDlgBldr.setCancelable(false);
                        altDlgBldr.setNeutralButton("OK", null);
                        if (bBackupRestoreSucc)
                            altDlgBldr.setMessage("還原併入句子成功！");
                        else
                            altDlgBldr.setMessage("無法併入備份檔案：\n"
                                    + fileFullPath
                                    .replace(Environment
                                            .getExternalStorageDirectory()
                                            .getPath(), "手機儲存")
                                    + "\n或是FavoriteQuotes.qwb");
                        altDlgBldr.show();
                    }
                });
        // The worker stores the result before dismissing, for the same reason as in the backup.
        new Thread(new Runnable() {
            @Override
            public void run() {
                bBackupRestoreSucc = restoreFavoriteQuotes();
                dlgProgress.dismiss();
            }
        }).start();
    }

    /**
     * Logs the view, then opens QuoteActivity in custom mode at the given index with NEW_TASK and
     * CLEAR_TASK, so it starts a fresh task in place of the current one.
     */
    private void switchToCustomQuote(int quoteIndex) {
        DBHelperAnalytics analyticsDBHelper = new DBHelperAnalytics(this);
        analyticsDBHelper.addLog("QuoteView", "fromCustomQuotes", "Custom", "", "", "");

        Intent intent = new Intent(SettingActivity.this, QuoteActivity.class);
        // setFlags replaces any earlier flags, so it must come before the addFlags calls or they
        // would be lost.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The index is read together with the viewing mode and the inner-activity marker below.
        intent.putExtra("KEY_QUOTE_INDEX", quoteIndex);
        intent.putExtra("KEY_QUOTE_VIEWING_MODE",
                common.QuoteViewingMode.qvmCustom);
        intent.putExtra("KEY_COME_FROM_INNER_ACTIVITY", true);
        startActivity(intent);
        // Finishing here also matches onPause, which would finish the screen anyway when
        // QuoteActivity comes to the front.
        finish();
    }
}
