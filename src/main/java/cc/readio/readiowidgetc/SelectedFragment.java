/*
 * Shows the selected quotes as a list, lets the user add each one to or remove it from favorites,
 * and opens the quote screen when a row is tapped. newInstance stores a quote id. setupView loads
 * the quotes, finds that id's row and hands the list to the favorites database helper before
 * attaching the adapter. The adapter and both click handlers read the shared mQuotes field, and
 * favorite toggles update the database and the Quote's type together.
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
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

public class SelectedFragment extends Fragment {
	private List<Quote> mQuotes = new LinkedList<Quote>();
	SelectedQuoteAdapter adapter = new SelectedQuoteAdapter();
	ListView lstSelectedQuotes;
	private View rootView;
	private DBHelperFavoriteQuote db;

	public SelectedFragment() {
	}

	/**
	 * setupView reads this argument back from getArguments, so the fragment needs to be built here
	 * to have it.
	 */
	public static SelectedFragment newInstance(String quoteId) {
		SelectedFragment f = new SelectedFragment();
		Bundle b = new Bundle();
		b.putString("KEY_QUOTE_ID", quoteId);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_daily, container, false);
		setupView(rootView);

		return rootView;
	}

	private void setupView(View v) {
		v.findViewById(R.id.lytNewQuoteMsg).setVisibility(View.GONE);

		db = new DBHelperFavoriteQuote(getActivity());

		mQuotes.clear();
		// The field is replaced rather than filled. The adapter and the item listener read mQuotes
		// on each call, so they see the new list.
		mQuotes = common.getSelectedQuotes(getActivity());

		// Stays -1 when no id matches, and then no scroll is posted. When ids repeat, the last
		// match wins: for ids a, b, b and "b", the position is 2.
		int initQuotePos = -1;
		String initQuoteId = getArguments().getString("KEY_QUOTE_ID");
		for (int i = 0; i < mQuotes.size(); i++) {
			Quote q = mQuotes.get(i);
			if (q.id.equals(initQuoteId))
				initQuotePos = i;
		}
		
		db.existsQuotesByIds(mQuotes, common.QUOTE_TYPE_SELECTED);

		lstSelectedQuotes = v.findViewById(R.id.lstDailyQuotes);
		lstSelectedQuotes
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						switchToQuote(mQuotes.get(pos).id, pos);
					}
				});
		lstSelectedQuotes.setAdapter(adapter);
		if (initQuotePos >= 0) {
			final int pos = initQuotePos;
			// Posting defers the scroll until the list view runs its queued work, after the
			// adapter set just above is attached.
			lstSelectedQuotes.post(new Runnable() {
				@Override
				public void run() {
					lstSelectedQuotes.setSelection(pos);
				}
			});
		}
	}

	private void switchToQuote(String quoteId, int quoteIndex) {
		Intent i = new Intent(getActivity(), QuoteActivity.class);
		// Clears any activities above an existing QuoteActivity instead of stacking another.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Only the position and viewing mode go to the activity; the id is used only for the
		// analytics log.
		i.putExtra("KEY_QUOTE_INDEX", quoteIndex);
		i.putExtra("KEY_QUOTE_VIEWING_MODE",
				common.QuoteViewingMode.qvmSelected);
		i.putExtra("KEY_COME_FROM_INNER_ACTIVITY", true);
		startActivity(i);
		
		DBHelperAnalytics dbAnalytics = new DBHelperAnalytics(getActivity());
		dbAnalytics.addLog("QuoteView", "fromSelectedList", "Selected", quoteId, "", "");		
	}

	private class SelectedQuoteAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mQuotes.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read from mQuotes by position, not through getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Recycled rows keep their old icon, visibility and listener, so each is set again
			// below.
			if (v == null) {
				v = getLayoutInflater(null).inflate(R.layout.daily_item,
						parent, false);
			}

			// type 1: in favorites, type 3: not in favorites
			final ImageView btnItemAddRemoveFavorite = v.findViewById(R.id.btnDailyItemAddRemoveFavorite);
			// If the type is neither constant, the recycled row's previous icon stays.
			if (mQuotes.get(position).type == common.QUOTE_TYPE_FAVORITE)
				btnItemAddRemoveFavorite
						.setImageResource(R.drawable.ic_favorite_remove);
			else if (mQuotes.get(position).type == common.QUOTE_TYPE_SELECTED)
				btnItemAddRemoveFavorite
						.setImageResource(R.drawable.ic_favorite_add);
			btnItemAddRemoveFavorite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Quote q = mQuotes.get(position);
					// Reads the type at click time, so repeated clicks alternate between delete
					// and add.
					if (q.type == common.QUOTE_TYPE_FAVORITE) {
						db.deleteQuoteById(q.id);
						q.type = common.QUOTE_TYPE_SELECTED;
						btnItemAddRemoveFavorite
								.setImageResource(R.drawable.ic_favorite_add);
					} else if (q.type == common.QUOTE_TYPE_SELECTED) {
						db.addQuote(q);
						q.type = common.QUOTE_TYPE_FAVORITE;
						btnItemAddRemoveFavorite
								.setImageResource(R.drawable.ic_favorite_remove);
					}
				}
			});

			TextView txtItemQuote = v.findViewById(R.id.txtDailyItemQuote);

			ImageView imgVoice = v.findViewById(R.id.imgVoice);
			ImageView imgLink = v.findViewById(R.id.imgLink);
			if (mQuotes.get(position).voice)
				imgVoice.setVisibility(View.VISIBLE);
			else
				imgVoice.setVisibility(View.INVISIBLE);
			
			if (mQuotes.get(position).from.toLowerCase().trim().startsWith("http") || mQuotes.get(position).link.trim().length() > 0)
				imgLink.setVisibility(View.VISIBLE);
			else
				imgLink.setVisibility(View.INVISIBLE);

			// Each pass halves runs of blank lines, so up to four newlines in a row become one,
			// and five become two.
			String strQ = mQuotes.get(position).quote.replace("\n\n", "\n").replace("\n\n", "\n");
			if (strQ.startsWith("\n")) 
				strQ = strQ.replaceFirst("\n", "");

			txtItemQuote.setText(strQ);
			
			TextView txtItemAuthor = v.findViewById(R.id.txtDailyItemAuthor);
			txtItemAuthor.setText(mQuotes.get(position).author);

			return v;
		}
	}
}
