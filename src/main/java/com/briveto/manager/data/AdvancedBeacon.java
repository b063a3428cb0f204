/*
 * Holds a beacon pair and a display name. The pair starts as an empty BeaconPair, so getBeacons
 * returns an object until a caller replaces it.
 */
package com.briveto.manager.data;

public class AdvancedBeacon {

    private BeaconPair beacons = new BeaconPair();
    private String name;


    public AdvancedBeacon() {

    }

    public void setBeacons(BeaconPair newValue){
        beacons = newValue;
    }

    public BeaconPair getBeacons(){
        return beacons;
    }

    public void setName(String newValue){
        name = newValue;
    }

    public String getName(){
        return name;
    }
}
