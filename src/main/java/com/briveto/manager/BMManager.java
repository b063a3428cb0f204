package com.briveto.manager;

import com.briveto.Util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's singleton. So far only what the beacon handlers and Config use: the config models and
 * the static helpers.
 */
public class BMManager {

    /** errorCode 0 means success; errorMessage may be null. */
    public interface ErrorCompletion {
        void run(String errorMessage, int errorCode);
    }

    private static BMManager INSTANCE;

    private Map<String, Object> mConfigModels = new HashMap<>();

    public static synchronized BMManager shared() {
        if (INSTANCE == null) INSTANCE = new BMManager();
        return INSTANCE;
    }

    public Map<String, Object> getConfigModels() { return mConfigModels; }

    // ------------------------------------------------------------------------------------------
    // STATIC HELPERS

    /** Alternating keys and values. */
    public static Map<String, Object> $map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    /** Lenient: null, "" and text that is not a number give 0. */
    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Little-endian, least significant byte first. */
    public static byte[] toBytes(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) (i < 4 ? value >> (8 * i) : (value < 0 ? -1 : 0));
        return bytes;
    }

    /** Hex digits, with any ':' or '-' separators left out. */
    public static byte[] hexToBytes(String hex) {
        return Util.toBytesFromHex(hex == null ? null : hex.replaceAll("[:\\-\\s]", ""));
    }
}
