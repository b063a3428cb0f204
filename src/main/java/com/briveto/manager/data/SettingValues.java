/*
 * Holds the allowed choices for a setting as parallel value and label lists plus two lookup maps,
 * along with a default value, a unit and numeric bounds. addValue is the only way to add choices,
 * and it updates all four collections together, so position queries and lookups agree.
 * BeaconSetting reads the default, the unit and labelForValue to build its display text.
 */
package com.briveto.manager.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingValues {

    private List<String> values;
    private List<String> labels;
    private Map<String, String> valueToLabel;
    private Map<String, String> labelToValue;
    private String defaultValue;
    private String unit;
    /**
     * Both bounds start at 0.0 until they are set, and nothing in this class checks values against
     * them.
     */
    private double minNumberValue;
    private double maxNumberValue;

    public SettingValues() {

        values = new ArrayList<>(10);
        labels = new ArrayList<>(10);
        valueToLabel = new HashMap<>(20);
        labelToValue = new HashMap<>(20);
    }

    public void setDefaultValue(String newValue){ defaultValue = newValue; }

    public String getDefaultValue(){
        return defaultValue;
    }

    public void setUnit(String newValue){
        unit = newValue;
    }

    public String getUnit(){
        return unit;
    }

    public void setMinNumberValue(double newValue){
        minNumberValue = newValue;
    }

    public double getMinNumberValue(){
        return minNumberValue;
    }

    public void setMaxNumberValue(double newValue){
        maxNumberValue = newValue;
    }

    public double getMaxNumberValue(){
        return maxNumberValue;
    }

    public int count() {
        return values.size();
    }

    /**
     * A repeated value or label is appended to the lists again, but its map entry is overwritten.
     * Adding ("1","On") and then ("1","Enabled") makes labelForValue("1") return "Enabled" while
     * indexOfValue("1") still returns 0.
     */
    public void addValue(String value, String label) {

        values.add(value);
        labels.add(label);

        valueToLabel.put(value, label);
        labelToValue.put(label, value);
    }

    /**
     * Returns null for a value that was never added.
     */
    public String labelForValue(String value) {
        return valueToLabel.get(value);
    }

    public String valueForLabel(String label) {
        return labelToValue.get(label);
    }

    /**
     * Returns the first matching position, or -1 when the value is absent.
     */
    public int indexOfValue(String value) {
        return values.indexOf(value);
    }

    public int indexOfLabel(String label) {
        return labels.indexOf(label);
    }

    /**
     * The index must lie in 0 to count()-1; otherwise the list throws IndexOutOfBoundsException.
     */
    public String valueAtIndex(int index) {
        return values.get(index);
    }

    public String labelAtIndex(int index) {
        return labels.get(index);
    }


    @Override
    public String toString() {
        return String.format("<SettingValues: values=%s, labels=%s>",
                values,
                labels);
    }
}
