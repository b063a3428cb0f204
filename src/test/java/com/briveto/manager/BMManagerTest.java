package com.briveto.manager;

import static org.junit.Assert.assertEquals;

import android.util.Size;

import com.briveto.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BMManagerTest {
    @Test
    public void photoMarkerKeepsItsPlaceOnViewsOfAnySize() {
        Config.ImageMarker ui = new Config.ImageMarker(90, 120, 30);
        Config.ImageMarker console = BMManager.convertPhotoMarkerToConsoleWithSize(ui, new Size(360, 480), 2f);
        Config.ImageMarker back = BMManager.convertPhotoMarkerToUIWithSize(console, new Size(360, 480), 2f);
        assertEquals(90, back.x, 1e-9);
        assertEquals(120, back.y, 1e-9);
        assertEquals(30, back.radius, 1e-9);
        Config.ImageMarker larger = BMManager.convertPhotoMarkerToUIWithSize(console, new Size(720, 960), 2f);
        assertEquals(180, larger.x, 1e-9);
        assertEquals(240, larger.y, 1e-9);
    }

    @Test
    public void reloadedObjectsAreFoundByIdAndNothingForNull() throws Exception {
        Config.Location reloaded = new Config.Location(new JSONObject("{id: 'loc-2', name: 'Kiosk'}"));
        BMManager bm = BMManager.shared();
        assertEquals(1, bm.indexOfObject(reloaded, Arrays.asList(
                new Config.Location(new JSONObject("{id: 'loc-1'}")), new Config.Location(new JSONObject("{id: 'loc-2'}")))));
        assertEquals(-1, bm.indexOfObject(null, Arrays.asList(reloaded)));
    }
}
