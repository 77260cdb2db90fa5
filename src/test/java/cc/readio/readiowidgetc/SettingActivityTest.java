/*
 * Robolectric tests for SettingActivity, plus one test for EditTextActivity in alignment mode.
 * Each test seeds preferences, favourites or files through the shared helpers. It then builds the
 * activity with open() and clicks views. It checks radio positions, switches, toasts, dialogs,
 * saved preferences and files under the external storage folder. Backup and restore finish off the
 * main thread, so a test must answer the backup question in backUp() before it polls with
 * resultDialog().
 */
package cc.readio.readiowidgetc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingActivityTest extends AppTest {
    /**
     * The activity most recently built. checked() reads from it, so open() or a direct assignment
     * must come first.
     */
    private SettingActivity settings;

    private SettingActivity open() {
        settings = Robolectric.buildActivity(SettingActivity.class).setup().visible().get();
        return settings;
    }

    /**
     * Gives the checked button's position among the group's direct children, not its id, so it
     * compares directly with the stored preference indices. With nothing checked, the id is -1,
     * findViewById(-1) gives null, and indexOfChild(null) gives -1.
     */
    private int checked(int group) {
        RadioGroup g = settings.findViewById(group);
        return g.indexOfChild(g.findViewById(g.getCheckedRadioButtonId()));
    }

    /** Waits for the settings' worker thread, whose end closes the progress and shows the result. */
    private AlertDialog resultDialog() throws InterruptedException {
        // Up to 500 rounds of idling plus 10 ms sleeps, so about five seconds of sleeping before
        // the test fails.
        for (int i = 0; i < 500; i++) {
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is itself an AlertDialog, so it is excluded by type. isShowing()
            // skips a dialog that has already been dismissed.
            if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no result dialog");
    }

    private void addFavourite(String id) {
        // Each quote's text is built from its id, so favourites added in one test stay distinct.
        new DBHelperFavoriteQuote(app).addQuote(favourite(id, "句子" + id));
    }

    /**
     * answer is a DialogInterface button constant. The positive answer is the case shown to put
     * the mybg files into the archive. The question only appears when favourites exist, so callers
     * add them first.
     */
    private void backUp(int answer) throws Exception {
        open().findViewById(R.id.btnBackup).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否同時備份自選底圖？", shadowOf(ask).getMessage().toString());
        ask.getButton(answer).performClick();
    }

    @Test
    public void showsAndSavesEachSetting() {
        // The seeded values are radio positions. The clock setting 1 is expected to show the
        // 24-hour switch on.
        common.writePrefsToSetRotationSpeed(app, 2);
        common.writePrefsToSetRotationConfig(app, 3);
        common.writePrefsToSetDesktopConfig(app, 1);
        common.writePrefsToSetDefaultTextSizeIndex(app, 4);
        common.writePrefsToSetClockSetting(app, 1);
        open();
        assertEquals(2, checked(R.id.radGrpRotationSpeed));
        assertEquals(3, checked(R.id.radGrpRotationConfig));
        assertEquals(1, checked(R.id.radGrpDesktopConfig));
        assertEquals(4, checked(R.id.radGrpTextSize));
        assertTrue(((Switch) settings.findViewById(R.id.switchUse24h)).isChecked());
        // The copy-text setting is never written in this test, yet its switch starts on, and the
        // click below stores 0.
        assertTrue(((Switch) settings.findViewById(R.id.switchCopyText)).isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.switchNoName)).isChecked());
        assertEquals("句樂簿小工具 1.0", ((TextView) settings.findViewById(R.id.txtSettingVersionInfo)).getText().toString());
        assertEquals(View.GONE, settings.findViewById(R.id.txtNewUserMsg).getVisibility());

        // Each click saves at once, with no save step. The stored values are positions: the
        // 10-second button is 0, favourite rotation is 1, white desktop is 0, and text size IdxN
        // is N.
        settings.findViewById(R.id.radRotationSpeed10sec).performClick();
        settings.findViewById(R.id.radRotationConfigFavorite).performClick();
        settings.findViewById(R.id.radDesktopConfigWhite).performClick();
        settings.findViewById(R.id.radTextSizeIdx1).performClick();
        settings.findViewById(R.id.switchUse24h).performClick();
        settings.findViewById(R.id.switchCopyText).performClick();
        settings.findViewById(R.id.switchNoName).performClick();
        assertEquals(0, common.readPrefsToGetRotationSpeed(app));
        assertEquals(1, common.readPrefsToGetRotationConfig(app));
        assertEquals(0, common.readPrefsToGetDesktopConfig(app));
        assertEquals(1, common.readPrefsToGetDefaultTextSizeIndex(app));
        // Switching 24-hour off stores 0, the opposite of the seeded 1.
        assertEquals(0, common.readPrefsToGetClockSetting(app));
        assertEquals(0, common.readPrefsToGetCopyTextSetting(app));
        assertEquals(1, common.readPrefsToGetNoNameSetting(app));
    }

    @Test
    public void aNewUserGetsATextSizeSuggestionOnce() {
        common.writePrefsToSetNewUser(app, true);
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup().visible();
        settings = controller.get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.txtNewUserMsg).getVisibility());
        // The size suggestion and its toast are checked only after this focus event, so the test
        // sends focus itself.
        controller.windowFocusChanged(true);

        // Reading whichever button became checked keeps the test free of a fixed suggested size.
        RadioButton suggested = settings.findViewById(((RadioGroup) settings.findViewById(R.id.radGrpTextSize)).getCheckedRadioButtonId());
        assertEquals("建議您選用「" + suggested.getText() + "」字型", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtToastMsg)).getText().toString());
        // The suggestion is saved and the new-user flag cleared, so it is not offered again.
        assertEquals(checked(R.id.radGrpTextSize), common.readPrefsToGetDefaultTextSizeIndex(app));
        assertFalse(common.readPrefsToGetNewUser(app));
    }

    @Test
    public void backupNeedsFavourites() {
        // With no favourites, the click only shows a toast and never creates the backup question
        // dialog.
        open().findViewById(R.id.btnBackup).performClick();
        assertEquals("您尚未收藏任何句子！", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtToastMsg)).getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backupWithBackgroundsThenRestoreMergesThemBack() throws Exception {
        // An empty file is enough for a background to be archived and restored.
        File myBg = new File(common.EXTERNAL_STORAGE_FOLDER + "mybg");
        myBg.mkdirs();
        new FileOutputStream(new File(myBg, "my1.jpg")).close();
        // Two favourites, so that deleting one later shows the restore merging it back while the
        // other stays.
        addFavourite("2026121311");
        addFavourite("2026121401");
        backUp(DialogInterface.BUTTON_POSITIVE);

        AlertDialog done = resultDialog();
        // Checked with startsWith because the success message goes on past this prefix.
        assertTrue(shadowOf(done).getMessage().toString().startsWith("已成功備份所有句子！"));
        File archive = new File(common.EXTERNAL_STORAGE_FOLDER + "ReadioWidgetC.zbk");
        try (ZipFile zip = new ZipFile(archive)) {
            // Backgrounds are stored under their folder path next to the quote file.
            assertNotNull(zip.getEntry("mybg/my1.jpg"));
            assertNotNull(zip.getEntry("FavoriteQuotes.qwb"));
        }
        // The result dialog's positive button starts a chooser. The share intent is its
        // EXTRA_INTENT and carries the archive's file Uri as the stream.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(archive), send.getParcelableExtra(Intent.EXTRA_STREAM));

        DBHelperFavoriteQuote db = new DBHelperFavoriteQuote(app);
        // The deleted quote, the background and the loose quote file are all removed, so restoring
        // them can only come from the archive.
        db.deleteQuoteById("2026121311");
        new File(myBg, "my1.jpg").delete();
        new File(common.EXTERNAL_STORAGE_FOLDER + "FavoriteQuotes.qwb").delete();
        open().findViewById(R.id.btnRestore).performClick();
        assertEquals("還原併入句子成功！", shadowOf(resultDialog()).getMessage().toString());
        assertNotNull(db.existsQuoteById("2026121311"));
        assertTrue(new File(myBg, "my1.jpg").exists());
    }

    @Test
    public void restoreFallsBackToTheOldFolder() throws Exception {
        addFavourite("2015051511");
        // Negative answer: no backgrounds, just the quote file and archive.
        backUp(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(resultDialog()).getMessage().toString().startsWith("已成功備份所有句子！"));
        File old = new File(common.EXTERNAL_STORAGE_FOLDER_OLD);
        old.mkdirs();
        // Moving the quote file to the old folder and deleting the archive leaves
        // EXTERNAL_STORAGE_FOLDER_OLD as the only source restore can use.
        assertTrue(new File(common.EXTERNAL_STORAGE_FOLDER + "FavoriteQuotes.qwb").renameTo(new File(old, "FavoriteQuotes.qwb")));
        new File(common.EXTERNAL_STORAGE_FOLDER + "ReadioWidgetC.zbk").delete();
        DBHelperFavoriteQuote db = new DBHelperFavoriteQuote(app);
        db.deleteQuoteById("2015051511");

        open().findViewById(R.id.btnRestore).performClick();
        assertEquals("還原併入句子成功！", shadowOf(resultDialog()).getMessage().toString());
        assertNotNull(db.existsQuoteById("2015051511"));

        // With no backup file left anywhere, restore reports failure with this prefix.
        new File(old, "FavoriteQuotes.qwb").delete();
        open().findViewById(R.id.btnRestore).performClick();
        assertTrue(shadowOf(resultDialog()).getMessage().toString().startsWith("無法併入備份檔案："));
    }

    @Test
    public void textEditorForAlignmentOnlyKeepsTheWordsAndCancelReturnsNothing() {
        Intent intent = new Intent(app, EditTextActivity.class);
        // Type 0 with alignment 1 opens the alignment editor. It hides the author field and titles
        // the screen as checked below.
        intent.putExtra("KEY_TYPE", 0);
        intent.putExtra("KEY_TEXT_ALIGNMENT", 1);
        intent.putExtra("KEY_QUOTE", "天行健");
        intent.putExtra("KEY_AUTHOR", "佚名");
        intent.putExtra("KEY_FONTSIZE_INDEX", -1);
        intent.putExtra("KEY_FONT", "");
        EditTextActivity editor = Robolectric.buildActivity(EditTextActivity.class, intent).setup().get();
        assertEquals("調整對齊與換行", ((TextView) editor.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(View.GONE, editor.findViewById(R.id.edtAuthor).getVisibility());

        EditText quote = editor.findViewById(R.id.edtQuote);
        // The inserted "x" is dropped while the newline is kept, so in this mode only line breaks
        // can change the quote.
        quote.getText().insert(2, "x");
        quote.getText().insert(2, "\n");
        assertEquals("天行\n健", quote.getText().toString());

        // Cancel finishes with RESULT_CANCELED and a result intent that has no extras.
        editor.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertNull(shadowOf(editor).getResultIntent().getExtras());
        assertTrue(editor.isFinishing());
    }
}
