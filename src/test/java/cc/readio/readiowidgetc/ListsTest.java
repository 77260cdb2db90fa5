/*
 * Covers the three list pages of the main screen. The daily and selected lists toggle favourites
 * from a row button and open the viewer at the tapped position. The favourite list shows a count,
 * searches, deletes after confirmation and jumps to either end. Pages come from the inherited
 * mainPage helper, and rows are read from the ListView children.
 */
package cc.readio.readiowidgetc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ListsTest extends AppTest {
    /**
     * Returns the resource id that the row's ImageView drawable was created from, which tells the
     * add icon from the remove icon.
     */
    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Clicks the row at a position and returns the intent it started, after checking that the
     * intent targets the viewer and carries the same index.
     */
    private Intent openedQuote(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(QuoteActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(position, intent.getIntExtra("KEY_QUOTE_INDEX", -1));
        return intent;
    }

    @Test
    public void dailyListTogglesFavouritesAndOpensTheViewer() {
        common.writePrefsToSetJsonData(app, quotesJson());
        // The second argument is the page index in the main pager; 0 is the daily page.
        View daily = mainPage(common.QuoteViewingMode.qvmDaily, 0);
        ListView list = daily.findViewById(R.id.lstDailyQuotes);
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals(common.getTodayQuotes(app, false).get(0).quote, ((TextView) row.findViewById(R.id.txtDailyItemQuote)).getText().toString());

        // Adding from the daily list also rewrites the cached last quotes, so they show type 1. A
        // second click removes the quote and leaves the database empty.
        row.findViewById(R.id.btnDailyItemAddRemoveFavorite).performClick();
        assertNotNull(new DBHelperFavoriteQuote(app).existsQuoteById(currentQuoteId()));
        assertEquals(R.drawable.ic_favorite_remove, icon(row, R.id.btnDailyItemAddRemoveFavorite));
        assertEquals(1, common.jsonToQuotes("LastQuotes", common.readPrefsToGetLastQuotesJsonData(app)).get(0).type);
        row.findViewById(R.id.btnDailyItemAddRemoveFavorite).performClick();
        assertEquals(R.drawable.ic_favorite_add, icon(row, R.id.btnDailyItemAddRemoveFavorite));
        assertFalse(new DBHelperFavoriteQuote(app).hasQuotes());

        // Dismissing the new-quote message hides it and stores the choice in preferences.
        daily.findViewById(R.id.txtBtnCancel).performClick();
        assertEquals(View.GONE, daily.findViewById(R.id.lytNewQuoteMsg).getVisibility());
        assertFalse(common.readPrefsToGetDailyNewQuoteMsg(app));

        assertEquals(common.QuoteViewingMode.qvmDaily, openedQuote(list, 0).getSerializableExtra("KEY_QUOTE_VIEWING_MODE"));
    }

    @Test
    public void selectedListTogglesFavouritesAndOpensTheViewer() {
        common.writePrefsToSetJsonData(app, quotesJson());
        View selected = mainPage(common.QuoteViewingMode.qvmSelected, 2);
        ListView list = selected.findViewById(R.id.lstDailyQuotes);
        assertEquals(2, list.getCount());
        // The selected page reuses the daily list layout but keeps the new-quote message hidden.
        assertEquals(View.GONE, selected.findViewById(R.id.lytNewQuoteMsg).getVisibility());

        View row = list.getChildAt(1);
        row.findViewById(R.id.btnDailyItemAddRemoveFavorite).performClick();
        assertNotNull(new DBHelperFavoriteQuote(app).existsQuoteById("2026110211"));
        assertEquals(R.drawable.ic_favorite_remove, icon(row, R.id.btnDailyItemAddRemoveFavorite));
        row.findViewById(R.id.btnDailyItemAddRemoveFavorite).performClick();
        assertFalse(new DBHelperFavoriteQuote(app).hasQuotes());
        assertEquals(R.drawable.ic_favorite_add, icon(row, R.id.btnDailyItemAddRemoveFavorite));

        assertEquals(common.QuoteViewingMode.qvmSelected, openedQuote(list, 1).getSerializableExtra("KEY_QUOTE_VIEWING_MODE"));
    }

    @Test
    public void favouriteListSearchesDeletesAndOpensTheViewerWithTheKeyword() {
        DBHelperFavoriteQuote db = new DBHelperFavoriteQuote(app);
        db.addQuote(favourite("2026121311", "天行健"));
        db.addQuote(favourite("2026121401", "不積跬步"));
        View favourites = mainPage(common.QuoteViewingMode.qvmFavorite, 1);
        ListView list = favourites.findViewById(R.id.lstFavoriteQuotes);
        TextView total = favourites.findViewById(R.id.txtTotal);
        EditText search = favourites.findViewById(R.id.edtSearch);
        // The total label counts the stored favourites. The first row's date is formatted from the
        // largest id, since rows are ordered by id from the largest down.
        assertEquals("共2句", total.getText().toString());
        assertEquals("2026/12/14", ((TextView) list.getChildAt(0).findViewById(R.id.txtDate)).getText().toString());

        // Searching with an empty box only shows a toast and keeps the full list.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("請輸入欲搜尋的文字", ShadowToast.getTextOfLatestToast());
        assertEquals("共2句", total.getText().toString());

        search.setText("天行");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("共1句", total.getText().toString());
        // After a search the hint names the keyword, and the viewer receives the keyword with the
        // tapped position.
        assertEquals("「天行」的搜尋結果", search.getHint().toString());
        idle();
        assertEquals("天行", openedQuote(list, 0).getStringExtra("KEY_FQ_KEYWORD"));

        // The cancel icon drops the keyword and restores the full count.
        favourites.findViewById(R.id.imgCancel).performClick();
        assertEquals("共2句", total.getText().toString());

        idle();
        // The delete button asks first. Only the positive button removes the quote, after which
        // the list reloads and the total drops.
        list.getChildAt(0).findViewById(R.id.btnFavoriteItemAddRemoveFavorite).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("確定從收藏中刪除？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("共1句", total.getText().toString());
        assertNull(db.existsQuoteById("2026121401"));
    }

    @Test
    public void aRecycledRowOfAFavouriteGoneElsewhereDeletesNothing() {
        DBHelperFavoriteQuote db = new DBHelperFavoriteQuote(app);
        db.addQuote(favourite("2026121311", "天行健"));
        db.addQuote(favourite("2026121401", "不積跬步"));
        // The list is built while both favourites exist, and then one is deleted without the list
        // being told.
        ListView list = (ListView) mainPage(common.QuoteViewingMode.qvmFavorite, 1).findViewById(R.id.lstFavoriteQuotes);
        db.deleteQuoteById("2026121311");

        // The first row view is reused for position 1, whose quote is gone. The row must show
        // empty text and ignore the delete button, so no dialog opens and the other favourite
        // survives.
        View row = list.getAdapter().getView(1, list.getChildAt(0), list);
        assertEquals("", ((TextView) row.findViewById(R.id.txtFavoriteItemQuote)).getText().toString());
        row.findViewById(R.id.btnFavoriteItemAddRemoveFavorite).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(db.existsQuoteById("2026121401"));
    }

    @Test
    public void favouriteJumpButtonsGoToTheEnds() {
        DBHelperFavoriteQuote db = new DBHelperFavoriteQuote(app);
        // Eighty favourites, more than fit on screen, give the jump buttons somewhere to go.
        for (int i = 10; i < 90; i++) {
            db.addQuote(favourite("20261201" + i, "句子" + i));
        }
        View favourites = mainPage(common.QuoteViewingMode.qvmFavorite, 1);
        ListView list = favourites.findViewById(R.id.lstFavoriteQuotes);

        // A long click jumps straight to an end; with 80 rows the last position is 79.
        favourites.findViewById(R.id.imgToBottom).performLongClick();
        idle();
        assertEquals(79, list.getLastVisiblePosition());
        favourites.findViewById(R.id.imgToTop).performLongClick();
        idle();
        assertEquals(0, list.getFirstVisiblePosition());
    }
}
