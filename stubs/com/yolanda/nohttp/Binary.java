/*
 * Stand-in for the NoHttp library (com.yolanda.nohttp), which no registry here serves: only the
 * members this app calls, written from its callers, doing real HTTP with HttpURLConnection.
 */
package com.yolanda.nohttp;

import java.io.OutputStream;

/** A file to upload. */
public interface Binary {
    String getFileName();

    String getMimeType();

    long getLength();

    boolean isFinished();

    void finish(boolean removeFile);

    void toggleFinish();

    boolean isCanceled();

    void cancel(boolean removeFile);

    void toggleCancel();

    void onWriteBinary(OutputStream out);
}
