/*
 * Checks that Settings keeps only committed values across a new process on the same device. One
 * value is committed, another is only put, and the static store is then cleared so that init opens
 * it again from the device's files. Afterwards the committed value comes back, while the
 * uncommitted one reads as the given default.
 */
package com.briveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  @Test
  public void committedValueSurvivesNewInitOnSameDevice() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Settings.init(context, Device.getVendorIdentifier());
    Settings.putString(Settings.API_HOST, "api.test:8443").commit();
    Settings.putString(Settings.CONTENT_CODE, "not committed");

    // a new process: the store is opened again from the files on the device
    Field store = Settings.class.getDeclaredField("store");
    store.setAccessible(true);
    store.set(null, null);
    assertTrue(Settings.init(context, Device.getVendorIdentifier()));

    assertEquals("api.test:8443", Settings.getString(Settings.API_HOST, null));
    // "not committed" was never committed, so the default "" is returned.
    assertEquals("", Settings.getString(Settings.CONTENT_CODE, ""));
  }
}
