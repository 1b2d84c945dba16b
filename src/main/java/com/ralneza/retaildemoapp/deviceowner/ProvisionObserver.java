/*
 * Waits for the device-provisioned global setting to become nonzero and then sends the message
 * code given at construction to the given handler, once. The constructor registers only while the
 * device is not yet provisioned. A caller must therefore check isDeviceProvisioned itself, since
 * no message comes when provisioning has already happened.
 */
package com.ralneza.retaildemoapp.deviceowner;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

public class ProvisionObserver extends ContentObserver {
    private final Uri provisionUri = Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED);
    private Context context = null;
    private Handler handler = null;
    private int what = -1;

    public ProvisionObserver(Handler handler, Context context, int what) {
        super(handler);
        this.context = context;
        this.handler = handler;
        this.what = what;
        if (!this.isDeviceProvisioned(this.context)) {
            this.register();
        }

    }

    public static boolean isDeviceProvisioned(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "device_provisioned", 0) != 0;
    }

    public void register() {
        // Watches only the exact setting URI; false excludes descendant URIs.
        this.context.getContentResolver().registerContentObserver(this.provisionUri, false, this);
    }

    public void unregister() {
        this.context.getContentResolver().unregisterContentObserver(this);
    }

    /**
     * Changes that leave the setting at 0 are ignored. Unregistering right after the send keeps
     * the message from repeating.
     */
    public void onChange(boolean selfChange, Uri uri) {
        if (isDeviceProvisioned(this.context)) {
            this.handler.sendEmptyMessage(what);
            this.unregister();
        }

    }
}
