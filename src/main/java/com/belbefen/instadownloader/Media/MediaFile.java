package com.belbefen.instadownloader.Media;

/**
 * One saved photo or video: its MIME type and where it lies. Jackson writes it to data.json.
 */
public class MediaFile {
    private String type;
    private String fullPath;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }
}
