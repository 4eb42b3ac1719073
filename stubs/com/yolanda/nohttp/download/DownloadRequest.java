/*
 * Stand-in for the NoHttp library (com.yolanda.nohttp), which no registry here serves: only the
 * members this app calls, written from its callers, doing real HTTP with HttpURLConnection.
 */
package com.yolanda.nohttp.download;

import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;

import java.io.File;

public class DownloadRequest extends Request<Void> {

    final File file;
    final boolean deleteOld;

    public DownloadRequest(String url, String folder, String fileName, boolean deleteOld) {
        super(url, RequestMethod.GET);
        this.file = new File(folder, fileName);
        this.deleteOld = deleteOld;
    }

    @Override
    protected Void parseResponse(byte[] body) {
        return null;
    }
}
