/*
 * Launches the app, looks up the EXAMPLE post served from AppHost.posts and waits for the save
 * button to show. It then draws the whole window into a bitmap.
 */
package com.belbefen.instadownloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command, kept out of the test suite: the app started as a launcher starts it, a post
 * of the stand-in API looked up, and the screen written to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        AppHost.jpeg(new File(AppHost.posts, "EXAMPLE.jpg"));
        final Activity activity = AppHost.start();
        ((EditText) activity.findViewById(R.id.ed_url)).setText("https://www.instagram.com/p/EXAMPLE/");
        activity.findViewById(R.id.check).performClick();
        AppHost.waitFor(() -> activity.findViewById(R.id.savePhoto).getVisibility() == View.VISIBLE);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps full colour and alpha.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must already exist; the stream
        // closes even if compress fails.
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
