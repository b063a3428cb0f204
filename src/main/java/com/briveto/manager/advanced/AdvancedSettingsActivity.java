/*
 * Shows beacon settings as a list of SettingsTableRow objects through SWListView, with a row view
 * whose load, select and canSelect callbacks all call back into this activity. addRowForSetting
 * appends each row both to mRows and to the list view's data, in the same order, and
 * rowForPosition subtracts the list's header count before indexing mRows. load picks a RowType for
 * each row, records it by position, and styles the row; select reads that record to whiten the
 * text of a selected row. Subclasses override load, willSelectPosition and didSelectPosition to
 * decide how rows look, which taps count and what a tap does. viewDidLoad creates the list, styles
 * and maps, so it must run before any row method.
 */
package com.briveto.manager.advanced;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.briveto.manager.BMActivity;
import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.data.AdvancedBeacon;
import com.briveto.manager.data.BeaconSetting;
import com.briveto.manager.ui.SWListRowView;
import com.briveto.manager.ui.SWListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvancedSettingsActivity extends BMActivity {

	private SWListView<SettingsTableRow> mListView;
	private SWListRowView<SettingsTableRow> mRowView;
	private boolean mEditable;
	private List<SettingsTableRow> mRows;
	/**
	 * Row type that load last chose for each position; select reads it back through
	 * rowTypeForPosition, which shifts the position by the header count first.
	 */
	private Map<Integer,RowType> mRowTypeForPosition;

	private StyleInfo mStyleEditable;
	private StyleInfo mStyleReadOnly;
	private StyleInfo mStyleStatus;
	private StyleInfo mStyleSubValue;
	
	/**
	 * Text sizes and colours for the name and value labels of one row type. The sizes go to
	 * TextView.setTextSize(float), so they are in scaled pixels.
	 */
	private static class StyleInfo {
		private float nameSize;
		private int nameColor;
		private float valueSize;
		private int valueColor;
		
		public StyleInfo(float nameSize, int nameColor, float valueSize, int valueColor) {
			this.nameSize = nameSize;
			this.nameColor = nameColor;
			this.valueSize = valueSize;
			this.valueColor = valueColor;
		}
		
		public void apply(TextView name, TextView value) {
			name.setTextSize(nameSize);
			name.setTextColor(nameColor);
			value.setTextSize(valueSize);
			value.setTextColor(valueColor);
		}
	}
	
	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();
		
		// Editable by default; a subclass may call setEditable again after super.viewDidLoad to
		// change it.
		setEditable(true);
		
		// One style per RowType; load picks among them, and read-only and sub-value rows use a
		// smaller value size (12) than editable and status rows (14).
		mStyleReadOnly = new StyleInfo(14.f, Color.BLACK, 12.f, Color.parseColor("#969696"));
		mStyleEditable = new StyleInfo(14.f, Color.BLACK, 14.f, Color.parseColor("#0099FF"));
		mStyleStatus = new StyleInfo(14.f, Color.BLACK, 14.f, Color.RED);
		mStyleSubValue = new StyleInfo(14.f, Color.parseColor("#969696"), 12.f, Color.parseColor("#BCBCBC"));
		
		mRowTypeForPosition = new HashMap<Integer,RowType>(20);
		
		mRows = new ArrayList<SettingsTableRow>(30);
		
		// The row view sends load to this activity's load, so a subclass overriding load changes
		// how every row is drawn.
		mRowView = new SWListRowView<SettingsTableRow>(this, R.layout.listrow_beaconsetting, 60) {
			@Override
			protected void load(SettingsTableRow rowObject, View view, int position) { AdvancedSettingsActivity.this.load(rowObject, view, position); }
			@Override
			protected void select(View view, int position) {
				super.select(view, position);
				// Only positions that have a recorded type get white name and value text and a
				// selected disclosure; any other position keeps the base selection look.
				RowType type = rowTypeForPosition(position);
				if (type != null) {
					TextView name = getTextView(view, R.id.listrow_name);
					TextView value = getTextView(view, R.id.listrow_value);
					View disclosure = view.findViewById(R.id.listrow_disclosure);
					name.setTextColor(Color.WHITE);
					value.setTextColor(Color.WHITE);
					disclosure.setSelected(true);
				}
			}
			@Override
			protected boolean canSelect(View view, int position) { return willSelectPosition(position); }
		};
		mListView = new SWListView<SettingsTableRow>(this, (ListView)findViewById(R.id.list_view), mRowView);
		mListView.setSelectionListener(new SWListView.ListSelectionListener() {
			public void selectedPositionChanged(int position) { didSelectPosition(position); }
		});
	}

	@Override
	protected void viewWillAppear() {
		super.viewWillAppear();

		// The top bar shows the identifier of the advanced beacon's console beacon plus the
		// beacon's name, so the manager must already hold advanced data when this screen appears.
		AdvancedBeacon advBeacon = BMManager.shared().getAdvancedData().getAdvancedBeacon();
		String idNumber = BMManager.shared().getIdentifierForBeacon(advBeacon.getBeacons().getConsole());

		getTopBar().setSmallText(String.format("Advanced: ID# %s", idNumber));
		getTopBar().setSubText(advBeacon.getName());
	}

	// ---- Table View

	protected void setEditable(boolean editable) { mEditable = editable; }
	protected boolean isEditable() { return mEditable; }

	protected SWListView getListView() { return mListView; }

	/**
	 * Both lists are cleared together so that the indices in mRows keep matching the list view's
	 * data.
	 */
	protected void clearRows() { 
		mRows.clear();
		mListView.getData().clear();
	}

	/**
	 * Builds a value-only row: the name stays null, and load shows the value in the name label and
	 * blanks the value label. The editable flag is stored as given.
	 */
	protected void addRowForSetting(BeaconSetting setting, String value, boolean editable) {
		addRowForSetting(setting, null, value, editable,false,true);
	}

	protected void addRowForSetting(BeaconSetting setting, boolean subValue, boolean editable) {
		// The row stays editable only if the caller allows it, the row is not a sub-value and the
		// setting itself is editable. For example, editable true with subValue true gives false.
		if (editable) editable = subValue ? false : setting.isEditable();
		addRowForSetting(setting, setting.getName(), setting.getDisplayValue(), editable, subValue, false);
	}

	private void addRowForSetting(BeaconSetting setting, String name, String value, boolean editable, boolean subValue, boolean valueOnly) {
		// Value-only rows keep a null name, but every other row gets an empty string. The value is
		// never null, so the equals checks in load and in subclasses always have a string to work
		// on.
		if (name == null && !valueOnly) name = "";
		if (value == null) value = "";
		SettingsTableRow row = new SettingsTableRow(setting,name,value);
		row.setIsEditable(editable);
		row.setIsSubValue(subValue);
		row.setIsValueOnly(valueOnly);
		mRows.add(row);
		mListView.getData().add(row);
	}

	/**
	 * Each setting becomes a full row that is not a sub-value, with the same editable rule as the
	 * overload above.
	 */
	protected void addRowsForSettings(List<BeaconSetting> settings, boolean editable) {
		for (BeaconSetting setting : settings)
			addRowForSetting(setting, false, editable);
	}

	/**
	 * List positions include header views. With one header, position 1 maps to mRows index 0.
	 */
	protected SettingsTableRow rowForPosition(int position) {
		return mRows.get(position - mListView.getListView().getHeaderViewsCount());
	}

	private RowType rowTypeForPosition(int position) {
		return mRowTypeForPosition.get(position - mListView.getListView().getHeaderViewsCount());
	}

	private enum RowType { READ_ONLY, SUB_VALUE, EDITABLE, STATUS };

	protected void load(SettingsTableRow rowObject, View view, int position) {
		TextView name = (TextView)view.findViewById(R.id.listrow_name);
		TextView value = (TextView)view.findViewById(R.id.listrow_value);
		View disclosure = view.findViewById(R.id.listrow_disclosure);
		View marginStart = view.findViewById(R.id.subvalue_margin_start);
		View marginEnd = view.findViewById(R.id.subvalue_margin_end);
		View textField = view.findViewById(R.id.listrow_textfield);
		TextView numberUnit = (TextView)view.findViewById(R.id.listrow_number_unit);

		// Every load starts with these views hidden. Only SUB_VALUE turns the margins back on, and
		// subclasses show the text field and unit.
		marginStart.setVisibility(View.GONE);
		marginEnd.setVisibility(View.GONE);
		textField.setVisibility(View.GONE);
		numberUnit.setVisibility(View.GONE);

		RowType type;
		// A STATUS setting gets the red tappable style only when the screen is editable and its
		// value is exactly "Requires Update"; otherwise it is drawn read-only.
		if (rowObject.getSetting().getSetting() == BeaconSetting.Setting.STATUS) {
			if (isEditable() && rowObject.getValue().equals("Requires Update"))
				type = RowType.STATUS;
			else
				type = RowType.READ_ONLY;
		} else {
			if (rowObject.isSubValue())
				type = RowType.SUB_VALUE;
			else if (rowObject.isEditable())
				type = RowType.EDITABLE;
			else
				type = RowType.READ_ONLY;
		}
		// Recorded so that select can style this row when it is tapped.
		mRowTypeForPosition.put(position, type);

		switch (type) {
		case EDITABLE:
			mStyleEditable.apply(name, value);
			disclosure.setVisibility(View.VISIBLE);
			disclosure.setBackgroundResource(R.drawable.listrow_disclosure_blue);
			// UUID values are drawn 3 smaller, so 14 becomes 11, presumably to make room for the
			// long value.
			if (rowObject.getSetting().getSetting() == BeaconSetting.Setting.IBEACON_UUID)
				value.setTextSize(mStyleEditable.valueSize-3.f);
			break;
		case STATUS:
			mStyleStatus.apply(name, value);
			disclosure.setVisibility(View.VISIBLE);
			disclosure.setBackgroundResource(R.drawable.listrow_disclosure_red);
			break;
		case SUB_VALUE:
			mStyleSubValue.apply(name, value);
			disclosure.setVisibility(View.GONE);
			marginStart.setVisibility(View.VISIBLE);
			marginEnd.setVisibility(View.VISIBLE);
			// A sub-value UUID shrinks by 1, from 12 to 11, the same size as an editable UUID.
			if (rowObject.getSetting().getSetting() == BeaconSetting.Setting.IBEACON_UUID)
				value.setTextSize(mStyleSubValue.valueSize-1.f);
			break;
		default: //READ_ONLY
			mStyleReadOnly.apply(name, value);
			disclosure.setVisibility(View.GONE);
			break;
		}

		// A value-only row puts its value in the name label and empties the value label.
		if (rowObject.isValueOnly()) {
			name.setText(rowObject.getValue());
			value.setText("");
		} else {
			name.setText(rowObject.getName());
			value.setText(rowObject.getValue());
		}
	}

	/**
	 * By default any row may be tapped while the screen is editable; subclasses narrow this.
	 */
	protected boolean willSelectPosition(int position) {
		return isEditable();
	}
	
	/**
	 * Hook called when a row is selected; it does nothing here and subclasses override it.
	 */
	protected void didSelectPosition(int position) {
		
	}
	
}
