/*
 * Pairs a floorplan bitmap with its Config.Floorplan entry and an image marker. All three are
 * independent and stay null until their setters are called.
 */
package com.briveto.manager.data;

import android.graphics.Bitmap;

import com.briveto.Config;

public class BeaconFloorplan {

    private Bitmap image;
    private Config.Floorplan floorplan;
    /**
     * The marker is kept separately from the image, so replacing the bitmap does not clear or move
     * it.
     */
    private Config.ImageMarker marker;

    public BeaconFloorplan() {

    }

    public void setFloorplan(Config.Floorplan newValue){
        floorplan = newValue;
    }

    public Config.Floorplan getFloorplan(){
        return floorplan;
    }

    public void setImage(Bitmap newValue){
        image = newValue;
    }

    public Bitmap getImage(){
        return image;
    }

    public void setMarker(Config.ImageMarker newValue){
        marker = newValue;
    }

    public Config.ImageMarker getMarker(){
        return marker;
    }

}
