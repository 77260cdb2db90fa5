/*
 * Drives the quote viewer in each viewing mode. Each test stores quote data, opens the activity
 * with an index and mode, idles the looper so the pager lays out, and then inspects the page the
 * pager shows. The tests cover wrap-around paging in daily mode, position labels, favouriting, the
 * back key and its logged stay, editing the own quote, hiding the bars, links, own backgrounds,
 * voice playback and the shared picture.
 */
package cc.readio.readiowidgetc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class QuoteActivityTest extends AppTest {
    /**
     * Kept in fields so the helpers below can read the shown page and a test can pause whichever
     * viewer it opened last.
     */
    private ActivityController<QuoteActivity> controller;
    private QuoteActivity viewer;

    /**
     * Builds an intent like the one the list pages send, with an empty search keyword.
     */
    private void open(common.QuoteViewingMode mode, int index) {
        Intent intent = new Intent(app, QuoteActivity.class);
        intent.putExtra("KEY_QUOTE_INDEX", index);
        intent.putExtra("KEY_QUOTE_VIEWING_MODE", mode);
        intent.putExtra("KEY_FQ_KEYWORD", "");
        open(intent);
    }

    private void open(Intent intent) {
        // setup runs create, start and resume, and the idle lets posted work finish before pages
        // are read.
        controller = Robolectric.buildActivity(QuoteActivity.class, intent).setup().visible();
        viewer = controller.get();
        idle();
    }

    /** The page the pager shows now. */
    private View page() {
        // The pager keeps neighbours loaded beside the current page. The shown page is the child
        // whose left edge equals the pager's scroll position.
        ViewPager pager = viewer.findViewById(R.id.pgrQuote);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    /**
     * Drawable resource behind the favourite button of the shown page.
     */
    private int favouriteIcon() {
        return shadowOf(((ImageButton) page().findViewById(R.id.btnQuoteFavorite)).getDrawable()).getCreatedFromResId();
    }

    private void addFavourites() {
        DBHelperFavoriteQuote db = new DBHelperFavoriteQuote(app);
        db.addQuote(favourite("2026121311", "天行健"));
        db.addQuote(favourite("2026121401", "不積跬步"));
    }

    private String text(int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }

    @Test
    public void dailyPagesWrapAroundAndShowTheQuote() {
        // The first eight characters are the day and the ninth is the half. Each id below appends
        // a running digit, so both quotes belong to the current half of today.
        String day = currentQuoteId().substring(0, 8);
        String half = currentQuoteId().substring(8, 9);
        common.writePrefsToSetJsonData(app, "{\"quotes\":[{\"date\":\"" + day + "\",\"data\":["
                + quote(day + half + "1", "第一", "甲", "") + "," + quote(day + half + "2", "第二", "乙", ",\"text_alignment\":\"2\"") + "]}],"
                + "\"bginfo\":[{\"id\":3,\"text\":\"底圖三\",\"link\":\"http://www.quotes.example/bg3\"}]}");
        common.writePrefsToSetDefaultTextSizeIndex(app, 3);
        // In daily mode the two quotes get an extra copy at each end for wrap-around, giving 4
        // items, and real index 1 sits at item 2. Item 0 copies the last quote and item 3 copies
        // the first.
        open(common.QuoteViewingMode.qvmDaily, 1);

        ViewPager pager = viewer.findViewById(R.id.pgrQuote);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) pager.getAdapter();
        assertEquals(day + half + "2", new Quote(adapter.getItem(0).getArguments()).id);
        assertEquals(day + half + "1", new Quote(adapter.getItem(3).getArguments()).id);
        // There is one dot per real quote, and the second is selected.
        ViewGroup dots = viewer.findViewById(R.id.lytQuoteControllerDaily);
        assertEquals(R.drawable.dot_unselected, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.dot_selected, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());

        TextView quote = page().findViewById(R.id.txtQuoteQuote);
        assertEquals("第二", quote.getText().toString());
        // The default size index 3 gives 24sp, and the second quote's alignment 2 gives right
        // gravity.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, app.getResources().getDisplayMetrics()), quote.getTextSize(), 0.01);
        assertEquals(Gravity.RIGHT, quote.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // The background id 3 from bginfo picks the bg3 drawable, and the note under it opens the
        // bginfo link.
        assertEquals(R.drawable.bg3, shadowOf(page().findViewById(R.id.lytQuoteCanvas).getBackground()).getCreatedFromResId());
        page().findViewById(R.id.txtCustomBg).performClick();
        assertEquals(Uri.parse("http://www.quotes.example/bg3"), shadowOf(viewer).getNextStartedActivity().getData());

        // A tap steps the size index from 3 to 4 and updates the label. Pausing writes the new
        // index back into the cached last quotes.
        page().findViewById(R.id.btnTextSize).performClick();
        assertEquals("巨", ((TextView) page().findViewById(R.id.txtFontSize)).getText().toString());
        controller.pause();
        assertEquals(4, common.jsonToQuotes("LastQuotes", common.readPrefsToGetLastQuotesJsonData(app)).get(1).fontsize_index);
    }

    @Test
    public void favouriteAndSelectedModesShowTheirPosition() {
        addFavourites();
        open(common.QuoteViewingMode.qvmFavorite, 1);
        // Two favourites give a seek bar max of one, the last index. The label shows the month and
        // the position. Index 1 holds the smaller id because favourites are ordered from the
        // largest id down.
        assertEquals(1, ((SeekBar) viewer.findViewById(R.id.skbrQuoteSeekBar)).getMax());
        assertEquals("2026年12月\n2/2", text(R.id.txtPos));
        assertEquals("天行健", ((TextView) page().findViewById(R.id.txtQuoteQuote)).getText().toString());

        common.writePrefsToSetJsonData(app, quotesJson());
        open(common.QuoteViewingMode.qvmSelected, 1);
        // Selected mode shows the position with no month line.
        assertEquals("2/2", text(R.id.txtPos));
        assertEquals("精選二", ((TextView) page().findViewById(R.id.txtQuoteQuote)).getText().toString());
    }

    @Test
    public void backGoesToTheMainScreenWithTheQuoteAndLogsTheStay() {
        common.writePrefsToSetJsonData(app, quotesJson());
        open(common.QuoteViewingMode.qvmSelected, 1);
        // Back opens the main screen in the same mode and passes the shown quote's id.
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        Intent main = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(common.QuoteViewingMode.qvmSelected, main.getSerializableExtra("KEY_QUOTE_VIEWING_MODE"));
        assertEquals("2026110211", main.getStringExtra("KEY_QUOTE_ID"));
        assertTrue(viewer.isFinishing());

        // Pausing and stopping writes the stay event, with param2 naming the mode.
        controller.pause().stop();
        Cursor cursor = new DBHelperAnalytics(app).getReadableDatabase().rawQuery("SELECT param2 FROM analytics WHERE log_type = 'Stay'", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Selected", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void aNewUserIsSentToTheSettings() {
        common.writePrefsToSetJsonData(app, quotesJson());
        open(common.QuoteViewingMode.qvmDaily, 0);
        // The flag is set after opening; the focus change then sends a new user to settings.
        common.writePrefsToSetNewUser(app, true);
        controller.windowFocusChanged(true);
        assertEquals(SettingActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void favouriteButtonAddsAndRemovesInDailyAndFavouriteMode() {
        common.writePrefsToSetJsonData(app, quotesJson());
        DBHelperFavoriteQuote db = new DBHelperFavoriteQuote(app);
        open(common.QuoteViewingMode.qvmDaily, 0);
        // In daily mode the button adds the shown quote and switches its icon, and a second tap
        // removes it.
        assertEquals(R.drawable.ic_favorite_add, favouriteIcon());
        page().findViewById(R.id.btnQuoteFavorite).performClick();
        assertNotNull(db.existsQuoteById(currentQuoteId()));
        assertEquals(R.drawable.ic_favorite_remove, favouriteIcon());
        page().findViewById(R.id.btnQuoteFavorite).performClick();
        assertNull(db.existsQuoteById(currentQuoteId()));
        assertEquals(R.drawable.ic_favorite_add, favouriteIcon());

        addFavourites();
        // Favourite mode starts with the remove icon. Removing and adding again both work on the
        // same page without closing it.
        open(common.QuoteViewingMode.qvmFavorite, 0);
        assertEquals(R.drawable.ic_favorite_remove, favouriteIcon());
        page().findViewById(R.id.btnQuoteFavorite).performClick();
        assertNull(db.existsQuoteById("2026121401"));
        assertEquals(R.drawable.ic_favorite_add, favouriteIcon());
        page().findViewById(R.id.btnQuoteFavorite).performClick();
        assertNotNull(db.existsQuoteById("2026121401"));
        assertEquals(R.drawable.ic_favorite_remove, favouriteIcon());
    }

    @Test
    public void editMyQuoteEditsTheOwnQuoteThatIsSavedOnPause() {
        // The settings button opens the viewer in custom mode, and that intent is fed straight
        // into open.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btnEditMyQuote).performClick();
        Intent custom = shadowOf(settings).getNextStartedActivity();
        assertEquals(common.QuoteViewingMode.qvmCustom, custom.getSerializableExtra("KEY_QUOTE_VIEWING_MODE"));
        open(custom);
        // Custom mode shows no favourite button.
        assertEquals(View.GONE, page().findViewById(R.id.btnQuoteFavorite).getVisibility());

        // In custom mode the alignment button launches the text editor, passing type 2.
        page().findViewById(R.id.btnTextAlignment).performClick();
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        assertEquals(2, edit.getIntExtra("KEY_TYPE", -1));
        EditTextActivity editor = Robolectric.buildActivity(EditTextActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.edtQuote)).setText("我的句子");
        ((EditText) editor.findViewById(R.id.edtAuthor)).setText("我");
        editor.findViewById(R.id.radAlignLeft).performClick();
        editor.findViewById(R.id.btnOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // Robolectric does not pass results between activities, so the editor's result is
        // delivered to the viewer by hand.
        shadowOf(viewer).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        idle();
        assertEquals("我的句子", ((TextView) page().findViewById(R.id.txtQuoteQuote)).getText().toString());
        // Pausing saves the own quote under CustomQuotes; the left alignment picked in the editor
        // is stored as 0.
        controller.pause();
        Quote own = common.jsonToQuotes("CustomQuotes", common.readPrefsToGetCustomQuotesJsonData(app)).get(0);
        assertEquals("我的句子", own.quote);
        assertEquals("我", own.author);
        assertEquals(0, own.text_alignment);
    }

    @Test
    public void aTapOnThePageHidesAndShowsTheBars() {
        common.writePrefsToSetJsonData(app, quotesJson());
        open(common.QuoteViewingMode.qvmDaily, 0);
        // A tap on the canvas hides the button bar, the edit tools and the dots. The loop checks
        // every loaded page, so neighbours already match when they are swiped in.
        page().findViewById(R.id.lytQuoteCanvas).performClick();
        idle();
        assertEquals(View.GONE, page().findViewById(R.id.lytQuoteButtonBar).getVisibility());
        assertEquals(View.GONE, page().findViewById(R.id.lytEditTools).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.lytQuoteControllerDaily).getVisibility());
        ViewPager pager = viewer.findViewById(R.id.pgrQuote);
        // Three pages are attached: the shown one and one on each side.
        assertEquals(3, pager.getChildCount());
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertEquals(View.GONE, pager.getChildAt(i).findViewById(R.id.lytQuoteButtonBar).getVisibility());
        }

        page().findViewById(R.id.lytQuoteCanvas).performClick();
        idle();
        assertEquals(View.VISIBLE, page().findViewById(R.id.lytQuoteButtonBar).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.lytQuoteControllerDaily).getVisibility());
    }

    @Test
    public void theLinkButtonOpensTheQuoteLink() {
        common.writePrefsToSetJsonData(app, quotesJson());
        open(common.QuoteViewingMode.qvmSelected, 0);
        // With no link field, the link button is hidden.
        assertEquals(View.GONE, page().findViewById(R.id.btnHyperLink).getVisibility());

        // The replace adds a link right after the first id, so only that quote gains one.
        common.writePrefsToSetJsonData(app, quotesJson().replace("\"2026110111\"", "\"2026110111\",\"link\":\"http://www.quotes.example/q1\""));
        open(common.QuoteViewingMode.qvmSelected, 0);
        page().findViewById(R.id.btnHyperLink).performClick();
        assertEquals(Uri.parse("http://www.quotes.example/q1"), shadowOf(viewer).getNextStartedActivity().getData());
    }

    /**
     * Native graphics mode makes bitmaps hold real pixels, so colours can be compared.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anOwnBackgroundPictureShowsWithoutTheBuiltInNote() throws Exception {
        // The own picture is written into the custom background folder, and the quote names it
        // through custom_bg.
        File myBg = new File(common.EXTERNAL_STORAGE_FOLDER + common.CUSTOM_BG_FOLDER);
        myBg.mkdirs();
        Bitmap own = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        own.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(new File(myBg, "own.png"))) {
            own.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        common.writePrefsToSetJsonData(app, quotesJson().replace("\"2026110111\"", "\"2026110111\",\"custom_bg\":\"own.png\""));
        open(common.QuoteViewingMode.qvmSelected, 0);

        Bitmap shown = ((BitmapDrawable) page().findViewById(R.id.lytQuoteCanvas).getBackground()).getBitmap();
        assertEquals(Color.MAGENTA, shown.getPixel(0, 0));
        // The shown pixel is the own picture's colour rather than the built-in background's, and
        // the note about the built-in picture is hidden.
        assertNotEquals(BitmapFactory.decodeResource(app.getResources(), R.drawable.bg3).getPixel(0, 0), shown.getPixel(0, 0));
        assertEquals(View.GONE, page().findViewById(R.id.txtCustomBg).getVisibility());
    }

    /**
     * Drawable resource behind the voice button of the shown page.
     */
    private int voiceIcon() {
        return shadowOf(((ImageButton) page().findViewById(R.id.btnVoice)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theVoiceButtonPlaysAndStopsTheQuoteVoice() {
        String voice = common.EXTERNAL_STORAGE_FOLDER + common.VOICE_FOLDER + "/";
        // The first clip is registered with a 1000 ms duration. Setting the second file as a
        // source throws IOException.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(voice + "2026110111.mp3")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(voice + "2026110211.mp3")), new IOException("missing"));
        common.writePrefsToSetJsonData(app, quotesJson().replace("\"2026110111\"", "\"2026110111\",\"voice\":\"true\""));
        // Quote 1 has no voice flag yet, so its page shows no voice button.
        open(common.QuoteViewingMode.qvmSelected, 1);
        assertEquals(View.GONE, page().findViewById(R.id.btnVoice).getVisibility());

        open(common.QuoteViewingMode.qvmSelected, 0);
        assertEquals(R.drawable.ic_voice, voiceIcon());
        page().findViewById(R.id.btnVoice).performClick();
        // Playing logs a QuoteVoice event with the quote id and the mode.
        assertTrue(common.isPlayingVoice());
        assertEquals(R.drawable.ic_voice_stop, voiceIcon());
        Cursor cursor = new DBHelperAnalytics(app).getReadableDatabase().rawQuery("SELECT param1, param2 FROM analytics WHERE log_type = 'QuoteVoice'", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("2026110111", cursor.getString(0));
        assertEquals("Selected", cursor.getString(1));
        cursor.close();
        // The clip ends: every loaded page shows the play icon again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(common.isPlayingVoice());
        assertEquals(R.drawable.ic_voice, voiceIcon());

        // The first tap starts the clip and the second stops it.
        page().findViewById(R.id.btnVoice).performClick();
        page().findViewById(R.id.btnVoice).performClick();
        assertFalse(common.isPlayingVoice());
        assertEquals(R.drawable.ic_voice, voiceIcon());

        // A missing file plays nothing and the page stays.
        common.writePrefsToSetJsonData(app, quotesJson().replace("\"2026110211\"", "\"2026110211\",\"voice\":\"true\""));
        // Quote 2 now has the voice flag, but its source throws when set.
        open(common.QuoteViewingMode.qvmSelected, 1);
        page().findViewById(R.id.btnVoice).performClick();
        assertFalse(common.isPlayingVoice());
        assertEquals(R.drawable.ic_voice, voiceIcon());
    }

    /**
     * Sets the name and copy settings, taps share, and returns the picture decoded from the stream
     * of the chooser's send intent. With copying on, the clipboard also gets the text and author
     * on two lines; with copying off it stays empty, which is why it is cleared first.
     */
    private Bitmap share(int noName, int copyText) throws Exception {
        common.writePrefsToSetNoNameSetting(app, noName);
        common.writePrefsToSetCopyTextSetting(app, copyText);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.clearPrimaryClip();
        page().findViewById(R.id.btnQuoteShare).performClick();

        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(copyText > 0 ? "精選一\n戊" : null,
                clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null);
        try (FileInputStream in = new FileInputStream(picture.getPath())) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharedPictureHonoursTheNameAndCopySettings() throws Exception {
        common.writePrefsToSetJsonData(app, quotesJson());
        open(common.QuoteViewingMode.qvmSelected, 0);
        // The centre of the watermark view gives a sample point, and x 5 on the same row gives a
        // point beside it.
        View mark = page().findViewById(R.id.imgQuoteWatermark);
        int x = mark.getLeft() + mark.getWidth() / 2;
        int y = mark.getTop() + mark.getHeight() / 2;

        // Name setting 0 draws the watermark, so the centre pixel differs from the one beside it.
        // Setting 1 leaves the watermark out, so the two match. On screen the watermark view stays
        // invisible in both cases.
        Bitmap withName = share(0, 1);
        assertNotEquals(withName.getPixel(5, y), withName.getPixel(x, y));
        Bitmap withoutName = share(1, 0);
        assertEquals(withoutName.getPixel(5, y), withoutName.getPixel(x, y));
        assertEquals(View.INVISIBLE, mark.getVisibility());
    }
}
