/*
 * Tests Transform's round trip between a list of MediaFile and data.json in the app's files
 * folder. Written entries read back in order with their path and type. Entries whose files no
 * longer exist are dropped on read, and the pruned list is saved. Unparseable content gives null.
 * Each step builds a new Transform over the Robolectric application context.
 */
package com.belbefen.instadownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belbefen.instadownloader.Helpers.Constants;
import com.belbefen.instadownloader.Helpers.Transform;
import com.belbefen.instadownloader.Media.MediaFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TransformTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void writesDataJsonAndReadsItBack() throws IOException {
        // With no data.json written in this test, toObject is expected to give an empty list
        // rather than null.
        assertTrue(new Transform(context).toObject().getMediaList().isEmpty());
        // Real temp files are created so that both entries pass the missing-file check on read.
        File photo = File.createTempFile("cat", ".jpg");
        File video = File.createTempFile("clip", ".mp4");
        new Transform(context).toJSON(Arrays.asList(AppHost.entry(photo, "image/*"), AppHost.entry(video, "video/*")));

        MediaFiles read = new Transform(context).toObject();
        assertEquals(2, read.getMediaList().size());
        assertEquals(photo.getPath(), read.getMediaList().get(0).getFullPath());
        assertEquals("image/*", read.getMediaList().get(0).getType());
        assertEquals(video.getPath(), read.getMediaList().get(1).getFullPath());
        assertEquals("video/*", read.getMediaList().get(1).getType());
    }

    @Test
    public void entriesWhoseFilesAreGoneAreDroppedForGood() throws IOException {
        File kept = File.createTempFile("kept", ".jpg");
        File gone = new File(kept.getParent(), "gone.jpg");
        File goneToo = new File(kept.getParent(), "goneToo.mp4");
        new Transform(context).toJSON(Arrays.asList(
                AppHost.entry(gone, "image/*"), AppHost.entry(kept, "image/*"), AppHost.entry(goneToo, "video/*")));

        // Only kept exists, so gone and goneToo are dropped on this read.
        assertEquals(1, new Transform(context).toObject().getMediaList().size());
        // data.json was rewritten: a file that reappears under a dropped path is not listed again.
        assertTrue(gone.createNewFile());
        MediaFiles read = new Transform(context).toObject();
        assertEquals(1, read.getMediaList().size());
        assertEquals(kept.getPath(), read.getMediaList().get(0).getFullPath());
        // Removes the recreated file so that later tests using the temp folder do not find it.
        gone.delete();
    }

    @Test
    public void aFileThatCannotBeParsedGivesNull() throws IOException {
        // Transform reads Constants.jsonFileName inside the app's files folder, and that file is
        // overwritten here with broken JSON.
        Files.write(new File(context.getFilesDir(), Constants.jsonFileName).toPath(), "{not json".getBytes());
        assertNull(new Transform(context).toObject());
    }
}
