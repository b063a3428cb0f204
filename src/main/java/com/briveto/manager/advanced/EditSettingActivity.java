/*
 * Edits the setting that AdvancedData holds as its edit setting. NUMBER settings, and STRING
 * settings without a value list, show a single text-field row. All other settings show one row per
 * label in the setting's value list, with the current value preselected. Text input is checked in
 * commitTextFieldChanges, which runs on Done and again on leaving; it clamps numbers, checks UUID
 * format and keeps mCurrentValidatedValue as the fallback for bad input. Leaving through
 * previousClicked writes the text into the setting and makes the parent the edit setting again,
 * while picking a list row writes its value and goes back directly.
 */
package com.briveto.manager.advanced;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.briveto.manager.BMManager;
import com.briveto.manager.R;
import com.briveto.manager.data.AdvancedData;
import com.briveto.manager.data.BeaconSetting;
import com.briveto.manager.ui.UI;

public class EditSettingActivity extends AdvancedSettingsActivity {

	/**
	 * The last text that passed validation. Input that is empty or invalid is replaced with it.
	 */
	private String mCurrentValidatedValue;

	@Override
	protected void viewDidLoad() {
		super.viewDidLoad();
	}
	
	@Override
	protected void viewWillAppear() {
		super.viewWillAppear();

		AdvancedData advancedData = BMManager.shared().getAdvancedData();
		BeaconSetting setting = advancedData.getEditSetting();
		getTopBar().setLargeText(setting.getHeader());
		if (setting.getParent() != null)
			getButtonBar().setB1Title(String.format("Return to %s", setting.getParent().getHeader()));
		else
			getButtonBar().setB1Title("Return to Beacon Settings");
		// Stays -1 when no value in the list equals the setting's current value, and then nothing
		// is preselected.
		int selectedIndex = -1;
		if (setting.getType() == BeaconSetting.ValueType.NUMBER) {
			addRowForSetting(setting, setting.getValue(), true);
			mCurrentValidatedValue = setting.getValue();
		} else if (setting.getType() == BeaconSetting.ValueType.STRING && setting.getValues() == null) {
			addRowForSetting(setting, setting.getValue(), true);
			mCurrentValidatedValue = setting.getValue();
		} else {
			// Each option becomes a value-only row holding its label. didSelectPosition turns the
			// label back into a value with valueForLabel.
			for (int i=0; i<setting.getValues().count(); i++) {
				String value = setting.getValues().valueAtIndex(i);
				addRowForSetting(setting, setting.getValues().labelAtIndex(i), false);
				if (setting.getValue().equals(value))
					selectedIndex = i;
			}
		}
		getListView().reloadData();
			
		// The index of the matching option is used as the list position.
		if (selectedIndex != -1)
			getListView().setSelectedPosition(selectedIndex);
	}
	
	@Override
	public void previousClicked(View view) {
		AdvancedData advancedData = BMManager.shared().getAdvancedData();
		BeaconSetting setting = advancedData.getEditSetting();
		
		// For text-field settings, the field is committed as Done does and its text copied into
		// the setting on leaving. The modified flag is set only if the text differs.
		if (setting.getType() == BeaconSetting.ValueType.NUMBER || (setting.getType() == BeaconSetting.ValueType.STRING && setting.getValues() == null)) {
			// The field is committed before its text is read, so the setting receives the clamped
			// or reformatted text, or the restored fallback.
			commitTextFieldChanges();
			EditText textField = (EditText)getListView().viewAtPosition(0).findViewById(R.id.listrow_textfield);
			String origValue = setting.getValue();
			setting.setValue(textField.getText().toString());
			if (!setting.getValue().equals(origValue))
				BMManager.shared().getAdvancedData().getBeaconSettings().setModified(true);
		}
		// The parent becomes the edit setting before going back, so the previous screen works on
		// the parent.
		advancedData.setEditSetting(setting.getParent());
		super.previousClicked(view);
	}

