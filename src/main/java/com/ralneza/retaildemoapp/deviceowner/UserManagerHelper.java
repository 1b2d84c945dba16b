/*
 * Lists and removes users and sets per-user restrictions by calling hidden UserManager methods by
 * reflection, using the reflector and DeviceUtils instances passed in. setupDemoUser turns a user
 * id into a handle through the user handle reflector, then applies a fixed set of restrictions,
 * each passing through setUserRestriction and applyUserRestriction. Each reflective call catches
 * and logs its own exceptions, so the caller is never told of a failure.
 */
package com.ralneza.retaildemoapp.deviceowner;

import android.content.Context;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

public class UserManagerHelper {
    private String tag="UserManager";
    private UserInfoReflector userInfoReflector=null;
    private DeviceUtils utils=null;
    private UserManager userManager =null;
    private Context context=null;
    private UserHandleReflector userHandleReflector =null;

    public UserManagerHelper(Context context,String tag, UserInfoReflector userInfoReflector, DeviceUtils utils, UserHandleReflector userHandleReflector) {
        this.context=context;
        this.tag=tag;
        this.userInfoReflector=userInfoReflector;
        this.utils=utils;
        this.userHandleReflector =userHandleReflector;
        // The helper's own manager, used by getUsers, removeUser and setupDemoUser.
        userManager = this.context.getSystemService(UserManager.class);

    }
    /**
     * Returns null when getUsers cannot be found or called. Otherwise the list holds the user
     * objects that UserInfoReflector reads.
     */
    public List<Object> getUsers() {
        List<Object> ret=null;
        try {
            Method method = utils.getObjectMethod("android.os.UserManager", "getUsers", null)  ;
            if (method != null) {
                method.setAccessible(true);
                ret = (List<Object>) method.invoke(userManager,(Object[])null);
            }
        } catch (Exception e) {
            Log.w(tag,"getUsers()!!",e);
        }
        return ret;
    }
    /**
     * Logs and returns without removing anything when the method is missing or the call throws.
     */
    public void removeUser(int id) {
        try {
            Method method = utils.getObjectMethod("android.os.UserManager", "removeUser", new Class[]{int.class})  ;
            if (method != null) {
                Log.i(tag,"Remove Demo User = "+id);
                method.setAccessible(true);
                method.invoke(userManager, id);
            } else {
                Log.w(tag," Can not find removeUser()");
            }
        } catch (Exception e) {
            Log.w(tag,"removeUser()!",e);
        }
    }
    /**
     * The array order must match the String, boolean, UserHandle parameter types looked up in
     * applyUserRestriction.
     */
    public void setUserRestriction(UserManager userManager, String restriction, boolean enabled, UserHandle userHandle) {
                applyUserRestriction(userManager, new Object[]{restriction, enabled, userHandle});
    }
    /**
     * Acts on the manager passed in, not on the helper's own field.
     */
    public void applyUserRestriction(UserManager userManager,Object[] objes){
        if (objes == null){
            Log.w(tag,"setUserRestriction objes is null!!");
            return ;
        }
        try {
            // The casts for logging throw when an entry has the wrong type or the handle is null.
            // That exception is caught below, so the restriction is then not applied.
            Log.d(tag,"setUserRestriction ("+((String)objes[0])+","+Boolean.toString((boolean) objes[1])+" ,"+((UserHandle)objes[2]).toString()+")!!");
            Method method = utils.getObjectMethod("android.os.UserManager", "setUserRestriction",
                    new Class[]{String.class, boolean.class, UserHandle.class});
            if (method != null) {
                method.setAccessible(true);
                method.invoke(userManager, objes);
            } else {
                Log.e(tag, " Function not found (setUserRestriction) !!");
            }
        } catch (Exception e) {
            Log.w(tag,"setUserRestriction()!!",e);
        }
    }


    public void setupDemoUser(boolean enforced, int id) {
        Log.i(tag,"setupDemoUser() userInfo.id="+id+" ,enforced ="+enforced);
        try {
            // A null handle makes the toString call below throw, which the catch turns into a log
            // entry with no restriction set.
            UserHandle userHandle = userHandleReflector.getUserHandle(id);
            Log.i(tag, "setupDemoUser("+id+") = " + userHandle.toString());
            // These take the value of enforced, so true adds them and false lifts them.
            setUserRestriction(userManager, UserManager.DISALLOW_SAFE_BOOT, enforced, userHandle);
            setUserRestriction(userManager, UserManager.DISALLOW_SET_USER_ICON, enforced, userHandle);
            setUserRestriction(userManager, UserManager.DISALLOW_ADD_USER, enforced, userHandle);
            setUserRestriction(userManager, UserManager.DISALLOW_REMOVE_USER, enforced, userHandle);
            setUserRestriction(userManager, UserManager.DISALLOW_SET_USER_ICON, enforced, userHandle);
            setUserRestriction(userManager, UserManager.DISALLOW_ADD_USER, enforced, userHandle);
            setUserRestriction(userManager, UserManager.DISALLOW_REMOVE_USER, enforced, userHandle);

            // With enforced true, each of these receives false and so is lifted. With enforced
            // false the block is skipped and they stay as they were.
            if (enforced) {
                setUserRestriction(userManager, UserManager.DISALLOW_MODIFY_ACCOUNTS, !enforced, userHandle);
                setUserRestriction(userManager, UserManager.DISALLOW_OUTGOING_CALLS, !enforced, userHandle);
                setUserRestriction(userManager, UserManager.DISALLOW_SMS, !enforced, userHandle);
                setUserRestriction(userManager, UserManager.DISALLOW_CONFIG_WIFI, !enforced, userHandle);
                setUserRestriction(userManager, UserManager.DISALLOW_CONFIG_BLUETOOTH, !enforced, userHandle);
                setUserRestriction(userManager, UserManager.DISALLOW_BLUETOOTH, !enforced, userHandle);
                setUserRestriction(userManager, UserManager.DISALLOW_CONFIG_VPN, !enforced, userHandle);
            }
        } catch (Exception e) {
            Log.w(tag,"setupDemoUser()!!",e);
        }

    }
}
