package com.quatatra.dafyomi.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.quatatra.dafyomi.R;

/**
 * Opens the system share chooser for a file (by content URI) or a link.
 */
public class ShareUtils {

    /**
     * @param contentUri content URI of the file, readable by the app chosen to share with
     * @param mimeType   type of the shared file, e.g. "video/mp4"
     */
    public static void shareContentByUri(Context context, String subject, Uri contentUri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        // Without this grant the app picked in the chooser could not open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_via)));
    }

    public static void shareContentByUrl(Context context, String subject, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A link goes as plain text in EXTRA_TEXT, not as a stream, so no URI permission is
        // needed.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_via)));
    }

    /**
     * @return true when WhatsApp is installed on the device
     */
    public static boolean isWhatsappAvailable(Context context) {
        try {
            // Flags 0 is enough because only whether the package exists matters;
            // NameNotFoundException means it is not installed.
            context.getPackageManager().getPackageInfo("com.whatsapp", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
