/*
 * Resets installed apps to a fresh state. Each installed package that no substring rule excludes
 * is either uninstalled, when its public source path lies under /data/app/, or has its user data
 * cleared. Clearing is queued as a delayed message on the shared handler, which then calls
 * clearUserData. From Android P the device policy manager clears data through the device owner
 * component. On older releases a hidden activity manager method is called by reflection, and its
 * completion callback posts a grant message so the handler re-grants every permission the package
 * requests.
 */
package com.ralneza.retaildemoapp.deviceowner;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.UserHandle;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

public class ApkDataResetter {
    private Context context = null;
    private PackageManager packageManager = null;
    /**
     * Message codes for the handler; they are final with constant initializers, which is what lets
     * them serve as case labels in handleMessage.
     */
    private final int msgGrant = 1;
    private final int msgClearData = 2;
    private DeviceUtils utils;
    private HashMap<String, String[]> permissionCache = null;

    /**
     * Caches the package manager from the given context; the context is kept for the system
     * services and pending intents used later.
     */
    public ApkDataResetter(Context c) {
        this.context = c;
        packageManager = context.getPackageManager();
        utils = new DeviceUtils("ResetAPKData");
    }

    /**
     * Only issues requests: uninstalls and data clears finish asynchronously after this returns.
     */
    public void resetAllPackages() {
        List<PackageInfo> pkgs = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);

