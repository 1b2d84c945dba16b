/*
 * Builds a URL from the persist.sys.rdx.server property and the model's file name, then streams
 * the response body into a fixed file on shared storage from a thread of its own. Every callback,
 * progress or result, is posted through mainHandler, so the callback object is only called on the
 * main thread, and complete is the single way a result leaves. A missing server gives result 1, a
 * non-200 status gives that status, and any exception gives -1.
 */
package com.ralneza.retaildemoapp.deviceowner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralneza.retaildemoapp.PropertyReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads this model's attract-loop video from the demo-video server named by the system
 * property persist.sys.rdx.server into the file the demo player plays. The transfer runs on a
 * thread of its own; progress (0..100) and the result (0 = success) come back on the main looper.
 */
public class DownloadServerController {
    private static final String TAG = "DownloadServerController";

    /**
     * Progress values are whole percents, posted only when they change; onComplete comes once per
     * startDownloadVideo call.
     */
    public interface DownloadCallback {
        void onProgress(int progress);

        void onComplete(int result, String message);
    }

    private final boolean useFullBezel;
    private final DownloadCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DownloadServerController(Context context, boolean useFullBezel, DownloadCallback callback) {
        this.useFullBezel = useFullBezel;
        this.callback = callback;
    }

    public void startDownloadVideo() {
        String server = PropertyReader.getProperty("persist.sys.rdx.server");
        if (server.isEmpty()) {
            complete(1, "No download server set (persist.sys.rdx.server)");
            return;
        }
        // For a model name M this gives M_Attract_Loop.mp4, or M_Attract_Loop_bezel.mp4 when
        // useFullBezel is set.
        String fileName = DeviceUtils.getModelName() + "_Attract_Loop" + (useFullBezel ? "_bezel" : "") + ".mp4";
        String url = server + (server.endsWith("/") ? "" : "/") + fileName;
        // Network I/O may not run on the Android main thread, so the transfer gets a named thread
        // and this method returns at once.
        new Thread(() -> download(url), TAG).start();
    }

    private void download(String url) {
        Log.d(TAG, "Downloading " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                complete(status, "HTTP " + status + " for " + url);
                return;
            }
            // The destination does not depend on the file name, and FileOutputStream truncates it,
            // so a successful download replaces the previous video.
            File dest = new File("/storage/emulated/0/obb/retail_demo.mp4");
            dest.getParentFile().mkdirs();
            // This is -1 when the server sends no length; progress then stays 0 until the final
            // 100.
            long total = connection.getContentLengthLong();
            long done = 0;
            int lastProgress = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                    done += len;
                    // For example, 4096 bytes done of 8192 gives 50; multiplying before dividing
                    // keeps the percent whole in long arithmetic.
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        mainHandler.post(() -> callback.onProgress(progress));
                    }
                }
            }
            // Makes sure the caller sees 100, for example when the length was unknown and every
            // step reported 0.
            if (lastProgress != 100) {
                mainHandler.post(() -> callback.onProgress(100));
            }
            complete(0, "Downloaded " + url);
        } catch (Exception e) {
            Log.w(TAG, "Download failed: " + url, e);
            complete(-1, "Download failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void complete(int result, String message) {
        Log.d(TAG, "onComplete " + result + ": " + message);
        // The log line comes from the calling thread, and the callback runs later on the main
        // looper.
        mainHandler.post(() -> callback.onComplete(result, message));
    }
}
