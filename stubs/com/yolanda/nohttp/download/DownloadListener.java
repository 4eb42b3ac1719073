/*
 * Stand-in for the NoHttp library (com.yolanda.nohttp), which no registry here serves: only the
 * members this app calls, written from its callers, doing real HTTP with HttpURLConnection.
 */
package com.yolanda.nohttp.download;

import com.yolanda.nohttp.Headers;

/** Called on the main thread. */
public interface DownloadListener {
    void onDownloadError(int what, Exception exception);

    void onStart(int what, boolean isResume, long rangeSize, Headers headers, long allCount);

    void onProgress(int what, int progress, long fileCount);

    /** filePath: where the file was saved. */
    void onFinish(int what, String filePath);

    void onCancel(int what);
}
