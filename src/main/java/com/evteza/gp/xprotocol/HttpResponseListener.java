/*
 * Adapts NoHttp response callbacks to XListener, forwarding the Request together with the
 * XRequest, which is null when the two-argument constructor is used. Every failure is reduced to
 * one int code. A null response or body gives 111, an exception thrown by the callback's onSucceed
 * gives 113, and onFailed maps the exception type to a code. When callback is null, all results
 * are dropped.
 */
package com.evteza.gp.xprotocol;

import com.evteza.gp.XLog;
import com.evteza.gp.data.XRequest;
import com.yolanda.nohttp.OnResponseListener;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.Response;
import com.yolanda.nohttp.error.ClientError;
import com.yolanda.nohttp.error.NetworkError;
import com.yolanda.nohttp.error.ServerError;
import com.yolanda.nohttp.error.TimeoutError;
import com.yolanda.nohttp.error.UnKnownHostError;

import java.net.ConnectException;
import java.net.ProtocolException;

public class HttpResponseListener<T> implements OnResponseListener<T> {
	private Request<T> mRequest;// 请求对象
	private XListener<T> callback;// 结果回调对象

	private XRequest req;

	public HttpResponseListener(Request<T> request, XListener<T> callback) {
		this.mRequest = request;
		this.callback = callback;
	}

	public HttpResponseListener(XRequest req, Request<T> request, XListener<T> callback) {
		this.mRequest = request;
		this.callback = callback;
		this.req = req;
	}

	@Override
	public void onStart(int what) {
	}

	@Override
	public void onSucceed(int what, Response<T> response) {
		if (response == null || response.get() == null) {
			if (callback != null) {
				callback.onFailed(what, req, mRequest, 111);
			}
			return;
		}
		// Catching Throwable keeps an error in the caller's handler from escaping into the queue's
		// delivery; the handler may already have run partly before it receives onFailed with 113.
		try {
			if (callback != null) {
				callback.onSucceed(what, req, mRequest, response);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onFailed(what, req, mRequest, 113);
			}
		}
	}

	@Override
	public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
		int code;
		if (exception instanceof ClientError) {// 客户端错误，主要是url错误；
			// 400；403；404；
			if (responseCode == 400 || responseCode == 403 || responseCode == 404) {
				code = responseCode;
			} else {
				code = 444;
			}
			XLog.d("ClientError" + exception.toString() + " > " + code);
		} else if (exception instanceof ServerError) {// 服务器错误
			// 500，501等开头的；
			code = responseCode;
			XLog.d("ServerError" + exception.toString() + " > " + code);
		} else if (exception instanceof NetworkError) {// 网络不好的情况下发生的错误；
			code = 102;
		} else if (exception instanceof TimeoutError) {// 请求超时，网络慢的时候会发生；
			code = 102;
		} else if (exception instanceof UnKnownHostError) {// 找不到服务器；
			code = 102;
		} else if (exception instanceof ConnectException) {// 连接不上服务器；
			code = 102;
		} else if (exception instanceof ProtocolException) {
			code = 120;
		} else {
			code = 106;
		}
		// Guarded because a null exception would throw on toString().
		if (exception != null) {
			XLog.d("error" + exception.toString() + " > " + code);
		}

		XLog.d("error > " + code);
		if (callback != null) {
			callback.onFailed(what, req, mRequest, code);
		}

	}

	@Override
	public void onFinish(int what) {

	}

}
