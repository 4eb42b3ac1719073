/*
 * Holds the latest version info from the server, seeded from a cache entry and refreshed by
 * asynchronous requests. getVersion returns whatever it holds at once and may start a request. The
 * response arrives later in onSucceed, which keeps only results with code 0, caches them, records
 * the time and sends UI_VERSION_CHECKED. onFailed sends UI_VERSION_CHECKED_FAIL. Callers that need
 * the fresh value listen for these events.
 */
package com.evteza.gp.engine;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.data.VersionCheckRequest;
import com.evteza.gp.data.XRequest;
import com.evteza.gp.data.XResponse;
import com.evteza.gp.data.entity.VersionInfo;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.xprotocol.CallServer;
import com.yolanda.nohttp.Request;
import com.yolanda.nohttp.Response;

/**
 * 版本检测 引擎
 */
public class VersionCheckEngine extends XEngine{

    /**
     * Set only on a successful response, so it stays 0 until one arrives.
     */
    private long mLastCheckTime = 0;
    private VersionInfo mVersionInfo;
    private static final String KEY_CACHE_VERSION = "VERSION_CHECKING";

    public static VersionCheckEngine getInstance(){
        return getInstance(VersionCheckEngine.class);
    }

    /**
     * 同步方法，返回当前版本信息，如果版本信息超过检测间隔，主动发起请求检查
     * @param force 是否强制刷新
     * @return 版本信息
     */
    public synchronized VersionInfo getVersion(boolean force){

        // On the first call the cached value is loaded and a request is always sent. If nothing is
        // cached, this call returns null.
        if (mVersionInfo == null){
            JSONObject cacheJson = XResponse.loadFromCache(KEY_CACHE_VERSION);
            if (cacheJson != null) {
                mVersionInfo = new VersionInfo(cacheJson.toJSONString());
            }
            //首次发起请求
            sendRequest();
        } else{
            // Later calls refresh only when forced or after 24 h (86,400,000 ms) since the last
            // success. If the first request failed, mLastCheckTime is still 0, so every later call
            // sends again.
            if (force || System.currentTimeMillis() - mLastCheckTime > STRONG_REQUEST_GAP){
                //超过检测间隔，主动发起请求
                sendRequest();
            }
        }
        return  mVersionInfo;
    }

    public void sendRequest(){

        VersionCheckRequest request = new VersionCheckRequest();
        // This engine is passed as the listener, so the reply comes back through onSucceed or
        // onFailed.
        CallServer.getRequestInstance().addDataRequest(request, this);
    }

    @Override
    public void onSucceed(int what, XRequest hRequest, Request<String> response, Response<String> responseObj) {

        if (hRequest == null || TextUtils.isEmpty(hRequest.cmd)){
            return;
        }

        // Only "tools.version" replies are handled here.
        if (hRequest.cmd.equals("tools.version")){
            VersionInfo version = new VersionInfo(responseObj.get());
            // A nonzero code is ignored without any event, so the previous value stays.
            if (version.code != 0){
                return;
            }

            synchronized (this) {
                mVersionInfo = version;
            }
            // The cache write and timestamp happen outside the lock.
            mVersionInfo.saveToCache(KEY_CACHE_VERSION);
            mLastCheckTime = System.currentTimeMillis();

            // Event UI_VERSION_CHECKED is sent on success and UI_VERSION_CHECKED_FAIL on failure.
            XApp.sendEvent(EventDispatcherEnum.UI_VERSION_CHECKED, mVersionInfo);

        }
    }

    @Override
    public void onFailed(int what, XRequest hRequest, Request<String> response, int responseCode) {
        XLog.d("CheckVersionRequest onFailed:" + responseCode);
        XApp.sendEvent(EventDispatcherEnum.UI_VERSION_CHECKED_FAIL, "");
        return;
    }
}
