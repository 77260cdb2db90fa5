/*
 * Shows a swipeable pager of quotes in one of four viewing modes (daily, favorite, custom,
 * selected), each with its own source list and on-screen controller. onCreate takes the quote
 * index and mode from saved state or the launching intent. refreshQuoteList then loads background
 * infos and the mode's quotes and sets up the dot row or seek bar, and initPager binds the
 * ViewPager to QuotePageAdapter. Page changes keep currentQuote in step, and the favorite and edit
 * methods use it to replace the matching list element. Daily and custom lists are written back to
 * preferences on pause and on state save, and onStop logs the time since onStart.
 */
package cc.readio.readiowidgetc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuoteActivity extends FragmentActivity {
    /**
     * Stays null until initPager runs, which is why refreshLoadedFragments checks it.
     */
    private QuotePageAdapter adapter = null;
    /**
     * Source of pages in daily, custom and selected modes; refreshQuoteList replaces the list
     * object itself, so never keep a reference to it across a refresh.
     */
    private List<Quote> mQuotes = new LinkedList<Quote>();
    /**
     * Used only in favorite mode: pages hold ids, and each quote is read from the database when
     * its page is created.
     */
    private List<String> mFavoriteQuoteIds = new LinkedList<String>();
    /**
     * Quotes unfavorited while browsing favorites, keyed by id, so their pages still render after
     * the database row is gone; cleared on each favorite refresh.
     */
    private HashMap<String, Quote> mapDeletedQuotes = new HashMap<String, Quote>();
    /**
     * Filled from the preferences JSON by refreshQuoteList; only entries with a non-negative id
     * are kept.
     */
    private List<BgInfo> mBgs = new LinkedList<BgInfo>();
    private DBHelperFavoriteQuote db;
    private LinearLayout lytQuoteControllerDaily, lytQuoteControllerFavorite;
    private SeekBar skbrQuoteSeekBar;

    /**
     * Set in onStart and read in onStop to measure how long the screen stayed visible.
     */
    private Calendar startTime;

    /**
     * Raw pager position; in daily mode it is one higher than the quote index because of the
     * leading wrap-around page.
     */
    private int currentPage = 0;

    /**
     * Zero-based index into the active mode's list (mQuotes, or mFavoriteQuoteIds in favorite
     * mode).
     */
    private int currentQuote = 0;
    public common.QuoteViewingMode quoteViewingMode;

    /**
     * One dot per daily quote, rebuilt by refreshQuoteList and re-highlighted when scrolling
     * settles.
     */
    List<ImageView> imgQuoteDots = new LinkedList<ImageView>();
    private TextView txtPos = null;

    public ViewPager pager;

    public boolean showToolBar = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote);
        showToolBar = true;

        // Saved state wins over the intent so a recreated activity keeps the position the user
        // reached rather than the launch index.
        if (savedInstanceState != null) {
            currentQuote = savedInstanceState.getInt("KEY_QUOTE_INDEX");
            quoteViewingMode = (common.QuoteViewingMode)savedInstanceState.getSerializable("KEY_QUOTE_VIEWING_MODE");
        } else {
            currentQuote = getIntent().getExtras().getInt("KEY_QUOTE_INDEX");
            quoteViewingMode = (common.QuoteViewingMode)getIntent().getSerializableExtra("KEY_QUOTE_VIEWING_MODE");
        }

        db = new DBHelperFavoriteQuote(this);

        lytQuoteControllerDaily = findViewById(R.id.lytQuoteControllerDaily);
        lytQuoteControllerFavorite = findViewById(R.id.lytQuoteControllerFavorite);

        txtPos = findViewById(R.id.txtPos);
        txtPos.setShadowLayer(1, 1, 1, this.getResources().getColor(R.color.text_shadow_white));
        // Only favorite and selected modes show a position label; custom mode has the seek bar but
        // no label.
        if (quoteViewingMode == common.QuoteViewingMode.qvmFavorite || quoteViewingMode == common.QuoteViewingMode.qvmSelected) {
            txtPos.setVisibility(View.VISIBLE);
        } else {
            txtPos.setVisibility(View.INVISIBLE);
        }

        skbrQuoteSeekBar = findViewById(R.id.skbrQuoteSeekBar);
        skbrQuoteSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The pager jumps only when the thumb is released, so dragging just updates the
                // label; daily mode is excluded because its pages are offset by one and it uses
                // dots.
                int progress = seekBar.getProgress();
                if (pager != null && (quoteViewingMode == common.QuoteViewingMode.qvmFavorite
                        || quoteViewingMode == common.QuoteViewingMode.qvmSelected
                        || quoteViewingMode == common.QuoteViewingMode.qvmCustom))
                {
                    pager.setCurrentItem(progress, true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires for programmatic setProgress calls from refreshQuoteList and the page
                // listener, keeping the label in step either way.
                if (quoteViewingMode == common.QuoteViewingMode.qvmFavorite) {
                    String d = mFavoriteQuoteIds.get(progress);
                    // Ids longer than six characters get a first line built from their first four
                    // characters and the integer value of characters 4–6, e.g. id "20190512" at
                    // progress 2 of 10 gives "2019", 5 and "3/10"; shorter ids get an empty first
                    // line so the label stays two lines tall.
                    if (d.length() > 6) {
                        txtPos.setText(String.format("%s\u5E74%d\u6708\n%d/%d"
                                , d.substring(0, 4)
                                , Integer.parseInt(d.substring(4, 6))
                                , progress + 1
                                , mFavoriteQuoteIds.size()));
                    } else {
                        txtPos.setText(String.format("\n%d/%d", progress + 1, mFavoriteQuoteIds.size()));
                    }
                }
                else if (quoteViewingMode == common.QuoteViewingMode.qvmSelected) {
                    txtPos.setText(String.format("%d/%d"
                            , progress + 1
                            , mQuotes.size()));
                }
            }
        });

        // Must run before initPager, because the adapter's getCount and getItem read the lists
        // this fills.
        refreshQuoteList();
        initPager();
    }

    @Override
    protected void onStart() {
        super.onStart();

        startTime = Calendar.getInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        String vm = common.getQuoteViewingModeDisplayText(quoteViewingMode);

        DBHelperAnalytics dbAnalytics = new DBHelperAnalytics(this);
        // Duration is in whole seconds; integer division truncates, so 95,400 ms is logged as
        // "95".
        dbAnalytics.addLog("Stay"
                , String.valueOf((Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis()) / 1000)
                , vm, "", "", "");
    }

    /**
     * Linear scan of mBgs; returns the first entry with a matching id, or null when none matches.
     */
    public BgInfo getBgInfo(int bg_id) {
        for (int i=0; i<mBgs.size(); i++) {
            if (mBgs.get(i).id == bg_id) {
                return mBgs.get(i);
            }
        }

        return null;
    }

    void refreshQuoteList() {
        String jsonBgInfos;

        jsonBgInfos = common.readPrefsToGetJsonData(this);

        // Cleared before parsing so repeated refreshes do not pile up duplicates; on a
        // JSONException, entries parsed before the bad row are kept.
        mBgs.clear();
        { //解析JSON資料中的背景資料，加入清單
            try {
                JSONObject jsonObj = new JSONObject(jsonBgInfos);

                JSONArray row = jsonObj.getJSONArray("bginfo");
                for (int i = 0; i < row.length(); i++) {
                    BgInfo bgInfo = new BgInfo(row.getJSONObject(i));

                    if (bgInfo.id >= 0) {
                        mBgs.add(bgInfo);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (quoteViewingMode == common.QuoteViewingMode.qvmDaily) {

            mQuotes.clear();
            {
                mQuotes = common.getTodayQuotes(this, false);

                // Saved copies from the last session replace today's list only when both have the
                // same size and the same first id, e.g. 5 quotes starting with the same id reuse
                // the saved five; a different first id keeps the fresh list.
                List<Quote> lastQuotes = common.jsonToQuotes("LastQuotes", common.readPrefsToGetLastQuotesJsonData(this));
                if (lastQuotes != null && lastQuotes.size() > 0) {
                    if (mQuotes.size() == lastQuotes.size()) {
                        if (mQuotes.get(0).id.equals(lastQuotes.get(0).id) == true) {
                            mQuotes.clear();
                            mQuotes.addAll(lastQuotes);
                        }
                    }
                }

                db.existsQuotesByIds(mQuotes, common.QUOTE_TYPE_DAILY); //檢查資料庫中是否已收藏這些句子

                {
                    lytQuoteControllerDaily.setVisibility(View.VISIBLE);
                    lytQuoteControllerFavorite.setVisibility(View.GONE);

                    // LayoutParams sizes are in pixels: each dot is 16×16 with a 6-pixel margin on
                    // every side.
                    LinearLayout.LayoutParams layoutParamsDot = new LinearLayout.LayoutParams(16, 16);
                    layoutParamsDot.setMargins(6, 6, 6, 6);

                    lytQuoteControllerDaily.removeAllViews();

                    imgQuoteDots.clear();

                    for (int i=0; i<mQuotes.size(); i++) {
                        ImageView imgDot = new ImageView(this);
                        imgQuoteDots.add(imgDot);
                        // The dot at currentQuote is highlighted immediately, before the pager
                        // reports any scroll.
                        if (i == currentQuote) {
                            imgDot.setImageResource(R.drawable.dot_selected);
                        } else {
                            imgDot.setImageResource(R.drawable.dot_unselected);
                        }
                        imgDot.setLayoutParams(layoutParamsDot);
                        imgDot.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        lytQuoteControllerDaily.addView(imgDot);
                    }
                }

            }

        } else if (quoteViewingMode == common.QuoteViewingMode.qvmFavorite) {

            mFavoriteQuoteIds.clear();

            // The list is filtered by the keyword passed in the launching intent, defaulting to an
            // empty string.
            mFavoriteQuoteIds = db.getQuoteIds(getIntent().getExtras().getString("KEY_FQ_KEYWORD", ""));

            mapDeletedQuotes.clear();

            // Max is size minus one so the progress value is directly a list index.
            skbrQuoteSeekBar.setMax(mFavoriteQuoteIds.size() - 1);
            skbrQuoteSeekBar.setProgress(currentQuote);

            lytQuoteControllerDaily.setVisibility(View.GONE);
            lytQuoteControllerFavorite.setVisibility(View.VISIBLE);
        } else if (quoteViewingMode == common.QuoteViewingMode.qvmCustom) {

            mQuotes.clear();
            mQuotes = common.jsonToQuotes("CustomQuotes"
                    , common.readPrefsToGetCustomQuotesJsonData(this));
            // A null result from the parser becomes an empty list so later size() and get() calls
            // do not fail on null.
            if (mQuotes == null) {
                mQuotes = new LinkedList<Quote>();
            }

            skbrQuoteSeekBar.setMax(mQuotes.size() - 1);
            skbrQuoteSeekBar.setProgress(currentQuote);

            lytQuoteControllerDaily.setVisibility(View.GONE);
            lytQuoteControllerFavorite.setVisibility(View.GONE);

        } else if (quoteViewingMode == common.QuoteViewingMode.qvmSelected) {

            mQuotes.clear();
            mQuotes = common.getSelectedQuotes(this);
            db.existsQuotesByIds(mQuotes, common.QUOTE_TYPE_SELECTED); //檢查資料庫中是否已收藏這些句子

            // Selected mode swaps in its own thumb drawable; the other modes keep the layout's
            // default.
            skbrQuoteSeekBar.setThumb(getResources().getDrawable(R.drawable.thumb_selected));
            skbrQuoteSeekBar.setMax(mQuotes.size() - 1);
            skbrQuoteSeekBar.setProgress(currentQuote);

            lytQuoteControllerDaily.setVisibility(View.GONE);
            lytQuoteControllerFavorite.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passing false hides both controllers whatever the mode; passing true restores the same
     * visibility that refreshQuoteList sets for each mode.
     */
    public void showProgressBar(boolean show) {
        if (show == true) {
            if (quoteViewingMode == common.QuoteViewingMode.qvmDaily) {
                lytQuoteControllerDaily.setVisibility(View.VISIBLE);
                lytQuoteControllerFavorite.setVisibility(View.GONE);
            } else if (quoteViewingMode == common.QuoteViewingMode.qvmFavorite) {
                lytQuoteControllerDaily.setVisibility(View.GONE);
                lytQuoteControllerFavorite.setVisibility(View.VISIBLE);
            } else if (quoteViewingMode == common.QuoteViewingMode.qvmSelected) {
                lytQuoteControllerDaily.setVisibility(View.GONE);
                lytQuoteControllerFavorite.setVisibility(View.VISIBLE);
            } else if (quoteViewingMode == common.QuoteViewingMode.qvmCustom) {
                lytQuoteControllerDaily.setVisibility(View.GONE);
                lytQuoteControllerFavorite.setVisibility(View.GONE);
            }
        } else {
            lytQuoteControllerDaily.setVisibility(View.GONE);
            lytQuoteControllerFavorite.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (common.isPlayingVoice() == true) {
            common.playVoiceFile(this, "", null);
        }

        // The daily list is saved so the next refreshQuoteList can restore these same objects; the
        // custom list is saved because edits replace its elements in place.
        if (quoteViewingMode == common.QuoteViewingMode.qvmDaily) {
            common.writePrefsToSetLastQuotesJsonData(this
                    , common.quotesToJSON("LastQuotes", mQuotes));
        }

        if (quoteViewingMode == common.QuoteViewingMode.qvmCustom) {
            common.writePrefsToSetCustomQuotesJsonData(this, common.quotesToJSON("CustomQuotes", mQuotes));
        }

        if (quoteViewingMode == common.QuoteViewingMode.qvmSelected) {
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The same keys as the intent extras are used, so onCreate reads either source the same
        // way.
        outState.putInt("KEY_QUOTE_INDEX", currentQuote);
        outState.putSerializable("KEY_QUOTE_VIEWING_MODE", quoteViewingMode);

        if (quoteViewingMode == common.QuoteViewingMode.qvmDaily) {
            common.writePrefsToSetLastQuotesJsonData(this, common.quotesToJSON("LastQuotes", mQuotes));
        } else if (quoteViewingMode == common.QuoteViewingMode.qvmCustom) {
            common.writePrefsToSetCustomQuotesJsonData(this, common.quotesToJSON("CustomQuotes", mQuotes));
        }

        if (quoteViewingMode == common.QuoteViewingMode.qvmSelected) {
        }

        // Called last, after this activity's values have been put into the bundle.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The mode and index are read again and refreshQuoteList is rerun, so the lists match the
        // restored values.
        currentQuote = savedInstanceState.getInt("KEY_QUOTE_INDEX");
        quoteViewingMode = (common.QuoteViewingMode) savedInstanceState.getSerializable("KEY_QUOTE_VIEWING_MODE");

        refreshQuoteList();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // While the new-user preference is set, settings open every time this window regains
        // focus.
        if (hasFocus && common.readPrefsToGetNewUser(this)) {
            Intent i = new Intent(this, SettingActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivityForResult(i, common.REQUEST_SETTINGS);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        boolean bRet = false;

        // Back is consumed here and routed through switchToMain, which also finishes this
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switchToMain();
            bRet = true;
        } else {
            bRet = super.onKeyDown(keyCode,event);
        }

        return bRet;
    }

    public void updateCurrentQuote(Quote quote) {
        // In favorite mode there is no quote list to update, since pages are read from the
        // database by id; only the database write below applies.
        if (quoteViewingMode == common.QuoteViewingMode.qvmFavorite) {
            ;
        } else {
            mQuotes.set(currentQuote, quote);
        }

        if (quote.type == common.QUOTE_TYPE_FAVORITE) {
            db.updateQuote(quote);
        }
    }

    public void addFavoriteQuote(Quote quote) {
        // The database row is added before the type is marked as favorite; in favorite mode,
        // removing the id from mapDeletedQuotes lets the page load from the database again.
        db.addQuote(quote);
        quote.type = common.QUOTE_TYPE_FAVORITE;

        if (quoteViewingMode == common.QuoteViewingMode.qvmFavorite) {

            mapDeletedQuotes.remove(quote.id);

        } else {
            mQuotes.set(currentQuote, quote);
        }
    }

    public void removeFavoriteQuote(Quote quote) {
        db.deleteQuoteById(quote.id);

        if (quoteViewingMode == common.QuoteViewingMode.qvmDaily) {
            quote.type = common.QUOTE_TYPE_DAILY;
            mQuotes.set(currentQuote, quote);
        } else if (quoteViewingMode == common.QuoteViewingMode.qvmSelected) {
            quote.type = common.QUOTE_TYPE_SELECTED;
            mQuotes.set(currentQuote, quote);
        } else if (quoteViewingMode == common.QuoteViewingMode.qvmFavorite) {
            // In favorite mode the quote stays in mapDeletedQuotes so its page keeps showing after
            // the row is deleted, until the next refresh clears the map.
            quote.type = common.QUOTE_TYPE_DAILY;
            mapDeletedQuotes.put(quote.id, quote);
        }
    }

    private void initPager() {
        pager = findViewById(R.id.pgrQuote);

        // onPageSelected only records the page; currentQuote is derived once scrolling is idle, so
        // the wrap-around jump happens after the swipe animation ends.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int page) {
                currentPage = page;
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (quoteViewingMode == common.QuoteViewingMode.qvmDaily) {
                        // the first and last pages are wrap-around copies; jump to the real page
                        if (currentPage == 0) {
                            // Example with 3 quotes (pages 0–4): page 0 gives currentQuote 2 and a
                            // jump to page 3; page 4 gives 0 and a jump to page 1; page 2 gives 1.
                            currentQuote = mQuotes.size() - 1;
                            pager.setCurrentItem(mQuotes.size(), false);
                        } else if (currentPage == mQuotes.size() + 1) {
                            currentQuote = 0;
                            pager.setCurrentItem(1, false);
                        } else {
                            currentQuote = currentPage - 1;
                        }

                        for (int i = 0; i < imgQuoteDots.size(); i++) {
                            if (i == currentQuote) {
                                imgQuoteDots.get(i).setImageResource(R.drawable.dot_selected);
                            } else {
                                imgQuoteDots.get(i).setImageResource(R.drawable.dot_unselected);
                            }
                        }
                    } else {
                        // Outside daily mode the page index equals the list index, and the seek
                        // bar is moved to match.
                        currentQuote = currentPage;
                        skbrQuoteSeekBar.setProgress(currentQuote);
                    }
                }
            }
        });

        adapter = new QuotePageAdapter(getSupportFragmentManager());

        pager.setAdapter(adapter);

        // The start page comes from the intent; daily mode adds one to skip the leading wrap copy,
        // so index 0 opens page 1.
        int targetQuoteIndex = getIntent().getExtras().getInt("KEY_QUOTE_INDEX");
        if (quoteViewingMode == common.QuoteViewingMode.qvmDaily) {
            ++targetQuoteIndex;
        }
        pager.setCurrentItem(targetQuoteIndex, false);
    }

    private class QuotePageAdapter extends FragmentStatePagerAdapter {

        public QuotePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged rebuild every loaded fragment,
            // which is how refreshLoadedFragments shows new data.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int pos) {
            Quote quote = null;
            if (quoteViewingMode == common.QuoteViewingMode.qvmDaily) {

                if (pos == 0) { //第一頁：換成最後一句
                    quote = mQuotes.get(mQuotes.size() - 1);
                } else if (pos == mQuotes.size() + 1) { //最後一頁：換成第一句
                    quote = mQuotes.get(0);
                } else {
                    quote = mQuotes.get(pos - 1);
                }

            } else if (quoteViewingMode == common.QuoteViewingMode.qvmFavorite) {

                // The quote is fetched at the moment the page is created, so it reflects the
                // latest database state.
                quote = db.existsQuoteById(mFavoriteQuoteIds.get(pos));
                if (quote == null) { //資料庫中沒有這句時，看看是否為剛刪除的句子，是的話就顯示它
                    quote = mapDeletedQuotes.get(mFavoriteQuoteIds.get(pos));
                }

            } else {

                quote = mQuotes.get(pos);

            }

            return QuoteFragment.newInstance(quote);
        }

        @Override
        public int getCount() {
            if (quoteViewingMode == common.QuoteViewingMode.qvmDaily) {
                // Two extra pages hold the wrap-around copies at each end of the daily list.
                return mQuotes.size() + 2;
            } else if (quoteViewingMode == common.QuoteViewingMode.qvmFavorite) {
                return mFavoriteQuoteIds.size();
            } else {
                return mQuotes.size();
            }
        }
    }

    public void refreshLoadedFragments() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void switchToMain() {
        // Custom mode returns to settings; the other modes return to the main screen with
        // CLEAR_TOP, carrying the mode, keyword and current quote id, and finish either way.
        if (quoteViewingMode == common.QuoteViewingMode.qvmCustom) {
            Intent i = new Intent(QuoteActivity.this, SettingActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(i);
        } else {
            Intent i = new Intent(QuoteActivity.this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            i.putExtra("KEY_QUOTE_VIEWING_MODE", quoteViewingMode);
            i.putExtra("KEY_FQ_KEYWORD", getIntent().getExtras().getString("KEY_FQ_KEYWORD", ""));
            if (quoteViewingMode == common.QuoteViewingMode.qvmFavorite) {
                i.putExtra("KEY_QUOTE_ID", mFavoriteQuoteIds.get(currentQuote));
            } else {
                i.putExtra("KEY_QUOTE_ID", mQuotes.get(currentQuote).id);
            }
            startActivity(i);
        }
        finish();
    }
}
