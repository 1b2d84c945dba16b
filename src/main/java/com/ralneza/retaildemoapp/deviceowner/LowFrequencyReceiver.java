/*
 * Passes each broadcast it receives to the DataCollect low-frequency handler after setting the app
 * key, and logs the action.
 */
package com.ralneza.retaildemoapp.deviceowner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fihtdc.DataCollect.DataCollect;
import com.fihtdc.DataCollect.DataConfig;

public class LowFrequencyReceiver extends BroadcastReceiver {
    public String tag = "LowFrequencyReceiver";
    public void onReceive(Context context, Intent intent) {
        Log.i(this.tag, "onReceive: " + intent.getAction());
        try {
            DataConfig.setAppKey(context, 46);
            // Any exception from the two DataCollect calls is dropped, so a failure there never
            // propagates out of onReceive.
            DataCollect.handleLowFrequceny(context);
        } catch (Exception e) {
        }
    }
}
