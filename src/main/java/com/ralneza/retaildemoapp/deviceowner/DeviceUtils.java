/*
 * Gathers helpers shared by the device owner code. Static accessors read and write a session
 * count, its update time and the last location in the retail_demo_pref shared preferences. Other
 * static methods check and set system properties through PropertyReader, launch or force-stop
 * packages, and query display and network state. Instance methods find fields and methods by
 * reflection for the reflector classes and run shell commands. The tag passed to the constructor
 * is used only by the instance methods.
 */
package com.ralneza.retaildemoapp.deviceowner;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.ralneza.retaildemoapp.PropertyReader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DeviceUtils {
    /**
     * Log tag for the instance methods; the constructor always replaces this default.
     */
    String tag="Utils";

    public DeviceUtils(String tag) {
        this.tag=tag;
    }

    /**
     * Returns an empty string until saveLastLocation has stored a value.
     */
    public static String getLastLocation(Context context) {
        SharedPreferences shareDevice = context.getSharedPreferences("retail_demo_pref", Context.MODE_PRIVATE);
        return shareDevice.getString("last_location","");
    }

    public static void saveSessionCount(Context context, int sessionCount) {
        SharedPreferences shareDevice = context.getSharedPreferences("retail_demo_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shareDevice.edit();
        editor.putInt("demo_session_count",sessionCount);
        // commit writes synchronously and returns a success flag, which is ignored here, as in the
        // other save methods.
        editor.commit();
    }

    public static void saveCountUpdateTime(Context context, long time) {
        SharedPreferences shareDevice = context.getSharedPreferences("retail_demo_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shareDevice.edit();
        editor.putLong("last_count_update_time", time);
        editor.commit();
    }

    public static void saveLastLocation(Context context, String location){
        SharedPreferences shareDevice = context.getSharedPreferences("retail_demo_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shareDevice.edit();
        editor.putString("last_location", location);
        editor.commit();
    }

    /**
     * A missing or empty property counts as 0. Any other value, such as 1 or even 00, means
     * factory mode.
     */
    public static boolean isFactoryMode(){
        String sysName = PropertyReader.getProperty("ro.boot.fac");
        sysName = firstNonEmpty(sysName, "0");

        if (!sysName.equals("0")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Defaults to 0 when no count has been saved.
     */
    public static int getSessionCount(Context context){
        SharedPreferences shareDevice = context.getSharedPreferences("retail_demo_pref", Context.MODE_PRIVATE);
        return shareDevice.getInt("demo_session_count",0);
    }

    /**
     * Spaces become underscores, so a model reported as Model X 2 is returned as Model_X_2.
     */
    public static String getModelName() {
        final String model = PropertyReader.getProperty("ro.product.model");
        Log.d("Utils","Model name = " + model);
        return model.replace(" ", "_");
    }

    /**
     * Only null and the empty string are replaced; a string of spaces is returned as it is.
     */
    private static String firstNonEmpty(String str, String alternate) {
        if ((str == null) || (str.equals(""))) {
            return alternate;
        } else  {
            return str;
        }
    }

    /**
     * Does nothing when the package is not installed or has no launchable activity.
     */
    public static void launchActivityIfExist(Context context, String packageName) {
        Log.d("Utils","launchActivityIfExist: package name = " + packageName);
        PackageManager manager = context.getPackageManager();
        boolean packageExist = false;
        try {
            manager.getPackageInfo(packageName, 0);
            packageExist = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (packageExist) {
            Intent intent = manager.getLaunchIntentForPackage(packageName);

            if (intent != null) {
                Log.d("Utils","launchActivityIfExist: ready to launch: " + packageName);
                // Needed because the context may not be an activity, and starting an activity from
                // a non-activity context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(intent);
            }
        }
    }

    /**
     * Read back by isFactoryMode, which treats any value other than 0 or empty as factory mode.
     */
    public static void setFactoryFlag(String mode) {
        PropertyReader.setProperty("ro.boot.fac",mode);
    }

    /**
     * Defaults to 0 until saveCountUpdateTime has run.
     */
    public static long getCountUpdateTime(Context context) {
        SharedPreferences shareDevice = context.getSharedPreferences("retail_demo_pref", Context.MODE_PRIVATE);
        return shareDevice.getLong("last_count_update_time",0);
    }

    public static String getDeviceName() {
        final String device = PropertyReader.getProperty("ro.product.device");
        Log.d("Utils","Device name = " + device);
        return device.replace(" ", "_");
    }

    public static void closeAppByPackageName(Context context, String packageName) {
        Log.d("Utils","closeAPPByPackageName: packageName: " + packageName);
        try {
            // Uses reflection to reach the hidden forceStopPackage API
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getDeclaredMethod sees only methods declared on the runtime class itself, not
            // inherited ones. Any lookup or invocation failure is logged and leaves the app
            // running.
            Method forceStopPackage = activityManager.getClass().getDeclaredMethod("forceStopPackage", String.class);
            forceStopPackage.setAccessible(true);
            forceStopPackage.invoke(activityManager, packageName);
        } catch (NoSuchMethodException e) {
            Log.d("Utils","closeAPPByPackageName: NoSuchMethodException: " + e);
        } catch (IllegalAccessException e) {
            Log.d("Utils","closeAPPByPackageName: IllegalAccessException: " + e);
        } catch (InvocationTargetException e) {
            Log.d("Utils","closeAPPByPackageName: InvocationTargetException: " + e);
        }
    }

    public static void setVerityMode(String mode) {
        PropertyReader.setProperty("ro.boot.veritymode",mode);
    }

    /**
     * Any exception from the feature query is swallowed and gives false.
     */
    public static boolean hasNotch(Context c){
        boolean hasNotch = false;
        try {
            hasNotch = c.getPackageManager().hasSystemFeature("cust.display.notch");
        } catch (Exception exception) {
        }
        return hasNotch;
    }

    public static boolean isNotchFullBezel(Context c){
        // Only the value 1 counts. A missing setting reads as 0, and other values such as 2 also
        // give false.
        boolean isFullBezel = Settings.System.getInt(c.getContentResolver(), "notch_full_bezel", 0) == 1;
        return isFullBezel;
    }

    public static boolean isNetworkAvailable(Context c){
        boolean available = false;
        ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info == null)
            Log.d("Utils", "Active network not available!");
        else
            Log.d("Utils", "Active network available: " + info.getTypeName() + ", state: "
                    + info.getState().name());

        // A network that is still connecting counts too, so this can return true before the
        // connection is up.
        if (info != null && info.isConnectedOrConnecting())
            available = true;
        Log.d("Utils","Network available: " + available);

        return available;
    }

    public static boolean isConnectedToWifi(Context c){
        ConnectivityManager connectivityManager =
                (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getActiveNetwork gives null and the capability lookup then gives
        // null, which takes the else branch.
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        boolean isConnected = false;

        if(capabilities != null && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            Log.d("Utils","isConnectedToWifi: network available: " + capabilities.toString());
            // The network must be validated first; Wi-Fi Aware transport is accepted as Wi-Fi as
            // well.
            isConnected = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE);
        } else {
            Log.d("Utils","isConnectedToWifi: network not available!");
        }

        return isConnected;
    }
    /**
     * Uses getDeclaredField, so private fields of that class are found but inherited ones are not.
     * The field is not made accessible here. Any failure, such as an unknown class name, gives
     * null.
     */
    public Field getObjectField(String className, String fieldName) {
        Field f=null;
        try {
            Class<?> cls = Class.forName(className);
            f = cls.getDeclaredField(fieldName);
        } catch (Exception e) {
            Log.w(tag,"getObjectField() Fail!",e);
            f=null;
        }
        return f;
    }
    /**
     * Uses getMethod, which finds public methods only, inherited ones included. A null parameter
     * array means no parameters, so getObjectMethod("android.os.UserManager", "getUsers", null)
     * matches getUsers(). Returns null on any failure.
     */
    public Method getObjectMethod(String className, String methodName,Class[] cls) {
        Method method=null;
        try {
            Class<?> clazz=Class.forName(className);
            if (cls == null) {
                cls=new Class[]{};
            }
            method=clazz.getMethod(methodName,cls);

        } catch (Exception e) {
            Log.w(tag,"getObjectMethod() Fail!",e);
            method=null;
        }
        return method;
    }
    public void execShellCommand(String cmd) {
        Process process = null;
        try {
            Log.d(tag,"ExecShellCommand command = "+ cmd);
            // Splits on runs of whitespace after trimming, so "  pm  list packages " becomes pm,
            // list, packages. No shell runs and quotes are not honoured, so an argument containing
            // spaces is split into several.
            process = new ProcessBuilder(cmd.trim().split("\\s+")).redirectErrorStream(true).start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String read;

            // Standard error is merged into standard output, which is read to the end before
            // waitFor, so a full pipe cannot stall the child process.
            while ((read = reader.readLine()) != null) {
                Log.v(tag, read);
            }

            // The exit code is only logged; callers get no result, and any exception is logged as
            // well.
            int code = process.waitFor();

            Log.d(tag, "Exited with error code " + code);
        } catch (Exception e) {
            Log.w(tag, e.toString(), e);
        } finally {
            // Closes the process's streams too.
            if (process != null) {
                process.destroy();
            }
        }

    }

}
