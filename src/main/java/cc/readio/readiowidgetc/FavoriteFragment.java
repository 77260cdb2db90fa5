/*
 * Shows the user's favorite quotes in a searchable list backed by DBHelperFavoriteQuote. setupView
 * wires the list, the jump-to-top and jump-to-bottom buttons, the search box and its cancel icon,
 * then loads ids through setupBottomBarAndReloadData before attaching the adapter and scrolling to
 * the quote named in the arguments. The field mQuoteIds is shared by the adapter's count and row
 * binding, row clicks, deletes and the jump targets, and every reload replaces it with a fresh
 * query result. Tapping a row opens QuoteActivity with the row index and keyword, and searches,
 * views and deletes all go back through the same reload-and-notify path.
 */
package cc.readio.readiowidgetc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;

public class FavoriteFragment extends Fragment {
    ListView lstFavoriteQuotes;
    private FavoriteQuoteAdapter adapter;
    private DBHelperFavoriteQuote db;

    /**
     * Ordered ids of the favorites currently listed; list position i always shows the id at index
     * i, and reloads assign a new list rather than editing this one.
     */
    private List<String> mQuoteIds = new LinkedList<>();
    private String mSearchText = "";
    private EditText edtSearch;
    private TextView txtTotal;
    private ImageView imgCancel;
    private View rootView;
    private ImageView imgToTop, imgToBottom;
    /**
     * True only while the user drags the list; onScroll changes jump-button visibility only in
     * that state.
     */
    private boolean swiftScrollEnabled = false;

    /**
     * setupView dereferences getArguments() for KEY_QUOTE_ID, so instances are expected to come
     * from here with the id stored in the bundle.
     */
    public static FavoriteFragment newInstance(String quoteId) {
        FavoriteFragment f = new FavoriteFragment();
        Bundle b = new Bundle();
        b.putString("KEY_QUOTE_ID", quoteId);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
        setupView(rootView);

        return rootView;
    }

