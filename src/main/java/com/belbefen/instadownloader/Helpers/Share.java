/*
 * Builds one ACTION_SEND intent that carries the file as a file Uri stream plus the text. It then
 * starts that intent either aimed at Constants.instaPackage or wrapped in a system chooser.
 */
package com.belbefen.instadownloader.Helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belbefen.instadownloader.R;

import java.io.File;

/**
 * Sends a saved file to another app.
 */
public class Share {
    /**
     * @param direct - true sends the file straight to the Instagram app, false through the chooser
     * @param text - text sent beside the file
     * @param type - MIME type of the file
     * @param path - full path of the file
     */
    public static void shareMedia(Activity activity, boolean direct, String text, String type, String path) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(type);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        share.putExtra(Intent.EXTRA_TEXT, text);
        if (direct) {
            share.setPackage(Constants.instaPackage);
            // No chooser is shown here; if no activity of that package handles the intent,
            // startActivity throws ActivityNotFoundException.
            activity.startActivity(share);
        } else {
            activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share)));
        }
    }
}
