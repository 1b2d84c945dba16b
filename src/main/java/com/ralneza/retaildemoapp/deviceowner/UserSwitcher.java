/*
 * Switches the foreground user through ActivityManager.switchUser, which is looked up by
 * reflection through DeviceUtils.
 */
package com.ralneza.retaildemoapp.deviceowner;

import android.app.ActivityManager;
import android.util.Log;

import java.lang.reflect.Method;

public class UserSwitcher {

    private String logTag = "";
    private ActivityManager activityManager = null;
    private DeviceUtils utils = null;

    public UserSwitcher(String logTag, DeviceUtils utils, ActivityManager activityManager) {
        this.logTag = logTag;
        this.utils = utils;
        this.activityManager = activityManager;
    }

    public boolean switchUser(int newUserId) {
        // Stays false when the method is missing or the call throws; otherwise it takes the
        // boolean the platform returns, unboxed from the reflective result.
        boolean result = false;
        try {
            Method switchUserMethod = utils.getObjectMethod("android.app.ActivityManager", "switchUser", new Class[] {int.class});
            if (switchUserMethod != null) {
                Log.i(logTag, "switchUser = " + newUserId);
                switchUserMethod.setAccessible(true);
                result = (Boolean)switchUserMethod.invoke(activityManager, newUserId);
            } else {
                Log.w(logTag, " Can not find removeUser()");
            }

        } catch (Exception e) {
            Log.w(logTag, "switchUser()!", e);
        }
        return result;
    }
}
