/*
 * Shared Robolectric test helper. A static block serves a temp posts folder through InstagramApi
 * and puts its URL in the instadownloader.api system property. start launches the manifest's
 * launcher activity to resumed, and waitFor drains the main looper until a condition holds. jpeg
 * and entry make real images and data.json records.
 */
package com.belbefen.instadownloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belbefen.instadownloader.Media.MediaFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stubs.InstagramApi;

/**
 * Starts the stand-in API before Constants reads its address, starts the app as a launcher does,
 * and runs the main looper while the app's background work goes on.
 */
public final class AppHost {
    /** The folder that the stand-in API serves posts from. */
    public static final File posts;

    static {
        try {
            // Created once, at class initialisation; tests add post files to this folder rather
            // than replace it.
            posts = Files.createTempDirectory("posts").toFile();
            System.setProperty("instadownloader.api", new InstagramApi(posts).url());
        } catch (IOException e) {
            // A checked IOException cannot leave a static initialiser, so it is wrapped, and the
            // class then fails to load.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Writes a small real JPEG, such as a thumbnail or a saved photo. */
    public static File jpeg(File file) throws IOException {
        // An 8×8 all-black image; TYPE_INT_RGB has no alpha, which JPEG cannot store.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** A data.json entry for the file. */
    public static MediaFile entry(File file, String type) {
        MediaFile mediaFile = new MediaFile();
        mediaFile.setFullPath(file.getPath());
        mediaFile.setType(type);
        return mediaFile;
    }

    /** Builds the launcher activity that the manifest names, then creates, starts and resumes it. */
    public static Activity start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage gives null when no launcher activity is declared, which fails
        // here with NullPointerException.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Runs what setup posted to the main thread before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Fails once ten seconds pass without the condition; the 20 ms sleep lets background
            // threads progress between idles.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
