/*
 * Saves the MediaFiles list as JSON in the app's private files folder with Jackson and reads it
 * back. On reading, it drops entries whose files have been deleted and writes the pruned list out
 * again.
 */
package com.belbefen.instadownloader.Helpers;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.belbefen.instadownloader.Media.MediaFile;
import com.belbefen.instadownloader.Media.MediaFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Transform {
    private final File file;
    private ObjectMapper mapper;
    /**
     * Holds the list last written or read; toJSON with a null list writes whatever is held here.
     */
    private MediaFiles mediaFiles = new MediaFiles();

    public Transform(Context context) {
        file = new File(context.getApplicationContext().getFilesDir(), Constants.jsonFileName);
    }

    public void toJSON(List<MediaFile> _mediaList) {
        if (_mediaList != null) {
            mediaFiles.setMediaList(_mediaList);
        }
        mapper = new ObjectMapper();
        try {
            mapper.writeValue(file, mediaFiles);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public MediaFiles toObject() {
        mapper = new ObjectMapper();
        try {
            if (file.exists()) {
                mediaFiles = mapper.readValue(file, MediaFiles.class);
                List<MediaFile> mediaList = mediaFiles.getMediaList();
                // drop entries whose files no longer exist on disk
                for (int i = 0, size = mediaList.size(); i < size; i++) {
                    if (!new File(mediaList.get(i).getFullPath()).exists()) {
                        mediaList.remove(i);
                        size--;
                        i--;
                    }
                }
                toJSON(mediaList);
            } else {
                // With no file yet, an empty list is returned without writing one.
                mediaFiles.setMediaList(new ArrayList<MediaFile>());
            }
            return mediaFiles;
        } catch (IOException e) {
            e.printStackTrace();
            // A read or parse failure returns null instead of a list.
            return null;
        }
    }
}
