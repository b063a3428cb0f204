/*
 * Collects what one beacon installation needs: a placement, the beacon pair, photo and floorplan
 * data, and an identifier. The constructor creates an empty BeaconData. The pair is created lazily
 * by the first setPeripheralBeacon or setConsoleBeacon call. The identifier has no setter and
 * changes only when one of those calls asks BMManager to compute it.
 */
package com.briveto.manager.data;

import com.briveto.Beacon;
import com.briveto.Config;
import com.briveto.Placement;
import com.briveto.manager.BMManager;

public class InstallData {

    private Placement placement;
    private BeaconPair beacons;
    private BeaconData beaconData;
    private String identifier;

    public InstallData() {

        setBeaconData(new BeaconData());
    }


    public String getIdentifier(){
        return identifier;
    }

    public void setPlacement(Placement newValue){ placement = newValue; }

    public Placement getPlacement(){ return placement; }

    public void setBeacons(BeaconPair newValue){
        beacons = newValue;
    }

    public BeaconPair getBeacons(){
        return beacons;
    }

    public void setBeaconData(BeaconData newValue){
        beaconData = newValue;
    }

    public BeaconData getBeaconData(){
        return beaconData;
    }


    /**
     * Keeps any console beacon already in the pair. When generateIdentifier is true, the
     * identifier is computed from this peripheral alone and replaces any earlier one.
     */
    public void setPeripheralBeacon(Beacon newValue, boolean generateIdentifier) {

        if (beacons == null) {
            beacons = new BeaconPair();
        }

        beacons.setPeripheral(newValue);

        if (generateIdentifier) {
            identifier = BMManager.shared().getIdentifierForBeacon(newValue);
        }
    }

    /**
     * Mirrors setPeripheralBeacon for the console slot. Whichever call last passes true for
     * generateIdentifier decides the identifier.
     */
    public void setConsoleBeacon(Config.Beacon newValue, boolean generateIdentifier) {

        if (beacons == null) {
            beacons = new BeaconPair();
        }

        beacons.setConsole(newValue);

        if (generateIdentifier) {
            identifier = BMManager.shared().getIdentifierForBeacon(newValue);
        }
    }

}
