/*
 * Drives the download page through its views: a post link typed or pasted and looked up with
 * Check, the photo or video saved under a name typed in the FileName dialog, share and repost, the
 * storage permission flow, and the offline case. Each test first writes post files into
 * AppHost.posts, grants storage permission and starts the app. Helpers click views, fill the
 * dialog and wait on the main looper for the thumbnail or the next toast. Results are read from
 * files under Constants.mediaPath, data.json through Transform, notifications and started intents.
 */
package com.belbefen.instadownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.belbefen.instadownloader.Fragments.FileName;
import com.belbefen.instadownloader.Helpers.Constants;
import com.belbefen.instadownloader.Helpers.Transform;
import com.belbefen.instadownloader.Media.MediaFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadFragmentTest {
    /**
     * The post code in each link matches the file names written in startWithPosts.
     */
    private static final String PHOTO = "https://www.instagram.com/p/PHOTO1/";
    private static final String VIDEO = "https://www.instagram.com/p/VIDEO1/";
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void startWithPosts() throws Exception {
        AppHost.jpeg(new File(AppHost.posts, "PHOTO1.jpg"));
        AppHost.jpeg(new File(AppHost.posts, "VIDEO1.jpg"));
        // Only VIDEO1 has an .mp4; checkShowsThumbnail expects the video save enabled for it and
        // not for PHOTO1.
        Files.write(new File(AppHost.posts, "VIDEO1.mp4").toPath(), new byte[3000]);
        // The saves write into Constants.mediaPath, so the folder is made before the app starts.
        new File(Constants.mediaPath).mkdirs();
        // Granted by default; the permission tests deny it again before acting.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = AppHost.start();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return activity.getString(id);
    }

    /** Types the link and presses Check, then waits for the thumbnail. */
    private void lookUp(String link) throws Exception {
        ((EditText) view(R.id.ed_url)).setText(link);
        view(R.id.check).performClick();
        // Waits on savePhoto becoming visible, which the lookup does once it completes.
        AppHost.waitFor(() -> view(R.id.savePhoto).getVisibility() == View.VISIBLE);
    }

    /** Presses the save button, then names the file. */
    private String save(int button, String name) throws Exception {
        view(button).performClick();
        return name(name);
    }

    /** Types the name into the file-name dialog, presses OK and waits for the toast. */
    private String name(String name) throws Exception {
        // The count is taken before OK, so the wait below ends on the toast this save shows and
        // not on an earlier one.
        int toasts = ShadowToast.shownToastCount();
        // Lets the dialog fragment's show transaction run, so that getLatestDialog returns this
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // The text is R.string.done on success or R.string.error on a failed download.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Answers the storage permission request that the last save made. */
    private void answer(int result) {
        // Robolectric records the request but does not answer it, so the test passes the last
        // request code with the chosen result.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{result});
    }

    /** The intent that the chooser offers, which the last share started. */
    private Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wrapped ACTION_SEND intent sits in the chooser's EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Checks the action, the MIME type and that the stream is the file Uri of the expected path,
     * then returns the intent for further checks.
     */
    private Intent sent(Intent intent, String type, File file) {
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(type, intent.getType());
        assertEquals(Uri.fromFile(file), intent.getParcelableExtra(Intent.EXTRA_STREAM));
        return intent;
    }

    @Test
    public void checkShowsThumbnailAndEnablesTheSaves() throws Exception {
        lookUp(PHOTO);
        assertNotNull(((ImageView) view(R.id.ivImage)).getDrawable());
        assertTrue(view(R.id.savePhoto).isEnabled());
        // A photo post leaves the video save disabled.
        assertFalse(view(R.id.saveVideo).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.share).getVisibility());

        // A second lookup in the same session sets the buttons again for the new post.
        lookUp(VIDEO);
        assertTrue(view(R.id.savePhoto).isEnabled());
        assertTrue(view(R.id.saveVideo).isEnabled());
    }

    @Test
    public void checkRefusesAnEmptyFieldOrAForeignLink() {
        // An empty field and a link on another host both give the invalid-url toast.
        for (String link : new String[]{"", "https://example.com/p/PHOTO1/"}) {
            ((EditText) view(R.id.ed_url)).setText(link);
            view(R.id.check).performClick();
            assertEquals(text(R.string.download_invalid_url), ShadowToast.getTextOfLatestToast());
        }
        // A lookup shows a dialog (see the paste test), so no dialog means no lookup started.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pasteFillsTheFieldAndLooksUpOrRefuses() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Clipboard text that is not a link is refused and leaves the field empty.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "not a link"));
        view(R.id.paste).performClick();
        assertEquals(text(R.string.download_invalid_url), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) view(R.id.ed_url)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog());

        clipboard.setPrimaryClip(ClipData.newPlainText("link", PHOTO));
        view(R.id.paste).performClick();
        assertEquals(PHOTO, ((EditText) view(R.id.ed_url)).getText().toString());
        AppHost.waitFor(() -> view(R.id.savePhoto).isEnabled());

        // A clip with an intent and no text: the field gets R.string.stub_url and a lookup runs,
        // shown by a dialog that closes when the lookup ends.
        clipboard.setPrimaryClip(ClipData.newIntent("no text", new Intent()));
        view(R.id.paste).performClick();
        assertEquals(text(R.string.stub_url), ((EditText) view(R.id.ed_url)).getText().toString());
        Dialog lookup = ShadowDialog.getLatestDialog();
        assertTrue(lookup.isShowing());
        AppHost.waitFor(() -> !lookup.isShowing());
    }

    @Test
    public void savePhotoWritesFileEntryAndNotification() throws Exception {
        lookUp(PHOTO);
        // Named cat, the photo lands at mediaPath + cat.jpg as a byte-for-byte copy of the served
        // file.
        assertEquals(text(R.string.done), save(R.id.savePhoto, "cat"));
        File saved = new File(Constants.mediaPath + "cat.jpg");
        assertArrayEquals(Files.readAllBytes(new File(AppHost.posts, "PHOTO1.jpg").toPath()), Files.readAllBytes(saved.toPath()));
        // The newest entry is the last one in data.json.
        List<MediaFile> entries = new Transform(app).toObject().getMediaList();
        assertEquals(saved.getPath(), entries.get(entries.size() - 1).getFullPath());
        assertEquals("image/*", entries.get(entries.size() - 1).getType());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(saved), open.getData());
        assertEquals("image/jpeg", open.getType());

        // An empty name still saves, under a generated name of word characters ending in .jpg.
        assertEquals(text(R.string.done), save(R.id.savePhoto, ""));
        entries = new Transform(app).toObject().getMediaList();
        String random = entries.get(entries.size() - 1).getFullPath();
        assertTrue(random, random.matches(".*/InstaDownloader/\\w+\\.jpg") && !random.equals(saved.getPath()));
    }

    @Test
    public void savePhotoStopsWhenThePermissionIsDenied() throws Exception {
        // Denying first makes the save click request the permission instead of opening the name
        // dialog.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        lookUp(PHOTO);
        view(R.id.savePhoto).performClick();
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(text(R.string.permission_not_granted), ShadowToast.getTextOfLatestToast());
        // The FileName dialog is looked up with its class name as tag; none means the save stopped
        // there.
        assertNull(activity.getFragmentManager().findFragmentByTag(FileName.class.getName()));
    }

    @Test
    public void savePhotoAsksForThePermissionThenReportsAFailedDownload() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // GONE1 is served for the lookup and deleted before the name is given, so the download
        // itself fails.
        AppHost.jpeg(new File(AppHost.posts, "GONE1.jpg"));
        lookUp("https://www.instagram.com/p/GONE1/");
        view(R.id.savePhoto).performClick();
        answer(PackageManager.PERMISSION_GRANTED);
        new File(AppHost.posts, "GONE1.jpg").delete();
        // A failed download ends with the error toast instead of done.
        assertEquals(text(R.string.error), name("gone"));
    }

    @Test
    public void shareSendsTheSavedFileOrAsksWhich() throws Exception {
        lookUp(VIDEO);
        view(R.id.share).performClick();
        // Sharing before any save gives download_file_first.
        assertEquals(text(R.string.download_file_first), ShadowToast.getTextOfLatestToast());

        save(R.id.savePhoto, "photo");
        view(R.id.share).performClick();
        // With one file saved, share goes straight to the chooser.
        sent(chosen(), "image/*", new File(Constants.mediaPath + "photo.jpg"));

        save(R.id.saveVideo, "clip");
        view(R.id.share).performClick();
        // With a photo and a video saved, share asks which one to send; item 1 is the video.
        AlertDialog which = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, which.getListView().getCount());
        which.getListView().performItemClick(null, 1, 1);
        which.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's work reach the main looper before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        sent(chosen(), "video/*", new File(Constants.mediaPath + "clip.mp4"));
    }

    @Test
    public void repostGoesStraightToInstagramWhenInstalled() throws Exception {
        lookUp(PHOTO);
        view(R.id.repost).performClick();
        assertEquals(text(R.string.download_file_first), ShadowToast.getTextOfLatestToast());
        save(R.id.savePhoto, "repost");

        view(R.id.repost).performClick();
        // Without Instagram installed, repost shows a toast and starts no activity.
        assertEquals(text(R.string.download_no_insta), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        PackageInfo instagram = new PackageInfo();
        instagram.packageName = Constants.instaPackage;
        instagram.applicationInfo = new ApplicationInfo();
        instagram.applicationInfo.packageName = Constants.instaPackage;
        // Registering a package under Constants.instaPackage is what makes repost send directly.
        shadowOf(app.getPackageManager()).installPackage(instagram);
        view(R.id.repost).performClick();
        Intent repost = sent(shadowOf(activity).getNextStartedActivity(), "image/*", new File(Constants.mediaPath + "repost.jpg"));
        // A direct send sets the package and skips the chooser.
        assertEquals(Constants.instaPackage, repost.getPackage());
    }

    @Test
    public void withoutNetworkTheButtonsDoNothing() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what NetworkCheck treats as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((EditText) view(R.id.ed_url)).setText("");
        view(R.id.check).performClick();
        view(R.id.paste).performClick();
        // Not even the invalid-url toast appears, so the network check comes before the link
        // check.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
