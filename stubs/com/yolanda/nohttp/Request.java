/*
 * Stand-in for the NoHttp library (com.yolanda.nohttp), which no registry here serves: only the
 * members this app calls, written from its callers, doing real HTTP with HttpURLConnection.
 */
package com.yolanda.nohttp;

import com.yolanda.nohttp.cache.CacheMode;
import com.yolanda.nohttp.error.ClientError;
import com.yolanda.nohttp.error.NetworkError;
import com.yolanda.nohttp.error.ServerError;
import com.yolanda.nohttp.error.TimeoutError;
import com.yolanda.nohttp.error.UnKnownHostError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens an HttpURLConnection from the stored url, method, headers, timeouts and TLS settings.
 * connect sorts status codes and I/O failures into the error types, and execute reads the whole
 * body into parseResponse. cancel only sets a flag that the queues check.
 */
public abstract class Request<T> {

    private final String url;
    private final RequestMethod method;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int connectTimeout = 10000;
    private int readTimeout = 10000;
    private Object cancelSign;
    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier hostnameVerifier;
    private byte[] body;
    private volatile boolean canceled = false;
    int responseCode = -1;

    protected Request(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    protected abstract T parseResponse(byte[] body);

    public String url() {
        return url;
    }

    public void setConnectTimeout(int millis) {
        connectTimeout = millis;
    }

    public void setReadTimeout(int millis) {
        readTimeout = millis;
    }

    /**
     * Ignores the mode: this stub has no cache, unlike NoHttp, which can answer from its own cache
     * depending on the mode.
     */
    public void setCacheMode(CacheMode mode) {
    }

    public void setCancelSign(Object sign) {
        cancelSign = sign;
    }

    boolean hasSign(Object sign) {
        return cancelSign != null && cancelSign.equals(sign);
    }

    public void setSSLSocketFactory(SSLSocketFactory factory) {
        sslSocketFactory = factory;
    }

    public void setHostnameVerifier(HostnameVerifier verifier) {
        hostnameVerifier = verifier;
    }

    public void setRequestBody(byte[] data) {
        body = data;
    }

    public void setRequestBody(String data) {
        body = data.getBytes(StandardCharsets.UTF_8);
    }

    public void setHeader(String key, String value) {
        headers.put(key, value);
    }

    public void setContentType(String contentType) {
        setHeader("Content-Type", contentType);
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Sends the request and returns the open connection of a 2xx answer; other answers and
     * failures come as the error types that callers sort them by.
     */
    public HttpURLConnection connect() throws Exception {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn instanceof HttpsURLConnection) {
                if (sslSocketFactory != null) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
                }
                if (hostnameVerifier != null) {
                    ((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
                }
            }
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod(method.name());
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            if (body != null && method == RequestMethod.POST) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            responseCode = conn.getResponseCode();
            if (responseCode >= 500) {
                throw new ServerError("HTTP " + responseCode);
            } else if (responseCode >= 400) {
                throw new ClientError("HTTP " + responseCode);
            }
            return conn;
        } catch (SocketTimeoutException e) {
            throw new TimeoutError(e.getMessage());
        } catch (UnknownHostException e) {
            throw new UnKnownHostError(e.getMessage());
        } catch (IOException e) {
            throw new NetworkError(e.toString());
        }
    }

    /** Sends the request and reads the answer whole. */
    T execute() throws Exception {
        HttpURLConnection conn = connect();
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return parseResponse(out.toByteArray());
        } catch (IOException e) {
            throw new NetworkError(e.toString());
        } finally {
            conn.disconnect();
        }
    }
}
