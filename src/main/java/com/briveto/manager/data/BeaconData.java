/*
 * Holds the floorplan and up to two photos for a beacon, all null until set. The number-based
 * accessors let callers treat the two photo slots as 1 and 2 without branching themselves.
 */
package com.briveto.manager.data;

public class BeaconData {

    private BeaconFloorplan floorplan;
    private BeaconPhoto photo1;
    private BeaconPhoto photo2;


    public BeaconData() {

    }

    public void setFloorplan(BeaconFloorplan newValue){
        floorplan = newValue;
    }

    public BeaconFloorplan getFloorplan(){
        return floorplan;
    }

    public void setPhoto1(BeaconPhoto newValue){
        photo1 = newValue;
    }

    public BeaconPhoto getPhoto1(){
        return photo1;
    }

    public void setPhoto2(BeaconPhoto newValue){
        photo2 = newValue;
    }

    public BeaconPhoto getPhoto2(){
        return photo2;
    }

    /**
     * Maps 1 to photo1 and 2 to photo2. Any other number, such as 0 or 3, returns null rather than
     * failing, so a null result can mean either an empty slot or a bad number.
     */
    public BeaconPhoto getPhotoNumber(int number){
        if (number == 1) {
            return photo1;
        } else if (number == 2) {
            return photo2;
        } else {
            return null;
        }
    }

    /**
     * Uses the same numbering as getPhotoNumber. Numbers other than 1 or 2 are ignored silently,
     * and nothing is stored.
     */
    public void setPhotoNumber(BeaconPhoto newValue, int number){
        if (number == 1) {
            setPhoto1(newValue);
        } else if (number == 2) {
            setPhoto2(newValue);
        }
    }

}
