package com.ralneza.retaildemoapp.deviceowner;

import android.app.ActivityManager;
import android.util.Log;

import java.lang.reflect.Method;

public class UserSwitcher {

    private String logTag = "";
    private ActivityManager activityManager = null;
    private DeviceUtils userManagerHelper = null;

    public UserSwitcher(String logTag, DeviceUtils userManagerHelper, ActivityManager activityManager) {
        this.logTag = logTag;
        this.userManagerHelper = userManagerHelper;
        this.activityManager = activityManager;
    }

    /**
     * Calls ActivityManager.switchUser(int) through reflection. Returns false when the method is
     * not found or the call throws. Otherwise it returns the call's own result.
     */
    public boolean switchUser(int newuserid) {
        boolean result = false;
        try {
            Method myCreateUser = userManagerHelper.getObjectMethod("android.app.ActivityManager", "switchUser", new Class[] {int.class});
            if (myCreateUser != null) {
                Log.i(logTag, "switchUser = " + newuserid);
                myCreateUser.setAccessible(true);
                result = (Boolean)myCreateUser.invoke(activityManager, newuserid);
            } else {
                Log.w(logTag, " Can not find removeUser()");
            }

        } catch (Exception e) {
            Log.w(logTag, "switchUser()!", e);
        }
        return result;
    }
}
