/*
 * Picks a demo video for this phone from the files in /data/misc/rdx/, copies it to
 * /storage/emulated/0/obb/retail_demo.mp4, and may then open RetailDemoPreloadActivity.
 * onStartCommand runs getExistingFiles and then preloadVideo on a background thread. preloadVideo
 * reads the notch setting and the source listing, and findMatchingFile picks a name by model,
 * device, locale and notch. checkFileVersion then refuses that pick when a file in the obb folder
 * already holds an equal or newer eight-digit version. The fields notchEnabled, fileNames,
 * existingFiles and matchedVersion carry state between these steps, so the steps rely on that call
 * order.
 */
package com.ralneza.retaildemoapp.deviceowner.main;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ralneza.retaildemoapp.PropertyReader;
import com.ralneza.retaildemoapp.R;
import com.ralneza.retaildemoapp.deviceowner.ProvisionObserver;
import com.ralneza.retaildemoapp.deviceowner.DeviceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A started, not bound, service; each start command begins one preload pass on a background
 * thread.
 */
public class RetailDemoPreloadService extends Service {

    private String videoPath = null;
    private static final String TAG = "RetailDemoPreloadService";
    /**
     * Names, not paths, of the regular files in /data/misc/rdx/; preloadVideo rebuilds this list
     * and then passes it to findMatchingFile.
     */
    private List<String> fileNames = null;
    private boolean rdxConfigFound = false;
    /**
     * True only when the device has a notch and DeviceUtils reports full bezel; when set, every
     * pattern in findMatchingFile expects "_bezel" just before the version digits.
     */
    private boolean notchEnabled = false;
    /**
     * Full path strings of the regular files in /storage/emulated/0/obb/, added by
     * getExistingFiles and read by checkFileVersion.
     */
    private List<String> existingFiles = new ArrayList<String>();
    /**
     * The eight digits captured by group 1 of the winning pattern; findMatchingFile writes it and
     * checkFileVersion compares existing files against it, so it must be set before that check.
     */
    private String matchedVersion = null;

