/*
 * Holds one lazily created, process-wide instance that owns a NoHttp request queue and a download
 * queue, each created with size 5. The builder methods set up POST string requests with timeouts,
 * the default cache mode, a JSON body and headers, and an SSL socket factory from SSLContextUtil
 * when one is available. They then enqueue each request with an HttpResponseListener that wraps
 * the caller's XListener. Every builder uses the request's what id as its cancel sign, which is
 * what lets cancelByID and cancelDownloadByID find it later.
 */
package com.evteza.gp.xprotocol;

import com.evteza.gp.AppConst;
import com.evteza.gp.Global;
import com.evteza.gp.cache.CacheManager;
import com.evteza.gp.data.XRequest;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.RequestQueue;
import com.yolanda.nohttp.cache.CacheMode;
import com.yolanda.nohttp.download.DownloadListener;
import com.yolanda.nohttp.download.DownloadQueue;
import com.yolanda.nohttp.download.DownloadRequest;

import javax.net.ssl.SSLContext;

/**
 * 网络请求的添加与取消
 *
 */

public class CallServer {

	/**
	 * Created only by getRequestInstance, so all callers share the same two queues.
	 */
	private static CallServer callServer;

	private RequestQueue requestQueue;

	private DownloadQueue downloadQueue;

	/**
	 * 网络连接超时时间
	 */
	public final static int CONNECT_TIMEOUT = 10000;
	/**
	 * 服务器连接超时时间
	 */
	public final static int READ_TIMEOUT = 10000;

	private CallServer() {
		requestQueue = NoHttp.newRequestQueue(5);
		downloadQueue = NoHttp.newDownloadQueue(5);
	}

	/**
	 * Synchronized so that threads racing on the first call cannot create two instances, each with
	 * its own queues.
	 */
	public static synchronized CallServer getRequestInstance() {
		if (callServer == null)
			callServer = new CallServer();
		return callServer;
	}

	/**
	 * Saves the download into the CacheManager directory under a name derived from the URL, so the
	 * same URL always maps to the same cache file.
	 */
	public void requestImageToCache(int what, String urlstr, DownloadListener listener) {
		DownloadRequest request = NoHttp.createDownloadRequest(urlstr, CacheManager.getInstance().getCacheDir(),
				CacheManager.getInstance().getCacheName(urlstr), false, true);
		request.setConnectTimeout(CONNECT_TIMEOUT);
		request.setReadTimeout(READ_TIMEOUT);
		request.setCacheMode(CacheMode.DEFAULT);
		request.setCancelSign(what);
		request.setHeader("User-Agent", Global.HTTP_USER_AGENT);

		downloadQueue.add(what, request, listener);
	}

	/**
	 * Only builds the request and does not enqueue it; the caller adds a body and then passes it
	 * to request(). The read timeout is three times the default, that is 30000 ms, and the SSL
	 * factory is applied only when the URL begins with "https".
	 */
	public Request<String> formSPERequest(String urlstr, int what) {
		Request<String> request = NoHttp.createStringRequest(urlstr, RequestMethod.POST);
		request.setConnectTimeout(CONNECT_TIMEOUT);
		request.setReadTimeout(READ_TIMEOUT * 3);
		request.setCacheMode(CacheMode.DEFAULT);
		request.setCancelSign(what);
		if (urlstr.startsWith("https")) {
			SSLContext sslContext = SSLContextUtil.getSSLContext();
			if (sslContext != null) {
				request.setSSLSocketFactory(sslContext.getSocketFactory());
				request.setHostnameVerifier(SSLContextUtil.hostnameVerifier);
			}
		}
		return request;
	}

	/**
	 * This listener has no XRequest, so callbacks receive null for it.
	 */
	public void request(int what, Request<String> request, XListener<String> listener) {
		requestQueue.add(what, request, new HttpResponseListener<String>(request, listener));
	}

