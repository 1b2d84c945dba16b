/*
 * Reaches hidden UserHandle members by reflection through the DeviceUtils lookups. Every failure
 * becomes a fallback value instead of an exception.
 */
package com.ralneza.retaildemoapp.deviceowner;

import android.os.UserHandle;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class UserHandleReflector {
    String tag="";
    DeviceUtils utils=null;
    public UserHandleReflector(String tag,DeviceUtils u) {
        this.tag=tag;
        this.utils=u;
    }
    /**
     * Returns 0 when USER_SYSTEM cannot be found or read, the same value a successful read of 0
     * would give.
     */
    public int getUserSystemId() {
        try {
            Field fid = utils.getObjectField("android.os.UserHandle", "USER_SYSTEM");
            if (fid == null) {
                return 0;
            }
            int userid = fid.getInt(new Object());
            Log.d(tag, "getUSER_SYSTEM_ID =" + userid);
            return userid;
        } catch (Exception e) {
            Log.w(tag, "getUSER_SYSTEM_ID() Faill!", e);
            return 0;
        }

    }
    /**
     * of is invoked with a null receiver, as a static method. The result is null when the lookup
     * or call fails; setupDemoUser then applies no restrictions.
     */
    public UserHandle getUserHandle(int id) {
        UserHandle ret=null;
        try {
            Method method = utils.getObjectMethod("android.os.UserHandle", "of", new Class[]{int.class});
            if (method != null) {
                method.setAccessible(true);
                ret = (UserHandle) method.invoke(null, id);
            }
        } catch (Exception e) {
            Log.w(tag,"handler_of() Faill!", e);
        }
        return ret;

    }
}
