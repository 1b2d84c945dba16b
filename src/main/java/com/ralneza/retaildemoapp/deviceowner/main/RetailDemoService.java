/*
 * Runs a kiosk-style demo cycle as a foreground service, with every step routed through the
 * main-thread handler. onCreate builds one DemoController from the application context and the
 * handler, registers demoReceiver, goes foreground, claims device ownership if needed and prepares
 * fused location. Start intents, broadcasts, hint-window touches and download callbacks only post
 * What codes to the handler, which performs them in order. MSG_START_NEW_SESSION runs
 * startNewSession on a background thread; that method queues MSG_SET_DEMO_PLAYER, which turns the
 * demo launcher back on and updates the persisted session count. The static session fields are
 * shared between the touch listener and the handler, and stopDemoMode restores the values saved
 * before the first session.
 */
package com.ralneza.retaildemoapp.deviceowner.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.UserManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralneza.retaildemoapp.R;
import com.ralneza.retaildemoapp.datacollect.DataCollectHelper;
import com.ralneza.retaildemoapp.deviceowner.ApkDataResetter;
import com.ralneza.retaildemoapp.deviceowner.DeviceOwnerController;
import com.ralneza.retaildemoapp.deviceowner.DeviceUtils;
import com.ralneza.retaildemoapp.deviceowner.DownloadServerController;
import com.ralneza.retaildemoapp.deviceowner.ProvisionObserver;
import com.ralneza.retaildemoapp.deviceowner.UserHandleReflector;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class RetailDemoService extends Service {
	private static final String TAG = "RetailDemoService";
	/**
	 * What codes for the handler; the values only need to be distinct from each other.
	 */
	private static final int MSG_TURN_SCREEN_ON = 0;
	private static final int MSG_START_NEW_SESSION = 2;
	private static final int MSG_STOP_DEMO_PLAYER = 3;
	private static final int MSG_SHUTDOWN_RESET_LAUNCHER = 5;

	private static final int MSG_START_BOOTCOMPLETE = 4;
	private static final int MSG_SET_DEMO_PLAYER = 6;
	private static final int MSG_STOP_DEMO_MODE = 7;
	private DemoController controller;
	/**
	 * Stays -1 until startNewSession creates a demo user or a USER_SWITCHED broadcast reports one.
	 */
	private int currentUserId = -1;
	/**
	 * A value of 0 means no session has started, which turns off the touch guard in the hint
	 * listener; otherwise it holds the wall-clock millis when the last session began.
	 */
	private static long sessionStartTime = 0;
	/**
	 * Counts sessions actually started in this process. At 0 the handler saves the default
	 * language, brightness and volume, and above 2 it allows factory operations. It is not bumped
	 * when the start is skipped because the player is still active.
	 */
	private static int sessionCount = 0;

	/**
	 * Last persisted session count seen by the touch listener; the tour activity is launched only
	 * when the persisted count differs from it.
	 */
	private static int backupSessionCount = 0;
	/**
	 * Touches arriving within this many milliseconds of sessionStartTime are ignored.
	 */
	private static final long touchTimeout = 5000; // 5 seconds

	/**
	 * Built lazily by getResetIntent and reused for every foreground notification.
	 */
	PendingIntent resetIntent = null;
	/**
	 * Gates creation of the download notification channel in DemoController and the download
	 * branch of onStartCommand.
	 */
	private static boolean downloadEnabled = false;

	/**
	 * Static, so the first location event is sent at most once per process, not once per service
	 * instance.
	 */
	private static boolean locationReported = false;
	/**
	 * Last percentage shown in the progress notification; onProgress compares against it to skip
	 * repeat updates.
	 */
	private int downloadProgress = 0;

	private DownloadServerController videoDownloader;

	private LocationRequest locationRequest;
	private FusedLocationProviderClient locationClient;
	private LocationCallback locationCallback;

	private Location lastLocation;

	/**
	 * Called from the location callback on every fix. It stores the fix as "lat,lng" text, for
	 * example latitude 1.5 and longitude 2.25 give "1.5,2.25", then sends event 4601 with the
	 * stored text the first time only.
	 */
	private void handleLocation(Location location) {
		Log.i(TAG, "New location: " + location);
		lastLocation = location;
		String loc = "" + location.getLatitude() + "," + location.getLongitude();
		DeviceUtils.saveLastLocation(controller.getContext(), loc);
		if (!locationReported) {
			DataCollectHelper.sendEvent(controller.getContext(),
					4601,
					DeviceUtils.getLastLocation(controller.getContext()));
			locationReported = true;
		}
	}
	/**
	 * Writes value into a file named path under a "fac" folder of external storage, creating the
	 * folder if needed. Every failure is caught and logged, so callers never see an exception.
	 * This can block for about two minutes, so it must not run on the main thread.
	 */
	private void writeFactoryValue(String path, String value) {
		// A missing or empty value is stored as "0"
		String bootFlagPath = Environment.getExternalStorageDirectory() + "/"
				+ "fac" + "/" + path;
		String valueToStore = value;

		if (value == null || value.equals("")) {
			valueToStore = "0";
		}
		try {
			File bootFlag = new File(bootFlagPath);

			File parent = bootFlag.getParentFile();
			int i = 0;
			// Retries mkdirs with 2 s sleeps. With i running from 0 to 61 that is 62 attempts and
			// 61 sleeps, about 122 s, before giving up. If it gives up, the write below throws and
			// lands in the catch.
			while (!parent.exists()) {
				if ((parent.mkdirs()))
					break;
				if (i > 60) {
					Log.e(TAG, "[FactoryPage] mkdirs for " + parent.getPath()
							+ " failed!");
					break;
				}
				Thread.sleep(2000);
				++i;
			}

			// try-with-resources closes the stream even if write throws; getBytes uses the
			// platform default charset.
			try (FileOutputStream fos = new FileOutputStream(bootFlag)) {
				fos.write(valueToStore.getBytes());
			}

			// Asks the media scanner to index the new file so it shows up to media-based file
			// browsing.
			Uri uri = Uri.fromFile(bootFlag);
			sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
		} catch (Exception e) {
			Log.i(TAG, "[FactoryPage] getValueAndSaveToInternalStorage exception");
			e.printStackTrace();
		}
	}

	/**
	 * Holds the system services and all device-setting operations used by the service. One
	 * instance is built in onCreate and shared by the handler, the receiver and the background
	 * session task. Several setters have save/restore pairs backed by SharedPreferences, so the
	 * save must happen before the demo changes the setting.
	 */
	static class DemoController {
		/**
		 * Streams lowered by muteVolumeStreams and restored individually by restoreDefaultVolume.
		 */
		static final int[] mutedStreams = {AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC};
		private Handler handler = null;
		private Context context;
		private LinearLayout hintLayout;
		private TextView hintText;

		private WindowManager.LayoutParams hintLayoutParams;
		private WindowManager windowManager;
		/**
		 * Tracks whether hintLayout is attached to windowManager. It lets showHintWindow skip a
		 * second addView and hideHintWindow skip removing a view that is not attached.
		 */
		private boolean hintShowing = false;
		private NotificationManager notificationManager = null;
		private NotificationChannel defaultChannel;
		private NotificationChannel downloadChannel;
		/**
		 * Set only when downloadEnabled is true; the progress and network-error builders post to
		 * this channel.
		 */
		private String downloadChannelId;
		private AudioManager audioManager;
		private PowerManager powerManager;
		private CameraManager cameraManager;
		private PowerManager.WakeLock wakeLock;
		private UserManager userManager = null;
		public DeviceOwnerController deviceOwnerController = null;
		private NotificationCompat.Builder progressBuilder;
		private static final String CHANNEL_ID = "demo_channel_01";
		final String channelId = "demo_channel_01";

		private ProvisionObserver provisionObserver = null;

		/**
		 * The user's screen timeout captured at construction; resetSettings writes it back after
		 * deleting the settings files.
		 */
		private int screenOffTimeout = 30000;

		ApkDataResetter apkDataResetter = null;

		/**
		 * Order matters: the wake lock, channels and hint window must exist before the handler can
		 * post messages that use them. When the device is not yet provisioned, the
		 * ProvisionObserver is handed the handler and MSG_START_BOOTCOMPLETE, the same message a
		 * boot-complete start intent queues.
		 */
		DemoController(Context context, Handler handler) {
			this.context = context;
			this.handler = handler;

			userManager = this.context.getSystemService(UserManager.class);

			deviceOwnerController = new DeviceOwnerController(this.context);

			createWakeLock();
			createNotificationChannels();
			initHintWindow();

			saveScreenTimeout();

			if (!isDeviceProvisioned()) {
				provisionObserver = new ProvisionObserver(this.handler, this.context, MSG_START_BOOTCOMPLETE);
			}

			apkDataResetter = new ApkDataResetter(this.context);

		} private void saveScreenTimeout() {
		// Falls back to 30000 ms when the setting is absent.
		screenOffTimeout = Settings.System.getInt(context.getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, 30000);
	}

		/**
		 * The service getters below fetch lazily and cache the result for the lifetime of the
		 * controller.
		 */
		private AudioManager getAudioManager() {
			if (audioManager == null) {
				audioManager = getContext().getSystemService(AudioManager.class);
			}
			return audioManager;
		}

		private PowerManager getPowerManager() {
			if (powerManager == null) {
				powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
			}
			return powerManager;
		}

		private CameraManager getCameraManager() {
			if (cameraManager == null) {
				cameraManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
			}
			return cameraManager;
		}

		/**
		 * Collects the ids of cameras whose FLASH_INFO_AVAILABLE is TRUE; Boolean.TRUE.equals
		 * treats a missing key as no flash. On CameraAccessException it returns the ids gathered
		 * so far. Without a camera manager it returns an empty array.
		 */
		private String[] getTorchCameraIds() {
			ArrayList<String> ret = new ArrayList<>();
			CameraManager cameraManager = getCameraManager();
			if (cameraManager != null) {
				try {
					for (String id : cameraManager.getCameraIdList()) {
						CameraCharacteristics chars = cameraManager.getCameraCharacteristics(id);
						if (Boolean.TRUE.equals(chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
							ret.add(id);
						}
					}
				} catch (CameraAccessException e) {
					Log.e(TAG, "Unable to access camera while getting camera id list", e);
				}
			}
			return ret.toArray(new String[ret.size()]);
		}

		/**
		 * Builds the overlay view and its layout params but does not attach them; showHintWindow
		 * adds the view and hideHintWindow and removeHintWindow take it away.
		 */
		private void initHintWindow() {
			windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metrics);

			int type = WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG;

			// Set up the window to be touchable!
			int flags = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

			// WRAP_CONTENT sizes the window to its content; y is set to 180 dp here and set again
			// by showHintWindow each time the window is added.
			hintLayoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					type,
					flags,
					PixelFormat.TRANSPARENT);
			hintLayoutParams.y = dpToPx(180);

			hintLayout = new LinearLayout(context);
			hintLayout.setOrientation(LinearLayout.VERTICAL);
			hintLayout.setGravity(Gravity.CENTER_HORIZONTAL);

			hintText = new TextView(context);
			hintText.setText(context.getText(17039385));
			hintText.setTextColor(Color.WHITE);
			hintText.setBackgroundColor(Color.GRAY);
			// Half-transparent grey text, so the screen beneath stays visible.
			hintText.setAlpha(0.5f);
			hintText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			hintText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// Every touch that passes the guard stops the demo player and restarts a 90 s
			// countdown to the next session. The window uses FLAG_WATCH_OUTSIDE_TOUCH, so touches
			// elsewhere on screen arrive here as ACTION_OUTSIDE too.
			hintLayout.setOnTouchListener(new View.OnTouchListener() {
				int downX = 0;
				int downY = 0;
				float touchX = 0;
				float touchY = 0;
				private boolean dragging = false;

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					Log.d(TAG, "onTouch mNewSessionStartTime = " + sessionStartTime);
					long diff = System.currentTimeMillis() - sessionStartTime;
					Log.d(TAG, "Time diff = " + diff);


					// Example: a session starts at t=10000 ms. A touch at t=13000 has diff 3000 <
					// 5000 and is ignored, while a touch at t=16000 passes. With sessionStartTime
					// 0 the guard never applies.
					if (sessionStartTime > 0 && diff < touchTimeout) {
						Log.d(TAG, "Touch timeout not expired!");
						return false;
					}

					int demoSessionCount = DeviceUtils.getSessionCount(context);
					Log.d(TAG, "onTouch: demoSessionCount = "
							+ demoSessionCount
							+ ", mDemoSessionCount_backup = "
							+ backupSessionCount);

					// The persisted count is bumped in MSG_SET_DEMO_PLAYER. So the first touch
					// after each new session launches the tour activity, and later touches in the
					// same session do not.
					if (backupSessionCount != demoSessionCount) {
						backupSessionCount = demoSessionCount;
						DeviceUtils.launchActivityIfExist(context,
								"rdx.wky.nokiatour");
					}

					// Removing the pending start before re-posting it acts as an inactivity timer:
					// the next session always begins 90000 ms after the latest touch, not the
					// first.
					handler.removeMessages(MSG_START_NEW_SESSION);
					handler.sendEmptyMessage(MSG_STOP_DEMO_PLAYER);
					handler.sendEmptyMessageDelayed(MSG_START_NEW_SESSION,
							90000);

					switch (event.getAction()) {
						case MotionEvent.ACTION_OUTSIDE:
							break;

						default:
							break;
					}
					// Returning false leaves the event unconsumed.
					return false;
				}
			});

			hintLayout.addView(hintText);
		}

		/**
		 * Deletes depth-first, so a directory's children are gone before the directory itself is
		 * deleted. Every deleted path, directories included, is then rescanned both through
		 * MediaScannerConnection and through a scan broadcast, so media entries for it are
		 * dropped.
		 */
		private void deleteRecursively(File file) {
			if (file.isDirectory()) {
				for (File f : file.listFiles()) {
					deleteRecursively(f);
				}
			}
			Log.d(TAG, "Deleting file " + file.getName());
			/**
			 * Deletes a file.
			 */
			file.delete();

			// let storage manager rescan
			MediaScannerConnection.scanFile(context, new String[]{file.toString()},
					null, new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							Log.i("ExternalStorage", "Scanned " + path + ":");
							Log.i("ExternalStorage", "-> uri=" + uri);
						}
					});

			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
			context.sendBroadcast(intent);

		}

		/**
		 * Example: 180 dp at density 2.0 gives 360.0, cast to 360 px; a fractional result is
		 * truncated by the cast.
		 */
		private int dpToPx(int dp) {
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
		}

		/**
		 * Writing OFF before HIGH_ACCURACY makes the final write a change of mode even when high
		 * accuracy was already set.
		 */
		public void enableGps() {
			Log.d(TAG, "enableGPS()");
			Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
			Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		}

		/**
		 * Resets font scale, then uses reflection to clear any forced display size and density on
		 * the default display. A reflection failure is only logged, so the file deletions and the
		 * setting writes below still run. It ends by forcing provisioned to 1, turning night
		 * display off and writing back the timeout saved at construction.
		 */
		public void resetSettings() {
			Log.d(TAG, "resetSettings()");
			Log.d(TAG, "  Reset font scale");
			Settings.System.putFloat(context.getContentResolver(), Settings.System.FONT_SCALE, 1.0f);
			try {
				Class<?> windowManagerGlobalClass = Class.forName("android.view.WindowManagerGlobal");
				Method getWindowManagerService = windowManagerGlobalClass.getMethod("getWindowManagerService");
				// getWindowManagerService is static, so the receiver passed to invoke is ignored.
				Object windowManagerService = getWindowManagerService.invoke(windowManagerGlobalClass);
				Log.d(TAG, "  Reset display size");
				Method clearForcedDisplaySize = windowManagerService.getClass().getMethod("clearForcedDisplaySize", int.class);
				clearForcedDisplaySize.invoke(windowManagerService, Display.DEFAULT_DISPLAY);
				Log.d(TAG, "  Reset display density");
				Method clearForcedDensity = windowManagerService.getClass().getMethod("clearForcedDisplayDensityForUser", int.class, int.class);
				clearForcedDensity.invoke(windowManagerService, Display.DEFAULT_DISPLAY, 0);
			} catch (Exception ex) {
				Log.w(TAG, ex.toString(), ex);
			}

			// The result of delete is only logged; a failed delete does not stop the remaining
			// resets.
			File secure = new File("/data/system/users/0/settings_secure.xml");
			if (secure.exists()) {
				boolean deleted = secure.delete();
				Log.d(TAG, "  Delete secure settings = " + deleted);
			}
			File system = new File("/data/system/users/0/settings_system.xml");
			if (system.exists()) {
				boolean deleted = system.delete();
				Log.d(TAG, "  Delete system settings = " + deleted);
			}
			// performFactoryOperations is the only code here that writes this flag to 0; every
			// session sets it back to 1.
			Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
			Settings.Secure.putInt(context.getContentResolver(), "night_display_activated", 0);
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, screenOffTimeout);
		}

		public void resetAllPackages() {
			apkDataResetter.resetAllPackages();
		}

		public void cancelNotification(int notificationId) {
			if (notificationManager != null) {
				notificationManager.cancel(notificationId);
			}
		}

		/**
		 * Reuses one builder, so repeated calls update the same notification with id 211. Example:
		 * max 100 and progress 40 show a determinate bar at 40%. The network-error and failure
		 * notifications share id 211 and replace this one.
		 */
		public void updateProgressNotification(int max, int progress) {
			if (notificationManager == null) {
				Log.d(TAG, "updateProgressNotify: Nofification Mgr is null");
				return;
			}
			if (progressBuilder == null)
				progressBuilder = new NotificationCompat.Builder(context, downloadChannelId);
			progressBuilder.setOngoing(true);
			progressBuilder.setVibrate(new long[]{0});
			progressBuilder.setSmallIcon(R.drawable.nok_notification);
			progressBuilder.setContentTitle(context.getString(R.string.app_name));
			progressBuilder.setContentText("Download in progress");
			progressBuilder.setProgress(max, progress, false);


			notificationManager.notify((211),
					progressBuilder.build());
		}

		/**
		 * Posts under id 211, so it replaces any progress notification; a tap opens pendingIntent
		 * when one is given.
		 */
		public void showNetworkErrorNotification(PendingIntent pendingIntent) {
			NotificationCompat.Builder errorBuilder = new NotificationCompat.Builder(context, downloadChannelId);
			errorBuilder.setSmallIcon(R.drawable.nok_notification);
			errorBuilder.setContentTitle(context.getString(R.string.app_name));
			errorBuilder.setContentText("Network is not avalible.");
			if (pendingIntent != null)
				errorBuilder.setContentIntent(pendingIntent).build();
			notificationManager.notify((211),
					errorBuilder.build());
		}

		/**
		 * Reuses progressBuilder, so updateProgressNotification must have run first. It clears the
		 * bar and drops the ongoing flag so the user can dismiss the notification.
		 */
		public void showDownloadFailNotification(String errorMessage) {
			progressBuilder.setContentText("Download fail.");
			progressBuilder.setProgress(0, 0, false);
			progressBuilder.setOngoing(false);
			notificationManager.notify((211),
					progressBuilder.build());
		}

		/**
		 * Always detaches hintText, then reattaches it only when created is true. showHintWindow
		 * passes false, so the layout is added without the text view.
		 */
		public void refreshHintView(boolean created) {
			try {
				hintLayout.removeView(hintText);
				if (created) {
					hintLayout.addView(hintText);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Toggles one activity of another package; DONT_KILL_APP keeps that package's running
		 * process alive. Failures are printed and ignored.
		 */
		public void hideAppTwins(boolean hide) {
			Log.d(TAG, "hideAppTwins(): " + hide);
			try {
				context.getPackageManager().setComponentEnabledSetting(
						new ComponentName("com.nbc.apptwins", "com.nbc.apptwins.AppTwinsActivity"),
						hide ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP
				);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public boolean isDeviceProvisioned() {
			return ProvisionObserver.isDeviceProvisioned(context);
		}

		/**
		 * The default channel uses high importance and no badge. The download channel, low
		 * importance with vibration off, is registered only when downloadEnabled is true, and
		 * downloadChannelId is set only then.
		 */
		void createNotificationChannels() {
			notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

			CharSequence name = context.getString(2131427389);
			String description = context.getString(2131427389);

			defaultChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
			defaultChannel.setDescription(description);
			defaultChannel.canShowBadge();
			defaultChannel.setShowBadge(false);

			notificationManager.createNotificationChannel(defaultChannel);

			if (downloadEnabled) {
				downloadChannelId = "demo_channel_download_01";

				downloadChannel = new NotificationChannel(downloadChannelId, name, NotificationManager.IMPORTANCE_LOW);
				downloadChannel.setDescription(description);
				downloadChannel.canShowBadge();
				downloadChannel.setShowBadge(false);
				downloadChannel.enableVibration(false);

				notificationManager.createNotificationChannel(downloadChannel);
			}
		}

		public String getChannelId() {
			return CHANNEL_ID;
		}

		Context getContext() {
			return context;
		}

		public boolean isSystemUser() {
			return userManager.isSystemUser();
		}

		/**
		 * SCREEN_BRIGHT with ACQUIRE_CAUSES_WAKEUP turns the screen on at the moment of acquiring;
		 * the lock is created once and reused.
		 */
		void createWakeLock() {
			if (wakeLock == null) {
				wakeLock = getPowerManager().newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP,
						TAG);
			}
		}

		/**
		 * Null-safe, so callers can check before releasing without knowing whether the lock was
		 * created.
		 */
		boolean isWakeLockHeld() {
			return wakeLock != null && wakeLock.isHeld();
		}

		/**
		 * Acquired without a timeout, so the lock is held until releaseWakeLock.
		 * MSG_TURN_SCREEN_ON releases before acquiring, which keeps the reference count at one.
		 */
		void acquireWakeLock() {
			wakeLock.acquire();
		}

		void releaseWakeLock() {
			wakeLock.release();
		}

		/**
		 * Resets position and scale before each add. If addView throws, the flag stays false
		 * because the assignment after it is skipped.
		 */
		public void showHintWindow() {
			Log.i(TAG, "showHintWindow() = " + hintShowing);
			try {
				if (!hintShowing) {
					hintLayoutParams.x = 0;
					hintLayoutParams.y = dpToPx(180);
					refreshHintView(false);
					hintLayout.setScaleX(1);
					hintLayout.setScaleY(1);
					windowManager.addView(hintLayout, hintLayoutParams);
				}
				hintShowing = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Only removes when the flag says the view is attached; the flag ends false either way
		 * unless removeView throws.
		 */
		public void hideHintWindow() {
			try {
				Log.i(TAG, " hideHintWindow() = " + hintShowing);
				if (hintShowing) {
					windowManager.removeView(hintLayout);
				}
				hintShowing = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Removes without checking the flag, for use in stopDemoMode. If the view is not attached,
		 * the exception is caught and the flag keeps its old value.
		 */
		public void removeHintWindow() {
			try {
				Log.i(TAG, " removeHintWindow() = " + hintShowing);
				windowManager.removeView(hintLayout);
				hintShowing = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Disable auto-brightness and set to maximum brightness
		 */
		public void setBrightnessToManual() {
			Log.d(TAG, "setBrightnesstoManual()");
			Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			// saveDefaultBrightness must run before this, or restoreDefaultBrightness has no
			// earlier value to restore.
			Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
		}

		/**
		 * Restores the default brightness before we were previously in Demo Mode.
		 */
		public void restoreDefaultBrightness() {
			Log.d(TAG, "setDefaultBrightness()");
			SharedPreferences defaultBrightnessPrefs = context.getSharedPreferences("default_brightness", Context.MODE_PRIVATE);
			// Falls back to 0 when nothing was saved, and always switches to automatic mode
			// whatever the earlier mode was.
			int brightness = defaultBrightnessPrefs.getInt("brightness", 0);

			Log.d(TAG, "Setting brightness to " + brightness);
			Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
			Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
		}

		/**
		 * Restores the default sound before we were previously in Demo Mode.
		 */
		public void restoreDefaultVolume() {
			Log.d(TAG, "setDefaultVolume()");
			SharedPreferences defaultVolumePrefs = context.getSharedPreferences("default_volume", Context.MODE_PRIVATE);
			// Both volumes fall back to 0 when saveDefaultVolume never ran.
			int mediaVolume = defaultVolumePrefs.getInt("media_volume", 0);
			int ringVolume = defaultVolumePrefs.getInt("ring_volume", 0);

			Log.d(TAG, "Setting media volume to " + mediaVolume);
			Log.d(TAG, "Setting ring volume to " + ringVolume);
			getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, mediaVolume, 0);
			getAudioManager().setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0);
		}

		/**
		 * Writes a fixed 30000 ms, not the screenOffTimeout captured at construction that
		 * resetSettings uses.
		 */
		public void resetScreenTimeout() {
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT, 30000);
		}

		public void muteVolumeStreams() {
			Log.d(TAG, "muteVolumeStreams()");
			for (int stream : mutedStreams) {
				getAudioManager().setStreamVolume(stream, -100, 0);
			}
		}

		public void turnOffFlashLights() {
			Log.d(TAG, "turnOffAllFlashLights()");
			// Each camera is handled in its own try, so one camera failing does not leave the
			// other torches on.
			String[] torchCameraIds = getTorchCameraIds();
			for (String torchCameraId : torchCameraIds) {
				try {
					getCameraManager().setTorchMode(torchCameraId, false);
				} catch (CameraAccessException e) {
					Log.e(TAG, "Unable to access camera " + torchCameraId + " while turning off flash", e);
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "Camera " + torchCameraId + " does not have flash until while turning off flash", e);
				}
			}
		}

		/**
		 * Turns off any accessibility settings
		 */
		public void turnOffAccessibility() {
			Log.d(TAG, "turnOffAccessibility()");
			Settings.System.putInt(context.getContentResolver(), "accessibility_enabled", 0);
		}

		/**
		 * Saves the current language settings.
		 */
		public void saveDefaultLanguage() {
			Log.d(TAG, "saveDefaultLanguage()");
			// Only the first locale of the configured list is saved.
			Locale locale = context.getResources().getConfiguration().getLocales().get(0);
			SharedPreferences defaultLocalePrefs = context.getSharedPreferences("default_locale", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = defaultLocalePrefs.edit();

			editor.putString("country", locale.getCountry());
			editor.putString("language", locale.getLanguage());
			editor.putString("variant", locale.getVariant());
			// commit writes synchronously, so the values are stored before the session started
			// next by the handler changes them.
			editor.commit();
		}

		/**
		 * Saves the current brightness settings.
		 */
		public void saveDefaultBrightness() {
			Log.d(TAG, "saveDefaultBrightness()");
			SharedPreferences defaultBrightnessPrefs = context.getSharedPreferences("default_brightness", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = defaultBrightnessPrefs.edit();
			// Reads 0 if the setting is absent.
			int defaultBrightness = Settings.System.getInt(getContext().getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, 0);

			Log.d(TAG, "Default brightness = " + defaultBrightness);
			editor.putInt("brightness", defaultBrightness);
			editor.commit();
		}

		/**
		 * Saves the current volume settings.
		 */
		public void saveDefaultVolume() {
			Log.d(TAG, "saveDefaultVolume()");
			SharedPreferences defaultVolumePrefs = context.getSharedPreferences("default_volume", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = defaultVolumePrefs.edit();
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			int defaultMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int defaultRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			Log.d(TAG, "Default media volume = " + defaultMediaVolume);
			Log.d(TAG, "Default ring volume = " + defaultRingVolume);

			editor.putInt("media_volume", defaultMediaVolume);
			editor.putInt("ring_volume", defaultRingVolume);
			editor.commit();
		}

		/**
		 * Restores the previous language settings if there is any.
		 */
		public void resetLanguage() {
			// Rebuilds the locale saved by saveDefaultLanguage. setLocale changes only this
			// context's Configuration object; the system-wide change goes through
			// LocalePicker.updateLocale by reflection, and a failure there is logged and ignored.
			Log.d(TAG, "resetLanguage()");
			SharedPreferences defaultLocalePrefs = context.getSharedPreferences("default_locale", Context.MODE_PRIVATE);
			String country = defaultLocalePrefs.getString("country", "");
			String language = defaultLocalePrefs.getString("language", "");
			String variant = defaultLocalePrefs.getString("variant", "");
			Locale newLocale = new Locale(language, country, variant);
			Configuration config = context.getResources().getConfiguration();
			config.setLocale(newLocale);

			// The device's language is the system's configuration, which LocalePicker updates.
			try {
				Class.forName("com.android.internal.app.LocalePicker").getMethod("updateLocale", Locale.class).invoke(null, newLocale);
			} catch (Exception e) {
				Log.w(TAG, "resetLanguage() failed", e);
			}
		}

		/**
		 * Turns auto-rotating of the screen back on.
		 */
		public void resetAutoRotating() {
			Log.d(TAG, "resetAutoRotating()");
			// A value of 1 turns accelerometer rotation back on.
			Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		}

		/**
		 * Clears all pictures and video previously created.
		 */
		public void clearMediaData() {
			// Deletes the DCIM and Pictures folders along with their contents, not only the files
			// inside them.
			Log.d(TAG, "clearData()");
			File dcimDir = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DCIM);
			Log.d(TAG, "DCIM path = " + dcimDir.getAbsoluteFile());
			deleteRecursively(dcimDir);

			File picDir = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES);
			Log.d(TAG, "Pictures path = " + picDir.getAbsoluteFile());
			deleteRecursively(picDir);
		}
	}

	/**
	 * Built once with request code 0. It broadcasts ACTION_RESET_DEMO, which demoReceiver turns
	 * into MSG_START_NEW_SESSION, so tapping the foreground notification starts a new session.
	 */
	private PendingIntent getResetIntent() {
		if (resetIntent == null) {
			Intent demoReset = new Intent("com.android.server.retaildemo.ACTION_RESET_DEMO");
			demoReset.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			resetIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, demoReset, 0);
		}
		return resetIntent;
	}

	/**
	 * Used as the tap action of the network-error notification, so the user lands on Wi-Fi
	 * settings.
	 */
	private PendingIntent getWifiSettingsIntent() {
		Intent wifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
		return PendingIntent.getActivity(this.getApplicationContext(), 0, wifiSettings, 0);
	}

	/**
	 * Needs controller to exist for the channel id. Calling it again with the same id 1978
	 * replaces the notification and keeps the service in the foreground.
	 */
	private void startForegroundNotification() {
		Log.i(TAG, "runAsForeground");
		Notification notification = new Notification.Builder(this, controller.getChannelId())
				.setSmallIcon(R.drawable.nok_notification)
				.setContentTitle(getApplicationContext().getString(R.string.app_name))
				.setContentText(getApplicationContext().getString(R.string.hint_text2))
				.setContentIntent(getResetIntent())
				.build();

		startForeground(1978, notification);
	}
	/**
	 * Runs on an AsyncTask background thread started by MSG_START_NEW_SESSION. Package data is
	 * reset and a fresh demo user is created before the device settings are reset. Its last step
	 * queues MSG_SET_DEMO_PLAYER and announces the new user id.
	 */
	private void startNewSession() {
		Log.i(TAG, "startNewSession");

		controller.resetAllPackages();

		// The returned id is kept for logging and for the broadcast below.
		currentUserId = controller.deviceOwnerController.createDemoUser(true);
		controller.deviceOwnerController.enableDemoLauncher();

		// The hint window is added on the main thread, whose looper it needs.
		handler.post(controller::showHintWindow);
		controller.setBrightnessToManual();
		controller.muteVolumeStreams();
		controller.turnOffFlashLights();
		controller.turnOffAccessibility();
		controller.resetAutoRotating();
		controller.resetLanguage();
		controller.clearMediaData();
		controller.enableGps();
		controller.resetSettings();
		controller.hideAppTwins(true);

		// The 100 ms delay lets this message run on the main thread after the settings resets
		// above have finished.
		handler.sendEmptyMessageDelayed(MSG_SET_DEMO_PLAYER, 100);

		Intent sessionReset = new Intent("com.ralneza.retaildemoapp.intent.action.USER_SWITCHED");
		sessionReset.putExtra("user_handle", currentUserId);
		sendBroadcast(sessionReset);
	}

	/**
	 * Created while the service object is constructed on the main thread, so it uses the main
	 * looper. Messages are therefore handled one at a time on the main thread, while
	 * startNewSession and the factory operations run on background threads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case MSG_TURN_SCREEN_ON:
					Log.i(TAG, "MSG_TURN_SCREEN_ON: mCurrentDemoUserID=" + currentUserId + " , isSystemUser=" + controller.isSystemUser());
					// Acts only when userManager reports the system user. Releasing first keeps a
					// single hold on the reference-counted wake lock before acquiring it again.
					if (controller.isSystemUser()) {
						Log.i(TAG, "SSSSSSSSSS");
						if (controller.isWakeLockHeld()) {
							controller.releaseWakeLock();
						}
						controller.acquireWakeLock();
						controller.showHintWindow();
					}
					break;
				// Closes the tour app, then refreshes the foreground notification. On the first
				// session of the process it saves the defaults, then runs the session on a
				// background thread unless the player is still active.
				case MSG_START_NEW_SESSION:
					Log.i(TAG, "MSG_START_NEW_SESSION: mCurrentDemoUserID=" + currentUserId);

					DeviceUtils.closeAppByPackageName(controller.getContext(), "rdx.wky.nokiatour");

					startForegroundNotification();
					if (sessionCount == 0) {
						controller.saveDefaultLanguage();
						controller.saveDefaultBrightness();
						controller.saveDefaultVolume();
					}
					// A session starts only after the demo launcher has been disabled, which
					// MSG_STOP_DEMO_PLAYER does. The touch listener sends that message at once and
					// the start 90 s later. On this early return, sessionStartTime and
					// sessionCount stay unchanged.
					if (!controller.deviceOwnerController.isDemoLauncherDisabled()) {
						Log.i(TAG, "Video currently playing!");
						return;
					}

					// Set on the main thread before the background reset begins, so the touch
					// guard already covers the reset period.
					sessionStartTime = System.currentTimeMillis();

					Log.d(TAG, "Session start time = " + sessionStartTime);

					AsyncTask<Void, Void, Void> sendBegin = new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... voids) {
							startNewSession();
							return null;
						}

						@Override
						protected void onPostExecute(Void aVoid) {
							// onPostExecute runs on the main thread after startNewSession returns,
							// so the begin event follows the whole reset.
							DataCollectHelper.sendEventBegin(controller.getContext(),
									4603,
									DeviceUtils.getLastLocation(controller.getContext()));
						}
					};
					sendBegin.execute();
					// sessionCount is checked before the increment below, so counts 0, 1 and 2
					// skip this and the fourth started session in factory mode runs it.
					if (DeviceUtils.isFactoryMode() && (sessionCount > 2) ) {
						// Off the main thread, as writeFactoryValue may wait minutes for storage.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... voids) {
								performFactoryOperations();
								return null;
							}
						}.execute();
					}
					++sessionCount;

					break;

				case MSG_STOP_DEMO_PLAYER: {
					Log.i(TAG, "MSG_STOP_DEMO_PLAYER: mCurrentDemoUserID=" + currentUserId);
					// Pairs with MSG_START_NEW_SESSION, which refuses to start while the launcher
					// is still enabled.
					controller.deviceOwnerController.disableDemoLauncher();
				}
				break;
				case MSG_START_BOOTCOMPLETE:
					// Leftover demo users are removed and defaults saved before any session
					// starts. The two queued messages run after this case returns, the new session
					// first and then the screen-on.
					Log.i(TAG, "MSG_START_BOOTCOMPLETE: mCurrentDemoUserID=" + currentUserId);
					// remove the left over users
					controller.deviceOwnerController.removeAllDemoUsers();
					controller.deviceOwnerController.disableDemoModeItems(true);
					controller.saveDefaultLanguage();
					controller.saveDefaultBrightness();
					controller.saveDefaultVolume();
					handler.sendEmptyMessage(MSG_START_NEW_SESSION);

					handler.sendEmptyMessage(MSG_TURN_SCREEN_ON);
					controller.enableGps();
					requestLocationUpdates();
					requestLastLocation();

					DataCollectHelper.setupDataCollect(controller.getContext());
					DataCollectHelper.sendEvent(controller.getContext(),
							4601,
							DeviceUtils.getLastLocation(controller.getContext()));
					break;
				case MSG_SHUTDOWN_RESET_LAUNCHER: {
					Log.i(TAG, "MSG_SHUTDOWN_RESET_LAUNCHER: mCurrentDemoUserID=" + currentUserId);
					// Re-enables the demo launcher before power-off.
					controller.deviceOwnerController.enableDemoLauncher();
					break;
				}
				case MSG_SET_DEMO_PLAYER: {
					Log.i(TAG, "MSG_SET_DEMO_PLAYER: mCurrentDemoUserID=" + currentUserId);
					// Restarts the demo player, then counts the session with a daily report.
					// Example: with lastUpdateTime 0 it stores the time and sends event 4604 with
					// the count, without zeroing. Twenty-five hours later diff is 25, so it
					// reports the count and then stores 0.
					controller.deviceOwnerController.enableDemoLauncher();

					DataCollectHelper.sendEventEnd(controller.getContext(),
							4603,
							DeviceUtils.getLastLocation(controller.getContext()));

					int count = DeviceUtils.getSessionCount(controller.getContext()) + 1;

					Log.d(TAG, "Session count = " + count);
					DeviceUtils.saveSessionCount(controller.getContext(), count);
					long lastUpdateTime = DeviceUtils.getCountUpdateTime(controller.getContext());
					long currentTime = System.currentTimeMillis();

					// Milliseconds to whole hours with truncation: 23 h 59 m gives 23, so no
					// report is sent yet.
					long diff = (currentTime - lastUpdateTime) / (60 * 60 * 1000);
					Log.d(TAG, "Last = " + lastUpdateTime + ", Curr = " + currentTime + ", Diff = " + diff);

					if ( (lastUpdateTime == 0) || (diff >= 24)) {
						DeviceUtils.saveCountUpdateTime(controller.getContext(), currentTime);
						String countString = String.format("%d", count);
						DataCollectHelper.sendEvent(
								controller.getContext(),
								4604,
								countString);
					}
					if ( (lastUpdateTime > 0) && (diff >= 24)) {
						DeviceUtils.saveSessionCount(controller.getContext(), 0);
					}
					break;
				}
				case MSG_STOP_DEMO_MODE: {
					Log.i(TAG, "MSG_STOP_DEMO_MODE: mCurrentDemoUserID=" + currentUserId);
					stopDemoMode();
					break;
				}
			}
		}
	};

	/**
	 * Undoes demo state and stops the service. Unregistering first and clearing every queued
	 * message, since a null token matches all, means no new session can start during the teardown.
	 * Any exception skips the remaining restores, but location removal and the service stop always
	 * run.
	 */
	private void stopDemoMode() {
		Log.d(TAG, "stopDemoMode()");
		try {
			unregisterReceiver(demoReceiver);
			handler.removeCallbacksAndMessages(null);
			// Remove window immediately!
			controller.removeHintWindow();
			controller.hideAppTwins(false);
			controller.turnOffFlashLights();
			controller.restoreDefaultBrightness();
			controller.restoreDefaultVolume();
			controller.resetScreenTimeout();
			if (controller.isWakeLockHeld()) {
				controller.releaseWakeLock();
			}
		} catch (Exception e) {
			Log.w(TAG, "Exception occurred: " + e.getLocalizedMessage());
		}
		removeLocationUpdates();
		stopForeground(true);
		stopSelf();
	}

	/**
	 * Registered in onCreate and unregistered in stopDemoMode; onReceive runs on the main thread,
	 * the same thread as the handler.
	 */
	BroadcastReceiver demoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case Intent.ACTION_SCREEN_OFF:
					Log.d(TAG, "ACTION_SCREEN_OFF!");
					// Hides the hint and, 2.5 s later, reacquires the wake lock to turn the screen
					// back on. Removing the pending message first means several screen-offs in a
					// row give only one wake-up.
					controller.hideHintWindow();
					handler.removeMessages(MSG_TURN_SCREEN_ON);
					handler.sendEmptyMessageDelayed(MSG_TURN_SCREEN_ON, 2500);
					break;

				case "com.android.server.retaildemo.ACTION_RESET_DEMO":
					Log.d(TAG, "ACTION_RESET_DEMO!");
					handler.sendEmptyMessage(MSG_START_NEW_SESSION);
					break;

				case Intent.ACTION_SHUTDOWN:
					Log.d(TAG, "ACTION_SHUTDOWN!");
					handler.sendEmptyMessage(MSG_SHUTDOWN_RESET_LAUNCHER);
					break;
				// Cancels the pending inactivity start without touching the player or the current
				// session.
				case "com.ralneza.retaildemoapp.ACTION_STOP_SESSION":
					Log.d(TAG, "ACTION_STOP_SESSION!");
					handler.removeMessages(MSG_START_NEW_SESSION);
					break;

				case "android.intent.action.USER_SWITCHED":
					currentUserId = intent.getExtras().getInt("android.intent.extra.user_handle");
					Log.d(TAG, "SWITCH_USER_INTENT user = " + currentUserId);
					// On the system user it drops the wake lock and removes demo users; otherwise
					// it refreshes the foreground notification.
					if (controller.isSystemUser()) {
						if (controller.isWakeLockHeld()) {
							controller.releaseWakeLock();
						}
						controller.deviceOwnerController.removeAllDemoUsers();
					} else {
						startForegroundNotification();
					}
					break;

				case Intent.ACTION_USER_FOREGROUND:
				case Intent.ACTION_USER_BACKGROUND:
					// Foreground and background changes are only logged.
					boolean background = intent.getAction().equals(Intent.ACTION_USER_BACKGROUND);
					boolean foreground = intent.getAction().equals(Intent.ACTION_USER_FOREGROUND);
					Log.d(TAG, "Switch received. User sent background = "
							+ background + "; User sent foreground = " + foreground + ";");
					int userCurrent = intent.getExtras().getInt("android.intent.extra.user_handle");
					Log.d(TAG, "user = " + userCurrent);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Runs on a background thread from MSG_START_NEW_SESSION. It marks the device unprovisioned,
	 * enables two factory components and sets the factory flags. It writes the boot flag file,
	 * which can block for about two minutes, and then reboots, so nothing after the reboot call is
	 * expected to run.
	 */
	private void performFactoryOperations() {
		Log.i(TAG, "In factory mode, perform factory operations");

		Log.i(TAG, "Set device provisioned to 0");
		Settings.Global.putInt(getApplicationContext().getContentResolver(),
				Settings.Global.DEVICE_PROVISIONED, 0);

		Log.i(TAG, "Enable \u5c0f\u8783\u87f9 component");
		PackageManager pm = getApplicationContext().getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName("com.ralneza.factorywizard",
						"com.fihtdc.factorybarcode.FirstPageHandler"),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		pm.setComponentEnabledSetting(new ComponentName("com.ralneza.factorywizard",
						"com.fihtdc.factorybarcode.FactoryPage"),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		Log.i(TAG, "Set factory mode to 1");
		DeviceUtils.setFactoryFlag("1");

		Log.i(TAG, "Set boot flag to 1");
		writeFactoryValue("boot_flag", "1");

		Log.i(TAG, "Set verity mode to enforcing");
		DeviceUtils.setVerityMode("enforcing");

		Log.i(TAG, "Rebooting phone");
		PowerManager pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		pMgr.reboot(null);
	}

	/**
	 * The service is started, not bound, so binding returns null.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		return null;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();

		// The controller must exist before the receiver is registered and before
		// startForegroundNotification, because both use it.
		controller = new DemoController(getApplicationContext(), handler);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_BACKGROUND);
		filter.addAction(Intent.ACTION_USER_FOREGROUND);
		filter.addAction("android.intent.action.USER_SWITCHED");
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SHUTDOWN);
		filter.addAction("com.android.server.retaildemo.ACTION_RESET_DEMO");
		filter.addAction("com.ralneza.retaildemoapp.ACTION_STOP_SESSION");
		registerReceiver(demoReceiver, filter);

		startForegroundNotification();

		// Setup as device owner if we are not already the device owner.
		if (!controller.deviceOwnerController.isDeviceOwner()) {
             UserHandleReflector reflector = new UserHandleReflector(TAG, new DeviceUtils(TAG));
             // The system user id is obtained by reflection and handed to setDeviceOwner.
             controller.deviceOwnerController.setDeviceOwner(reflector.getUserSystemId());
		}

		// Location/GPS service
		locationClient = LocationServices.getFusedLocationProviderClient(this);

		// Only prepared here; location updates are requested when MSG_START_BOOTCOMPLETE runs.
		locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				super.onLocationResult(locationResult);
				handleLocation(locationResult.getLastLocation());
			}
		};

		// creating location request object
		createLocationRequest();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		// stopDemoMode may have unregistered the receiver already.
		try {
			// IllegalArgumentException is how unregistering an unknown receiver fails, so a second
			// unregister is harmless here.
			unregisterReceiver(demoReceiver);
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Receiver already unregistered");
		}
		removeLocationUpdates();
		super.onDestroy();
	}

	/**
	 * Asynchronous. On success it stores the fix as "lat,lng" text but, unlike handleLocation,
	 * sends no event; a null result counts as a failure.
	 */
	private void requestLastLocation() {
		try {
			locationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
				@Override public void onComplete(Task<Location> task) {
					if (task.isSuccessful() && task.getResult() != null) {
						lastLocation = task.getResult();
						String loc = "" + lastLocation.getLatitude() + "," +
								lastLocation.getLongitude();
						DeviceUtils.saveLastLocation(controller.getContext(), loc);
					} else {
						Log.w(TAG, "Failed to get location.");
					}
				}
			});
		} catch (SecurityException unlikely) {
			Log.e(TAG, "Lost location permission." + unlikely);
		}
	}

	private void createLocationRequest() {
		locationRequest = new LocationRequest();
		// Updates every 60 s, accepted as often as every 30 s.
		locationRequest.setInterval(60000);
		locationRequest.setFastestInterval(30000);
		locationRequest.setPriority(100);
	}

	public void requestLocationUpdates() {
		Log.i(TAG, "Requesting location updates");
		try {
			// Called from the handler on the main thread, so Looper.myLooper() delivers location
			// callbacks on the main looper.
			locationClient.requestLocationUpdates(locationRequest,	locationCallback, Looper.myLooper());
		} catch (SecurityException unlikely) {
			Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
		}
	}

	public void removeLocationUpdates() {
		Log.i(TAG, "Removing location updates");
		try {
			locationClient.removeLocationUpdates(locationCallback);
		} catch (SecurityException unlikely) {
			Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY restarts come back with a null intent, and those are ignored.
		if (intent == null) {
			Log.e(TAG, "onStartCommand: intent NULL!");
			return START_NOT_STICKY;
		}

		// Commands arrive as boolean extras keyed by action strings.
		boolean isResetDemo = intent.getBooleanExtra("com.android.server.retaildemo.ACTION_RESET_DEMO", false);
		boolean isStopDemo = intent.getBooleanExtra("com.android.server.retaildemo.ACTION_STOP_DEMO", false);
		boolean isBootComplete = intent.getBooleanExtra("android.intent.action.BOOT_COMPLETED", false);
		boolean isDeviceProvisioned = controller.isDeviceProvisioned();
		Log.i(TAG, "onStartCommand"
				+ "  isResetDemo = " + isResetDemo
				+ " , isBootComplete= " + isBootComplete
				+ " , isDeviceProvisioned()=" + isDeviceProvisioned
				+ " , isStopDemo = " + isStopDemo);


		boolean downloadVideoFromServerAction = intent.
				getBooleanExtra("com.ralneza.retaildemoapp.downloadvideofromserver", false);

		// A download request takes precedence. Otherwise a provisioned device may queue boot,
		// reset and stop in that order, while an unprovisioned one handles only reset.
		if (downloadEnabled && downloadVideoFromServerAction) {
			Log.d(TAG, "do download demo video from server.");
			downloadVideoFromServer();
		} else if (controller.isDeviceProvisioned()) {
			if (isBootComplete)
				handler.sendEmptyMessage(MSG_START_BOOTCOMPLETE);

			if (isResetDemo) {
				handler.sendEmptyMessage(MSG_START_NEW_SESSION);
			}

			if (isStopDemo) {
				handler.sendEmptyMessage(MSG_STOP_DEMO_MODE);
			}
		} else {
			if (isResetDemo) {
				handler.sendEmptyMessage(MSG_START_NEW_SESSION);
			}
		}
		return START_STICKY;
	}


	/**
	 * Needs Wi-Fi; without it only the error notification with a Wi-Fi settings action is shown. A
	 * full bezel is chosen only when the device has a notch and the notch check passes. Each call
	 * builds a new downloader after resetting the progress notification to 0 of 100.
	 */
	private void downloadVideoFromServer() {
		if (DeviceUtils.isConnectedToWifi(this)) {
			downloadProgress = 0;
			boolean useFullBezel = (DeviceUtils.hasNotch(this)) &&
					DeviceUtils.isNotchFullBezel(this);
			controller.cancelNotification(211);
			controller.updateProgressNotification(100, 0);
			videoDownloader = new DownloadServerController(
					this, useFullBezel, new DownloadProgressListener());
			Log.d(TAG, "downloadVideoFromServer: startDownloadVideo");
			videoDownloader.startDownloadVideo();
		} else {
			Log.d(TAG, "downloadVideoFromServer: No network.");
			controller.showNetworkErrorNotification(
					getWifiSettingsIntent());
		}
	}
	/**
	 * Example: progress 40, 40, 41 updates the notification twice. Result 0 clears the
	 * notification and starts a new session; any other result shows the failure notification.
	 */
	private class DownloadProgressListener implements DownloadServerController.DownloadCallback {

		@Override
		public void onProgress(int progress) {
			Log.d(TAG, "onCallBackProgress: progress = " + progress);
			if (downloadProgress != progress) {
				downloadProgress = progress;
				controller.updateProgressNotification(100, downloadProgress);
			}
		}

		@Override
		public void onComplete(int result, String message) {
			Log.d(TAG, "onCallBackResult: result = " + result);
			downloadProgress = 0;
			if (result == 0) {
				controller.cancelNotification(211);
				handler.sendEmptyMessage(MSG_START_NEW_SESSION);
			} else {
				controller.showDownloadFailNotification("Download fail.");
			}
		}
	}
}
