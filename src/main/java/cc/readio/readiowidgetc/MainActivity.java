/*
 * Hosts four swipeable pages (daily, favorite, selected and news) in a ViewPager with a matching
 * row of tab buttons, and opens on the page named by the launching intent. Tab clicks move the
 * pager, and the pager's page-selected callback calls setCurrentTab, so the highlighted, disabled
 * tab follows the pager whichever way the page changes. A shared list-dirty preference tells the
 * activity when to refresh the three quote pages, and the quote id from the intent goes to the
 * next fragment the adapter builds. onStart and onStop time the visit and log its length in
 * seconds.
 */
package cc.readio.readiowidgetc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Calendar;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
    //------[Main]
    private final int DAILY_PAGE = 0;
    private final int FAVORITE_PAGE = 1;
    private final int SELECTED_PAGE = 2;
    private final int NEWS_PAGE = 3;

    private ViewPager pager;
    private MainPageAdapter adapter = null;
    private DBHelperFavoriteQuote db;
    /**
     * Holds the quote id from the launching intent until the adapter builds a fragment, which
     * clears it, so only the first fragment built afterwards receives it.
     */
    private String quoteId = "";

    /**
     * Stays null until the first setCurrentTab call; from then on it is the one disabled,
     * white-text tab.
     */
    private View currentTab;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new DBHelperFavoriteQuote(this);

        setContentView(R.layout.activity_main);
        // The badge stays hidden until onWindowFocusChanged finds the selected-dirty preference
        // set.
        findViewById(R.id.imgSelectedNew).setVisibility(View.INVISIBLE);

        ImageButton btnMainSetting = findViewById(R.id.btnMainSetting);
        btnMainSetting.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                switchToSettings();
            }
        });
        btnMainSetting.setOnLongClickListener(new View.OnLongClickListener(){
            public boolean onLongClick(View view) {
                UserGuideActivity.showDeviceInfo(MainActivity.this);
                return true;
            }
        });


        ImageView imgMainHeader = findViewById(R.id.imgMainHeader);
        imgMainHeader.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                showDeveloperMenu(MainActivity.this);
                return true;
            }
        });

        // The pager must exist before the tab listeners can fire and before the intent handling
        // below calls setCurrentItem.
        initPager();
        initTabs();


        //依傳入的檢視模式切換分頁
        Intent intent = getIntent();
        // If the extra is missing or holds another mode, qvm is null or unmatched, so no branch
        // runs and the pager stays on its default page. Each branch also calls setCurrentTab
        // directly, so the tab state is set without relying on the pager to report a selection.
        common.QuoteViewingMode qvm = (common.QuoteViewingMode) intent.getSerializableExtra("KEY_QUOTE_VIEWING_MODE");
        if (qvm == common.QuoteViewingMode.qvmDaily){
            pager.setCurrentItem(DAILY_PAGE);
            setCurrentTab(DAILY_PAGE);
        }
        else if (qvm == common.QuoteViewingMode.qvmFavorite){
            pager.setCurrentItem(FAVORITE_PAGE);
            setCurrentTab(FAVORITE_PAGE);
        }
        else if (qvm == common.QuoteViewingMode.qvmSelected){
            pager.setCurrentItem(SELECTED_PAGE);
            setCurrentTab(SELECTED_PAGE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // View coordinates are only valid after layout, so the badges are placed here on focus
        // gain rather than in onCreate. Each badge's right edge lines up with its tab's right
        // edge, and its top sits 10 px above the tab bar. For example, with a tab right edge of
        // 300 and a badge width of 20, x becomes 280.
        if (hasFocus){
            //程式碼控制座標
            View imgSelectedNew = findViewById(R.id.imgSelectedNew);
            float tabRight  = findViewById(R.id.tab3).getRight();
            float headerBottom = findViewById(R.id.lytTabsBar).getTop();
            imgSelectedNew.setX(tabRight - imgSelectedNew.getWidth());
            imgSelectedNew.setY(headerBottom - 10);

            if (common.readPrefsToGetSelectedDirty(this)){
                imgSelectedNew.setVisibility(View.VISIBLE);
            }

            //------------
            View imgNewsNew = findViewById(R.id.imgNewsNew);
            tabRight  = findViewById(R.id.tab4).getRight();
            headerBottom = findViewById(R.id.lytTabsBar).getTop();
            imgNewsNew.setX(tabRight - imgNewsNew.getWidth());
            imgNewsNew.setY(headerBottom - 10);
            // The news badge needs both the news-dirty preference and a positive count from
            // NewsFragment.CheckNew. Neither badge is hidden here; only setCurrentTab hides them.
            if (common.readPrefsToGetNewsDirty(this) &&
                    NewsFragment.CheckNew(this) > 0 ){
                imgNewsNew.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each menu choice sets common.URL_JSON_DATA and clears the stored quotes JSON and
     * last-update-date preferences.
     */
    private void showDeveloperMenu(final Context ctx){
        final String[] ListStr = {
                "重新下載[新]官方句子資料",
                "重新下載測試句子資料",
                "重新下載[舊]官方句子資料"};


        //定義好名稱及動作
        AlertDialog.Builder dlgDeveloperMenu = new AlertDialog.Builder(ctx);
        dlgDeveloperMenu.setTitle("Developer Only");
        dlgDeveloperMenu.setCancelable(true);

        DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the chosen entry, in the same order as ListStr.
                if (which == 0){
                    Toast.makeText(ctx, "正在" + ListStr[which] + "中...", Toast.LENGTH_SHORT).show();
                    common.URL_JSON_DATA = "http://www.quotes-site.example/Readlife/quotes5.json";

                    common.writePrefsToSetLastQuotesJsonData(ctx, "");
                    common.writePrefsToSetLastUpdateDate(ctx, "");
                }else if (which == 1){
                    Toast.makeText(ctx, "正在" + ListStr[which] + "中...", Toast.LENGTH_SHORT).show();
                    common.URL_JSON_DATA = "https://dl.dropboxusercontent.com/u/10000001/ReadLifeQuotes/quotes5.json";
                    common.writePrefsToSetLastQuotesJsonData(ctx, "");
                    common.writePrefsToSetLastUpdateDate(ctx, "");
                }else if (which == 2){
                    Toast.makeText(ctx, "正在" + ListStr[which] + "中...", Toast.LENGTH_SHORT).show();
                    common.URL_JSON_DATA = "https://dl.dropboxusercontent.com/u/10000002/Readlife/quotes5.json";
                    common.writePrefsToSetLastQuotesJsonData(ctx, "");
                    common.writePrefsToSetLastUpdateDate(ctx, "");
                }
            }
        };

        dlgDeveloperMenu.setItems(ListStr, ListClick);
        dlgDeveloperMenu.show();
    }

    //**********[時間]**********
    private Calendar startTime;
    protected void onStart() {
        super.onStart();
        startTime = Calendar.getInstance();
    }

    @Override
    protected void onStop() {

        super.onStop();
        DBHelperAnalytics dbAnalytics = new DBHelperAnalytics(this);
        // Elapsed milliseconds are divided by 1000 with integer division, so 12,900 ms is logged
        // as "12".
        dbAnalytics.addLog("Stay", String.valueOf(
                    (Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis()) / 1000L)
                    , "List", "", "", "");
    }


    //**********[TopBar]**********
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet;
        // The home (up) item closes this activity; any other item falls through to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                bRet = true;
                break;
            default:
                bRet = super.onOptionsItemSelected(item);
                break;
        }
        return bRet;
    }

    @Override public void onResume() {
        super.onResume();        //顯示選定內容

        Intent intent = getIntent();
        // Re-read on each resume so the quote id is ready for the next fragment the adapter
        // builds.
        quoteId = intent.getStringExtra("KEY_QUOTE_ID");

        if (adapter != null) {
            // The dirty flag is cleared right after the refresh, so repeated resumes do not
            // refresh the pages again until something sets it.
            if (common.readPrefsToGetListDirty(this)){
                adapter.notifyDataSetChanged();
                common.writePrefsToSetListDirty(this, false);
            }
        }
    }

    //**********[頁籤及其動作]**********
    private void initTabs(){
        findViewById(R.id.tab1).setOnClickListener(this);
        findViewById(R.id.tab2).setOnClickListener(this);
        findViewById(R.id.tab3).setOnClickListener(this);
        findViewById(R.id.tab4).setOnClickListener(this);
    }

    /**
     * Only the pager is moved here; onPageSelected then updates the tab state and badges.
     */
    @Override public void onClick(View v) {
        if (v.getId() == R.id.tab1){
            pager.setCurrentItem(DAILY_PAGE, true);
        }
        else if (v.getId() == R.id.tab2){
            pager.setCurrentItem(FAVORITE_PAGE, true);
        }
        else if (v.getId() == R.id.tab3){
            pager.setCurrentItem(SELECTED_PAGE, true);
        }
        else if (v.getId() == R.id.tab4){
            pager.setCurrentItem(NEWS_PAGE, true);
        }
    }

    private void setCurrentTab(final int page){
        //恢復前一個頁籤, 並停用目前頁籤, 避免使用者一直重覆點選同一頁籤
        if (currentTab != null) {
            currentTab.setEnabled(true);
            ((Button) currentTab).setTextColor(getResources().getColor(R.color.gray_dk));
        }

        switch (page) {
            case DAILY_PAGE:
                currentTab = findViewById(R.id.tab1);
                break;
            case FAVORITE_PAGE:
                currentTab = findViewById(R.id.tab2);
                break;
            case SELECTED_PAGE:
                currentTab = findViewById(R.id.tab3);
                // Opening the selected or news page hides its badge and clears its dirty
                // preference, so the next focus gain does not show the badge again.
                findViewById(R.id.imgSelectedNew).setVisibility(View.INVISIBLE);
                common.writePrefsToSetSelectedDirty(this, false);
                break;
            case NEWS_PAGE:
                currentTab = findViewById(R.id.tab4);
                findViewById(R.id.imgNewsNew).setVisibility(View.INVISIBLE);
                common.writePrefsToSetNewsDirty(this, false);
                break;
            default:
                break;
        }

        // This expects page to be 0 to 3 and every tab view to be a Button.
        currentTab.setEnabled(false);
        ((Button) currentTab).setTextColor(getResources().getColor(R.color.white));
    }

    //**********[分頁容器]**********
    private void initPager() {
        pager = findViewById(R.id.pagerMain);
        // A limit of 3 keeps all three other pages alive next to the current one, so all four
        // fragments stay in memory while swiping.
        pager.setOffscreenPageLimit(3);

        adapter = new MainPageAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override public void onPageScrollStateChanged(int state) {

            }

            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override public void onPageSelected(int page) {
                setCurrentTab(page);
                // Only the three quote pages react to the list-dirty flag; selecting the news page
                // never triggers a refresh.
                if (page == DAILY_PAGE || page == FAVORITE_PAGE ||
                    page == SELECTED_PAGE){
                    if (adapter != null) {
                        if (common.readPrefsToGetListDirty(MainActivity.this)){
                            adapter.notifyDataSetChanged();
                            common.writePrefsToSetListDirty(MainActivity.this, false);
                        }
                    }
                }

            }
        });
    }

    /**
     * Builds the four page fragments on demand, passing quoteId to the three quote pages.
     */
    private class MainPageAdapter extends FragmentPagerAdapter {

        public MainPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            Fragment f = null;

            if (pos == DAILY_PAGE) {
                f = DailyFragment.newInstance(quoteId);
            }
            else if (pos == FAVORITE_PAGE) {
                f = FavoriteFragment.newInstance(quoteId);
            }
            else if (pos == SELECTED_PAGE) {
                f = SelectedFragment.newInstance(quoteId);
            }
            else if (pos == NEWS_PAGE) {
                f = new NewsFragment();
            }

            // Clearing quoteId means any page built later starts with no preselected quote.
            quoteId =  "";
            return f;
        }

        //一旦設定好，就會一直使用下去, 有以下四頁 須同步
        @Override
        public int getCount() {
            // The count is fixed and must stay in step with the page constants and the branches in
            // getItem.
            return 4;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged remove and re-add every page, so
            // their fragment views are rebuilt with current data.
            return POSITION_NONE;
        }
    }

    //---------------------------------------------------------------------------------------- Back
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isEventHandled = true;
        // Back pops the fragment back stack only while it holds more than one entry; otherwise it
        // closes the activity. The back key is always reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStackImmediate(); // Go back to previous fragment.
            }
            else {
                finish();
            }
        }
        else {
            isEventHandled = super.onKeyDown(keyCode, event);
        }

        return isEventHandled;
    }
    //--------------------------------------------------------------------------------------- Common

    private void switchToSettings(){
        Intent i = new Intent(this, SettingActivity.class);
        // CLEAR_TOP brings an existing SettingActivity instance in this task to the front and
        // closes any activities above it.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
}
