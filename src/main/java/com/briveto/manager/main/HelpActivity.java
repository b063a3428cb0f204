/*
 * Builds a short question-and-answer help list chosen by the help mode held on the shared manager,
 * and shows only the questions as rows. When a row is selected, the chosen item is stored back on
 * the shared manager and the screen advances, so the next screen can read that item.
 */
package com.briveto.manager.main;

import android.view.View;
import android.widget.ListView;

import com.briveto.manager.BMActivity;
import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.data.HelpItem;
import com.briveto.manager.ui.SWListRowView;
import com.briveto.manager.ui.SWListView;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends BMActivity
{
	public enum HelpMode
	{
		LOCATIONS,
		PLACEMENTS
	}
	
	private SWListView<HelpItem> mListView;
	private SWListRowView<HelpItem> mRowView;

	@Override
	protected void viewDidLoad()
	{
		super.viewDidLoad();

		// Each mode adds exactly two items, so the capacity of 20 is never reached. A null help
		// mode would throw from the switch, because switching on a null enum throws a
		// NullPointerException.
		List<HelpItem> items = new ArrayList<>(20);

		switch(BMManager.shared().getHelpMode())
		{
			case LOCATIONS:
				items.add(new HelpItem("How do I add a new location?", "The only way to add a new location is by signing into - and using - the Swirl Console. If you do not have access to the Swirl Console, contact your administrator for assistance."));
				items.add(new HelpItem("I’m not seeing my location in the list.", "Be sure to double-check the street address under each name on the list. Sometimes the administrator may name a location differently in the Swirl Console than you may see in your company’s communications/systems. If you are still not seeing your location and are sure you are logged into the correct account, contact your administrator for assistance."));
				break;
			case PLACEMENTS:
				items.add(new HelpItem("How do I add a new placement?", "The only way to add a new placement is by signing into - and using - the Swirl Console. If you do not have access to the Swirl Console, contact your administrator for assistance."));
				items.add(new HelpItem("I’m not seeing a placement that I know exists.", "Please double-check that the app is logged into the correct location. This is shown in the light blue bar located towards the bottom of the homescreen. If the location is NOT correct, simply tap it and select the proper location from the available list. If you are still having trouble, please contact your administrator."));
				break;
		}

		// Rows show only the question text. The answer is left for the screen that reads the
		// stored item.
		mRowView = new SWListRowView<HelpItem>(this, R.layout.listrow_helpitem, 90, R.id.help_question) {
			@Override
			protected void load(HelpItem helpItem, final View sender, int position)
			{
				setText(sender, R.id.help_question, helpItem.getQuestion());
			}
			@Override
			protected void select(View sender, int position)
			{
				// The base selection runs first. The arrow's selected state then follows the row,
				// which relies on the row layout containing help_arrow.
				super.select(sender, position);
				View arrow = sender.findViewById(R.id.help_arrow);
				arrow.setSelected(true);
			}
			@Override
			protected void deselect(View sender, int position)
			{
				// This mirrors select, so a deselected row's arrow goes back to its unselected
				// state.
				super.deselect(sender, position);
				View arrow = sender.findViewById(R.id.help_arrow);
				arrow.setSelected(false);
			}
		};

		mListView = new SWListView<>(this, (ListView) findViewById(R.id.list_view), mRowView);
		mListView.setSelectionListener(new SWListView.ListSelectionListener()
		{
			@Override
			public void selectedPositionChanged(int newPosition)
			{
				// newPosition is ignored. The item is read from the list's current selection and
				// must be stored before goToNext, so the next screen finds it.
				BMManager.shared().setCurrentHelpItem(mListView.getSelectedObject());
				goToNext();
			}
		});

		// The items are added to the list's own data after the row view and listener are set up,
		// and applyFilter runs last so the list is built from the filled data.
		mListView.getData().addAll(items);
		mListView.applyFilter(null);
	}
}
