/*
 * Collects fixed strings shared by the helpers: the JSON file name, the public folder downloads go
 * to, Instagram's package name and URL pattern, JSON field keys, MIME types for viewers, and API
 * endpoints built from one base.
 */
package com.belbefen.instadownloader.Helpers;

import android.os.Environment;

public class Constants {
    public static final String jsonFileName = "data.json";
    private static final String homeFolder = "/InstaDownloader/";
    /**
     * Resolved once when the class loads, and it ends with a slash, so callers append a bare file
     * name.
     */
    public static final String mediaPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + homeFolder;
    public static final String instaPackage = "com.instagram.android";
    public static final String instaPattern = "instagram.com";
    public static final String url = "url";
    public static final String thumbnail_url = "thumbnail_url";
    public static final String standard_resolution = "standard_resolution";
    public static final String typeImage = "image/*";
    public static final String typeVideo = "video/*";
    public static final String media_id = "media_id";
    public static final String googlePlayPath = "market://details?id=com.instagram.android";
    public static final String clientID = "?client_id=YOUR_CLIENT_ID";
    /**
     * The API base; the system property instadownloader.api points it at a stand-in.
     */
    public static final String apiURL = System.getProperty("instadownloader.api", "https://api.instagram.com");
    /**
     * Built during static initialisation, so the property must be set before Constants is first
     * used.
     */
    public static final String embedURL = apiURL + "/oembed?url=";
    public static final String mediaURL = apiURL + "/v1/media/";
}
