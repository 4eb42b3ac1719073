/*
 * Serves as the base for request engines. It gets singleton instances through SingleHolder and
 * implements the XListener callbacks as no-ops, so subclasses override only what they need. It
 * also provides refresh-interval constants and a helper that turns a JSON response into success or
 * failure events.
 */
package com.evteza.gp.engine;

import com.alibaba.fastjson.JSONObject;
import com.evteza.gp.XApp;
import com.evteza.gp.data.XRequest;
import com.evteza.gp.data.XResponse;
import com.evteza.gp.xprotocol.SingleHolder;
import com.evteza.gp.xprotocol.XListener;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.Response;

/**
 * 所有请求的引擎。
 *
 */
public abstract class XEngine implements XListener<String> {

    /**
     * The intervals in milliseconds are: 15 s (15,000), 5 min (300,000), 45 min (2,700,000) and 24
     * h (86,400,000).
     */
    public static final  long MIN_REQUEST_GAP    = 1000 * 15;
    public static final  long QUICK_REQUEST_GAP  = 1000 * 60 * 5;
    public static final  long CACHE_REQUEST_GAP  = 1000 * 60 * 45;
    public static final  long STRONG_REQUEST_GAP = 1000 * 60 * 60 * 24;//强制刷新间隔

    public static final String NET_ERROR = "网络不稳定，建议您切换网络后重试";

    /**
     * 获取继承自 {@link XEngine} 类对象实例。
     *
     * @param clazz 实例类别。
     * @param <T>   类别泛型。
     * @return 该类的单例对象。
     */
    public static <T extends XEngine> T getInstance(Class<T> clazz) {
        return SingleHolder.getEngine(clazz);
    }

    public XEngine() {
    }

    @Override
    public void onSucceed(int what, XRequest hRequest, Request<String> request, Response<String> response) {
    }

    @Override
    public void onFailed(int what, XRequest hRequest, Request<String> request, int responseCode) {
    }

    /**
     * On code 0 the helper sends successEvent, unless it is negative, which suppresses it.
     * Otherwise it sends failedEvent with the code as an Integer. The parsed response is returned
     * either way.
     */
    static XResponse doSimpleResponse(JSONObject jobj, int successEvent, int failedEvent){
        XResponse response = XResponse.loadFromJSON(jobj);
        if (response.code == 0) {
            if (successEvent >= 0){
                XApp.sendEvent(successEvent);
            }
        } else {
            XApp.sendEvent(failedEvent, Integer.valueOf(response.code));
        }

        return  response;
    }
}
