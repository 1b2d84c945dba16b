/*
 * Wraps the static get and set of android.os.SystemProperties, looked up by name on every call, so
 * the app and the tests can read and write properties as plain strings.
 */
package com.ralneza.retaildemoapp;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads and writes the phone's system properties through the hidden android.os.SystemProperties,
 * reached by reflection. A failure is logged and swallowed: reads then give "".
 */
public class PropertyReader {
    private static final String TAG = "PropertyReader";

    public static String getProperty(String key) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            // A null from the reflective call also becomes "", so callers never see null.
            return value == null ? "" : value;
        } catch (Exception e) {
            Log.w(TAG, "getProperty(" + key + ") Fail!", e);
            return "";
        }
    }

    public static void setProperty(String key, String value) {
        try {
            Method set = Class.forName("android.os.SystemProperties").getMethod("set", String.class, String.class);
            // Any exception only logs a warning, so the caller cannot tell whether the value was
            // stored.
            set.invoke(null, key, value);
        } catch (Exception e) {
            Log.w(TAG, "setProperty(" + key + ") Fail!", e);
        }
    }
}
