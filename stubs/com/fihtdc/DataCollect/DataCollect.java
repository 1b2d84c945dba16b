// Stand-in for the phone maker's data-collection SDK client (com.fihtdc.DataCollect), which no
// registry serves. It keeps the events in order and, on the low-frequency trigger, "sends" them by
// writing each to logcat under tag "DataCollect" with the app key. No network.
package com.fihtdc.DataCollect;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DataCollect {
    static final String TAG = "DataCollect";
    private static final List<String> queue = new ArrayList<>();

    public static void sendEvent(Context context, int type, int event, String value) {
        keep("event", type, event, value);
    }

    public static void sendEventBegin(Context context, int type, int event, String value) {
        keep("begin", type, event, value);
    }

    public static void sendEventEnd(Context context, int type, int event, String value) {
        keep("end", type, event, value);
    }

    private static synchronized void keep(String kind, int type, int event, String value) {
        String entry = "kind=" + kind + " type=" + type + " event=" + event + " value=" + value;
        queue.add(entry);
        if (DataConfig.debug) {
            Log.d(TAG, "kept " + entry);
        }
    }

    public static synchronized void handleLowFrequceny(Context context) {
        for (String entry : queue) {
            Log.i(TAG, "send appKey=" + DataConfig.appKey + " " + entry);
        }
        queue.clear();
    }
}
