/*
 * Records what a beacon known to the console needs: a battery change, a configuration update, or
 * both, with optional photo and floorplan data. Both flags start false. The pair is built in the
 * constructor with only its console side set, and getBeacons returns it so a peripheral can be
 * added later.
 */
package com.briveto.manager.data;

import com.briveto.Config;

public class RequiredUpdate {

    private BeaconPair beacons;
    private boolean needsBatteryChange;
    private boolean needsConfigUpdate;
    private BeaconData beaconData;

    public RequiredUpdate(Config.Beacon consoleBeacon) {
        beacons = new BeaconPair();
        beacons.setConsole(consoleBeacon);
    }

    public BeaconPair getBeacons(){
        return beacons;
    }

    public void setNeedsBatteryChange(boolean newValue){
        needsBatteryChange = newValue;
    }

    public boolean getNeedsBatteryChange(){
        return needsBatteryChange;
    }

    public void setNeedsConfigUpdate(boolean newValue){
        needsConfigUpdate = newValue;
    }

    public boolean getNeedsConfigUpdate(){
        return needsConfigUpdate;
    }

    public void setBeaconData(BeaconData newValue){
        beaconData = newValue;
    }

    public BeaconData getBeaconData(){
        return beaconData;
    }

}
