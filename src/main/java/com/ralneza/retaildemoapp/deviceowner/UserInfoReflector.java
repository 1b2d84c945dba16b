/*
 * Reads a demo flag and an id from objects of the hidden UserInfo class, such as the entries
 * returned by UserManagerHelper.getUsers. It uses method and field lookups from DeviceUtils, and
 * every failure is logged and yields a fallback value.
 */
package com.ralneza.retaildemoapp.deviceowner;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class UserInfoReflector {
    private String tag="UserInfo_reflect";
    private DeviceUtils utils=null;

    public UserInfoReflector(String tag,DeviceUtils u) {
        this.utils=u;
        this.tag=tag;
    }
    /**
     * Gives false when the method is missing or the call fails.
     */
    public boolean isDemo(Object userObj) {
        boolean isDemo=false;
        try {
            Method method=utils.getObjectMethod("android.content.pm.UserInfo","isDemo",null);
            if (method != null) {
                isDemo = (boolean) method.invoke(userObj, (Object[])null);
            }
        } catch (Exception e) {
            Log.w(tag,"isDemo()!!",e);
        }
        Log.i(tag, "isDemo = "+isDemo);
        return isDemo;
    }

    /**
     * Gives -1 when the id field is missing or cannot be read from the given object.
     */
    public int getUserId(Object userobj){
        int id=-1;
        try {
            Field fid= utils.getObjectField("android.content.pm.UserInfo","id");
            if (fid != null) {
                id = fid.getInt(userobj);
            }
        } catch (Exception e) {
            Log.w(tag,"getUserID()!!",e);
        }
        Log.i(tag, "getUserID = "+id);
        return id;
    }

}