        for (PackageInfo pi : pkgs) {
            if (isIgnoredPackage(pi.packageName)) {
                continue;
            }

            // Apps installed under /data/app are uninstalled instead of having their data cleared
            if(pi.applicationInfo.publicSourceDir.contains("/data/app/")) {
                // A true result means the uninstall request was sent, so the package is not also
                // cleared. A false result, as below Lollipop or when no session can be created,
                // falls through to clearing its data.
                if (uninstallPackage(pi.packageName)) {
                    continue;
                }
            }

            Message msg = new Message();
            msg.what = msgClearData;
            msg.obj = pi.packageName;
            // Every message gets the same 50 ms delay, so the clears run back to back on the
            // handler's thread shortly after the loop ends, not spaced apart.
            handler.sendMessageDelayed(msg, 50);

        }
    }

    /**
     * Case-sensitive substring match. For example, com.example.demoshop and
     * com.android.providers.media.module are both skipped, while a name containing DEMO in
     * capitals is not.
     */
    boolean isIgnoredPackage(String pkg) {
        if (pkg.contains("Demo") || pkg.contains("demo")
                || pkg.contains("qualcomm") || pkg.contains("overlay") || pkg.contains("google")
                || pkg.contains("gms") || pkg.contains("com.android.providers.media")
                || pkg.contains("com.ralneza.AprUploadService")
                || pkg.contains("mms.service") || pkg.contains("rdx.wky.nokiatour")) {
            Log.i("ResetAPKData", "Ignore PKG = " + pkg);
            return true;
        }
        return false;
    }

    /**
     * Looks up grantRuntimePermission on the runtime class of the package manager and invokes it
     * for the calling process's user. True means only that the call returned without throwing;
     * every failure is logged and gives false.
     */
    boolean grantPermission(String pkg, String permission) {
        try {
            Class pmClass = packageManager.getClass();
            Method grantRuntimePermission = pmClass.getMethod("grantRuntimePermission",
                    String.class, String.class, UserHandle.class
            );
            grantRuntimePermission.invoke(packageManager, pkg, permission, android.os.Process.myUserHandle());
            return true;
        } catch (NoSuchMethodException ex) {
            Log.i("ResetAPKData", permission + " NoSuchMethodException while granting permission ," + ex);
        } catch (InvocationTargetException ex) {
            Log.i("ResetAPKData", permission + " InvocationTargetException while granting permission," + ex);
        } catch (IllegalAccessException ex) {
            Log.i("ResetAPKData",  permission + " IllegalAccessException while granting permission," + ex);
        } catch (Exception ex) {
            Log.i("ResetAPKData",  permission + " Exception while granting permission," + ex);
        }
        return false;
    }

    void clearUserData(String name) {
        // Checked again so that a direct call also leaves ignored packages untouched.
        if (isIgnoredPackage(name)) {
            return;
        }
        Log.d("ResetAPKData", "Cleaning application user data for: " + name);
        // From P the result arrives on the main executor and is only logged, so no permission
        // re-grant follows on this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            dpm.clearApplicationUserData(DeviceOwnerReceiver.getComponentName(context), name, context.getMainExecutor(), new DevicePolicyManager.OnClearApplicationUserDataListener() {
                @Override
                public void onApplicationUserDataCleared(String packageName, boolean succeeded) {
                    Log.d("ResetAPKData", "User data cleared for " + packageName + ", result = " + succeeded);
                }
            });
        } else {
            try {
                Class<?> activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");

                // getDefault is static, so the object passed as receiver is ignored.
                Object activityManagerNative = activityManagerNativeClass.getMethod("getDefault").invoke(activityManagerNativeClass);

                Method method = activityManagerNative.getClass().getMethod("clearApplicationUserData", String.class,
                        IPackageDataObserver.class, int.class);

                if (method != null) {
                    method.setAccessible(true);
                    // Passing dataObserver is what leads to the permission re-grant once the
                    // platform reports that clearing is done.
                    method.invoke(activityManagerNative, name, dataObserver, 0);
                } else {
                    Log.e("ResetAPKData", "Cannot find clearApplicationUserData method!");
                }
            } catch (Exception e) {
                Log.w("ResetAPKData", e.toString(), e);
            }
        }
    }

    /**
     * Runs when the older clear finishes, whether it succeeded or not. It posts a grant message,
     * so the granting runs on the handler's thread instead of the callback's thread.
     */
    private IPackageDataObserver dataObserver = new IPackageDataObserver.Stub() {
        @Override
        public void onRemoveCompleted(String packageName, boolean succeeded) {
            Message msg = new Message();
            msg.what = msgGrant;
            msg.obj = packageName;
            handler.sendMessageDelayed(msg, 50);
        }
    };

    private IPackageDeleteObserver deleteObserver = new IPackageDeleteObserver() {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void packageDeleted(String packageName, int returnCode) {
            Log.i("ResetAPKData", "packageDeleted " + packageName + " , =" + returnCode);
        }
    };

    // Re-grants requested permissions after data is cleared, or clears a package's user data
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String s = "";
            switch (msg.what) {
                case msgGrant:
                    String pkg = (String) msg.obj;
                    s = pkg + " : ";
                    String[] permissions = null;
                    try {
                        // Any lookup failure, for example a package that is no longer installed,
                        // leaves permissions null and ends this case.
                        PackageInfo pi = packageManager.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
                        permissions = pi.requestedPermissions;
                    } catch (Exception e){

                    }
                    if (permissions == null) {
                        // No permissions to add
                        break;
                    }
                    for (String permission : permissions) {
                        s = s + " , " + permission;
                        // The boolean result is ignored; failures show up only in
                        // grantPermission's log output.
                        grantPermission(pkg, permission);
                    }
                    Log.d("ResetAPKData", " Reset : " + s);
                    break;

                case msgClearData:
                    pkg = (String) msg.obj;
                    // No break is needed since this is the last case; adding a case below it would
                    // require one.
                    clearUserData(pkg);
            }
        }
    };


    /**
     * Returns true once the uninstall request is handed to the package installer, not when it
     * completes. The outcome is broadcast to the pending intent built from the MAIN action.
     */
    public boolean uninstallPackage(String packageName) {
        Log.i("ResetAPKData","uninstallPackage =" + packageName);
        int sessionId=0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final String action = "android.intent.action.MAIN";
            final PackageInstaller installer = packageManager.getPackageInstaller();
            final PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            sessionParams.setAppPackageName(packageName);
            try {
                // The session id becomes the request code, so each call gets its own pending
                // intent instead of reusing one shared by every uninstall.
                sessionId = installer.createSession(sessionParams);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            final Intent callbackIntent = new Intent(action);
            final PendingIntent predictableIntent = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    callbackIntent,
                    0);
            IntentSender intentSender = predictableIntent.getIntentSender();
            installer.uninstall(packageName, intentSender);
            // The session only served for its id; uninstall does not use it.
            installer.abandonSession(sessionId);
        } else {
            System.err.println("old sdk");
            return false;
        }
        return true;
    }

}
