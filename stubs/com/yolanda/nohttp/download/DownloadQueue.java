/*
 * Stand-in for the NoHttp library (com.yolanda.nohttp), which no registry here serves: only the
 * members this app calls, written from its callers, doing real HTTP with HttpURLConnection.
 */
package com.yolanda.nohttp.download;

import com.yolanda.nohttp.BasicQueue;
import com.yolanda.nohttp.Headers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Streams each download to a .tmp file that is renamed into place. An existing file counts as
 * finished unless deleteOld is set, and a cancel or failure deletes the partial file.
 */
public class DownloadQueue extends BasicQueue {

    public DownloadQueue(int threads) {
        super(threads);
    }

    /** Saves the answer to a temporary file, then moves it to its place. */
    public void add(int what, DownloadRequest request, DownloadListener listener) {
        submit(request, () -> {
            File file = request.file;
            if (file.exists() && !request.deleteOld) {
                post(request, () -> listener.onFinish(what, file.getAbsolutePath()));
                return;
            }
            File tmp = new File(file.getPath() + ".tmp");
            try {
                HttpURLConnection conn = request.connect();
                long total = conn.getContentLengthLong();
                Headers headers = new Headers(conn.getHeaderFields());
                // Always reports no resume, unlike NoHttp, which can continue partial downloads
                // with a Range request.
                post(request, () -> listener.onStart(what, false, 0, headers, total));
                file.getParentFile().mkdirs();
                long done = 0;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0 && !request.isCanceled()) {
                        out.write(buf, 0, n);
                        done += n;
                        if (total > 0) {
                            int progress = (int) (done * 100 / total);
                            long count = done;
                            post(request, () -> listener.onProgress(what, progress, count));
                        }
                    }
                } finally {
                    conn.disconnect();
                }
                if (request.isCanceled()) {
                    tmp.delete();
                    mainHandler.post(() -> listener.onCancel(what));
                    return;
                }
                file.delete();
                if (!tmp.renameTo(file)) {
                    throw new java.io.IOException("cannot save " + file);
                }
                post(request, () -> listener.onFinish(what, file.getAbsolutePath()));
            } catch (Exception e) {
                tmp.delete();
                post(request, () -> listener.onDownloadError(what, e));
            }
        });
    }
}