	private void commitTextFieldChanges() {
		AdvancedData advancedData = BMManager.shared().getAdvancedData();
		BeaconSetting setting = advancedData.getEditSetting();
		// Text-field settings have exactly one row, and the field is read from position 0.
		View view = getListView().viewAtPosition(0);
		EditText textField = (EditText)view.findViewById(R.id.listrow_textfield);
		int position = 0;
		
		// Focus is cleared before the text is read and rewritten.
		textField.clearFocus();
		
		String currentValue = textField.getText().toString();
		
		if (setting.getType() == BeaconSetting.ValueType.NUMBER) {
			// An empty number takes the value list's default when there is one. Otherwise the
			// field reverts to the last validated value and the row is left unchanged.
			if (currentValue.length() == 0) {
				if (setting.getValues().getDefaultValue() == null || setting.getValues().getDefaultValue().length() == 0) {
					textField.setText(mCurrentValidatedValue);
					return;
				} else {
					currentValue = setting.getValues().getDefaultValue(); 
				}
			}
			double minValue = setting.getValues().getMinNumberValue();
			double maxValue = setting.getValues().getMaxNumberValue();
			// Clamped to [min, max]. With min 0 and max 100, "250" becomes 100. Whole results drop
			// the ".0", so 100.0 becomes "100" while 2.5 stays "2.5". Text that is no number, such
			// as a lone "-" or ".", restores the last validated value.
			double value;
			try {
				value = Math.max(minValue, Math.min(Double.parseDouble(currentValue), maxValue));
			} catch (NumberFormatException e) {
				textField.setText(mCurrentValidatedValue);
				return;
			}
			if (value == (int)value)
				currentValue = Integer.toString((int)value);
			else
				currentValue = Double.toString(value);
		} else if (setting.getSetting() == BeaconSetting.Setting.IBEACON_UUID) {
			if (currentValue.length() == 0) {
				textField.setText(mCurrentValidatedValue);
				return;
			} else {
				// The presence of any dash chooses the format. With dashes the text must be
				// exactly 8-4-4-4-12 hex digits; without them it must be exactly 32 hex digits.
				boolean dashes = currentValue.contains("-");
				String hexPattern = "[0-9a-fA-F]";
				String pattern;
				if (dashes) {
					pattern = String.format("^%s{8}-%s{4}-%s{4}-%s{4}-%s{12}$", hexPattern,hexPattern,hexPattern,hexPattern,hexPattern);
				} else {
					pattern = String.format("^%s{32}$", hexPattern);
				}
				// A non-matching UUID falls back to the last validated value. That value is then
				// written back to the field and the row below.
				if (!currentValue.matches(pattern)) {
					currentValue = mCurrentValidatedValue;
				} else {
					if (!dashes) {
						// Dashes are inserted from the highest index down so that earlier indices
						// do not move: 32 characters become the 36-character 8-4-4-4-12 form.
						StringBuilder buf = new StringBuilder(currentValue);
						buf.insert(20, "-");
						buf.insert(16, "-");
						buf.insert(12, "-");
						buf.insert(8, "-");
						currentValue = buf.toString();
					}
				}
			}
		}
		
		// The accepted text goes to the field, the row and the fallback. The setting itself
		// changes only in previousClicked.
		textField.setText(currentValue);
		SettingsTableRow row = rowForPosition(position);
		row.setValue(currentValue);
		mCurrentValidatedValue = currentValue;
	}
	
	@Override
	protected void load(SettingsTableRow rowObject, View view, int position) {
		BeaconSetting setting = BMManager.shared().getAdvancedData().getEditSetting();
		
		// A NUMBER row hides the name, value and disclosure, and shows the text field's container
		// and the unit label.
		if (setting.getType() == BeaconSetting.ValueType.NUMBER) {
			TextView name = (TextView)view.findViewById(R.id.listrow_name);
			TextView value = (TextView)view.findViewById(R.id.listrow_value);
			View disclosure = view.findViewById(R.id.listrow_disclosure);
			EditText textField = (EditText)view.findViewById(R.id.listrow_textfield);
			TextView numberUnit = (TextView)view.findViewById(R.id.listrow_number_unit);

			name.setVisibility(View.GONE);
			value.setVisibility(View.GONE);
			disclosure.setVisibility(View.GONE);
			((ViewGroup)textField.getParent()).setVisibility(View.VISIBLE);
			numberUnit.setVisibility(View.VISIBLE);

			textField.setText(rowObject.getValue());
			numberUnit.setText(rowObject.getSetting().getValues().getUnit());

			addDoneListener(textField);
		} else if (setting.getType() == BeaconSetting.ValueType.STRING && setting.getValues() == null) {
			TextView name = (TextView)view.findViewById(R.id.listrow_name);
			TextView value = (TextView)view.findViewById(R.id.listrow_value);
			View disclosure = view.findViewById(R.id.listrow_disclosure);
			EditText textField = (EditText)view.findViewById(R.id.listrow_textfield);
			TextView numberUnit = (TextView)view.findViewById(R.id.listrow_number_unit);

			name.setVisibility(View.GONE);
			value.setVisibility(View.GONE);
			disclosure.setVisibility(View.GONE);
			((ViewGroup)textField.getParent()).setVisibility(View.VISIBLE);
			numberUnit.setVisibility(View.GONE);

			textField.setText(rowObject.getValue());

			// The example hint is shown only when a UUID value is empty; every other case clears
			// it.
			if (setting.getSetting() == BeaconSetting.Setting.IBEACON_UUID && rowObject.getValue().length() == 0)
				textField.setHint("e.g. 12345678-abcd-1234-abcd-123456abcdef");
			else
				textField.setHint(null);
					
			addDoneListener(textField);
		} else {
			super.load(rowObject, view, position);
		}
	}

	/**
	 * Done hides the keyboard and validates the field. Returning false leaves the action
	 * unconsumed, so the editor's default Done handling still runs.
	 */
	private void addDoneListener(EditText textField) {
		textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					UI.hideKeyboard(EditSettingActivity.this);
					commitTextFieldChanges();
				}
				return false;
			}
		});
	}
	
	@Override
	protected boolean willSelectPosition(int position) {
		BeaconSetting setting = BMManager.shared().getAdvancedData().getEditSetting();
		// Taps count only for list-type settings, because text-field rows are edited in place.
		return (setting.getType() != BeaconSetting.ValueType.NUMBER &&
				!(setting.getType() == BeaconSetting.ValueType.STRING && setting.getValues() == null));
	}
	
	@Override
	protected void didSelectPosition(int position) {
		SettingsTableRow row = rowForPosition(position);
		BeaconSetting setting = BMManager.shared().getAdvancedData().getEditSetting();
		String origValue = setting.getValue();
		// The row's value holds the option label, which is mapped back to the value that is
		// stored.
		String newValue = setting.getValues().valueForLabel(row.getValue());
		boolean modified = (!newValue.equals(origValue));
		setting.setValue(newValue);
		if (modified)
			BMManager.shared().getAdvancedData().getBeaconSettings().setModified(true);
		// This calls the base previousClicked directly, skipping this class's override, so no text
		// commit runs and the edit setting stays as it is.
		super.previousClicked(null);
	}
	
}
