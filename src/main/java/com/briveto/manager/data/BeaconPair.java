/*
 * Joins the two views of one beacon: a peripheral Beacon and a console-side Config.Beacon. Either
 * side may be null. The getters for firmware and battery check each side before reading from it,
 * and return null when nothing usable is found.
 */
package com.briveto.manager.data;

import com.briveto.Beacon;
import com.briveto.Config;

import org.json.JSONObject;

public class BeaconPair {

    private Beacon peripheral;
    private Config.Beacon console;

    public BeaconPair() {

    }

    public void setConsole(Config.Beacon newValue){
        console = newValue;
    }

    public Config.Beacon getConsole(){
        return console;
    }

    public void setPeripheral(Beacon newValue){
        peripheral = newValue;
    }

    public Beacon getPeripheral(){
        return peripheral;
    }

    /**
     * Reads firmware_version from the console's configuration state only. It returns null when the
     * console, its state or the key is absent.
     */
    public String getFirmwareVersion() {
        String res = null;

        if(console != null) {
            JSONObject config = console.getDeviceConfigurationState();
            if (config != null) {
                res = config.optString("firmware_version", null);
            }
        }

        return res;
    }

    public String getActualFirmwareVersion() {
        String res;

        // Prefer the peripheral's advertised version, fall back to the console's configuration state

        if(peripheral != null) {
            // The empty default lets a missing flag fall through to the console branch instead of
            // returning null early.
            res = peripheral.getString("flag", "");
            if (res.length() != 0) {
                return res;
            }
        }

        if (console != null) {
            JSONObject config = console.getDeviceConfigurationState();
            if (config != null) {
                // Here too an empty default is used, so an empty stored version counts as missing
                // and the method ends by returning null.
                res = config.optString("firmware_version", "");
                if (res.length() != 0) {
                    return res;
                }
            }
        }

        return null;
    }

    public String getBatteryPercent() {

        // A battery value of 0 is treated as unknown and gives null. Otherwise the value is cast
        // to int before it is turned into text, so any fractional part is dropped.
        if (console != null && console.getBattery() != 0) {
            return String.valueOf((int)console.getBattery());
        } else {
            return null;
        }
    }
}
