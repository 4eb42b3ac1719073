package com.evteza.gp.xprotocol;

import com.evteza.gp.data.XRequest;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.Response;

/**
 * 结果回调。
 */
public interface XListener<T> {

	/**
	 * 如果执行出现异常，该方法不会被回调。
	 *
	 * @param what:用来标志请求, 当多个请求使用同一个Listener时,这个可以用来区分请求.
	 */
	void onSucceed(int what, XRequest res, Request<T> request, Response<T> response);

	/**
	 * 请求失败或处理结果出现异常时回调。
	 *
	 * @param what:用来标志请求, 当多个请求使用同一个Listener时,这个可以用来区分请求.
	 */
	void onFailed(int what, XRequest res, Request<T> request, int errCode);

}
