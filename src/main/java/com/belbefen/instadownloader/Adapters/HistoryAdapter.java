/*
 * Binds a list of saved media entries to rows that show a preview, the file path, and share and
 * delete buttons. The list comes from a MediaFiles object, either at construction or through
 * updateList. When a row finds its file missing, or the user confirms a delete, the entry is
 * removed from the list, the saved JSON is rewritten through Transform, and notifyDataSetChanged
 * makes the ListView read the list again. Row views are reused through a ViewHolder kept in each
 * view's tag.
 */
package com.belbefen.instadownloader.Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbefen.instadownloader.Helpers.Share;
import com.belbefen.instadownloader.Helpers.Transform;
import com.belbefen.instadownloader.Media.MediaFile;
import com.belbefen.instadownloader.Media.MediaFiles;
import com.belbefen.instadownloader.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

/**
 * Adapter for custom layout
 */
public class HistoryAdapter extends BaseAdapter {
    /**
     * Holds the list returned by getMediaList; every removal below acts on this list, and it may
     * be null.
     */
    private List<MediaFile> mediaList;
    private final Activity sActivity;
    private static final String file = "file://";

    public HistoryAdapter(Activity sActivity, MediaFiles mediaFiles) {
        this.sActivity = sActivity;
        this.mediaList = mediaFiles.getMediaList();
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so getView is never asked for a position.
        return mediaList != null ? mediaList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Callers get the boxed position back, not the MediaFile at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when the ListView has no recycled one; the holder caches the
        // four child lookups for later binds.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) sActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.history_element, parent,false);

            holder = new ViewHolder();

            holder.pic = (ImageView) convertView.findViewById(R.id.pic);
            holder.path = (TextView) convertView.findViewById(R.id.path);
            holder.share = (ImageView) convertView.findViewById(R.id.share);
            holder.delete = (ImageView) convertView.findViewById(R.id.delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The position is below the size reported by getCount, so get() stays in range.
        final MediaFile mediaFile = mediaList.get(position);
        final String path = mediaFile.getFullPath();
        holder.path.setText(path);
        // A recycled row still carries its old position in these tags, so they are reset on every
        // bind; the delete listener reads the tag at click time.
        holder.delete.setTag(position);
        holder.share.setTag(position);

        // The preview loads only for a file that is still on disk.
        if (new File(path).exists()){
            ImageLoader.getInstance().displayImage(file + path, holder.pic);
        }else {
            // An entry whose file no longer exists is dropped from the list and from the saved
            // JSON once this layout pass is over, so the list does not shrink while it is laid
            // out. notifyDataSetChanged then rebinds the rows.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    mediaList.remove(mediaFile);
                    new Transform(sActivity).toJSON(mediaList);
                    notifyDataSetChanged();
                }
            });
        }

        holder.share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ("image/*".equals(mediaFile.getType())){
                    Share.shareMedia(sActivity, false,
                            sActivity.getString(R.string.share), "image/*", path);
                }else {
                    Share.shareMedia(sActivity, false,
                            sActivity.getString(R.string.share), "video/*", path);
                }
            }
        });
        holder.delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog(path, (Integer) v.getTag());
            }
        });
        return convertView;
    }

    /**
     * Creates alertDialog with confirmation of deletion image/video
     * @param fullPath - path of image/video
     * @param pos - position of media
     */
     void dialog(final String fullPath, final int pos) {
        // Shows a confirmation that cannot be dismissed by tapping outside it; cancel just closes
        // it, and OK deletes the file and the entry.
        AlertDialog.Builder builder = new AlertDialog.Builder(sActivity);

        builder.setTitle(sActivity.getString(R.string.dialog_title))
                .setMessage(sActivity.getString(R.string.dialog_text))
                .setCancelable(false)
                .setNegativeButton(sActivity.getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton(sActivity.getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                File file = new File(fullPath);
                                // Whether or not the file delete succeeds, the entry at pos is
                                // still removed and the JSON is rewritten below.
                                if (file.delete()) {
                                    Toast.makeText(sActivity,file.getName() + " " +
                                            sActivity.getString(R.string.dialog_deleted) ,Toast.LENGTH_SHORT).show();

                                } else {
                                    Toast.makeText(sActivity,
                                            sActivity.getString(R.string.dialog_failed),Toast.LENGTH_SHORT).show();
                                }
                                // A pos at or past the end of the list removes nothing.
                                if (mediaList.size() > 0 && mediaList.size() > pos) {
                                    mediaList.remove(pos);
                                }
                                new Transform(sActivity).toJSON(mediaList);
                                // The media scanner is asked to look at the path again so the
                                // system media index matches the disk.
                                MediaScannerConnection.scanFile(sActivity,
                                        new String[]{file.getAbsolutePath()}, null, null);
                                notifyDataSetChanged();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Updates list with media files, after new content was found and added to JSON
     * @param media- new media files
     */
    public void updateList(MediaFiles media){
        // Replaces the whole list, then rebinds the rows from it.
        this.mediaList = media.getMediaList();
        notifyDataSetChanged();
    }

    /**
     *Holder for List Item
     */
    private static class ViewHolder {
        TextView path;
        ImageView pic;
        ImageView share;
        ImageView delete;
    }
}
