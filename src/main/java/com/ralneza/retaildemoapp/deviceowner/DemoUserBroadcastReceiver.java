/*
 * Reacts to boot and locale-change broadcasts by starting this package's services for retail demo
 * mode. On boot it starts the preload service first. Outside the system UID it then enables the
 * demo launcher and posts a high-importance notification whose tap sends the reset-demo broadcast,
 * but only for the primary user. In the system UID it requires device owner status and starts the
 * test service with reset and boot extras. A locale change restarts the preload service, and other
 * actions are ignored.
 */
package com.ralneza.retaildemoapp.deviceowner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.UserManager;
import android.util.Log;

public class DemoUserBroadcastReceiver extends BroadcastReceiver {
    private PendingIntent resetIntent;
    public String tag = "DemoUserBroadcastReceiver";
    /**
     * The same id is used both to create the channel and to build notifications, so both refer to
     * one channel.
     */
    final String channelId;
    NotificationManager notificationManager;
    NotificationChannel notificationChannel;

    public DemoUserBroadcastReceiver() {
        this.resetIntent = null;
        this.notificationManager = null;
        this.notificationChannel = null;
        this.channelId = "demo_channel_01";
    }

    private void runAsForeground(Context context) {
        Log.i(this.tag, "runAsForeground");
        // From API 26 a notification needs an existing channel. Passing ensureChannel's result to
        // the builder creates the channel and supplies its id in one step.
        Notification notification = new Notification.Builder(context, ensureChannel(context)).setSmallIcon(2131361792).setContentTitle(context.getString(2131427367)).setContentText(context.getString(2131427399)).setContentIntent(getResetPendingIntent(context)).build();
        // ensureChannel, called while building, has set notificationManager
        this.notificationManager.notify(1978, notification);
    }

    private String ensureChannel(Context context) {
        // The manager and the channel are created only once per receiver instance and then reused.
        if (this.notificationManager == null) {
            this.notificationManager = (NotificationManager) context.getSystemService("notification");
        }
        if (this.notificationChannel == null) {
            this.notificationChannel = new NotificationChannel(this.channelId, "DemoModeChannel", NotificationManager.IMPORTANCE_HIGH);
            this.notificationChannel.setDescription("This is notific Demo Channel");
            this.notificationChannel.canShowBadge();
            this.notificationChannel.setShowBadge(true);
            this.notificationManager.createNotificationChannel(this.notificationChannel);
        }
        return this.channelId;
    }

    private PendingIntent getResetPendingIntent(Context context) {
        // The PendingIntent is built once and cached, so every notification from this instance
        // sends the same reset broadcast.
        if (this.resetIntent == null) {
            Intent intent = new Intent("com.android.server.retaildemo.ACTION_RESET_DEMO");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.resetIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        }
        return this.resetIntent;
    }

    private boolean isPrimaryUser(Context context) {
        boolean isPrimary = false;
        try {
            // getUserHandle is looked up on UserManager by reflection, and a result of 0 counts as
            // the primary user. Any failure, including a missing method, is swallowed and reported
            // as not primary, so onReceive stops early.
            if (((Integer) UserManager.class.getMethod("getUserHandle", new Class[0]).invoke(context.getSystemService("user"), new Object[0])).intValue() == 0) {
                isPrimary = true;
            }
        } catch (Exception e) {
        }
        return isPrimary;
    }

    public void onReceive(Context context, Intent intent) {
        Log.i(this.tag, "onReceived() = " + intent.getAction() + " , myUserHandle = " + Process.myUserHandle()
                + " , myUid = " + Process.myUid());
        String action = intent.getAction();
        // The controller gets the application context rather than the receiver's short-lived
        // context.
        DeviceOwnerController deviceOwnerController = new DeviceOwnerController(context.getApplicationContext());
        /**1.如果接收到的是开机广播*/
        if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
            Log.i(this.tag, "Received ACTION_BOOT_COMPLETED");
            Intent preloadIntent = new Intent("deviceowner.preloadservice");
            preloadIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            preloadIntent.setPackage(context.getPackageName());
            // The preload service starts on every boot before the UID check, so it runs in both
            // branches below.
            context.startService(preloadIntent);
            // 当前进程不是 system UID
            if (Process.myUid() != Process.SYSTEM_UID) {
                // 判断此Intent界面是否是主UserId
                if (!this.isPrimaryUser(context)) {
                    Log.d(this.tag, "Current user is not the owner!");
                    return;
                }
                deviceOwnerController.enableDemoLauncher();
                // Returning here means the shared startService at the end of the method is not
                // reached for a non-system UID.
                runAsForeground(context.getApplicationContext());
                return;
            /** 2.当前进程为 system UID */
            } else {
                if (!deviceOwnerController.isDeviceOwner()) {
                    return;
                }
                // 启动一个服务并且传入广播事件动作参数
                Intent serviceIntent = new Intent("deviceowner.testservice");
                serviceIntent.putExtra("com.android.server.retaildemo.ACTION_RESET_DEMO", true);
                serviceIntent.putExtra("android.intent.action.BOOT_COMPLETED", true);
                // Reassigning intent lets the common code after the if chain set the flags and
                // package and start the test service.
                intent = serviceIntent;
            }
            /** 3.如果事件是语言改变 */
        } else if ("android.intent.action.LOCALE_CHANGED".equals(action)) {
            Log.i(this.tag, "Received ACTION_LOCALE_CHANGED");
            // The locale case reuses the same tail to start the preload service.
            intent = new Intent("deviceowner.preloadservice");
        } else {
            return;
        }
        // 再次设置并启动Service
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Setting the package makes the service intent explicit, which startService requires from
        // API 21.
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }
}
