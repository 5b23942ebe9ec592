/*
 * Fetches data for a pasted or typed post link, shows its preview, lets the user save the image or
 * the video, and shares or reposts the saved file. The paste and check clicks clear the old state
 * through resetStrings, then run Parsing: on a background thread it calls parseEmbed and then
 * parseMedia to fill mediaID, thumbURL and videoURL, and on the UI thread it loads the preview and
 * enables the save buttons. A save click sets type, ext and downloadURL, then loadDialog shows the
 * FileName dialog, asking for storage permission first on Android 6 and later.
 * downLoadFragmentTask reads those fields, hands them to Download and records the saved name that
 * share and repost use.
 */
package com.belbefen.instadownloader.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.belbefen.instadownloader.Helpers.Constants;
import com.belbefen.instadownloader.Helpers.Download;
import com.belbefen.instadownloader.Helpers.NetworkCheck;
import com.belbefen.instadownloader.Helpers.RandomNameGen;
import com.belbefen.instadownloader.Helpers.Share;
import com.belbefen.instadownloader.Helpers.Transform;
import com.belbefen.instadownloader.Media.MediaFiles;
import com.belbefen.instadownloader.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.net.URL;

/**
 * First fragment. Used to parse each URL for specific type.
 * Also for repost, share content and save photo or video
 */
