/*
 * Builds a diagnostic log file in the app's private files directory and offers it for sharing.
 * logFile writes a short header with the device and app version, then runs logcat to dump the
 * current log buffer to that path. It logs failures instead of throwing them.
 * shareLogCatByRelevantPreferredApp exposes the file through a FileProvider content URI. It then
 * starts either a chooser built from two prepared send intents or, when the availability check
 * fails, the mail intent on its own.
 */
package com.quatatra.dafyomi.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Print the LogCat to file and share that
 */
public class LogUtils {

    private static final String TAG = LogUtils.class.getSimpleName();

    /**
     * Returns null only if an exception occurs before the File object is built. After that point
     * the File is returned even when writing the header or running logcat failed.
     */
    public static File logFile(Context context) {
        File logCatOutputFile = null;
        try {
            File appFilesDir = context.getFilesDir();
            File logDirectory = new File(appFilesDir, "log");
            if (!logDirectory.exists()) {
                logDirectory.mkdirs();
            }

            logCatOutputFile = new File(logDirectory, "dafYomi.log");
            // An existing file is deleted here, and the FileWriter below creates it again, so both
            // branches leave an empty file to write into.
            if (logCatOutputFile.exists()) {
                logCatOutputFile.delete();
            } else {
                logCatOutputFile.createNewFile();
            }

            FileWriter fw = new FileWriter(logCatOutputFile);
            fw.append("Device:");
            fw.append('\n');
            fw.append(Build.MANUFACTURER)
                    .append(" ").append(Build.BRAND).append(" ").append(Build.MODEL);
            fw.append('\n');
            fw.append("App Version:").append('\n');
            fw.append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            fw.append('\n');

            fw.flush();
            // The writer is closed before the external process starts, so this method holds no
            // open handle on the file while logcat writes to it.
            fw.close();

            String command = "logcat -d -f" + logCatOutputFile.getAbsolutePath();

            Log.d(TAG, "About to execute log print to file");

            // waitFor blocks the calling thread until the dump process exits, so the file is
            // complete before it is returned.
            Runtime.getRuntime().exec(command).waitFor();
        } catch (Exception e) {
            Log.e(TAG, "Could not generate log file due to " + e);
        }
        return logCatOutputFile;
    }

    public static void shareLogCatByRelevantPreferredApp(Context context) {
        try {
            // The URI is built from this file path, and it must sit under a directory exposed by
            // the app's FileProvider configuration.
            if (logFile(context) != null) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                // The authority is the package name plus a fixed suffix, and it has to match the
                // provider the app declares. The content URI lets the receiving app read the file
                // without needing file-path access.
                Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", logFile(context));

                if (ShareUtils.isWhatsappAvailable(context)) {
                    Log.d(TAG, "Whatsapp is available so allow to share log via either Gmail or that");
                    List<Intent> chooseIntents = new ArrayList<>();
                    chooseIntents.add(gmailIntentToShareWith(uri));
                    chooseIntents.add(whatsappIntentToShareWith(uri));

                    // The first intent, the mail one, becomes the chooser's main target. The
                    // remaining intent is passed as an extra initial intent, so the chooser offers
                    // both apps.
                    Intent chooser = Intent.createChooser(chooseIntents.remove(0), "Select app to share");
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, chooseIntents.toArray(new Parcelable[chooseIntents.size()]));

                    context.startActivity(chooser);
                } else {
                    Log.d(TAG, "Whatsapp is not available to share log via gmail");
                    context.startActivity(gmailIntentToShareWith(uri));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not share app log by user selected app due to: " + e);
        }
    }

    private static Intent gmailIntentToShareWith(Uri uri) {
        Intent chooseEmailIntent = new Intent(Intent.ACTION_SEND);

        // Pinning the package sends the file straight to one mail app instead of every app that
        // handles ACTION_SEND.
        chooseEmailIntent.setPackage("com.google.android.gm");
        chooseEmailIntent.putExtra(Intent.EXTRA_STREAM, uri); // Log file
        chooseEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        chooseEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "Daf Yomi log");
        chooseEmailIntent.putExtra(Intent.EXTRA_TEXT, "Log from my device " + Build.MANUFACTURER + " "
                + Build.BRAND + " " + Build.MODEL);
        // The read grant lets the target app open the content URI.
        chooseEmailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooseEmailIntent.setType("text/plain");

        return chooseEmailIntent;
    }

    private static Intent whatsappIntentToShareWith(Uri uri) {
        Intent chooseWhatsappIntent = new Intent(Intent.ACTION_SEND);

        chooseWhatsappIntent.setPackage("com.whatsapp");
        chooseWhatsappIntent.putExtra(Intent.EXTRA_STREAM, uri); // Log file
        chooseWhatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooseWhatsappIntent.setType("text/plain");

        return chooseWhatsappIntent;
    }
}
