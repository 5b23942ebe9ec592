/*
 * Fetches one remote file into the public media folder on an AsyncTask and shows a horizontal
 * progress dialog with percent and KB counts. Once the bytes are written, a MediaFile entry is
 * appended to the shared MediaFiles list. onPostExecute then saves that list to JSON through
 * Transform, shows a toast, posts a notification that opens the file, and shows the interstitial
 * if it has loaded. The error flag and filePath are written on the worker thread and read
 * afterwards in onPostExecute and startNotification.
 */
package com.belbefen.instadownloader.Helpers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.belbefen.instadownloader.Media.MediaFile;
import com.belbefen.instadownloader.Media.MediaFiles;
import com.belbefen.instadownloader.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class Download {
    /**
     * Divisor that turns byte counts into whole KB for the progress text.
     */
    private static final int toKB = 1024;
    private InterstitialAd interstitial;
    private final MediaFiles mediaFiles;
    private Context context;
    /**
     * Set only in the background catch block and read in onPostExecute to pick the toast; each
     * Download starts its single task from the constructor, so the flag is never reset.
     */
    private boolean error;
    /**
     * Set at the end of doInBackground, even after a failure, and used to build the notification's
     * file URI.
     */
    private String filePath;

    /**
     * The download starts at once. _downloadParams needs three entries: the file URL, a file name
     * relative to mediaPath, and the type stored on the MediaFile. The AsyncTask must be executed
     * on the UI thread.
     */
    public Download(Context _context, MediaFiles _mediaFiles, String[] _downloadParams, InterstitialAd _interstitial) {
        context = _context;
        mediaFiles = _mediaFiles;
        interstitial = _interstitial;
        new DownloadFileFromURL(_context).execute(_downloadParams);
    }

    /**
     * Tapping the notification opens the file in a viewer matched by MIME type from its extension,
     * so photo.jpg yields image/jpeg.
     */
    void startNotification(String _fileName) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(context.getString(R.string.notification_title));
        builder.setContentText(_fileName + " " + context.getString(R.string.notification_text));
        builder.setTicker(context.getString(R.string.notification_title));
        builder.setSmallIcon(R.mipmap.ic_launcher);
        Intent myIntent = new Intent();
        myIntent.setAction(android.content.Intent.ACTION_VIEW);
        myIntent.setDataAndType(Uri.fromFile(new File(filePath)), MimeTypeMap.getSingleton().getMimeTypeFromExtension(filePath.substring(filePath.lastIndexOf('.') + 1)));
        PendingIntent pending = PendingIntent.getActivity(context, 0, myIntent, 0);
        builder.setContentIntent(pending);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is fixed at 0, so each finished download replaces the previous notification.
        notificationManager.notify(0, builder.build());
    }

    /**
     * Takes the three download parameters, reports progress as (percent, KB done, KB total)
     * triples and returns the file name.
     */
    class DownloadFileFromURL extends AsyncTask<String, Integer, String> {
        private Context ctx;
        private ProgressDialog pDialog;

        public DownloadFileFromURL(Context _ctx) {
            ctx = _ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ctx);
            pDialog.setMessage(context.getString(R.string.downloading));
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(false);
            pDialog.show();
            // An empty format hides the default n/100 text until the first update supplies the KB
            // counts.
            pDialog.setProgressNumberFormat("");
        }

        @Override
        protected String doInBackground(String... params) {
            int count;
            int lengthOfFile;
            InputStream input = null;
            OutputStream output = null;
            // Read before the try so the name is still known for filePath after a failure.
            String fileNamePath = params[1];
            try {
                /*
                 * 0 = File URL
                 * 1 = File Name
                 * 2 = URL Type
                 */

                publishProgress(0, 0, 0);
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // The length is -1 when the server does not send it; -1/1024 is 0 in integer
                // division, so the total then shows as 0 KB.
                int lengthInBytes = connection.getContentLength();
                // Whole KB, rounded down, for the KB count shown. For example, 3000 bytes gives 2.
                lengthOfFile = lengthInBytes/toKB;

                // Shows the total size before any bytes arrive.
                publishProgress(0, 0, lengthOfFile);
                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                File theDir = new File(Constants.mediaPath);
                if (!theDir.exists()) {
                    // mkdir creates only the last folder, so the Pictures directory must already
                    // exist.
                    theDir.mkdir();
                }

                // An existing file with the same name is overwritten.
                output = new FileOutputStream(Constants.mediaPath + fileNamePath);

                byte data[] = new byte[2048];

                long total = 0;

                // read returns -1 at end of stream, and count may be less than the buffer size, so
                // only count bytes are written.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    // The percentage is computed against the size in bytes. An unknown length (-1)
                    // keeps it at 0.
                    int percent = lengthInBytes > 0 ? (int) ((total * 100) / lengthInBytes) : 0;
                    // With 3000 bytes and total 1536 bytes, percent is 1536*100/3000 = 51 and
                    // the KB count is 1.
                    publishProgress(percent, (int) (total / toKB), lengthOfFile);

                    // writing data to file
                    output.write(data, 0, count);
                }

                // Reached only when every byte was copied, so a failed download adds no entry.
                MediaFile mediaFile = new MediaFile();
                mediaFile.setType(params[2]);
                mediaFile.setFullPath(Constants.mediaPath + fileNamePath);
                mediaFiles.getMediaList().add(mediaFile);
            } catch (Exception e) {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                // Clearing the dialog makes onProgressUpdate and onPostExecute skip it.
                pDialog = null;
                error = true;
            } finally {
                try {
                    if (output != null) {
                        // Streams are closed even on failure, and errors while closing are ignored
                        // so the path and scan steps still run.
                        output.flush();
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception e) {
                }
            }
            // preparing path for notification when download is complete
            filePath = Constants.mediaPath + fileNamePath;

            if (ctx != null) {
                // make the downloaded file visible to the media gallery
                MediaScannerConnection.scanFile(ctx, new String[]{(new File(filePath)).getAbsolutePath()}, null, null);
            }
            // onPostExecute shows this name in the notification text.
            return fileNamePath;
        }

        /**
         * Updating progress bar
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Only full triples from doInBackground update the dialog, and the dialog is null
            // after a failure.
            if (context != null && pDialog != null && progress != null && progress.length == 3) {
                pDialog.setProgress(progress[0]);
                pDialog.setProgressNumberFormat(String.format(Locale.getDefault(), context.getString(R.string.downloading_progress), progress[1], progress[2]));
            }
        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the UI thread after doInBackground has returned.
            super.onPostExecute(file_url);

            if (ctx != null) {
                // The list is saved even after a failure, when it holds no new entry.
                if (mediaFiles != null) {
                    // update the json file
                    new Transform(ctx).toJSON(mediaFiles.getMediaList());
                }

                if (ctx != null && pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                pDialog = null;

                if (!error) {
                    Toast.makeText(ctx, context.getString(R.string.done), Toast.LENGTH_SHORT).show();

                    // start notification window so that the preview of media can be viewd
                    startNotification(file_url);
                } else {
                    Toast.makeText(ctx, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                // An ad that has not finished loading is not shown.
                if (interstitial != null && interstitial.isLoaded()) {
                    interstitial.show();
                }
            }
        }
    }
}
