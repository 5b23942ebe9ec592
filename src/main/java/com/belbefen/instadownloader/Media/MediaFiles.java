/*
 * Mutable holder for one list of MediaFile entries, empty until replaced.
 */
package com.belbefen.instadownloader.Media;

import java.util.ArrayList;
import java.util.List;

public class MediaFiles {
    private List<MediaFile> mediaList = new ArrayList<>();

    public List<MediaFile> getMediaList() {
        return mediaList;
    }

    public void setMediaList(List<MediaFile> mediaList) {
        // Keeps the given reference itself, null included.
        this.mediaList = mediaList;
    }
}
