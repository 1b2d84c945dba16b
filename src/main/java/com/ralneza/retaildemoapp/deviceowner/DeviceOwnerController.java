/*
 * Drives retail demo mode through DevicePolicyManager, PackageManager and platform calls reached
 * by reflection through DeviceUtils and its helper classes. Restriction and keyguard changes first
 * check that this package is device owner and its admin component is active, and otherwise do
 * nothing. Creating a demo user sets the user up, switches to it and writes the global demo mode
 * setting as 1. clearDeviceOwner undoes the restrictions and then wipes the device or drops
 * ownership. The demo launcher is toggled through its component enabled state and then followed by
 * a jump to the home screen.
 */
package com.ralneza.retaildemoapp.deviceowner;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import com.ralneza.retaildemoapp.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class DeviceOwnerController
{
    private Context context = null;
    private DevicePolicyManager devicePolicyManager = null;
    private ComponentName adminComponent;
    private ActivityManager activityManager = null;
    private PackageManager packageManager = null;

    /**
     * Holds the id set by setSystemOwnerDemoUser and stays 0 until that runs; clearDeviceOwner
     * passes it to setupDemoUser.
     */
    private int userId = 0;
    private DeviceUtils utils = null;
    private UserInfoReflector userInfoReflector = null;
    private UserManagerHelper userManagerHelper = null;
    private UserHandleReflector userHandleReflector = null;
    private UserSwitcher userSwitcher = null;

    private Object placeholder = null;
    private Object lock = new Object();

    public DeviceOwnerController(Context context)
    {
        this.context = context;
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        packageManager = this.context.getPackageManager();
        // This admin component is fixed per instance and used for every restriction and keyguard
        // call.
        adminComponent = DeviceOwnerReceiver.getComponentName(this.context);
        utils = new DeviceUtils("DeviceOwnerControl");
        userInfoReflector = new UserInfoReflector("DeviceOwnerControl", utils);
        userHandleReflector = new UserHandleReflector("DeviceOwnerControl", utils);
        userManagerHelper = new UserManagerHelper(this.context, "DeviceOwnerControl", userInfoReflector, utils, userHandleReflector);
        userSwitcher = new UserSwitcher("DeviceOwnerControl", utils, activityManager);
    }

    private void setUserRestriction(boolean enable, String restriction)
    {
        // isAdminActive also requires device ownership, so the restriction is silently skipped
        // when either check fails.
        if (!isAdminActive(adminComponent)) {
            return;
        }
        Log.i("DeviceOwnerControl", "setUserRestriction("+enable+","+restriction+")");
        if (enable) {
            devicePolicyManager.addUserRestriction(adminComponent, restriction);
        } else {
            devicePolicyManager.clearUserRestriction(adminComponent, restriction);
        }
    }

    private int setSystemOwnerDemoUser(boolean enforced)
    {
        // The id comes from getUserSystemId. That same id is set up, switched to, returned and
        // kept in userId for clearDeviceOwner.
        userId = this.userHandleReflector.getUserSystemId();
        Log.d("DeviceOwnerControl", " setSystemOwnerDemoUser id = " + userId);
        this.userManagerHelper.setupDemoUser(enforced, userId);
        this.userSwitcher.switchUser(userId);
        this.setDemoModeSetting(this.context, 1);
        return userId;
    }

    private void setKeyguardDisabledState(boolean disabled)
    {
        try {
            Log.i("DeviceOwnerControl", "disableKeyGuard!!");
            if (isDeviceOwner()) {
                // setKeyguardDisabled exists only from API 23, so older versions change nothing
                // here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
                    Log.d("DeviceOwnerControl", "pkg:" + adminComponent.getPackageName() + ", ClassName=" + adminComponent.getClassName());
                    if (isAdminActive(adminComponent)) {
                        devicePolicyManager.setKeyguardDisabled(adminComponent, disabled);
                    } else {
                        Log.i("DeviceOwnerControl", "This Class(" + adminComponent.getClassName() + ") does not Admin!");
                    }
                }
            } else {
                Log.d("DeviceOwnerControl", context.getPackageName() + "is not Device Owner!!");
            }
        } catch (Exception ex) {
            // Every failure is logged as a warning, so callers never see an exception from this
            // method.
            Log.w("DeviceOwnerControl", ex.toString(), ex);
        }
    }

    private void launchHome()
    {
        try {
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.HOME");
            // NEW_TASK is needed because the context may not be an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
            Log.e("DeviceOwnerControl", "launchHome exception: " + ex.getMessage());
        }
    }

    public void setActiveAdminForUser(int userId)
    {
        ComponentName componentName = DeviceOwnerReceiver.getComponentName(context);
        UserHandle.getUserHandleForUid(userId);
        try {
            // setActiveAdmin is reached by reflection. A null lookup is only logged, and
            // invocation errors are logged as warnings.
            Method mySetActiveAdmin = this.utils.getObjectMethod("android.app.admin.DevicePolicyManager", "setActiveAdmin", new Class[]{ComponentName.class, boolean.class, int.class});
            if (mySetActiveAdmin != null) {
                mySetActiveAdmin.setAccessible(true);
                mySetActiveAdmin.invoke(devicePolicyManager, componentName, true, userId);
            } else {
                Log.w("DeviceOwnerControl", " setActiveAdmin = " + mySetActiveAdmin);
            }
        } catch (Exception e) {
            Log.w("DeviceOwnerControl", "setActiveAdmin()!!", e);
        }
    }

    public void setDemoModeSetting(Context context, int demoMode)
    {
        try {
            Field demoModeField = utils.getObjectField("android.provider.Settings$Global", "DEVICE_DEMO_MODE");
            // DEVICE_DEMO_MODE is a static field, so the object passed to get is ignored and the
            // result is the settings key name. Writing Settings.Global needs
            // WRITE_SECURE_SETTINGS, and any failure is only printed.
            String demoModeKey = (String) demoModeField.get(new String());
            Log.d("DeviceOwnerControl", demoModeField.getName() + " = " + demoModeKey);
            Settings.Global.putInt(context.getContentResolver(), demoModeKey, demoMode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * true adds the four user restrictions and disables the keyguard; false clears them and
     * re-enables it. Each step repeats the owner and admin checks on its own.
     */
    public void disableDemoModeItems(boolean stopOrDisable)
    {
        Log.i("DeviceOwnerControl", "demoModeDisableItem()  isAdminActive=" + isAdminActive(adminComponent));
        setUserRestriction(stopOrDisable, UserManager.DISALLOW_SET_USER_ICON);
        setUserRestriction(stopOrDisable, UserManager.DISALLOW_ADD_USER);
        setUserRestriction(stopOrDisable, UserManager.DISALLOW_REMOVE_USER);
        setUserRestriction(stopOrDisable, UserManager.DISALLOW_SAFE_BOOT);
        setKeyguardDisabledState(stopOrDisable);
    }

    public boolean isDeviceOwner() {
        return this.devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
    }

    public boolean isAdminActive(ComponentName componentName)
    {
        // Returns false whenever this package is not device owner, even if the component is an
        // active admin.
        if (isDeviceOwner()) {
            return this.devicePolicyManager.isAdminActive(componentName);
        }
        return false;
    }

    /**
     * Returns -1 when enforced is false, and in that case no user is created or switched to.
     */
    public int createDemoUser(boolean enforced)
    {
        int createdUserId = -1;
        if (enforced) {
            createdUserId = this.setSystemOwnerDemoUser(enforced);
        }
        return createdUserId;
    }

    /**
     * A null list removes nothing. Every user that isDemo accepts is removed, while iterating the
     * list fetched before any removal.
     */
    public void removeAllDemoUsers()
    {
        List<Object> users = this.userManagerHelper.getUsers();
        if (users == null) {
            return;
        }
        Iterator iterator = users.iterator();
        while (iterator.hasNext()) {
            Object ui = iterator.next();
            if (this.userInfoReflector.isDemo(ui)) {
                int removeUserId = this.userInfoReflector.getUserId(ui);
                Log.i("DeviceOwnerControl", "removeAllDemoUser = " + removeUserId);
                this.userManagerHelper.removeUser(removeUserId);
            }
        }
    }

    public void setDeviceOwner(int uId)
    {
        ComponentName componentName = DeviceOwnerReceiver.getComponentName(context);
        // The calling uid is only logged and does not affect the call.
        int callingUid = Binder.getCallingUid();
        try {
            Log.i("DeviceOwnerControl", "setDeviceOwner =" + componentName + " , CallUID = " + callingUid + " , userID=" + uId);
            // The admin is made active for the user before ownership is requested.
            this.setActiveAdminForUser(uId);
            Method setDeviceOwnerMethod;
            // -1 selects the one-argument setDeviceOwner overload, and any other value selects the
            // overload that also takes a user id.
            if (uId == -1) {
                setDeviceOwnerMethod = this.utils.getObjectMethod("android.app.admin.DevicePolicyManager", "setDeviceOwner",
                        new Class[]{ComponentName.class});
            } else {
                setDeviceOwnerMethod = this.utils.getObjectMethod("android.app.admin.DevicePolicyManager", "setDeviceOwner",
                        new Class[]{ComponentName.class, int.class});
            }
            if (setDeviceOwnerMethod != null) {
                setDeviceOwnerMethod.setAccessible(true);
                if (uId == -1) {
                    setDeviceOwnerMethod.invoke(devicePolicyManager, componentName);
                } else {
                    setDeviceOwnerMethod.invoke(devicePolicyManager, componentName, uId);
                }
            } else {
                Log.w("DeviceOwnerControl", " setDeviceOwner = " + setDeviceOwnerMethod);
            }
        } catch (Exception e) {
            Log.w("DeviceOwnerControl", "setDeviceOwner(1)!!", e);
            // If the reflective path throws, the dpm shell command is tried instead: uId 0 gives
            // "/system/bin/dpm set-device-owner --user 0 package/class". A null method is only
            // logged and does not reach this fallback.
            try {
                String cmd = "/system/bin/dpm set-device-owner --user " + uId + " " + componentName.getPackageName() + "/" + componentName.getClassName();
                this.utils.execShellCommand(cmd);
            } catch (Exception e2) {
                Log.w("DeviceOwnerControl", "setDeviceOwner(2)!!", e2);
            }
        }
    }

    /**
     * Runs only while this package is device owner. The demo user and restrictions are reset first
     * because setUserRestriction needs owner status. From API 28 the device is wiped instead of
     * clearing ownership.
     */
    public void clearDeviceOwner()
    {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Log.d("DeviceOwnerControl", "clearDeviceOWner =" + DeviceOwnerReceiver.getComponentName(context));
        if (dpm.isDeviceOwnerApp(context.getPackageName())) {
            // Uses the userId recorded by setSystemOwnerDemoUser on this instance, or 0 if that
            // never ran.
            this.userManagerHelper.setupDemoUser(false, userId);
            this.disableDemoModeItems(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Flag 0 asks for a plain wipe with none of the extra wipe options.
                dpm.wipeData(0);
            } else {
                // Profile ownership is cleared before device ownership for the same component.
                dpm.clearProfileOwner(DeviceOwnerReceiver.getComponentName(context));
                dpm.clearDeviceOwnerApp(context.getPackageName());
            }
        }
    }

    public ComponentName getDemoLauncherComponent()
    {
        // The component string is read from a resource in package/class form; a value without a
        // slash makes unflattenFromString return null.
        return ComponentName.unflattenFromString(context.getString(R.string.default_demo_launcher_component));
    }

    // 启用
    public void enableDemoLauncher()
    {
        // Runs only when the launcher is disabled or in its default state. Flags 0 leave out
        // DONT_KILL_APP, so the system may kill the app to apply each change.
        if (isDemoLauncherDisabled()) {
            packageManager.setComponentEnabledSetting(
                    getDemoLauncherComponent(),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    0);
            packageManager.setApplicationEnabledSetting(getDemoLauncherComponent().getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
            // Going home afterwards makes the home intent resolve against the new launcher state.
            launchHome();
        }
    }

    // 禁用
    public void disableDemoLauncher()
    {
        // Only the component is disabled; the application's enabled setting is left unchanged.
        if (!isDemoLauncherDisabled()) {
            packageManager.setComponentEnabledSetting(
                    getDemoLauncherComponent(),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    0);
            launchHome();
        }
    }

    public boolean isDemoLauncherDisabled()
    {
        // State starts at DEFAULT, so if the lookup throws, the launcher counts as disabled.
        int state = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        try {
            state = this.packageManager.getComponentEnabledSetting(getDemoLauncherComponent());
            Log.d("DeviceOwnerControl", "isDemoLauncherDisabled() =  " + state + " , COMPONENT_ENABLED_STATE_DISABLED=" + PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        } catch (Exception e) {
            Log.e("DeviceOwnerControl", "Error retrieving demo launcher enabled setting", e);
        }
        // DEFAULT counts as disabled. A launcher that was never explicitly set is therefore
        // enabled by enableDemoLauncher and skipped by disableDemoLauncher.
        return state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
    }
}
