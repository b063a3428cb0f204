/*
 * Lets the user pick one of the current partner's locations from a searchable list and saves the
 * choice through BMManager. Typing filters rows by name and address, hides continue and scrolls to
 * the top. Selecting a row hides the keyboard and shows continue only when something is selected.
 * applyFilter caps the shown rows at MAX_LOCATIONS and sizes a footer that reports the full match
 * count. Returning to the foreground clears the selection, reloads the locations and reselects the
 * stored one.
 */
package com.briveto.manager.main;

import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briveto.Config;
import com.briveto.manager.BMActivity;
import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.nav.Navigation;
import com.briveto.manager.ui.SWListRowView;
import com.briveto.manager.ui.SWListView;
import com.briveto.manager.ui.UI;

import java.util.List;

public class ChooseLocationActivity extends BMActivity {

	/**
	 * Maximum rows shown after filtering; further matches are cut off and counted in the footer.
	 */
	private static final int MAX_LOCATIONS = 20;

	private SWListView<Config.Location> mListView;
	private SWListRowView<Config.Location> mRowView;

	private View mListFooter;

	private TextView mMoreLocationsLabel;
	/**
	 * Format string taken from the footer label's initial text and filled with the match count.
	 */
	private String mMoreLocationsFormat;

	private EditText mSearchField;

	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();

		mSearchField = (EditText) findViewById(R.id.search_field);

		UI.setSearchFieldListener(mSearchField, new UI.SearchFieldListener() {

			@Override
			public void searchTextChanged(String filter) {
				applyFilter(filter);

				getContinueButton().setVisible(false, true);
				mListView.scrollToPosition(0);
			}
		});

		mRowView = new SWListRowView<Config.Location>(this, R.layout.listrow_location, 60,
				R.id.location_name, R.id.location_address, R.id.location_distance, R.id.location_mi) {

			@Override
			protected void load(Config.Location location, View row, int position) {
				String address = BMManager.shared().getLocationAddress(location);

				// Turns a multi-line address into one line: newlines become ", " and a stray space
				// before a comma is dropped.
				address = address.replaceAll("\n", ", ");
				address = address.replaceAll(" , ", ", ");

				setText(row, R.id.location_name, location.getLocationName());
				setText(row, R.id.location_address, address);

				String strDistance = location.getString("distance");

				// Without a distance value, both the number and its unit label are hidden.
				if (strDistance==null || strDistance.length()==0) {
					setText(row, R.id.location_distance, "");
					getTextView(row, R.id.location_mi).setVisibility(View.GONE);
				}
				else {
					double distance = Double.parseDouble(strDistance);
					// Rounds to one decimal, then shows one decimal under 100 and none from 100
					// up: 3.456 gives "3.5", and 150.27 gives "150".
					distance = Math.round(distance * 10) / 10.0;

					if (distance < 100.0)
						strDistance = String.format("%.1f", distance);
					else
						strDistance = String.format("%.0f", distance);

					setText(row, R.id.location_distance, strDistance);
					getTextView(row, R.id.location_mi).setVisibility(View.VISIBLE);
				}
			}
		};

		mListView = new SWListView<Config.Location>(this, (ListView)findViewById(R.id.list_view), mRowView);

		mListView.setSelectionListener(new SWListView.ListSelectionListener() {

			@Override
			public void selectedPositionChanged(int pos) {
				UI.hideKeyboard(ChooseLocationActivity.this);

				getContinueButton().setVisible((pos!=SWListView.NO_SELECTION), true);
			}
		});

		mListView.setFilterStrings(new SWListView.FilterStrings<Config.Location>() {

			@Override
			public String[] get(Config.Location location) {
				return new String[]{location.getLocationName(), BMManager.shared().getLocationAddress(location)};
			}
		});


		mListView.getData().addAll(BMManager.shared().getPartner().getLocations());

		mListFooter = getLayoutInflater().inflate(R.layout.listfooter_locations, null);

		mMoreLocationsLabel = (TextView)mListFooter.findViewById(R.id.listfooter_text);
		mMoreLocationsFormat = mMoreLocationsLabel.getText().toString();

