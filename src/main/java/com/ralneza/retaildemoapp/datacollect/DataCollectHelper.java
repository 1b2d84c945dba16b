/*
 * Wraps the DataCollect event and configuration calls so that each one first checks for the
 * DataCollect system feature and returns silently on devices without it. Otherwise it logs the
 * event under one tag and forwards it. sendEventBegin and sendEventEnd are forwarded separately,
 * so pairing them is up to the caller.
 */
package com.ralneza.retaildemoapp.datacollect;

import android.content.Context;
import android.util.Log;

import com.fihtdc.DataCollect.DataCollect;
import com.fihtdc.DataCollect.DataConfig;

public class DataCollectHelper
{
  public static final void sendEvent(Context context, int event, String value) {
    if (!context.getPackageManager().hasSystemFeature("com.fihtdc.DataCollect")) return;
    Log.d("DataCollectAction", "sendEvent event=" + event + ", value=" + value);
    // The second argument is fixed at 0 in every wrapper, so callers choose only the event id and
    // the value.
    DataCollect.sendEvent(context, 0, event, value);
  }
  
  public static final void sendEventBegin(Context context, int event, String value) {
    if (!context.getPackageManager().hasSystemFeature("com.fihtdc.DataCollect")) return;
    Log.d("DataCollectAction", "sendEventBegin event=" + event + ", value=" + value);
    DataCollect.sendEventBegin(context, 0, event, value);
  }
  
  public static final void sendEventEnd(Context context, int event, String value) {
    if (!context.getPackageManager().hasSystemFeature("com.fihtdc.DataCollect")) return;
    Log.d("DataCollectAction", "sendEventEnd event=" + event + ", value=" + value);
    DataCollect.sendEventEnd(context, 0, event, value);
  }
  
  public static final void setupDataCollect(Context context) {
    if (!context.getPackageManager().hasSystemFeature("com.fihtdc.DataCollect")) return;
    Log.d("DataCollectAction", "setSendStrategy");
    // Sending is set to the PERIOD strategy with an argument of 1, and debug output is then turned
    // on for this context.
    DataConfig.setSendStrategy(com.fihtdc.DataCollect.DataConst.SendStrategy.PERIOD, 1);
    DataConfig.setDebug(context, true);
  }
}
