/*
 * Lets the user pick a partner from a searchable list of names and saves it through BMManager,
 * returning to the previous screen on success. Searching hides continue and scrolls to the top;
 * selecting a row shows continue only when something is chosen. Error code 5002 from saving gets
 * its own alert, kept in mAlertDialog so it can be dismissed when the screen disappears. Other
 * errors get the shared request-failed alert. Returning to the foreground reloads the partners and
 * restores the stored selection.
 */
package com.briveto.manager.main;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.briveto.Config;
import com.briveto.manager.BMActivity;
import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.ui.SWListRowView;
import com.briveto.manager.ui.SWListView;
import com.briveto.manager.ui.UI;

public class ChoosePartnerActivity extends BMActivity {

	private SWListView<Config.Partner> mListView;

	private EditText mSearchField;

	private SWListRowView<Config.Partner> mRowView;

	/**
	 * Set only while the 5002 alert is up; that alert's dismiss listener clears it.
	 */
	private AlertDialog mAlertDialog;

	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();

		mSearchField = (EditText) findViewById(R.id.search_field);

		UI.setSearchFieldListener(mSearchField, new UI.SearchFieldListener() {

			@Override
			public void searchTextChanged(String filter) {
				mListView.applyFilter(filter);

				getContinueButton().setVisible(false, true);
				mListView.scrollToPosition(0);
			}
		});

		mRowView = new SWListRowView<Config.Partner>(this, R.layout.listrow_default, 60, R.id.listrow_label) {

			@Override
			protected void load(Config.Partner partner, View row, int position) {
				setText(row, R.id.listrow_label, partner.getName());

				// Rows use the default layout with the detail label hidden, so only the name
				// shows.
				getTextView(row, R.id.listrow_detailLabel).setVisibility(View.GONE);
			}
		};

		mListView = new SWListView<Config.Partner>(this, (ListView)findViewById(R.id.list_view), mRowView);

		mListView.setSelectionListener(new SWListView.ListSelectionListener() {

			@Override
			public void selectedPositionChanged(int pos) {
				UI.hideKeyboard(ChoosePartnerActivity.this);

				getContinueButton().setVisible((pos!=SWListView.NO_SELECTION), true);
			}
		});

		mListView.setFilterStrings(new SWListView.FilterStrings<Config.Partner>() {

			@Override
			public String[] get(Config.Partner partner) {
				return new String[]{partner.getName()};
			}
		});

		mListView.getData().addAll(BMManager.shared().getPartners());
		// The list is redrawn here directly because no filter pass runs at load.
		mListView.reloadData();

		addEditText(mSearchField);
	}

	@Override
	protected void viewWillAppear() {
		super.viewWillAppear();

		selectPartner();	
	}

	@Override
	protected void viewWillDisappear() {

		super.viewWillDisappear();

		//An alert message dialog may be showing so dismiss it.
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
	}

	@Override
	protected void viewDidEnterForeground() {
		super.viewDidEnterForeground();

		refresh();
	}


	private void selectPartner() {
		int pos = BMManager.shared().selectedPartnerIndex();

		if (pos!=-1) {
			mListView.setSelectedPosition(pos);
			getContinueButton().setVisible(true, true);
		}
	}

	@Override
	public void continueClicked(View view) {
		showFullScreenSpinner();

		BMManager.shared().setPartner(mListView.getSelectedObject(), new BMManager.ErrorCompletion() {

			@Override
			public void run(String errorMsg, int errorCode) {
				if (errorCode!=0) {

					if (errorCode == 5002) {

						// The alert asks the user to configure at least one location before
						// continuing.
						prepareForAlertView();

						mAlertDialog = UI.showAlert(ChoosePartnerActivity.this, 
								"Issue Detected", 
								"Using the Acme Console, please\nconfigure at least one location\nin order to continue.", 
								hideFullScreenSpinnerDialogListener());

						mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								mAlertDialog = null;
							}
						});

					} else {
						showRequestFailedAlert(ChoosePartnerActivity.this);
					}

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

	private void refresh() {
		mListView.setSelectedPosition(SWListView.NO_SELECTION);

		showFullScreenSpinner();

		// The reload starts after 300 ms with the spinner up, and the stored partner is reselected
		// 250 ms after the list is rebuilt.
		UI.runAfter(300, new Runnable() {

			@Override
			public void run() {
				BMManager.shared().reloadPartners(new BMManager.ErrorCompletion() {

					@Override
					public void run(String errorMsg, int errorCode) {
						// The list is rebuilt whatever the error code.
						mListView.getData().clear();
						mListView.getData().addAll(BMManager.shared().getPartners());
						mListView.reloadData();

						hideFullScreenSpinner();

						UI.runAfter(250, new Runnable() {
							@Override
							public void run() {
								selectPartner();
							}
						});
					}
				});
			}
		});
	}
}