    private void setupView(View v) {
        // Created before the first reload below, which queries it.
        db = new DBHelperFavoriteQuote(getActivity());

        lstFavoriteQuotes = v.findViewById(R.id.lstFavoriteQuotes);
        lstFavoriteQuotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's count is mQuoteIds.size(), so a clicked position indexes straight
                // into the current id list.
                switchToQuote(mQuoteIds.get(position), position);
            }
        });

        // Hides both jump buttons; it is posted on imgToTop once scrolling goes idle and removed
        // when dragging resumes or a button is used, so a stale hide never fires later.
        final Runnable runnableHideTopBottom = new Runnable() {
            @Override
            public void run() {
                imgToTop.setVisibility(View.INVISIBLE);
                imgToBottom.setVisibility(View.INVISIBLE);
            }
        };

        imgToTop = v.findViewById(R.id.imgToTop);
        imgToTop.setVisibility(View.INVISIBLE);
        imgToTop.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Both buttons are hidden at once, so the pending delayed hide is cancelled as no
                // longer needed; on Jelly Bean and later the scroll is animated, otherwise it
                // jumps.
                imgToTop.setVisibility(View.INVISIBLE);
                imgToBottom.setVisibility(View.INVISIBLE);
                imgToTop.removeCallbacks(runnableHideTopBottom);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    lstFavoriteQuotes.smoothScrollToPosition(0);
                } else {
                    lstFavoriteQuotes.setSelection(0);
                }
            }
        });
        imgToTop.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press jumps instantly on every version instead of animating.
                imgToTop.setVisibility(View.INVISIBLE);
                imgToBottom.setVisibility(View.INVISIBLE);
                imgToTop.removeCallbacks(runnableHideTopBottom);
                lstFavoriteQuotes.setSelection(0);
                return true;
            }
        });

        imgToBottom = v.findViewById(R.id.imgToBottom);
        imgToBottom.setVisibility(View.INVISIBLE);
        imgToBottom.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                imgToTop.setVisibility(View.INVISIBLE);
                imgToBottom.setVisibility(View.INVISIBLE);
                imgToTop.removeCallbacks(runnableHideTopBottom);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Targets the last index, e.g. 120 ids scroll to position 119.
                    lstFavoriteQuotes.smoothScrollToPosition(mQuoteIds.size() - 1);
                } else {
                    lstFavoriteQuotes.setSelection(mQuoteIds.size() - 1);
                }
            }
        });
        imgToBottom.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View view) {
                imgToTop.setVisibility(View.INVISIBLE);
                imgToBottom.setVisibility(View.INVISIBLE);
                imgToTop.removeCallbacks(runnableHideTopBottom);
                lstFavoriteQuotes.setSelection(mQuoteIds.size() - 1);
                return true;
            }
        });
        lstFavoriteQuotes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Jump buttons are only offered for lists much longer than one screen
                if (absListView.getCount() > absListView.getChildCount() * 6) {
                    // With 10 rows on screen the list needs more than 60 items for this. Idle
                    // stops toggling and schedules the hide 800 ms later; a touch drag starts
                    // toggling and cancels any pending hide; flinging leaves both as they are
                    // until idle.
                    switch (scrollState) {
                        case SCROLL_STATE_IDLE :
                            swiftScrollEnabled = false;
                            imgToTop.postDelayed(runnableHideTopBottom, 800L);
                            break;
                        case SCROLL_STATE_TOUCH_SCROLL :
                            swiftScrollEnabled = true;
                            imgToTop.removeCallbacks(runnableHideTopBottom);
                            break;
                        default :
                            break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Visibility is read before it is set, so repeated scroll callbacks only change a
                // button when it actually has to flip.
                if (swiftScrollEnabled) {
                    if (firstVisibleItem == 0) {
                        if (imgToTop.getVisibility() == View.VISIBLE) {
                            imgToTop.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (imgToTop.getVisibility() == View.INVISIBLE) {
                            imgToTop.setVisibility(View.VISIBLE);
                        }
                    }
                    // The last row is on screen when first + visible equals total, e.g. 90 + 10 ==
                    // 100, and then the bottom button is hidden.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        if (imgToBottom.getVisibility() == View.VISIBLE) {
                            imgToBottom.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (imgToBottom.getVisibility() == View.INVISIBLE) {
                            imgToBottom.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        edtSearch = v.findViewById(R.id.edtSearch);
        edtSearch.setBackgroundResource(R.drawable.rounded_edit_box);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search IME action is handled, and returning false lets the editor still
                // run its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String txt = edtSearch.getText().toString();
                    // Length is checked without trimming, so whitespace-only text is accepted as a
                    // keyword while empty text only shows a toast.
                    if (txt.length() >= 1) {
                        // Perform action on key press
                        mSearchText = edtSearch.getText().toString();
                        // The keyword moves from the box into the hint so the hint names the
                        // active filter; the reload then requeries, and the search is logged.
                        edtSearch.setText("");
                        edtSearch.setHint("「" + mSearchText + "」的搜尋結果");

                        setupBottomBarAndReloadData();

                        DBHelperAnalytics dbAnalytics = new DBHelperAnalytics(getActivity());
                        dbAnalytics.addLog("Search", mSearchText, "", "", "", "");
                    } else {
                        Toast.makeText(getActivity(), "請輸入欲搜尋的文字", Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });

        imgCancel = v.findViewById(R.id.imgCancel);
        imgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the filter, restores the placeholder hint and its colour, and reloads
                // every favorite.
                mSearchText = "";
                edtSearch.setText("");
                edtSearch.setHintTextColor(getResources().getColor(R.color.gray_light));
                edtSearch.setHint("請輸入搜尋文字");
                setupBottomBarAndReloadData();
            }
        });
        txtTotal = v.findViewById(R.id.txtTotal);

        // The starting keyword comes from the host activity's intent extras, defaulting to ""
        // (unfiltered); it must be set before the reload below, whose query uses it.
        mSearchText = getActivity().getIntent().getExtras().getString("KEY_FQ_KEYWORD", "");
        // The adapter is still null here, so this call only fills mQuoteIds and the total without
        // notifying or scrolling.
        setupBottomBarAndReloadData();

        // -1 means no match; the loop keeps the first index whose id equals the argument, e.g. a
        // match at index 3 gives 3.
        int initQuotePos = -1;
        final String initQuoteId = getArguments().getString("KEY_QUOTE_ID");
        if (initQuoteId != null && initQuoteId.length() > 0) {
            for (int i = 0; i < mQuoteIds.size(); i++) {
                if (mQuoteIds.get(i).equals(initQuoteId)) {
                    initQuotePos = i;
                    break;
                }
            }
        }

        adapter = new FavoriteQuoteAdapter();
        lstFavoriteQuotes.setAdapter(adapter);
        if (initQuotePos >= 0) {
            final int pos = initQuotePos;
            // Posted so the selection is applied after the list has laid out with its new adapter.
            lstFavoriteQuotes.post(new Runnable() {
                @Override
                public void run() {
                    lstFavoriteQuotes.setSelection(pos);
                }
            });
        }
    }

    /**
     * Passes the index within the filtered list together with the keyword that built it and
     * favorite viewing mode; FLAG_ACTIVITY_CLEAR_TOP finishes activities above an existing
     * QuoteActivity in the task, and the view is logged after starting.
     */
    private void switchToQuote(String quoteId, int quoteIndex) {
        Intent i = new Intent(getActivity(), QuoteActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        i.putExtra("KEY_QUOTE_INDEX", quoteIndex);
        i.putExtra("KEY_FQ_KEYWORD", mSearchText);
        i.putExtra("KEY_QUOTE_VIEWING_MODE", common.QuoteViewingMode.qvmFavorite);
        i.putExtra("KEY_COME_FROM_INNER_ACTIVITY", true);

        startActivity(i);

        DBHelperAnalytics dbAnalytics = new DBHelperAnalytics(getActivity());
        dbAnalytics.addLog("QuoteView", "fromFavoriteList", "Favorite", quoteId, "", "");
    }

    private void setupBottomBarAndReloadData() {
        // Replaces the shared id list from the database for the current keyword and shows the
        // count as "共%d句".
        mQuoteIds = db.getQuoteIds(mSearchText);
        txtTotal.setText(String.format("共%d句", mQuoteIds.size()));
        // Only after setupView has created the adapter is the list refreshed and moved back to the
        // first row.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            lstFavoriteQuotes.setSelection(0);
        }
    }

    @Override
    public void onResume() {
        // Re-applies the hint for whatever keyword is active, since the hint is the only place the
        // current filter is shown.
        if (mSearchText.length() > 0) {
            edtSearch.setHint("「" + mSearchText + "」的搜尋結果");
        } else {
            edtSearch.setHintTextColor(getResources().getColor(R.color.gray_light));
            edtSearch.setHint("請輸入搜尋文字");
        }

        super.onResume();
    }

    /**
     * Reads mQuoteIds on every call, so reassigning that field takes effect once
     * notifyDataSetChanged runs; getItem returns null and item ids are just positions.
     */
    private class FavoriteQuoteAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mQuoteIds.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            Quote quote;

            if (v == null) {
                // A fresh row is inflated only when no recycled view is supplied; otherwise the
                // recycled view is rebound.
                v = getLayoutInflater(null).inflate(R.layout.favorite_item, parent, false);
            }

            ImageView btnFavoriteItemAddRemoveFavorite = v.findViewById(R.id.btnFavoriteItemAddRemoveFavorite);
            // The remove icon differs when a search filter is active.
            if (mSearchText.length() > 0) {
                btnFavoriteItemAddRemoveFavorite.setImageResource(R.drawable.ic_favorite_remove3);
            } else {
                btnFavoriteItemAddRemoveFavorite.setImageResource(R.drawable.ic_favorite_remove2);
            }

            // Each row is bound by a database lookup of its id; a null result means the id no
            // longer resolves to a stored quote.
            quote = db.existsQuoteById(mQuoteIds.get(position));

            // Rows whose id no longer resolves to a stored quote are not bound; a recycled view is
            // cleared so that it keeps no earlier quote's text or delete listener.
            if (quote != null) {
                btnFavoriteItemAddRemoveFavorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        new AlertDialog.Builder(getActivity())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.app_name)
                                .setMessage("確定從收藏中刪除？")
                                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deletes the id at the position captured when this row
                                        // was bound, then requeries, updates the total and
                                        // notifies, without resetting the scroll position as
                                        // setupBottomBarAndReloadData would.
                                        db.deleteQuoteById(mQuoteIds.get(position));
                                        mQuoteIds = db.getQuoteIds(mSearchText);
                                        txtTotal.setText(String.format("共%d句", mQuoteIds.size()));
                                        adapter.notifyDataSetChanged();
                                    }
                                })
                                .setNegativeButton("否", null)
                                .show();

                    }
                });

                TextView txtFavoriteItemQuote = v.findViewById(R.id.txtFavoriteItemQuote);
                ImageView imgVoice = v.findViewById(R.id.imgVoice);
                ImageView imgLink = v.findViewById(R.id.imgLink);

                if (quote.voice) {
                    imgVoice.setVisibility(View.VISIBLE);
                } else {
                    imgVoice.setVisibility(View.INVISIBLE);
                }
                if (quote.from.trim().toLowerCase().startsWith("http") || quote.link.trim().toLowerCase().startsWith("http")) {
                    imgLink.setVisibility(View.VISIBLE);
                } else {
                    imgLink.setVisibility(View.INVISIBLE);
                }
                // Two passes collapse blank-line runs of up to four newlines to one, e.g.
                // "\n\n\n\n" becomes "\n\n" then "\n"; a single leading newline is then dropped.
                String strQ = quote.quote.replace("\n\n", "\n").replace("\n\n", "\n");
                if (strQ.startsWith("\n")) {
                    strQ = strQ.replaceFirst("\n", "");
                }
                txtFavoriteItemQuote.setText(strQ);

                TextView txtFavoriteItemAuthor = v.findViewById(R.id.txtFavoriteItemAuthor);
                txtFavoriteItemAuthor.setText(quote.author);

                String strId = quote.id;
                TextView txtDate = v.findViewById(R.id.txtDate);
                // Ids start with a yyyyMMdd date
                if (strId.length() > 8) {
                    // An id such as "20150312001" is shown as "2015/03/12"; ids of eight or fewer
                    // characters leave the date text untouched.
                    String strDate = String.format("%s/%s/%s", strId.substring(0, 4), strId.substring(4, 6), strId.substring(6, 8));
                    txtDate.setText(strDate);
                }
            } else {
                // Removes the delete listener and clears the texts and icons, so a recycled view
                // shows nothing of the quote it held before.
                btnFavoriteItemAddRemoveFavorite.setOnClickListener(null);
                ((TextView) v.findViewById(R.id.txtFavoriteItemQuote)).setText("");
                ((TextView) v.findViewById(R.id.txtFavoriteItemAuthor)).setText("");
                ((TextView) v.findViewById(R.id.txtDate)).setText("");
                v.findViewById(R.id.imgVoice).setVisibility(View.INVISIBLE);
                v.findViewById(R.id.imgLink).setVisibility(View.INVISIBLE);
            }

            return v;
        }
    }
}
