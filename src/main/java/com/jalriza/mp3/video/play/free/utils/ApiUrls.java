/*
 * Builds the URLs for the app's remote endpoints as plain strings; only the search query is
 * URL-encoded, and every other argument is appended as given.
 */
package com.jalriza.mp3.video.play.free.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ApiUrls {

    public static String buildSearchUrl(String query) {
        try {
            // Encodes as UTF-8 so spaces and reserved characters survive in the query string, e.g.
            // "a b&c" becomes "a+b%26c"; if encoding fails, the raw query is used unchanged.
            query = URLEncoder.encode(query, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "http://api.search-host.example/youtube.php?query=" + query + "&source=youtube";
    }

    public static String buildIdDownloadUrl(String id) {
        // The id is not encoded, so callers must pass a value that is already URL-safe.
        return "http://api.search-host.example/youtube.php?id=" + id + "&download=mp3";
    }

    public static String buildCacheUrl(String id) {
        return "http://api.search-host.example/youtube.php?id=" + id + "&cache=mp3";
    }

    /**
     * Package-private, so only classes in this package, such as UpdateChecker, can use it.
     */
    static String getUpdateUrl() {
        return "http://config-host.example/canlitv/update.php?app=YOUR_APP_ID";
    }

    public static String getContactUrl() {
        return "http://api.search-host.example/youtube.php?cmd=contact&app=YOUR_CONTACT_APP_ID";
    }

    public static String getTokenUrl() {
        return "https://config-host.example/canlitv/token.php";
    }
}
