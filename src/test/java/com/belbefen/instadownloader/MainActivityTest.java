/*
 * Checks the two pages of MainActivity and the History list. Before each test, data.json holds a
 * video entry whose file was never written and a real JPEG. showHistory starts the app, moves to
 * page 1 and waits for rows. The tests cover showing rows and dropping missing files, opening and
 * sharing a row, a reload that meets broken data.json, a file deleted while listed, and deletion
 * with confirmation.
 */
package com.belbefen.instadownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbefen.instadownloader.Helpers.Constants;
import com.belbefen.instadownloader.Helpers.Transform;
import com.belbefen.instadownloader.Media.MediaFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private File photo;

    @Before
    public void saveHistory() throws IOException {
        File folder = Files.createTempDirectory("saved").toFile();
        photo = AppHost.jpeg(new File(folder, "cat.jpg"));
        File gone = new File(folder, "gone.mp4");
        // The video entry comes first and its file is absent, so the list should hold only the
        // photo.
        new Transform(RuntimeEnvironment.getApplication()).toJSON(Arrays.asList(AppHost.entry(gone, "video/*"), AppHost.entry(photo, "image/*")));
    }

    /** Starts the app and shows the History page, as a swipe does. */
    private Activity showHistory() throws Exception {
        Activity activity = AppHost.start();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        // Waits for the reload to set an adapter and lay out at least one row.
        AppHost.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return activity;
    }

    /**
     * The first visible child is the photo once the missing video is dropped.
     */
    private static View row(Activity activity) {
        return ((ListView) activity.findViewById(R.id.listView)).getChildAt(0);
    }

    @Test
    public void downloadPageIsShownFirst() throws Exception {
        Activity activity = AppHost.start();
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(activity.findViewById(R.id.ed_url).isShown());
        assertTrue(activity.findViewById(R.id.paste).isShown());
        assertTrue(activity.findViewById(R.id.check).isShown());
    }

    @Test
    public void historyListsSavedFilesAndDropsTheMissing() throws Exception {
        Activity activity = showHistory();
        final View row = row(activity);
        assertEquals(photo.getPath(), ((TextView) row.findViewById(R.id.path)).getText().toString());
        // The thumbnail loads off the main thread, so the test polls for it.
        AppHost.waitFor(() -> ((ImageView) row.findViewById(R.id.pic)).getDrawable() != null);
        List<MediaFile> saved = new Transform(RuntimeEnvironment.getApplication()).toObject().getMediaList();
        // Reading the list rewrote data.json without the missing video.
        assertEquals(1, saved.size());
        assertEquals(photo.getPath(), saved.get(0).getFullPath());
    }

    @Test
    public void rowOpensAndSharesItsFile() throws Exception {
        Activity activity = showHistory();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        list.performItemClick(row(activity), 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(photo), view.getData());
        assertEquals("image/jpeg", view.getType());

        row(activity).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void rowStillOpensAfterAReloadThatFails() throws Exception {
        Activity activity = showHistory();
        // Broken data.json makes the next reload fail; Transform.toObject gives null for it, as
        // TransformTest shows.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), Constants.jsonFileName).toPath(), "{not json".getBytes());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Leaving page 1 and selecting it again triggers the reload.
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        // The serial executor runs this after the reload, which has then posted its result.
        AtomicBoolean reloaded = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> reloaded.set(true));
        AppHost.waitFor(reloaded::get);
        ((ListView) activity.findViewById(R.id.listView)).performItemClick(row(activity), 0, 0);
        assertEquals(Uri.fromFile(photo), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void aFileDeletedElsewhereDropsOutAsTheListScrollsToIt() throws Exception {
        List<MediaFile> entries = new ArrayList<>();
        // Eight real JPEGs, 0.jpg to 7.jpg, replace the @Before entries in data.json.
        for (int i = 0; i < 8; i++) {
            entries.add(AppHost.entry(AppHost.jpeg(new File(photo.getParentFile(), i + ".jpg")), "image/*"));
        }
        new Transform(RuntimeEnvironment.getApplication()).toJSON(entries);
        ListView list = (ListView) showHistory().findViewById(R.id.listView);
        // The last entry's file is deleted after the list is built, while the adapter still holds
        // it.
        new File(entries.get(7).getFullPath()).delete();
        // Twenty scrolls of 100 pixels, each followed by a looper idle, bring the last row into
        // view so it gets bound.
        for (int i = 0; i < 20; i++) {
            list.scrollListBy(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Binding the missing file's row drops it from the adapter and from data.json, leaving 7
        // entries with 6.jpg last.
        assertEquals(7, list.getAdapter().getCount());
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals(entries.get(6).getFullPath(), ((TextView) last.findViewById(R.id.path)).getText().toString());
        assertEquals(7, new Transform(RuntimeEnvironment.getApplication()).toObject().getMediaList().size());
    }

    @Test
    public void deleteAsksFirstThenDeletesFileAndEntry() throws Exception {
        Activity activity = showHistory();
        row(activity).findViewById(R.id.delete).performClick();
        // The negative button cancels: the file, the entry and the row all stay.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(photo.exists());
        assertEquals(1, new Transform(RuntimeEnvironment.getApplication()).toObject().getMediaList().size());
        assertEquals(1, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());

        row(activity).findViewById(R.id.delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // Confirming removes the file from disk, the entry from data.json and the row from the
        // adapter.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(photo.exists());
        assertTrue(new Transform(RuntimeEnvironment.getApplication()).toObject().getMediaList().isEmpty());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
    }
}