    /**
     * Returns the name of the best-matching file, or null when nothing matches, an input is
     * missing, or checkFileVersion rejects the pick. Each name is tested against every pattern.
     * Patterns are anchored at the start of the name and require eight digits after the locale and
     * optional "_bezel" part, with nothing checked after those digits. Locale matches go to
     * matchedFile, and the plain model or model-and-device matches go to defaultMatchedFile, which
     * is used only when no locale match was found.
     */
    private String findMatchingFile(List<String> fileNames) {

        String matchedFile = null;
        String defaultMatchedFile = null;
        String defaultMatchedVersion = null;

        String matchFileRegex, matchFileDeviceRegex;
        String matchLangRegex, matchDefaultRegex;
        String matchLangDeviceRegex, matchDefaultDeviceRegex;
        String matchLangScriptRegex, matchLangScriptCountryRegex, matchLangScriptCountryDeviceRegex;
        String matchLangScriptDeviceRegex;
        String matchLangCountryRegex, matchLangCountryDeviceRegex;

        String model = getModelName();
        String device = getDeviceName();

        // Only the first locale in the configuration list is used; script and country can be empty
        // strings.
        Locale currentLocale = getResources().getConfiguration().getLocales().get(0);
        String language = currentLocale.getLanguage();
        String script = currentLocale.getScript();
        String country = currentLocale.getCountry();

        if (model == null) {
            Log.d(TAG, "NULL model name!");
            return null;
        }

        if (device == null) {
            Log.d(TAG, "NULL device name!");
            return null;
        }

        // An empty listing gives null before any pattern is built.
        if (fileNames == null || fileNames.size() == 0) {
            Log.d(TAG, "File listing NULL or empty!");
            return null;
        }

        Log.d(TAG, "Phone model = " + model + ", device name = " + device
                               + ", language = " + language + ", script = " + script + ", country = " + country);

        model = model.replace(" ", "_");

        // Example: model "Demo Phone", device "demo", locale en-US, no notch. This prefix is
        // "^Demo_Phone_Attract_Loop" and the default pattern is
        // "^Demo_Phone_Attract_Loop_(\d{8})". The language-country pattern is
        // "^Demo_Phone_Attract_Loop_en-US_(\d{8})", which finds
        // "Demo_Phone_Attract_Loop_en-US_12345678.mp4" and captures "12345678".
        matchFileRegex = "^" + model + "_" + "Attract_Loop";
        Log.d(TAG, "matchFileRegex = " + matchFileRegex);
        
        matchDefaultRegex =  matchFileRegex + "_(\\d{8})";
        if (notchEnabled) {
            matchDefaultRegex = matchFileRegex + "_bezel" + "_(\\d{8})";
        }
        Log.d(TAG, "matchDefaultRegex = " + matchDefaultRegex);

        matchLangRegex =  matchFileRegex + "_" + language + "_(\\d{8})";
        if (notchEnabled) {
            matchLangRegex = matchFileRegex + "_" + language + "_bezel" + "_(\\d{8})";
        }
        Log.d(TAG, "matchLangRegex = " + matchLangRegex);

        // Device variants insert the device name between the model and "Attract_Loop", e.g.
        // "^Demo_Phone_demo_Attract_Loop".
        matchFileDeviceRegex = "^" + model + "_" + device + "_" + "Attract_Loop";
        Log.d(TAG, "matchFileDeviceRegex = " + matchFileDeviceRegex);
        
        matchDefaultDeviceRegex =  matchFileDeviceRegex + "_(\\d{8})";
        if (notchEnabled) {
            matchDefaultDeviceRegex = matchFileDeviceRegex + "_bezel" + "_(\\d{8})";
        }
        Log.d(TAG, "matchDefaultDeviceRegex = " + matchDefaultDeviceRegex);

        matchLangDeviceRegex =  matchFileDeviceRegex + "_" + language + "_(\\d{8})";
        if (notchEnabled) {
            matchLangDeviceRegex = matchFileDeviceRegex + "_" + language + "_bezel" + "_(\\d{8})";
        }
        Log.d(TAG, "matchLangDeviceRegex = " + matchLangDeviceRegex);

        // When the locale has a script (e.g. zh-Hant-TW), the top tier covers
        // language-script-country and language-country names and the next tier covers
        // language-script names. Without a script, only language-country and language names are
        // tried.
        if (script != null && script.length() > 0) {
            matchLangScriptRegex =  matchFileRegex + "_" + language + "-" + script + "_(\\d{8})";
            if (notchEnabled) {
                matchLangScriptRegex =  matchFileRegex + "_" + language + "-" + script + "_bezel" + "_(\\d{8})";
            }
            Log.d(TAG, "matchLangScriptRegex = " + matchLangScriptRegex);

            matchLangCountryRegex =  matchFileRegex + "_" + language + "-" + country + "_(\\d{8})";
            if (notchEnabled) {
                matchLangCountryRegex =  matchFileRegex + "_" + language + "-" + country + "_bezel" + "_(\\d{8})";
            }
            Log.d(TAG, "matchLangCountryRegex = " + matchLangCountryRegex);

            matchLangScriptCountryRegex =  matchFileRegex + "_" + language + "-" + script + "-" + country + "_(\\d{8})";
            if (notchEnabled) {
                matchLangScriptCountryRegex =  matchFileRegex + "_" + language + "-" + script + "-" + country + "_bezel" + "_(\\d{8})";
            }
            Log.d(TAG, "matchLangScriptCountryRegex = " + matchLangScriptCountryRegex);

            matchLangScriptDeviceRegex =  matchFileDeviceRegex + "_" + language + "-" + script + "_(\\d{8})";
            if (notchEnabled) {
                matchLangScriptDeviceRegex =  matchFileDeviceRegex + "_" + language + "-" + script + "_bezel" + "_(\\d{8})";
            }
            Log.d(TAG, "matchLangScriptDeviceRegex = " + matchLangScriptDeviceRegex);

            matchLangScriptCountryDeviceRegex =  matchFileDeviceRegex + "_" + language + "-" + script + "-" + country + "_(\\d{8})";
            if (notchEnabled) {
                matchLangScriptCountryDeviceRegex =  matchFileDeviceRegex + "_" + language + "-" + script + "-" + country + "_bezel" + "_(\\d{8})";
            }
            Log.d(TAG, "matchLangScriptCountryDeviceRegex = " + matchLangScriptCountryDeviceRegex);

            // Flags persist over all files, so a more specific match is never replaced by a less specific one
            boolean langScriptCountryMatched = false;
            boolean langScriptMatched = false;

            // Every pattern is recompiled for each file name. Within one tier, a match on a later
            // file overwrites an earlier one, and File.listFiles gives no guaranteed order, so
            // which of two same-tier files wins depends on the listing.
            for (String fn : fileNames) {
                Pattern matchLangScriptCountryDevicePattern = Pattern.compile(matchLangScriptCountryDeviceRegex);
                Matcher matchLangScriptCountryDeviceMatcher = matchLangScriptCountryDevicePattern.matcher(fn);
                if (matchLangScriptCountryDeviceMatcher.find()) {
                    matchedVersion = matchLangScriptCountryDeviceMatcher.group(1);
                    matchedFile = fn;
                    langScriptCountryMatched = true;
                }

                Pattern matchLangCountryPattern = Pattern.compile(matchLangCountryRegex);
                Matcher matchLangCountryMatcher = matchLangCountryPattern.matcher(fn);
                if (matchLangCountryMatcher.find()) {
                    matchedVersion = matchLangCountryMatcher.group(1);
                    matchedFile = fn;
                    langScriptCountryMatched = true;
                }

                Pattern matchLangScriptCountryPattern = Pattern.compile(matchLangScriptCountryRegex);
                Matcher matchLangScriptCountryMatcher = matchLangScriptCountryPattern.matcher(fn);
                if (matchLangScriptCountryMatcher.find()) {
                    matchedVersion = matchLangScriptCountryMatcher.group(1);
                    matchedFile = fn;
                    langScriptCountryMatched = true;
                }

                Pattern matchLangScriptDevicePattern = Pattern.compile(matchLangScriptDeviceRegex);
                Matcher matchLangScriptDeviceMatcher = matchLangScriptDevicePattern.matcher(fn);
                // Script-only matches are blocked once any top-tier match has been seen, on this
                // file or on an earlier one.
                if (matchLangScriptDeviceMatcher.find() && !langScriptCountryMatched) {
                    matchedVersion = matchLangScriptDeviceMatcher.group(1);
                    matchedFile = fn;
                    langScriptMatched = true;
                }

                Pattern matchLangScriptPattern = Pattern.compile(matchLangScriptRegex);
                Matcher matchLangScriptMatcher = matchLangScriptPattern.matcher(fn);
                if (matchLangScriptMatcher.find() && !langScriptCountryMatched) {
                    matchedVersion = matchLangScriptMatcher.group(1);
                    matchedFile = fn;
                    langScriptMatched = true;
                }

                Pattern matchLangDevicePattern = Pattern.compile(matchLangDeviceRegex);
                Matcher matchLangDeviceMatcher = matchLangDevicePattern.matcher(fn);
                // Language-only names are taken only while neither flag is set, but they set no
                // flag themselves, so a later script or top-tier match still replaces them.
                if (matchLangDeviceMatcher.find() && !langScriptCountryMatched && !langScriptMatched) {
                    matchedVersion = matchLangDeviceMatcher.group(1);
                    matchedFile = fn;
                }

                Pattern matchLangPattern = Pattern.compile(matchLangRegex);
                Matcher matchLangMatcher = matchLangPattern.matcher(fn);
                if (matchLangMatcher.find() && !langScriptCountryMatched && !langScriptMatched) {
                    matchedVersion = matchLangMatcher.group(1);
                    matchedFile = fn;
                }

                Pattern matchDefaultDevicePattern = Pattern.compile(matchDefaultDeviceRegex);
                Matcher matchDefaultDeviceMatcher = matchDefaultDevicePattern.matcher(fn);
                // Default matches fill separate variables and never block or replace a locale
                // match; between the device default and the plain default, whichever file comes
                // last in the listing wins.
                if (matchDefaultDeviceMatcher.find()) {
                    defaultMatchedVersion = matchDefaultDeviceMatcher.group(1);
                    defaultMatchedFile = fn;
                }

                Pattern matchDefaultPattern = Pattern.compile(matchDefaultRegex);
                Matcher matchDefaultMatcher = matchDefaultPattern.matcher(fn);
                if (matchDefaultMatcher.find()) {
                    defaultMatchedVersion = matchDefaultMatcher.group(1);
                    defaultMatchedFile = fn;
                }

            }
        } else {
            matchLangCountryRegex =  matchFileRegex + "_" + language + "-" + country + "_(\\d{8})";
            if (notchEnabled) {
                matchLangCountryRegex =  matchFileRegex + "_" + language + "-" + country + "_bezel" + "_(\\d{8})";
            }
            Log.d(TAG, "matchLangCountryRegex = " + matchLangCountryRegex);

            matchLangCountryDeviceRegex =  matchFileDeviceRegex + "_" + language + "-" + country + "_(\\d{8})";
            if (notchEnabled) {
                matchLangCountryDeviceRegex =  matchFileDeviceRegex + "_" + language + "-" + country + "_bezel" + "_(\\d{8})";
            }
            Log.d(TAG, "matchLangCountryDeviceRegex = " + matchLangCountryDeviceRegex);

            // Same tiering without a script: language-country names, with or without the device,
            // beat plain language names.
            boolean langCountryMatched = false;

            for (String fn : fileNames) {
                Pattern matchLangCountryDevicePattern = Pattern.compile(matchLangCountryDeviceRegex);
                Matcher matchLangCountryDeviceMatcher = matchLangCountryDevicePattern.matcher(fn);
                if (matchLangCountryDeviceMatcher.find()) {
                    matchedVersion = matchLangCountryDeviceMatcher.group(1);
                    matchedFile = fn;
                    langCountryMatched = true;
                }

                Pattern matchLangCountryPattern = Pattern.compile(matchLangCountryRegex);
                Matcher matchLangCountryMatcher = matchLangCountryPattern.matcher(fn);
                if (matchLangCountryMatcher.find()) {
                    matchedVersion = matchLangCountryMatcher.group(1);
                    matchedFile = fn;
                    langCountryMatched = true;
                }

                Pattern matchLangDevicePattern = Pattern.compile(matchLangDeviceRegex);
                Matcher matchLangDeviceMatcher = matchLangDevicePattern.matcher(fn);
                if (matchLangDeviceMatcher.find() && !langCountryMatched) {
                    matchedVersion = matchLangDeviceMatcher.group(1);
                    matchedFile = fn;
                }

                Pattern matchLangPattern = Pattern.compile(matchLangRegex);
                Matcher matchLangMatcher = matchLangPattern.matcher(fn);
                if (matchLangMatcher.find() && !langCountryMatched) {
                    matchedVersion = matchLangMatcher.group(1);
                    matchedFile = fn;
                }

                Pattern matchDefaultDevicePattern = Pattern.compile(matchDefaultDeviceRegex);
                Matcher matchDefaultDeviceMatcher = matchDefaultDevicePattern.matcher(fn);
                if (matchDefaultDeviceMatcher.find()) {
                    defaultMatchedVersion = matchDefaultDeviceMatcher.group(1);
                    defaultMatchedFile = fn;
                }

                Pattern matchDefaultPattern = Pattern.compile(matchDefaultRegex);
                Matcher matchDefaultMatcher = matchDefaultPattern.matcher(fn);
                if (matchDefaultMatcher.find()) {
                    defaultMatchedVersion = matchDefaultMatcher.group(1);
                    defaultMatchedFile = fn;
                }
            }
        }

        // Falls back to the model-only default, device or plain, when no locale pattern matched.
        // matchedVersion takes the default's digits as well, so checkFileVersion compares against
        // the version of the file actually chosen.
        if (matchedFile == null) {
            matchedFile = defaultMatchedFile;
            matchedVersion = defaultMatchedVersion;
        }

        if (matchedFile == null) {
            return null;
        }

        Log.d(TAG, "Matched video = " + matchedFile + ", version = " + matchedVersion);

        // A match whose version is not newer than an already present file becomes null, so
        // preloadVideo copies nothing.
        if (!checkFileVersion(matchedFile)) {
            matchedFile = null;
        }

        return matchedFile;

    }

