/*
 * Lists today's quotes in a ListView, lets the user mark each one as a favorite, and opens the
 * quote viewer when a row is tapped. setupView builds the list each time the view is created. It
 * loads today's quotes, swaps in the saved last list when that list matches so earlier favorite
 * toggles carry over, finds the quote named by the KEY_QUOTE_ID argument and scrolls to it. The
 * inner adapter reads the shared mQuotes list for every row. Its favorite button updates both the
 * database and that same list, then saves the list back to preferences. Taps go to switchToQuote,
 * which starts QuoteActivity and writes an analytics entry.
 */
package cc.readio.readiowidgetc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

public class DailyFragment extends Fragment {
    private View rootView;
    ListView lstDailyQuotes;
    RelativeLayout lytNewQuoteMsg;
    TextView txtBtnCancel;
    /**
     * Shared by setupView, the adapter and the click handlers. setupView reassigns this field, and
     * that still works because the adapter and listeners read the field on each call rather than
     * keeping their own reference to the list.
     */
    private List<Quote> mQuotes = new LinkedList<Quote>();
    DailyQuoteAdapter adapter = new DailyQuoteAdapter();
    private DBHelperFavoriteQuote db;

    /**
     * Use this to create the fragment: setupView calls getString on getArguments() without a null
     * check, so the KEY_QUOTE_ID argument must be set.
     */
    public static DailyFragment newInstance(String quoteId){
        DailyFragment f = new DailyFragment();
        Bundle b = new Bundle();
        b.putString("KEY_QUOTE_ID", quoteId);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_daily, container, false);
        setupView(rootView);
        return rootView;
    }

    private void setupView(View v){
        lytNewQuoteMsg = v.findViewById(R.id.lytNewQuoteMsg);
        // The message panel stays visible only while the stored flag is true. The cancel button
        // clears the flag, so the panel stays hidden the next time the view is built.
        if (!common.readPrefsToGetDailyNewQuoteMsg(getActivity())){
            lytNewQuoteMsg.setVisibility(View.GONE);
        }

        txtBtnCancel = v.findViewById(R.id.txtBtnCancel);
        txtBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lytNewQuoteMsg.setVisibility(View.GONE);
                common.writePrefsToSetDailyNewQuoteMsg(getActivity(), false);
            }
        });

        db = new DBHelperFavoriteQuote(getActivity());

        mQuotes.clear();
        // Update mQuotes by TODAY QUOTES
        mQuotes = common.getTodayQuotes(getActivity(), false);

        // The saved list replaces today's list only when both have the same size and the same
        // first id, and its entries carry the favorite types written by the adapter's toggle. For
        // example, 5 quotes today and 5 saved with the same first id means the saved list is used;
        // 5 against 4 keeps today's list.
        List<Quote> lastQuotes = common.jsonToQuotes("LastQuotes", common.readPrefsToGetLastQuotesJsonData(getActivity()));
        if (lastQuotes != null && lastQuotes.size() > 0 && mQuotes.size()==lastQuotes.size() && mQuotes.get(0).id.equals(lastQuotes.get(0).id)){
            mQuotes.clear();
            mQuotes.addAll(lastQuotes);
        }

        // A value of -1 means the argument id is not in the list, so no scroll happens. The loop
        // has no break, so if ids repeat the last matching index wins.
        int initQuotePos = -1;
        String initQuoteId = getArguments().getString("KEY_QUOTE_ID");
        for (int i=0; i<mQuotes.size(); i++){
            Quote q = mQuotes.get(i);
            if(q.id.equals(initQuoteId)) initQuotePos = i;
        }

        db.existsQuotesByIds(mQuotes, common.QUOTE_TYPE_DAILY);

        lstDailyQuotes = v.findViewById(R.id.lstDailyQuotes);
        lstDailyQuotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The row position is used directly as the mQuotes index, since the adapter maps
                // positions straight onto the list.
                switchToQuote(mQuotes.get(pos).id, pos);
            }
        });

        lstDailyQuotes.setAdapter(adapter);
        if (initQuotePos>=0){
            final int pos = initQuotePos;
            // setSelection is posted to the view's queue so it runs after the current setup pass
            // rather than during it.
            lstDailyQuotes.post(new Runnable() {
                @Override
                public void run() {
                    lstDailyQuotes.setSelection(pos);
                }
            });
        }
    }


    /**
     * Only the index goes to QuoteActivity; the id is used just for the analytics log written
     * after the start. CLEAR_TOP closes any activities above an existing QuoteActivity in the
     * task.
     */
    private void switchToQuote(String quoteId, int quoteIndex){
        Intent i = new Intent(getActivity(), QuoteActivity.class );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("KEY_QUOTE_INDEX", quoteIndex);
        i.putExtra("KEY_QUOTE_VIEWING_MODE", common.QuoteViewingMode.qvmDaily);
        i.putExtra("KEY_COME_FROM_INNER_ACTIVITY", true);
        startActivity(i);

        DBHelperAnalytics dbAnalytics = new DBHelperAnalytics(getActivity());
        dbAnalytics.addLog("QuoteView", "fromDailyList", "Daily", quoteId, "", "");
    }

    private class DailyQuoteAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mQuotes.size();
        }

        @Override
        public Object getItem(int position) {
            // Always returns null, so row data must be read from mQuotes by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the visibility and text set below are applied on every call,
            // not only when a row is inflated.
            if (convertView == null) {
                convertView = getLayoutInflater(null).inflate(R.layout.daily_item, parent, false);
            }

            final ImageView btnDailyItemAddRemoveFavorite = convertView.findViewById(R.id.btnDailyItemAddRemoveFavorite);
            if (mQuotes.get(position).type == common.QUOTE_TYPE_FAVORITE){
                btnDailyItemAddRemoveFavorite.setImageResource(R.drawable.ic_favorite_remove);
            }
            else if (mQuotes.get(position).type == common.QUOTE_TYPE_DAILY){
                btnDailyItemAddRemoveFavorite.setImageResource(R.drawable.ic_favorite_add);
            }

            // A new listener is attached on every bind, so the captured position always matches
            // the row currently shown.
            btnDailyItemAddRemoveFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Keeps the database and the in-memory type in step. A favorite is deleted and
                    // becomes daily; a daily quote is added and becomes a favorite. Any other type
                    // changes nothing but is still saved.
                    Quote q = mQuotes.get(position);
                    if (q.type == common.QUOTE_TYPE_FAVORITE){
                        db.deleteQuoteById(q.id);
                        q.type = common.QUOTE_TYPE_DAILY;
                        btnDailyItemAddRemoveFavorite.setImageResource(R.drawable.ic_favorite_add);
                    }
                    else if (q.type == common.QUOTE_TYPE_DAILY){
                        db.addQuote(q);
                        q.type = common.QUOTE_TYPE_FAVORITE;
                        btnDailyItemAddRemoveFavorite.setImageResource(R.drawable.ic_favorite_remove);
                    }
                    // q is the same object already in the list, so this leaves the content
                    // unchanged. The whole list then goes to LastQuotes so setupView can restore
                    // these types next time.
                    mQuotes.set(position, q);

                    // Update LastQuotes
                    common.writePrefsToSetLastQuotesJsonData(getActivity(), common.quotesToJSON("LastQuotes", mQuotes));
                }
            });

            TextView txtDailyItemQuote = convertView.findViewById(R.id.txtDailyItemQuote);
            ImageView imgVoice  = convertView.findViewById(R.id.imgVoice);
            ImageView imgLink  = convertView.findViewById(R.id.imgLink);
            if (mQuotes.get(position).voice){
                imgVoice.setVisibility(View.VISIBLE);
            }
            else{
                imgVoice.setVisibility(View.INVISIBLE);
            }
            if (mQuotes.get(position).from.toLowerCase().trim().startsWith("http") || mQuotes.get(position).link.trim().length()>0){
                imgLink.setVisibility(View.VISIBLE);
            }
            else{
                imgLink.setVisibility(View.INVISIBLE);
            }

            // Two replace passes shrink runs of blank lines: "a\n\n\n\nb" becomes "a\n\nb" and
            // then "a\nb". After that, one leading line break is dropped.
            String strQ = mQuotes.get(position).quote.replace("\n\n", "\n").replace("\n\n", "\n");
            if (strQ.startsWith("\n")){
                strQ = strQ.replaceFirst("\n", "");
            }
            txtDailyItemQuote.setText(strQ);

            TextView txtDailyItemAuthor = convertView.findViewById(R.id.txtDailyItemAuthor);
            txtDailyItemAuthor.setText(mQuotes.get(position).author);
            return convertView;
        }
    }
}