	public void addDataSpeRequest(String urlstr, int what, byte[] data, XListener<String> listener) {
		Request<String> request = NoHttp.createStringRequest(urlstr, RequestMethod.POST);
		request.setConnectTimeout(CONNECT_TIMEOUT);
		request.setReadTimeout(READ_TIMEOUT);
		request.setCacheMode(CacheMode.DEFAULT);
		request.setCancelSign(what);

		// Unlike formSPERequest, the SSL factory is applied whatever the URL scheme is, and no
		// User-Agent header is set.
		SSLContext sslContext = SSLContextUtil.getSSLContext();
		if (sslContext != null) {
			request.setSSLSocketFactory(sslContext.getSocketFactory());
			request.setHostnameVerifier(SSLContextUtil.hostnameVerifier);
		}
		request.setRequestBody(data);
		request.setHeader("Pragma", "no-cache");
		request.setContentType("application/json");

		requestQueue.add(what, request, new HttpResponseListener<>(request, listener));

	}

	/**
	 * Always posts to the first entry of SERVER_LIST_HTTPS, using req.requestID as both the queue
	 * id and the cancel sign; req is passed to the listener so that callbacks can tell which
	 * request answered.
	 */
	public void addDataRequest_s(XRequest req, XListener<String> listener) {
		int what = req.requestID;
		Request<String> request = NoHttp.createStringRequest(AppConst.SERVER_LIST_HTTPS[0], RequestMethod.POST);
		request.setConnectTimeout(CONNECT_TIMEOUT);
		request.setReadTimeout(READ_TIMEOUT);
		request.setCacheMode(CacheMode.DEFAULT);
		request.setCancelSign(what);

		SSLContext sslContext = SSLContextUtil.getSSLContext();
		if (sslContext != null) {
			request.setSSLSocketFactory(sslContext.getSocketFactory());
			request.setHostnameVerifier(SSLContextUtil.hostnameVerifier);
		}
		request.setRequestBody(req.toJSonString());
		request.setHeader("User-Agent", Global.HTTP_USER_AGENT);
		request.setHeader("Pragma", "no-cache");
		request.setContentType("application/json");

		requestQueue.add(what, request, new HttpResponseListener<String>(req, request, listener));
	}

	public void addDataRequest(XRequest req, XListener<String> listener, int readTimeout) {
		int what = req.requestID;
		Request<String> request = NoHttp.createStringRequest(AppConst.SERVER_LIST_HTTPS[0], RequestMethod.POST);
		request.setConnectTimeout(CONNECT_TIMEOUT);
		request.setReadTimeout(readTimeout);

		request.setCacheMode(CacheMode.DEFAULT);
		request.setCancelSign(what);
		// getBytes() with no argument encodes the JSON in the platform default charset.
		request.setRequestBody(req.toJSonString().getBytes());
		request.setHeader("User-Agent", Global.HTTP_USER_AGENT);
		request.setHeader("Pragma", "no-cache");
		request.setContentType("application/json");

		SSLContext sslContext = SSLContextUtil.getSSLContext();
		if (sslContext != null) {
			request.setSSLSocketFactory(sslContext.getSocketFactory());
			request.setHostnameVerifier(SSLContextUtil.hostnameVerifier);
		}

		requestQueue.add(what, request, new HttpResponseListener<String>(req, request, listener));

	}

	public void addDataRequest(XRequest req, XListener<String> listener) {
		// Uses the default read timeout of 10000 ms.
		addDataRequest(req, listener, READ_TIMEOUT);
	}

	public <T> void add(int what, Request<T> request, XListener<T> listener) {
		requestQueue.add(what, request, new HttpResponseListener<>(request, listener));
	}

	public void cancelBySign(Object o) {
		requestQueue.cancelBySign(o);
	}

	/**
	 * Matches because every builder above sets its cancel sign to the same what value.
	 */
	public void cancelByID(int what) {
		requestQueue.cancelBySign(what);
	}

	public void cancelAll() {
		requestQueue.cancelAll();
	}

	public void stopAll() {
		// Stops the queue itself rather than only cancelling its requests; no new queue is created
		// afterwards, because the constructor runs just once.
		requestQueue.stop();
	}

	public void cancelDownloadBySign(Object o) {
		downloadQueue.cancelBySign(o);
	}

	public void cancelDownloadByID(int what) {
		downloadQueue.cancelBySign(what);
	}

	public void cancelDownloadAll() {
		downloadQueue.cancelAll();
	}

	public void stopDownloadAll() {

		downloadQueue.stop();
	}
}