    /**
     * Sets notchEnabled, gathers the source listing, and copies the chosen video into place.
     * notchEnabled has to be set here before findMatchingFile runs, because the patterns are built
     * from it.
     */
    private void preloadVideo() {
        Log.d(TAG, "preloadVideo()");

        if (DeviceUtils.hasNotch(this)) {
            Log.d(TAG, "Phone has notch feature");
            if (DeviceUtils.isNotchFullBezel(this)) {
                Log.d(TAG, "Notch is enabled");
                notchEnabled = true;
            } else {
                Log.d(TAG, "Notch is disabled");
                notchEnabled = false;
            }
        } else {
            notchEnabled = false;
        }

        boolean fileFound = false;
        File downloadPath = new File("/data/misc/rdx/");
        // The listing is rebuilt on each call, so names from an earlier pass do not linger.
        fileNames = new ArrayList<>();

        // If the directory is missing or cannot be listed, fileFound stays false and nothing is
        // copied.
        if (downloadPath.isDirectory()) {
            File listAllFiles[] = downloadPath.listFiles();
            if (listAllFiles != null) {
                for (File currentFile : listAllFiles) {
                    // Only regular files are listed and subdirectories are skipped. rdx.cfg counts
                    // as well, so its presence alone makes fileFound true, though it lacks the
                    // "_Attract_Loop" part every pattern needs.
                    if (currentFile.isFile()) {
                        Log.d(TAG, "Data partition source file = " + currentFile.getName());
                        fileFound = true;
                        fileNames.add(currentFile.getName());
                        if (currentFile.getName().equalsIgnoreCase("rdx.cfg")) {
                            rdxConfigFound = true;
                        }
                    }
                }
            } else {
                Log.d(TAG, "No files in data partition directory!");
            }
        }

        if (fileFound) {
            String matchingFile = findMatchingFile(fileNames);
            if (matchingFile != null) {
                File sourceFile = new File("/data/misc/rdx/" + matchingFile);
                // The copy always lands under this one fixed name, replacing any earlier copy.
                File destFile = new File("/storage/emulated/0/obb/retail_demo.mp4");

                Log.d(TAG, "Source file exists = " + sourceFile.exists());
                Log.d(TAG, "Path of target file = " + destFile.exists());

                try {
                    copyFile(sourceFile, destFile);
                    // With ownerOnly set to false, read, execute and write are requested for every
                    // user, not only the owner.
                    destFile.setReadable(true, false);
                    destFile.setExecutable(true, false);
                    destFile.setWritable(true, false);
                    // A toast needs the main thread's looper.
                    new Handler(Looper.getMainLooper()).post(() ->
                            Toast.makeText(getApplicationContext(), R.string.rdx_precached_file, Toast.LENGTH_LONG).show());

                } catch (IOException e) {
                    e.printStackTrace();
                    // Drop what a failed copy left, so no partial video is played.
                    destFile.delete();
                }

            } else {
                Log.d(TAG, "No matching file in data partition!");
            }
        }

    }

