package com.crashlytics.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the crash reporting service's SDK, which cannot be had here. It keeps the custom
 * keys that the app sets, which the real service would attach to its next crash report.
 */
public final class Crashlytics {

    private static final Map<String, Object> KEYS = new ConcurrentHashMap<>();

    private Crashlytics() {
    }

    public static void setString(String key, String value) {
        KEYS.put(key, value == null ? "" : value);
    }

    public static void setInt(String key, int value) {
        KEYS.put(key, value);
    }
}
