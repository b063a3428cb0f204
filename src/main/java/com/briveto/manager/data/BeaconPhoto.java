/*
 * Wraps a photo bitmap together with a marker. The image is fixed at construction because setImage
 * is private, while the marker can be set or replaced later.
 */
package com.briveto.manager.data;

import android.graphics.Bitmap;

import com.briveto.Config;

public class BeaconPhoto {

    private Bitmap image;
    private Config.ImageMarker marker;

    public BeaconPhoto(Bitmap image) {

        setImage(image);
    }

    private void setImage(Bitmap newValue){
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
