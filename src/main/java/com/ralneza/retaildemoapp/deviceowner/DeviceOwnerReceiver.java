/*
 * Device admin receiver whose component name identifies this package's admin in every
 * DevicePolicyManager call. When profile provisioning completes, it starts the preload service,
 * but only while DeviceUtils reports factory mode.
 */
package com.ralneza.retaildemoapp.deviceowner;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DeviceOwnerReceiver extends DeviceAdminReceiver
{

    public static ComponentName getComponentName(Context context)
    {
        // Built from the application context, so it gives the same component whichever context is
        // passed in.
        return new ComponentName(context.getApplicationContext(), DeviceOwnerReceiver.class);
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent)
    {
        ComponentName componentName = getComponentName(context);
        Log.i("DeviceOwnerReceiver","onProfileProvisioningComplete("+componentName.getPackageName()+"/."+componentName.getClassName()+")");
        if (DeviceUtils.isFactoryMode()) {
            Log.i("DeviceOwnerReceiver", "Received PROFILE_PROVISIONING_COMPLETE");
            Intent preloadIntent = new Intent("deviceowner.preloadservice");
            preloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The package is set to make the service intent explicit, as startService requires.
            preloadIntent.setPackage(context.getPackageName());
            context.startService(preloadIntent);
        }
    }
}
