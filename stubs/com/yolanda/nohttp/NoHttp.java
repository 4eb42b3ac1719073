/*
 * Stand-in for the NoHttp library (com.yolanda.nohttp), which no registry here serves: only the
 * members this app calls, written from its callers, doing real HTTP with HttpURLConnection.
 */
package com.yolanda.nohttp;

import android.content.Context;

import com.yolanda.nohttp.download.DownloadQueue;
import com.yolanda.nohttp.download.DownloadRequest;

import java.nio.charset.StandardCharsets;

public class NoHttp {

    /** Nothing to set up: this stand-in keeps no cache or cookies of its own. */
    public static void init(Context context) {
    }

    public static RequestQueue newRequestQueue(int threadPoolSize) {
        return new RequestQueue(threadPoolSize);
    }

    public static DownloadQueue newDownloadQueue(int threadPoolSize) {
        return new DownloadQueue(threadPoolSize);
    }

    /** A request whose answer is the body as UTF-8 text. */
    public static Request<String> createStringRequest(String url, RequestMethod method) {
        return new Request<String>(url, method) {
            @Override
            protected String parseResponse(byte[] body) {
                return new String(body, StandardCharsets.UTF_8);
            }
        };
    }

    /** Saves url to folder/fileName; deleteOld drops a file already there, else it is kept. */
    public static DownloadRequest createDownloadRequest(String url, String folder, String fileName, boolean isRange, boolean deleteOld) {
        return new DownloadRequest(url, folder, fileName, deleteOld);
    }
}
