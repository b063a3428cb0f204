/*
 * Builds and styles the rows of a SWListView: it inflates the row layout, records the original
 * colors of the listed text views from the first row, and switches those views and the row
 * background between the selected and normal looks. Subclasses fill rows in load and may refuse
 * selection in canSelect.
 */
package com.briveto.manager.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.briveto.manager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SWListRowView<E> {

	private Map<Integer,Integer> mTextColors;
	private List<Integer> mTextViews;
	private LayoutInflater mInflater;
	private int mSelectedBGColor;
	private int mRowLayoutId;
	private int mHeight;
	private SWListView mListView;

	public SWListRowView(Context context, int rowLayoutId, int height, int ...textViewIds) {
		mInflater = UI.inflator(context);
		mSelectedBGColor = ResourcesCompat.getColor(context.getResources(), R.color.listRowSelectedBackground, null);
		mRowLayoutId = rowLayoutId;
		// Scaled by UI.displayDensity and rounded half up: 45 at a factor of 1.5 gives 67.5, plus
		// 0.5, truncated to 68.
		mHeight = (int)(height*UI.displayDensity(context)+0.5f);
		mTextViews = new ArrayList<>(10);
		for (int id: textViewIds)
			mTextViews.add(id);
		mTextColors = new HashMap<>(10);
	}

	View createView() {
		@SuppressWarnings({"UnusedAssignment", "ConstantConditions"}) View view = mInflater.inflate(mRowLayoutId, null);
		// remember the original text colors from the first inflated row
		if (mTextColors.size() == 0) {
			for (Integer id: mTextViews) {
				TextView textView = view.findViewById(id);
				mTextColors.put(textView.getId(), textView.getCurrentTextColor());
			}
		}
		return view;
	}

	protected void load(E element, View view, int position) {
	}

	/**
	 * Every listed id must exist in the row layout, as each is used without a null check; the
	 * content background is optional.
	 */
	protected void select(View view, int position) {
		View contentView = view.findViewById(R.id.listrow_content);
		if (contentView != null) contentView.setBackgroundColor(mSelectedBGColor);
		for (Integer id: mTextViews) {
			TextView textView = view.findViewById(id);
			textView.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Restores the colors recorded by createView, so at least one row must have been created
	 * first.
	 */
	protected void deselect(View view, int position) {
		View contentView = view.findViewById(R.id.listrow_content);
		if (contentView != null) contentView.setBackgroundColor(Color.TRANSPARENT);
		for (Integer id: mTextViews) {
			TextView textView = view.findViewById(id);
			textView.setTextColor(mTextColors.get(id));
		}
	}

	protected boolean canSelect(View view, int position) {
		return true;
	}

	protected TextView getTextView(View view, int id) {
		return view.findViewById(id);
	}

	protected void setText(View view, int id, String text) {
		getTextView(view, id).setText(text);
	}

	void setListView(SWListView listView) {
		mListView = listView;
	}

	public SWListView<E> getListView() {
		//noinspection unchecked
		return mListView;
	}
}
