/*
 * Stand-in for the NoHttp library (com.yolanda.nohttp), which no registry here serves: only the
 * members this app calls, written from its callers, doing real HTTP with HttpURLConnection.
 */
package com.yolanda.nohttp.tools;

import java.net.URLConnection;

public class FileUtil {

    /** The MIME type that the name's extension gives; null when it gives none. */
    public static String getMimeTypeByUrl(String url) {
        return URLConnection.guessContentTypeFromName(url);
    }
}
