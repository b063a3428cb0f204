/*
 * Groups the objects for one beacon being worked on: its beacon pair and name, its floorplan and
 * photo data, an AdvancedSettings holder, and the one setting chosen for editing. Every field
 * starts null and is filled only through its setter.
 */
package com.briveto.manager.data;

public class AdvancedData {

    private AdvancedBeacon advancedBeacon;
    private BeaconData beaconData;
    private AdvancedSettings beaconSettings;
    /**
     * The setting chosen for editing. Nothing here links it to beaconSettings, so callers must
     * keep the two consistent.
     */
    private BeaconSetting editSetting;

    public AdvancedData() {

    }

    public void setAdvancedBeacon(AdvancedBeacon newValue){
        advancedBeacon  = newValue;
    }

    public AdvancedBeacon getAdvancedBeacon(){
        return advancedBeacon;
    }

    public void setBeaconData(BeaconData newValue){
        beaconData  = newValue;
    }

    public BeaconData getBeaconData(){
        return beaconData;
    }

    public void setBeaconSettings(AdvancedSettings newValue){
        beaconSettings = newValue;
    }

    public AdvancedSettings getBeaconSettings(){
        return beaconSettings;
    }

    public void setEditSetting(BeaconSetting newValue){
        editSetting = newValue;
    }

    public BeaconSetting getEditSetting(){
        return editSetting;
    }
}