public class DownloadFragment extends Fragment implements View.OnClickListener{
    /**
     * Request code sent with the storage permission request and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Set by downLoadFragmentTask; when both are true, share and repost open showDialog so the
     * user picks which file to send.
     */
    private boolean loadedImage;
    private boolean loadedVideo;
    private Activity mActivity;
    /**
     * Shared by Parsing and onPause; each place that dismisses it also sets it to null, so a later
     * check finds nothing to dismiss.
     */
    private ProgressDialog prDialog;
    /**
     * Filled by parseEmbed/parseMedia on the AsyncTask thread and read on the UI thread after
     * onPostExecute.
     */
    private String thumbURL, videoURL, mediaID, imagePath, videoPath, downloadURL, type, ext;
    //views
    private EditText ed_url;
    private ImageView ivImage;
    private Button savePhoto, saveVideo, repost;
    private ImageButton share;
    /**
     * Loaded from the saved JSON in onCreateView and passed to each Download.
     */
    private MediaFiles mediaFiles;
    /**
     * Passed to Share.shareMedia: true for repost, false for plain share. It also decides how
     * mediaChoiceListener shares.
     */
    private boolean direct;
    /**
     * Name, with extension, of the last file saved; null means nothing is saved yet, and share and
     * repost then only show a toast.
     */
    private String fileName;
    private NetworkCheck networkCheck;
    /**
     * Ad unit identifier given to each InterstitialAd built before a save.
     */
    private static final String AdId = "ca-app-pub-0000000000000000/0000000000";
    /**
     * A new ad is built on each save click, handed to Download, and set to null in onDestroy.
     */
    private InterstitialAd interstitial;
    //Instantiate the mediaChoiceListener
    private final DialogInterface.OnClickListener mediaChoiceListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The checked row of the single-choice list decides, on OK, whether the image or the
            // video is sent.
            ListView lv = ((AlertDialog) dialog).getListView();
            // Taps on list rows arrive with which set to the row index, which matches no case, so
            // they only move the check mark.
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.cancel();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                        // Row 0 is the image; the paths join Constants.mediaPath with the names
                        // kept by downLoadFragmentTask.
                        if (lv.getCheckedItemPosition() == 0) {
                            Share.shareMedia(mActivity, direct, ed_url.getText().toString(), "image/*",
                                    Constants.mediaPath + imagePath);
                        } else {
                            Share.shareMedia(mActivity, direct, ed_url.getText().toString(), "video/*",
                                    Constants.mediaPath + videoPath);
                        }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.download_layout, container, false);
        // onAttach runs before onCreateView, so mActivity is already set when Transform gets it.
        mediaFiles = (new Transform(mActivity)).toObject();
        initViews(v);
        networkCheck=new NetworkCheck(mActivity);
        return v;
    }

    /**
     * Init views here
     */
    private void initViews(View v){
        ed_url = (EditText)v.findViewById(R.id.ed_url);
        ivImage = (ImageView)v.findViewById(R.id.ivImage);
        share = (ImageButton)v.findViewById(R.id.share);
        Button paste = (Button)v.findViewById(R.id.paste);
        Button check = (Button)v.findViewById(R.id.check);
        repost = (Button)v.findViewById(R.id.repost);
        savePhoto = (Button)v.findViewById(R.id.savePhoto);
        saveVideo = (Button)v.findViewById(R.id.saveVideo);
        ivImage.setOnClickListener(this);
        paste.setOnClickListener(this);
        repost.setOnClickListener(this);
        share.setOnClickListener(this);
        savePhoto.setOnClickListener(this);
        saveVideo.setOnClickListener(this);
        check.setOnClickListener(this);
    }

    /**
     * Clean variables before new download;
     */
    private void resetStrings() {
        // type, ext and downloadURL are not cleared here; every save click sets them again before
        // a download uses them.
        thumbURL = null;
        videoURL = null;
        mediaID = null;
        imagePath = null;
        videoPath = null;
        fileName = null;
        savePhoto.setEnabled(false);
        saveVideo.setEnabled(false);
        ivImage.setVisibility(View.GONE);
        savePhoto.setVisibility(View.GONE);
        saveVideo.setVisibility(View.GONE);
        loadedVideo = false;
        loadedImage = false;
        direct = false;
    }

    @Override
    public void onClick(View v) {
        // With no network, every button in this handler does nothing and shows no message.
        if (networkCheck.isNetworkAvailable()){
            switch (v.getId()) {

                case R.id.paste:
                    resetStrings();
                    ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    //noinspection ConstantConditions
                    if (clipboard.getPrimaryClip()!= null){
                        // Only the first item of the clipboard clip is read.
                        ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                        ed_url.setText("");

                        // A clip item with text must pass checkCorrectURL; otherwise a toast is
                        // shown and the break skips parsing.
                        if (item.getText() != null){
                            if (checkCorrectURL(item.getText().toString())){
                                ed_url.setText(item.getText());
                            }else {
                                showToast(getString(R.string.download_invalid_url));
                                break;
                            }
                        }else {
                            // A clip item without text puts the stub URL in the field, and parsing
                            // still runs.
                            ed_url.setText(getString(R.string.stub_url));
                        }
                        // run an AsyncTask to get json data from url
                        new Parsing().execute(Constants.embedURL+ed_url.getText().toString());
                        hideKeyboard();
                    }
                    break;
                case R.id.repost:
                    // direct is set before any check, so a chooser opened below reposts instead of
                    // sharing.
                    direct = true;
                    if (fileName == null) {
                        showToast(getString(R.string.download_file_first));
                    } else {
                        try {
                            // This lookup throws NameNotFoundException when the Instagram app is
                            // not installed, and the catch shows a toast instead of sharing.
                            mActivity.getPackageManager().getApplicationInfo("com.instagram.android", 0);
                            // When both files were saved, the user chooses; otherwise the one
                            // saved file, named by fileName, is sent.
                            if (loadedImage && loadedVideo) {
                                showDialog();
                            } else if (loadedImage) {
                                Share.shareMedia(mActivity, direct, ed_url.getText().toString(), "image/*",
                                        Constants.mediaPath + fileName);
                            } else if (loadedVideo) {
                                Share.shareMedia(mActivity, direct, ed_url.getText().toString(), "video/*",
                                        Constants.mediaPath + fileName);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            showToast(getString(R.string.download_no_insta));
                            e.printStackTrace();
                        }
                    }
                    break;
                case R.id.check:
                    resetStrings();
                    // An empty field or text without the expected host gets a toast, and no
                    // parsing runs.
                    if (ed_url.getText().toString().equals("") || !checkCorrectURL(ed_url.getText().toString())) {
                        showToast(getString(R.string.download_invalid_url));
                    }else {
                        new Parsing().execute(Constants.embedURL+ed_url.getText().toString());
                        hideKeyboard();
                    }
                    break;
                case R.id.share:
                    // direct is false here, so a chooser opened below shares instead of reposting.
                    direct = false;
                    if (fileName != null) {
                        if (loadedImage && loadedVideo) {
                            showDialog();
                        } else if (loadedImage) {
                            Share.shareMedia(mActivity, false, ed_url.getText().toString(), "image/*",
                                    Constants.mediaPath + fileName);
                        } else if (loadedVideo) {
                            Share.shareMedia(mActivity, false, ed_url.getText().toString(), "video/*",
                                    Constants.mediaPath + fileName);
                        }
                    }else {
                        showToast(getString(R.string.download_file_first));
                    }
                    break;
                case R.id.savePhoto:
                    if (thumbURL != null) {
                        type = "image/*";
                        // The extension is the address's path from its last dot, e.g. ".../a.jpg?x=1.2"
                        // gives ".jpg". The path must contain a '.', or substring(-1) throws.
                        String urlPath = Uri.parse(thumbURL).getPath();
                        ext = urlPath.substring(urlPath.lastIndexOf('.'));
                        downloadURL = thumbURL;
                        // Each save click builds a fresh ad and starts loading it; Download later
                        // gets it through the interstitial field.
                        interstitial = new InterstitialAd(mActivity);
                        interstitial.setAdUnitId(AdId);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        interstitial.loadAd(adRequest);
                        loadDialog();
                    }
                    break;
                case R.id.saveVideo:
                    if (thumbURL != null) {
                        type = "video/*";
                        // The video extension and address come from videoURL the same way the
                        // photo ones come from thumbURL.
                        String urlPath = Uri.parse(videoURL).getPath();
                        ext = urlPath.substring(urlPath.lastIndexOf('.'));
                        downloadURL = videoURL;
                        interstitial = new InterstitialAd(mActivity);
                        interstitial.setAdUnitId(AdId);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        interstitial.loadAd(adRequest);
                        loadDialog();
                    }
                    break;
            }
        }
    }

    /**
     * load FileName Dialog
     */
    public void loadDialog() {
        // Android 6 and later grant storage access at run time; older versions grant it at
        // install, so the dialog opens at once.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // The answer arrives in onRequestPermissionsResult, which opens the FileName
                // dialog if access was granted.
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_STORAGE);
            } else {
                DialogFragment dialog = new FileName();
                dialog.setCancelable(false);
                dialog.show(getActivity().getFragmentManager(), dialog.getClass().getName());
            }
        }
        else {
            DialogFragment dialog = new FileName();
            dialog.setCancelable(false);
            dialog.show(getActivity().getFragmentManager(), dialog.getClass().getName());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                // An empty result array, as from a cancelled request, is handled as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DialogFragment dialog = new FileName();
                    dialog.setCancelable(false);
                    dialog.show(getActivity().getFragmentManager(), dialog.getClass().getName());
                } else {
                    Toast.makeText(getActivity(), getString(R.string.permission_not_granted),Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     *Check correct url
     */
    private boolean checkCorrectURL(String url){
        return url.contains("instagram.com");
    }

    /**
     * Parsing JSON data.
     * json is created by link https://api.instagram.com/oembed?url=LINK_TO_INSTAGRAM_PAGE;
     */
    void parseEmbed(String url){
        // Reads only the top-level media_id and thumbnail_url values from the oEmbed reply and
        // stores them in the fields; scanning stops at the first END_OBJECT token.
        JsonFactory jfactory = new JsonFactory();
        // The parser and its URL stream are closed on the way out, after an error too.
        try (JsonParser jParser = jfactory.createParser(new URL(url))) {
                    // loop until token equal to "}", or until the input ends
            while (jParser.nextToken() != JsonToken.END_OBJECT && jParser.hasCurrentToken()) {

                // On a FIELD_NAME token, getCurrentName gives the key, and one nextToken moves to
                // its value for getText.
                String fieldname = jParser.getCurrentName();
                if ("media_id".equals(fieldname)) {
                    jParser.nextToken();
                    mediaID = jParser.getText();
                }
                if ("thumbnail_url".equals(fieldname)) {
                    jParser.nextToken();
                    thumbURL = jParser.getText();
                }
            }
            }catch (IOException | RuntimeException e){
                // A failed request or parse leaves mediaID and thumbURL as they were, which is
                // null after resetStrings.
                e.printStackTrace();
        }
    }
    void parseMedia(String url){
        // Each standard_resolution object met before the first END_ARRAY overwrites videoURL with
        // its url, so the last one read wins.
        JsonFactory jfactory = new JsonFactory();
        try (JsonParser jParser = jfactory.createParser(new URL(url))) {
            // loop until token equal to "]", or until the input ends
            while (jParser.nextToken() != JsonToken.END_ARRAY && jParser.hasCurrentToken()) {

                String fieldname = jParser.getCurrentName();
                if ("standard_resolution".equals(fieldname)) {
                    // Reads the keys inside the standard_resolution object until it closes.
                    while (jParser.nextToken() != JsonToken.END_OBJECT) {
                        String subfieldname = jParser.getCurrentName();
                        if ("url".equals(subfieldname)) {
                            jParser.nextToken();
                            videoURL = jParser.getText();
                        }
                    }
                }
            }
        }catch (IOException | RuntimeException e){
            // On failure videoURL stays null after resetStrings, and the save video button is then
            // left disabled.
            e.printStackTrace();
        }
    }
    /**
     * AsyncTask to parse json data and get data
     */
    public class Parsing extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog before sending http request
            prDialog = new ProgressDialog(mActivity);
            // The dialog cannot be cancelled, so it stays until onPostExecute or onPause dismisses
            // it.
            prDialog.setMessage(mActivity.getString(R.string.loading));
            prDialog.setCancelable(false);
            prDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {

                parseEmbed(params[0]);
                // Must run after parseEmbed, since its URL is built from mediaID; a null mediaID
                // becomes the text "null".
                parseMedia(Constants.mediaURL+mediaID+Constants.clientID);

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // If the fragment was detached during the background work, no views are touched.
            if ((getActivity() != null) && !getActivity().isFinishing()) {
                ImageLoader.getInstance().displayImage(thumbURL, ivImage, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The preview and the save buttons stay hidden from resetStrings unless
                        // the preview image loads.
                        ivImage.setVisibility(View.VISIBLE);
                        savePhoto.setVisibility(View.VISIBLE);
                        saveVideo.setVisibility(View.VISIBLE);
                        repost.setVisibility(View.VISIBLE);
                        share.setVisibility(View.VISIBLE);
                        // Each save button is enabled only for an address that parsing found.
                        if (thumbURL != null){
                            savePhoto.setEnabled(true);
                        }
                        if (videoURL != null){
                            saveVideo.setEnabled(true);
                        }
                        if (prDialog != null && prDialog.isShowing()) {
                            prDialog.dismiss();
                        }
                        prDialog = null;
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
                // The dialog is dismissed here, right after the load starts, and again in
                // onLoadingComplete; the null check lets whichever runs second do nothing.
                if (prDialog != null && prDialog.isShowing()) {
                    prDialog.dismiss();
                }
                prDialog = null;
            }
        }
    }

    /**
     * Download file
     * @param fileName - fileName, provided by user
     */

    public void downLoadFragmentTask(String fileName){
        if (networkCheck.isNetworkAvailable()){
            // An empty name gets a random one, and the extension is always appended, e.g. "cat"
            // with ".jpg" becomes "cat.jpg".
            this.fileName = fileName.equals("") ? RandomNameGen.generateRandomString() + ext :fileName + ext;
            new Download(mActivity,mediaFiles, new String[]{downloadURL, this.fileName, type},interstitial);
            if ("image/*".equals(type)) {
                loadedImage = true;
                imagePath = this.fileName;
            }else {
                loadedVideo = true;
                videoPath = this.fileName;
            }
        }
    }

    /**
     * Create alertDialog to choose to share image or video via repost action
     */
    private void showDialog(){
        AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
        adb.setTitle(R.string.repost);
        // Row 0, the image, is checked when the dialog opens.
        adb.setSingleChoiceItems(getResources().getStringArray(R.array.image_video), 0, mediaChoiceListener);
        adb.setPositiveButton(R.string.dialog_ok, mediaChoiceListener);
        adb.setNegativeButton(R.string.dialog_cancel, mediaChoiceListener);
        adb.setCancelable(false);
        adb.create();
        adb.show();
    }

    /**
     * shows toast
     */
    private void showToast(String s){
        Toast.makeText(mActivity, s, Toast.LENGTH_SHORT).show();
    }

    // hide keyboard method
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ed_url.getWindowToken(), 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mActivity is set only when the host context is an Activity.
        if (context instanceof Activity) {
            Log.d("MyLogs","Activity!!!!!");
            mActivity = (Activity) context;
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Dismissed when the screen pauses; a later onPostExecute then finds null and skips
        // dismissing it.
        if (prDialog != null && prDialog.isShowing()) {
            prDialog.dismiss();
        }
        prDialog = null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("MyLogs","destroy");
        // Drops the reference to the last ad built by a save click.
        interstitial = null;
    }

}
