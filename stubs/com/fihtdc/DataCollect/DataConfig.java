// Stand-in for the data-collection SDK's settings (com.fihtdc.DataCollect.DataConfig): holds the
// send strategy, debug flag and app key that DataCollect uses.
package com.fihtdc.DataCollect;

import android.content.Context;

public class DataConfig {
    static DataConst.SendStrategy sendStrategy = DataConst.SendStrategy.PERIOD;
    static int sendPeriod = 1;
    static boolean debug = false;
    static int appKey = 0;

    public static void setSendStrategy(DataConst.SendStrategy strategy, int period) {
        sendStrategy = strategy;
        sendPeriod = period;
    }

    public static void setDebug(Context context, boolean enabled) {
        debug = enabled;
    }

    public static void setAppKey(Context context, int key) {
        appKey = key;
    }
}
