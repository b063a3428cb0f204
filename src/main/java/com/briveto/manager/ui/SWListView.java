/*
 * Wraps an Android ListView around two lists: getData() holds every element and the adapter shows
 * a filtered copy, which reloadData or applyFilter rebuilds from it. Rows are built and styled by
 * the SWListRowView, with one view kept per position. A single selection is tracked by its
 * position in the filtered list, with NO_SELECTION meaning none. Clicks change the selection and
 * tell the listener, while setSelectedPosition changes it silently. Callers fill getData() and
 * then call reloadData or applyFilter before the list shows it.
 */
package com.briveto.manager.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.briveto.manager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SWListView<E> {

	public interface ListSelectionListener {
		void selectedPositionChanged(int position);
	}

	public interface FilterCompletion {
		void onFilter();
	}

	public interface FilterStrings<E> {
		String[] get(E object);
	}

	private List<E> mListData;
	private List<E> mFilteredData;
	private ListView mListView;
	private ListSelectionListener mListener;
	private ArrayAdapter<E> mListAdapter;
	private FilterStrings<E> mFilterStrings;
	private SWListRowView<E> mRowView;
	private Map<Integer,View> mViewMap;
	private int mSelectedPosition;

	public static final int NO_SELECTION = -1;

	public SWListView(Context context, ListView listView, SWListRowView<E> rowView) {
		mListView = listView;
		mListData = new ArrayList<>(50);
		mFilteredData = new ArrayList<>(50);
		mRowView = rowView;
		mRowView.setListView(this);
		mViewMap = new HashMap<>(50);
		mSelectedPosition = NO_SELECTION;
		// The adapter is built on mFilteredData itself, so clearing and refilling that list
		// changes what is shown; resource id 0 is never used because getView is overridden.
		mListAdapter = new ArrayAdapter<E>(context, 0, mFilteredData) {
			@SuppressWarnings("ConstantConditions")
			@Override
			public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
				// Views are cached by position and reused instead of convertView, so each position
				// keeps its own view and viewAtPosition can find it later.
				View view = mViewMap.get(position);
				if (view == null) view = mRowView.createView();
				// the last row shows the footer line instead of the divider
				if (position == mFilteredData.size()-1) {
					view.findViewById(R.id.listrow_divider).setVisibility(View.GONE);
					view.findViewById(R.id.listrow_footer_line).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.listrow_divider).setVisibility(View.VISIBLE);
					view.findViewById(R.id.listrow_footer_line).setVisibility(View.GONE);
				}
				mRowView.load(mFilteredData.get(position), view, position);
				// Selection is reapplied on every call because a cached view may still show an
				// earlier selection state.
				if (position == mSelectedPosition)
					mRowView.select(view, position);
				else
					mRowView.deselect(view, position);
				mViewMap.put(position, view);
				return view;
			}
		};
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, @Nullable View view, int position, long id) {
				// The clicked view is passed so the new row is styled without a cache lookup.
				if (mRowView.canSelect(view, position)) setSelection(view, position, true);
			}
		});
	}

	/**
	 * Choosing the current position again does nothing, not even a notification. The old row is
	 * deselected only if its view was ever built, and notify is false for programmatic changes, so
	 * only clicks reach the listener.
	 */
	private void setSelection(View view, int position, boolean notify) {
		if (position != mSelectedPosition) {
			if (mSelectedPosition != NO_SELECTION) {
				View oldView = viewAtPosition(mSelectedPosition);
				if (oldView != null) {
					mRowView.deselect(oldView, mSelectedPosition);
					oldView.invalidate();
				}
			}
			mSelectedPosition = position;
			if (mSelectedPosition != NO_SELECTION) {
				if (view == null) view = viewAtPosition(mSelectedPosition);
				if (view != null) {
					mRowView.select(view, mSelectedPosition);
				}
			}
			if (notify) {
				if (mListener != null) mListener.selectedPositionChanged(mSelectedPosition);
			}
			// The scroll goes through UI.runAfter with 50 ms and happens only while the list is
			// shown; clearing the selection scrolls back to the top.
			if (mListView.isShown()) {
				UI.runAfter(50L, new Runnable() {
					@Override
					public void run() {
						if (mSelectedPosition != NO_SELECTION)
							scrollToPosition(mSelectedPosition);
						else
							scrollToPosition(0);
					}
				});
			}
		}
	}

	public ListView getListView() {
		return mListView;
	}

	public List<E> getData() {
		return mListData;
	}

	public List<E> getFilteredData() {
		return mFilteredData;
	}

	public void setSelectionListener(ListSelectionListener listener) {
		mListener = listener;
	}

	public void setSelectedPosition(int position) {
		setSelection(null, position, false);
	}

	public View viewAtPosition(int position) {
		return mViewMap.get(position);
	}

	public int getSelectedPosition() {
		return mSelectedPosition;
	}

	/**
	 * The position indexes the filtered list, not getData().
	 */
	public E getSelectedObject() {
		return (mSelectedPosition != NO_SELECTION) ? mFilteredData.get(mSelectedPosition) : null;
	}

	public void scrollToPosition(int position) {
		mListView.smoothScrollToPosition(position);
	}

	public void setFilterStrings(FilterStrings<E> filterStrings) {
		mFilterStrings = filterStrings;
	}

	public void reloadData() {
		applyFilter(null);
	}

	public void applyFilter(String filterText) {
		applyFilter(filterText, null);
	}

	public void applyFilter(String filterText, FilterCompletion completion) {
		// Clearing the selection first keeps the old index from pointing into the new list; the
		// listener is not told.
		setSelectedPosition(NO_SELECTION);
		mFilteredData.clear();
		if ((filterText == null) || (filterText.length() == 0)) {
			mFilteredData.addAll(mListData);
			// The completion runs before the adapter is told to refresh.
			if (completion != null) completion.onFilter();
			mListAdapter.notifyDataSetChanged();
			return;
		}
		// an object passes when every filter word is contained in one of its strings
		String[] words = filterText.toLowerCase().split(" ");
		boolean fitsFilter;
		for (E obj: mListData) {
			// mFilterStrings must be set before filtering with non-empty text; null strings in its
			// result are skipped.
			String[] strings = mFilterStrings.get(obj);
			fitsFilter = true;
			for (String word: words) {
				// Repeated spaces leave empty words, skipped here: "ab  cd" splits into ab, an
				// empty word and cd, and an object with strings "Abc" and "xCD" passes. Text of
				// only spaces splits into no words, so every object passes.
				if (word.length() == 0) continue;
				boolean stringHasWord = false;
				for (String string: strings) {
					if (string == null) continue;
					if ((string.length() == 0) || !string.toLowerCase().contains(word)) continue;
					stringHasWord = true;
					break;
				}
				if (stringHasWord) continue;
				fitsFilter = false;
				break;
			}
			if (fitsFilter) mFilteredData.add(obj);
		}
		if (completion != null) completion.onFilter();
		mListAdapter.notifyDataSetChanged();
	}
}
