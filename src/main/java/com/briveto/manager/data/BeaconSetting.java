/*
 * Models one displayed beacon setting: which Setting it is, a property key, a name and header, a
 * value type, an editable flag, and optional SettingValues that supply a default, a unit and
 * labels. setValue normalises the raw value, derives the display text from the type and
 * SettingValues, and then notifies the single registered listener. The header starts equal to the
 * name and can be replaced. The parent has no setter here, so it stays null.
 */
package com.briveto.manager.data;

public class BeaconSetting {

    public enum ValueType {
        STRING,
        NUMBER;
    }


    public interface SettingChangeListener {
        void onChange(BeaconSetting setting);
    }


    public enum Setting {
        BATTERY,
        LAST_DETECTED,
        MANUFACTURER,
        MODEL,
        SERIAL_NUMBER,
        UID,
        CONFIGURATION,
        STATUS,
        FIRMWARE,
        POWER,
        THRESHOLD,
        RANGE,
        PROTOCOL,
        IBEACON_UUID,
        IBEACON_MAJOR,
        IBEACON_MINOR,
        IBEACON_ALLOCATION,
        ADVERTISING_MODE,
        ADVERTISE_WINDOW_ENABLED,
        ADMIN_WINDOW_ENABLED,
        MAC_PREFIX,
        MAC_MASK,
        IBEACON_PING_DURATION,
        IBEACON_PING_INTERVAL,
        EDDYSTONE_UID,
        EDDYSTONE_URL,
    }

    private Setting setting;
    private ValueType type;
    private String property;
    private String name;
    private String header;
    private String value;
    private String displayValue;
    private boolean editable;
    private SettingValues values;
    private BeaconSetting parent;
    private SettingChangeListener changeListener;


    /**
     * The values argument may be null. In that case setValue uses an empty string as the default
     * and shows the raw value unchanged.
     */
    public BeaconSetting(Setting setting, String property, String name, ValueType type,
                         boolean editable, SettingValues values) {

        this.setting = setting;
        this.property = property;
        this.name = name;
        this.header = name;
        this.type = type;
        this.values = values;
        this.editable = editable;
    }

    public Setting getSetting(){
        return setting;
    }

    public String getProperty(){
        return property;
    }

    public String getName(){
        return name;
    }

    public String getHeader(){
        return header;
    }

    public ValueType getType(){
        return type;
    }

    public SettingValues getValues(){
        return values;
    }

    public boolean isEditable(){
        return editable;
    }

    public String getValue(){
        return value;
    }

    public String getDisplayValue(){
        return displayValue;
    }

    public BeaconSetting getParent(){
        return parent;
    }


    public void setHeader(String newValue){
        header = newValue;
    }

    public void setDisplayValue(String newValue){
        displayValue = newValue;
    }

    public void setChangeListener(SettingChangeListener newValue){
        changeListener = newValue;
    }


    /**
     * Convenience form that always fires the change listener, if one is set.
     */
    public void setValue(String newValue){
        setValue(newValue, true);
    }

    public void setValue(String newValue, boolean generateChangeEvent){

        // Null, the empty string and the literal text "null" all count as unset. They become the
        // SettingValues default, or an empty string when there are no SettingValues or no default.
        if (newValue == null || newValue.length() == 0 || newValue.equals("null")) {
            if (values != null && values.getDefaultValue() != null) {
                newValue = values.getDefaultValue();
            } else {
                newValue = "";
            }
        }

        value = newValue;

        String newDisplayValue = value; // default display value to value

        if (values != null) {
            // A number gets its unit appended after a space: value 4 with unit dBm displays as "4
            // dBm". Without a unit, the raw value is shown.
            if (type == ValueType.NUMBER) {
                if (values.getUnit() != null) {
                    newDisplayValue = String.format("%s %s", value, values.getUnit());
                }

            } else {
                // A non-number setting shows the mapped label. A value with no label gives a null
                // display value, not the raw value.
                newDisplayValue = values.labelForValue(value);
            }
        }

        setDisplayValue(newDisplayValue);

        // The listener runs only after value and displayValue are both updated, so it sees the new
        // state. Passing false updates both without any callback.
        if (generateChangeEvent) {
            if (changeListener != null) {
                changeListener.onChange(this);
            }
        }
    }
}
