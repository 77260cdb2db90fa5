/*
 * Builds one quote page from the Quote carried in its arguments: background, font, text size,
 * alignment and tool bars, with a handler for each button. Handlers change the local Quote and
 * hand it to QuoteActivity through updateCurrentQuote, addFavoriteQuote or removeFavoriteQuote,
 * then call refreshLoadedFragments so every loaded page is rebuilt from the activity's state. Tool
 * bar visibility lives in activity.showToolBar and the voice player in common, so every page
 * shares both. Text edits go through EditTextActivity and come back in onActivityResult; sharing
 * draws the page into a PNG and sends it.
 */
package cc.readio.readiowidgetc;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One page of QuoteActivity: the quote on its background, with the page's tool bars. Changes
 * made here go back to the activity, which keeps the list and the database.
 */
public class QuoteFragment extends Fragment {
    /**
     * Views are found once in setupView; every show method reads them, so they work only after
     * onCreateView.
     */
    private View rootView;
    private Quote quote;
    private View lytQuoteCanvas, lytQuoteButtonBar, lytEditTools, imgQuoteWatermark;
    private TextView txtQuoteQuote, txtQuoteAuthorAndFrom, txtFontSize;
    private ImageButton btnQuoteFavorite, btnVoice;

    /**
     * The quote travels in the arguments as its Bundle form, so the page can be rebuilt by the
     * pager's saved state.
     */
    public static QuoteFragment newInstance(Quote quote) {
        QuoteFragment f = new QuoteFragment();
        f.setArguments(quote.toBundle());
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_quote, container, false);
        // A new Quote is built from the arguments each time the view is created, so changes held
        // in this field last only as long as this view; updateCurrentQuote passes them to the
        // activity.
        quote = new Quote(getArguments());
        setupView(rootView);
        return rootView;
    }

    private void setupView(View v) {
        // The page needs QuoteActivity as its host; any other host throws ClassCastException here.
        final QuoteActivity activity = (QuoteActivity) getActivity();

        lytQuoteCanvas = v.findViewById(R.id.lytQuoteCanvas);
        lytQuoteButtonBar = v.findViewById(R.id.lytQuoteButtonBar);
        lytEditTools = v.findViewById(R.id.lytEditTools);
        imgQuoteWatermark = v.findViewById(R.id.imgQuoteWatermark);
        txtQuoteQuote = v.findViewById(R.id.txtQuoteQuote);
        txtQuoteAuthorAndFrom = v.findViewById(R.id.txtQuoteAuthorAndFrom);
        txtFontSize = v.findViewById(R.id.txtFontSize);

        // An own background file wins over the built-in one while the file is there.
        File customBg = new File(common.EXTERNAL_STORAGE_FOLDER + common.CUSTOM_BG_FOLDER + "/" + quote.custom_bg);
        // The length test comes first because an empty name makes the path the background folder
        // itself, which may exist and is not a picture.
        final boolean ownBg = quote.custom_bg.length() > 0 && customBg.exists();
        if (ownBg) {
            lytQuoteCanvas.setBackground(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(customBg.getPath())));
        } else {
            // Example: bg "3" looks up the drawable named bg3; an unknown name gives id 0, which
            // sets no background.
            lytQuoteCanvas.setBackgroundResource(getResources().getIdentifier("bg" + quote.bg, "drawable", activity.getPackageName()));
        }

        // A font is used only when it is named and its file exists, otherwise the layout's
        // typeface stays; quote and author get the same typeface.
        if (quote.font.length() > 0) {
            File typeFaceFile = new File(common.EXTERNAL_STORAGE_FOLDER + common.FONT_FOLDER + "/" + quote.font);
            if (typeFaceFile.exists()) {
                Typeface typeface = Typeface.createFromFile(typeFaceFile);
                txtQuoteQuote.setTypeface(typeface);
                txtQuoteAuthorAndFrom.setTypeface(typeface);
            }
        }
        showQuoteText();

        // The note tells of the built-in background, so an own picture goes without it.
        final BgInfo bgInfo = activity.getBgInfo(quote.bg);
        if (bgInfo != null && !ownBg) {
            TextView txtCustomBg = v.findViewById(R.id.txtCustomBg);
            txtCustomBg.setText(bgInfo.text);
            txtCustomBg.setVisibility(View.VISIBLE);
            txtCustomBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openLink(bgInfo.link);
                }
            });
        }

        // A tap on the page shows or hides every bar; the activity keeps the state, and the loaded
        // pages are made again to follow it.
        showToolBar(activity.showToolBar);
        lytQuoteCanvas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag flips before the refresh, so rebuilt pages pass the new value to
                // showToolBar in setupView; the progress bar follows the same value.
                activity.showToolBar = !activity.showToolBar;
                activity.showProgressBar(activity.showToolBar);
                activity.refreshLoadedFragments();
            }
        });

        v.findViewById(R.id.btnQuoteBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.switchToMain();
            }
        });

        // An own quote (type 2) is edited as text, so it is not offered as a favourite.
        btnQuoteFavorite = v.findViewById(R.id.btnQuoteFavorite);
        if (quote.type == common.QUOTE_TYPE_CUSTOM) {
            btnQuoteFavorite.setVisibility(View.GONE);
        }
        // Drawn before the listener is set, so the icon matches quote.type from the start, even
        // when the button is hidden.
        showFavoriteIcon();
        btnQuoteFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon is redrawn from quote.type afterwards, so it changes only through what
                // the activity's add or remove does to this same object.
                if (quote.type == common.QUOTE_TYPE_FAVORITE) {
                    activity.removeFavoriteQuote(quote);
                } else {
                    activity.addFavoriteQuote(quote);
                }
                showFavoriteIcon();
            }
        });

        v.findViewById(R.id.btnTextSize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A negative index first resolves to the saved default, so the first tap stores an
                // explicit index one past the default; with n sizes, index n-1 wraps to 0.
                quote.fontsize_index = (getFontSizeIndex() + 1) % common.arrTextSizes.length;
                showQuoteText();
                // The new index goes to the activity's copy, so it outlasts this view.
                activity.updateCurrentQuote(quote);
            }
        });

        v.findViewById(R.id.btnTextAlignment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment's own startActivityForResult sends the answer to onActivityResult
                // below, matched by REQUEST_EDIT_TEXT.
                Intent i = new Intent(activity, EditTextActivity.class);
                i.putExtra(common.KEY_TYPE, quote.type);
                i.putExtra(common.KEY_TEXT_ALIGNMENT, quote.text_alignment);
                i.putExtra(common.KEY_QUOTE, quote.quote);
                i.putExtra(common.KEY_AUTHOR, quote.author);
                i.putExtra(common.KEY_FONTSIZE_INDEX, quote.fontsize_index);
                i.putExtra(common.KEY_FONT, quote.font);
                startActivityForResult(i, common.REQUEST_EDIT_TEXT);
            }
        });

        v.findViewById(R.id.btnQuoteShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareQuotePicture();
            }
        });

        // The same rule as the link icon of the lists.
        View btnHyperLink = v.findViewById(R.id.btnHyperLink);
        // The from field counts as a link when, trimmed and lower-cased, it starts with http,
        // which also matches https.
        if (quote.link.trim().length() > 0 || quote.from.toLowerCase().trim().startsWith("http")) {
            btnHyperLink.setVisibility(View.VISIBLE);
        } else {
            btnHyperLink.setVisibility(View.GONE);
        }
        btnHyperLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-blank link wins over from; the tap is logged with the quote id and the
                // display text of the viewing mode.
                openLink(quote.link.trim().length() > 0 ? quote.link : quote.from);
                DBHelperAnalytics dbAnalytics = new DBHelperAnalytics(activity);
                dbAnalytics.addLog("QuoteLink", quote.id, common.getQuoteViewingModeDisplayText(activity.quoteViewingMode), "", "", "");
            }
        });

        // A quote with a voice plays its file from the voice folder; one player serves every page,
        // so a tap while anything plays stops it, and each page's icon shows the player's state.
        btnVoice = v.findViewById(R.id.btnVoice);
        btnVoice.setVisibility(quote.voice ? View.VISIBLE : View.GONE);
        showVoiceIcon();
        btnVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any playing voice, from this page or another, is stopped by passing an empty
                // path and no listener; only when nothing plays does the tap start this quote's
                // file.
                if (common.isPlayingVoice()) {
                    common.playVoiceFile(activity, "", null);
                } else {
                    // Example: id X plays VOICE_FOLDER/X.mp3 under the storage folder. On
                    // completion all loaded pages are rebuilt, so their icons return to the play
                    // state.
                    common.playVoiceFile(activity, common.EXTERNAL_STORAGE_FOLDER + common.VOICE_FOLDER + "/" + quote.id + ".mp3", new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            activity.refreshLoadedFragments();
                        }
                    });
                    DBHelperAnalytics dbAnalytics = new DBHelperAnalytics(activity);
                    dbAnalytics.addLog(common.ANLYT_LOG_TYPE_QUOTE_VOICE, quote.id, common.getQuoteViewingModeDisplayText(activity.quoteViewingMode), "", "", "");
                }
                // Read right after the call, so the icon shows the state the call left.
                showVoiceIcon();
            }
        });
    }

    /**
     * A negative index leaves the size to the saved default.
     */
    private int getFontSizeIndex() {
        return quote.fontsize_index < 0 ? common.readPrefsToGetDefaultTextSizeIndex(getActivity()) : quote.fontsize_index;
    }

    private void showQuoteText() {
        // One index reads both the display and the size arrays, so they must be the same length.
        // For the author size, index 3 uses arrTextSizes[1], while 0 and 1 both use
        // arrTextSizes[0].
        int fontIdx = getFontSizeIndex();
        txtFontSize.setText(common.arrTextSizesDisplay[fontIdx]);
        txtQuoteQuote.setTextSize(common.arrTextSizes[fontIdx]);
        // The author is two steps smaller, as in EditTextActivity.
        txtQuoteAuthorAndFrom.setTextSize(common.arrTextSizes[fontIdx >= 2 ? fontIdx - 2 : 0]);

        // text_alignment: 0 left, 1 center, 2 right, as the radio buttons of EditTextActivity.
        int gravity = Gravity.CENTER;
        // Any value other than 0 and 2 keeps CENTER.
        if (quote.text_alignment == 0) {
            gravity = Gravity.LEFT;
        } else if (quote.text_alignment == 2) {
            gravity = Gravity.RIGHT;
        }
        txtQuoteQuote.setGravity(gravity);
        txtQuoteAuthorAndFrom.setGravity(gravity);

        txtQuoteQuote.setText(quote.quote);
        // The from field gets its own line only when it is not blank.
        txtQuoteAuthorAndFrom.setText(quote.from.trim().length() > 0 ? quote.author + "\n" + quote.from : quote.author);
    }

    private void showToolBar(boolean show) {
        lytQuoteButtonBar.setVisibility(show ? View.VISIBLE : View.GONE);
        lytEditTools.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showFavoriteIcon() {
        btnQuoteFavorite.setImageResource(quote.type == common.QUOTE_TYPE_FAVORITE ? R.drawable.ic_favorite_remove : R.drawable.ic_favorite_add);
    }

    private void showVoiceIcon() {
        btnVoice.setImageResource(common.isPlayingVoice() ? R.drawable.ic_voice_stop : R.drawable.ic_voice);
    }

    private void openLink(String link) {
        Intent intent;
        // The host test runs on the lower-cased link and matches anywhere in it, so either YouTube
        // form goes to getYouTubeIntent; both branches trim the link before use.
        if (link.toLowerCase().contains("://www.youtube.com") || link.toLowerCase().contains("://youtu.be")) {
            intent = common.getYouTubeIntent(getActivity(), link.trim());
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.trim()));
        }
        startActivity(intent);
    }

    /**
     * The page is drawn into a PNG under the temp folder and sent with a chooser. The name mark is
     * drawn on it unless the "no name" setting is on; with "copy text" on, the text goes to the
     * clipboard too.
     */
    private void shareQuotePicture() {
        QuoteActivity activity = (QuoteActivity) getActivity();

        // Only a setting of 0 shows the mark, and only while the bitmap is drawn; it is hidden
        // again right after, so it never stays on screen.
        imgQuoteWatermark.setVisibility(common.readPrefsToGetNoNameSetting(activity) > 0 ? View.INVISIBLE : View.VISIBLE);
        // The bitmap takes the canvas's current size, so the page must already be laid out;
        // drawing renders the background and text as shown.
        Bitmap bmp = Bitmap.createBitmap(lytQuoteCanvas.getWidth(), lytQuoteCanvas.getHeight(), Bitmap.Config.ARGB_8888);
        lytQuoteCanvas.draw(new Canvas(bmp));
        imgQuoteWatermark.setVisibility(View.INVISIBLE);

        File folder = new File(common.EXTERNAL_STORAGE_FOLDER + common.TEMP_BG_FOLDER);
        folder.mkdirs();
        // Named by the quote id, so sharing the same quote again overwrites its file; mkdirs makes
        // the folder when it is missing.
        File file = new File(folder, quote.id + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write stops here, before the clipboard, the chooser and the log.
            return;
        }

        // A copy-text setting above 0 puts quote and author, one per line, on the clipboard with
        // the app name as label.
        if (common.readPrefsToGetCopyTextSetting(activity) > 0) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(getResources().getString(R.string.app_name), quote.quote + "\n" + quote.author));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        startActivity(Intent.createChooser(intent, "分享"));

        DBHelperAnalytics dbAnalytics = new DBHelperAnalytics(activity);
        dbAnalytics.addLog("QuoteShare", quote.id, common.getQuoteViewingModeDisplayText(activity.quoteViewingMode), "", "", "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == common.REQUEST_EDIT_TEXT && resultCode == Activity.RESULT_OK) {
            // Only quote, author and alignment come back; the font size and font sent to the
            // editor are not read here, and a missing alignment keeps the old one.
            quote.quote = data.getStringExtra(common.KEY_QUOTE);
            quote.author = data.getStringExtra(common.KEY_AUTHOR);
            quote.text_alignment = data.getIntExtra(common.KEY_TEXT_ALIGNMENT, quote.text_alignment);
            QuoteActivity activity = (QuoteActivity) getActivity();
            activity.updateCurrentQuote(quote);
            // Saved first, then the pages are rebuilt so they show the saved copy.
            activity.refreshLoadedFragments();
        }
    }
}
