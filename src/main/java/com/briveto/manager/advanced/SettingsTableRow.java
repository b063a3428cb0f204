/*
 * Holds one list row: the setting it shows, a name, a display value, and three flags that
 * AdvancedSettingsActivity.load reads to choose layout and style. Only the value can change after
 * construction, and commitTextFieldChanges updates it. The flags are false until their setters
 * run, and addRowForSetting sets all three.
 */
package com.briveto.manager.advanced;

import com.briveto.manager.data.BeaconSetting;

public class SettingsTableRow {

	private BeaconSetting setting;
	private String name;
	private String value;
	private boolean isValueOnly;
	private boolean isSubValue;
	private boolean isEditable;

	public SettingsTableRow(BeaconSetting setting, String name, String value) {
		this.setting = setting;
		this.name = name;
		this.value = value;
	}

	public BeaconSetting getSetting() { return setting; }
	public String getName() { return name; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public boolean isValueOnly() { return isValueOnly; }
	public boolean isSubValue() { return isSubValue; }
	public boolean isEditable() { return isEditable; }
	
	public void setIsValueOnly(boolean isValueOnly) { this.isValueOnly = isValueOnly; }
	public void setIsSubValue(boolean isSubValue) { this.isSubValue = isSubValue; }
	public void setIsEditable(boolean isEditable) { this.isEditable = isEditable; }

}
