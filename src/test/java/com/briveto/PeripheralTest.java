package com.briveto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.briveto.stubs.ShadowStubGatt;
import com.briveto.stubs.StubGattBeacon;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStubGatt.class)
public class PeripheralTest {
  private static JSONObject entry(String key, String hex) throws Exception {
    return new JSONObject().put("key", key).put("value", hex).put("verify", true);
  }

  @Test
  public void readsEveryCharacteristicThenWritesAndVerifies() throws Exception {
    StubGattBeacon beacon = new StubGattBeacon.FourXaa("25", new byte[] {1, 2, 3, 4, 5, 6}, 7, null, new byte[4]);
    Peripheral peripheral = Gatt.connect("C0:00:00:00:00:01", beacon);
    assertEquals("4xaa", peripheral.getCharacteristic("180a.2a24").getStringValue(0));
    assertEquals(7, peripheral.getShortValue("AA10.AA1B"));
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, peripheral.getValue("AA10.AA23"));

    Completion written = new Completion();
    peripheral.writeCharacteristics(Arrays.asList(entry("AA10.AA11", "02"), entry("AA10.AA1D", "3412")), Util.SECONDS(10), written);
    assertEquals(0, Gatt.await(written));
    assertArrayEquals(new byte[] {0x34, 0x12}, beacon.value("AA10.AA1D"));

    // the beacon clamps power ordinals at 12, so 20 reads back as 12
    Completion clamped = new Completion();
    peripheral.writeCharacteristics(Arrays.asList(entry("AA10.AA12", "14")), Util.SECONDS(10), clamped);
    assertEquals(-13, Gatt.await(clamped));
  }
}