		TextView tv = (TextView)mListFooter.findViewById(R.id.listfooter_needhelp);
		UI.underlineTextView(tv);

		mListView.getListView().addFooterView(mListFooter);

		// The initial pass with no filter also applies the row cap and sets the footer height.
		applyFilter(null);

		addEditText(mSearchField);

		// When reached from the confirm screen, the first button becomes a Cancel with a close
		// icon.
		if (Navigation.getPreviousScene().getActivity() == ConfirmLocationActivity.class) {
			getButtonBar().setB1Title("Cancel");
			getButtonBar().setB1Image(R.mipmap.nav_close_dark_3x);
		}
	}
	
	@Override
	protected void viewWillAppear() {
		super.viewWillAppear();
		
		selectLocation();
	}
	
	@Override
	protected void viewDidEnterForeground() {
		super.viewDidEnterForeground();
		
		refresh();
	}
	
	private void selectLocation() {
		// -1 means no stored location, so nothing is selected.
		int pos = BMManager.shared().selectedLocationIndex();

		if (pos!=-1) {
			mListView.setSelectedPosition(pos);
			getContinueButton().setVisible(true, true);
		}
	}
	
	private void applyFilter(String filter) {
		mListView.applyFilter(filter);

		int total = mListView.getFilteredData().size();
		int height;

		// Example: 25 matches put 25 in the footer. Entries at indexes 24 down to 20 are then
		// removed from the list getFilteredData returns, leaving 20.
		if (total > MAX_LOCATIONS) {
			mMoreLocationsLabel.setText(String.format(mMoreLocationsFormat, total));
			mMoreLocationsLabel.setVisibility(View.VISIBLE);

			height = 100; // dp

			while (total > MAX_LOCATIONS) {
				List<Config.Location> locs = mListView.getFilteredData();
				locs.remove(--total);
			}
		}
		else {
			mMoreLocationsLabel.setVisibility(View.INVISIBLE);
			height = 60; // dp
		}

		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.MATCH_PARENT);

		// Converts dp to pixels, rounded to the nearest: 100 dp at density 2.0 gives 200.5,
		// truncated to 200.
		params.height = (int)(height * UI.displayDensity(this) + 0.5F);

		mListFooter.setLayoutParams(params);
	}
	
	@Override
	public void continueClicked(View view) {
		showFullScreenSpinner();
		
		// The spinner is hidden only on success. A failure shows the request-failed alert, and
		// requestFailedTryAgain resends the same selection.
		BMManager.shared().setLocation(mListView.getSelectedObject(), new BMManager.ErrorCompletion() {
			
			@Override
			public void run(String errorMsg, int errorCode) {
				if (errorCode!=0) {
					showRequestFailedAlert(ChooseLocationActivity.this);
				}
				else {
					hideFullScreenSpinner();
					goToPrevious();
				}
			}
		});
	}
	
	@Override
	protected void requestFailedTryAgain() {
		restartFullScreenSpinner();
		
		continueClicked(null);
	}
	
	public void needHelpClicked(View view) {
		BMManager.shared().presentHelpStoryboard(this, HelpActivity.HelpMode.LOCATIONS);
	}
	
	
	private void refresh() {
		// The selection is cleared first because the list contents are about to be replaced.
		mListView.setSelectedPosition(SWListView.NO_SELECTION);
		
		showFullScreenSpinner();
		
		BMManager.shared().reloadLocations(new BMManager.ErrorCompletion() {
			
			@Override
			public void run(String errorMsg, int errorCode) {
				// The list is rebuilt whatever the error code.
				mListView.getData().clear();
				mListView.getData().addAll(BMManager.shared().getPartner().getLocations());

				applyFilter(null);

				hideFullScreenSpinner();
				
				// Reselects the stored location 50 ms later, after the list has been rebuilt.
				UI.runAfter(50, new Runnable() {
					@Override
					public void run() {
						selectLocation();
					}
				});
			}
		});
	}
}