    /**
     * Copies src to dst in 1024-byte chunks, creating the obb folder and an empty dst first when
     * they are missing. A null argument returns without error, and preloadVideo then goes on as if
     * the copy had succeeded. Opening dst with FileOutputStream truncates it, so a longer older
     * file leaves no tail behind.
     */
    private void copyFile(File src, File dst) throws IOException {
        if (src == null) {
            Log.d(TAG, "copy: NULL source file!");
            return;
        }

        if (dst == null) {
            Log.d(TAG, "copy: NULL destination file!");
            return;
        }
        File parentFolder = new File("/storage/emulated/0/obb/");
        if (!parentFolder.exists()) {
            Log.d(TAG, "Video folder /storage/emulated/0/obb/ does not exist, creating");
            parentFolder.mkdirs();
        }
        // Creating dst's own parent covers a destination that lies outside the obb folder.
        if (!dst.exists()) {
            Log.d(TAG, "Video path " + videoPath + " does not exist, creating");
            dst.getParentFile().mkdirs();
            dst.createNewFile();
        }
        // try-with-resources closes both streams even when read or write throws, and the
        // IOException then passes up to preloadVideo.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            Log.d(TAG, "Copying file...");
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, and the > 0 test stops the loop there.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            Log.d(TAG, "...done!");
        }
    }

    /**
     * Returns false when some existing obb path contains the match's name prefix and ends with a
     * version at least matchedVersion, and true otherwise, including when existingFiles is empty.
     * A plain name has no slash, so indexOf gives -1 and the cut starts at 0. The prefix keeps its
     * trailing underscore: "Demo_Phone_Attract_Loop_en_12345678.mp4" becomes
     * "Demo_Phone_Attract_Loop_en_". Both cuts assume eight digits followed by a four-character
     * extension such as ".mp4".
     */
    private boolean checkFileVersion(String fileName) {

        String existingFileVersionString = null;

        // Strip the "_yyyymmdd.mp4" suffix to compare against already downloaded files
        String strippedName = fileName.substring(fileName.indexOf("/") + 1, fileName.length() - 12);
        Log.d(TAG, "checkFileVersion: Matching file name = " + strippedName);

        for (String ef : existingFiles) {
            Log.d(TAG, "Existing file = " + ef);
            if (ef.contains(strippedName)) {
                Log.d(TAG, "Comparing existing file = " + ef);
                // Takes the eight characters before the four-character extension, e.g.
                // "..._00000005.mp4" gives "00000005"; a result that is not all digits would make
                // parseInt throw.
                existingFileVersionString = ef.substring(ef.length() - 12, ef.length() - 4);
                Log.d(TAG, "checkFileVersion: Existing file version = " + existingFileVersionString);

                // Eight digits never exceed 99999999, so parseInt cannot overflow an int. Example:
                // an existing version of 00000005 against a matched 00000003 gives 5 >= 3, so the
                // copy is skipped; an equal version is skipped too.
                if (existingFileVersionString != null && matchedVersion != null && Integer.parseInt(existingFileVersionString) >= Integer.parseInt(matchedVersion)) {
                    Log.d(TAG, "checkFileVersion: Existing file is newer or same version!");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads the system property and turns spaces into underscores, so "Demo Phone" becomes
     * "Demo_Phone" for use in the file-name patterns.
     */
    private String getModelName() {
        String modelName = PropertyReader.getProperty("ro.product.model");
        Log.d(TAG, "Model name = " + modelName);
        return modelName.replace(" ", "_");
    }

    /**
     * Same treatment as the model name, for the device property used in the device-specific
     * patterns.
     */
    private String getDeviceName() {
        String deviceName = PropertyReader.getProperty("ro.product.device");
        Log.d(TAG, "Device name = " + deviceName);
        return deviceName.replace(" ", "_");
    }

    /**
     * Stores full paths from File.toString, so the contains test in checkFileVersion runs against
     * the folder part as well as the name.
     */
    private void getExistingFiles() {
        Log.d(TAG, "getExistingFiles()");

        File downloadPath = new File("/storage/emulated/0/obb/");

        if (downloadPath.isDirectory()) {
            File listAllFiles[] = downloadPath.listFiles();
            if (listAllFiles != null) {
                for (File currentFile : listAllFiles) {
                    if (currentFile.isFile()) {
                        Log.d(TAG, "Existing downloaded file = " + currentFile.toString());
                        existingFiles.add(currentFile.toString());
                    }
                }
            } else {
                Log.d(TAG, "No files in download directory!");
            }
        }
    }

    /**
     * Binding is not supported, and a bind call throws; clients have to start the service instead.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The copy runs off the main thread, and the activity starts once it is done.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // existingFiles must be filled before preloadVideo, since checkFileVersion compares
                // against it.
                getExistingFiles();
                preloadVideo();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the main thread after the preload pass, whether or not a
                // file was copied. The activity opens only in factory mode or while the device is
                // not yet provisioned.
                if (DeviceUtils.isFactoryMode() ||
                        !ProvisionObserver.isDeviceProvisioned(getApplicationContext())) {
                    Intent startRemoteDemo = new Intent(getApplicationContext(), RetailDemoPreloadActivity.class);
                    // Starting an activity from a service context requires a new task.
                    startRemoteDemo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startRemoteDemo);
                }
            }
        }.execute();

        // If the process is killed, the system does not restart the service on its own.
        return START_NOT_STICKY;
    }
}
