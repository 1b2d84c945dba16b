/*
 * Decides at launch whether to turn on retail demo mode, based on a properties file at a fixed
 * device path. If the file's rdx_enable key is "1", it starts a service in its own package
 * carrying a reset flag. Outside factory mode it then shows a blocking confirmation dialog; every
 * other path simply finishes the activity.
 */
package com.ralneza.retaildemoapp.deviceowner.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.ralneza.retaildemoapp.R;
import com.ralneza.retaildemoapp.deviceowner.DeviceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RetailDemoPreloadActivity extends Activity {

    private static final String TAG = "RetailDemoPreloadActivity";
    private static final String DEFAULT_RDX_CONFIG_PATH = "/data/misc/rdx";
    private static final String RDX_CONFIG_FILE = "rdx.cfg";
    /**
     * Key looked up in the config file; only the exact value "1" enables demo mode.
     */
    private static final String RDX_ENABLE = "rdx_enable";

    private void readRdxConfig()
    {
        File rdxCfgFile = new File(DEFAULT_RDX_CONFIG_PATH + "/" + RDX_CONFIG_FILE);
        // Only a regular file is read; a missing path or a directory ends the activity without
        // starting the service.
        if (rdxCfgFile.isFile()) {
            Properties properties = new Properties();
            InputStream ins = null;
            try {
                ins = new FileInputStream(DEFAULT_RDX_CONFIG_PATH + "/" + RDX_CONFIG_FILE);
                properties.load(ins);
                String result = properties.getProperty(RDX_ENABLE);
                // A missing key gives null, and "1".equalsIgnoreCase(null) is false, so that case
                // also takes the finish branch.
                if ("1".equalsIgnoreCase(result)) {
                    enableDemoMode();
                } else {
                    Log.d(TAG, "Cannot read rdx_enable");
                    finish();
                }
            } catch (IOException e) {
                e.printStackTrace();
                finish();
            } finally {
                if (ins != null) {
                    try {
                        ins.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Log.d(TAG, "Invalid config file!");
            finish();
        }
    }

    private void enableDemoMode() {
        Log.d(TAG, "Enabling demo mode");
        Intent intent = new Intent("deviceowner.testservice");
        intent.putExtra("com.android.server.retaildemo.ACTION_RESET_DEMO", true);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Restrict the intent to our own package
        intent.setPackage(getPackageName());
        // Start the service
        startService(intent);

        // In factory mode just finish without showing the dialog
        if (DeviceUtils.isFactoryMode()) {
            finish();
            return;
        }

        // The dialog cannot be dismissed by back or an outside touch, so the positive button is
        // the only way it closes and finishes the activity.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("");
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setMessage(getString(R.string.retail_demo_alert_message));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.retail_demo_alert_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null && alertDialog.isShowing()) {
                            dialog.dismiss();
                        }
                        finish();
                    }
                });
        try {
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e(TAG, "Bad token exception: " + e.getMessage());
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs on every creation, so a recreated activity reads the file again and may
        // start the service again.
        readRdxConfig();
    }
}
