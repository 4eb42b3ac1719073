package com.evteza.gp.js;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.evteza.gp.Global;
import com.evteza.gp.Settings;
import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.activity.BaseActivity;
import com.evteza.gp.activity.BrowserActivity;
import com.evteza.gp.ddp.SendMessage;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.event.UIEventListener;
import com.evteza.gp.net.APN;
import com.evteza.gp.net.NetInfo;
import com.evteza.gp.net.NetworkUtil;
import com.evteza.gp.utils.Base64;
import com.evteza.gp.utils.DeviceUtils;
import com.evteza.gp.music.HandlerUtils;
import com.evteza.gp.utils.PhoneUtil;
import com.evteza.gp.utils.TextUtil;
import com.evteza.gp.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsBridge implements UIEventListener {
	/**
	 * Prefix used when invoke rebuilds each batch entry into a single-call URL.
	 */
	public static final String JS_BRIDGE_SCHEME = "jsb://";

	/**
	 * Host name that makes invoke treat the request as a batch instead of a single method call.
	 */
	private static final String CALL_BATCH_NAME = "callBatch";

	public static final String FILE_CHOOSER_CALLBACK_FUNCTION_NAME = "fileChooserCallback";// 回调函数名称,选择图片
	public static final String LOGIN_CALLBACK_FUNCTION_NAME = "loginCallback";// 回调函数名称
	public static final String READY_CALLBACK_FUNCTION_NAME = "readyCallback";// 回调函数名称
	public static final String ACTIVITY_STATE_CALLBACK_FUNCTION_NAME = "activityStateCallback";// 回调函数名称
	public static final String IS_INTERFACE_READY_NAME = "isInterfaceReady";// 查询js接口是否可用
	public static final String STATE_CALLBACK_FUNCTION_NAME = "stateCallback";// 回调函数名称
	public static final String BUTTON_CLICK_CALLBACK_FUNCTION_NAME = "clickCallback";// 点击顶部button回调函数的名称

	/**
	 * Page URL recorded by loadAuthorization; authorize, isInterfaceReady and doPageLoadFinished
	 * all check authorization against this value.
	 */
	private String currentUrl;
	private long startLoadTime;// webview开始加载的时间
	private long loadedTime;// webview结束加载的时间
	private Context mContext;
	private WebView mWebView;
	/**
	 * Set once in the constructor and reported by getStatTime together with the two load times,
	 * which stay 0 until the host calls updateStartLoadTime or updateLoadedTime.
	 */
	private long createTime;
	/**
	 * Held weakly so the bridge does not keep the activity alive; get() can return null once the
	 * activity is gone, which is why handlers test it before casting.
	 */
	private WeakReference<Activity> mActivityRef;// 所在Activity的引用

	/**
	 * Page-visible key/value store, created lazily by the first store call and dropped by recycle;
	 * null means nothing has been stored yet.
	 */
	private HashMap<String, String> mStoreData;
	/**
	 * Limit in bytes (default charset) on a single stored value, so a 1025-byte value is rejected
	 * while a 1024-byte one is kept; keys and the number of entries are not limited.
	 */
	private static final long STORE_DATA_MAX_LENGTH = 1024;

	/**
	 * Registers this object as an event listener, so each instance needs a matching recycle call
	 * to unregister it.
	 */
	public JsBridge(Activity activity, WebView webView) {
		this.mActivityRef = new WeakReference<Activity>(activity);
		// Application context, not the activity; toast uses it so that a toast does not depend on
		// the activity still being alive.
		this.mContext = XApp.self();
		registerAuthEvent();
		createTime = System.currentTimeMillis();
		mWebView = webView;
		if (mWebView != null) {
			try {
				// Removes the "searchBoxJavaBridge_" interface object from the WebView. The method
				// is looked up by reflection, so on a platform without it the exception is only
				// printed and construction goes on.
				Method method = mWebView.getClass()
						.getMethod("removeJavascriptInterface", String.class);
				if (method != null) {
					method.invoke(mWebView, "searchBoxJavaBridge_");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Forwards the host's lifecycle to the page through activityStateCallback, with seqid 0 and
	 * the state name as data.
	 */
	public void onResume() {
		response(ACTIVITY_STATE_CALLBACK_FUNCTION_NAME, 0, null, "onResume");
	}

	public void onPause() {
		response(ACTIVITY_STATE_CALLBACK_FUNCTION_NAME, 0, null, "onPause");
	}

	private String authFuction = null;

	@Override
	public void handleUIEvent(Message msg) {
	}

	/**
	 * Listens for both popup button clicks; unRegisterAuthEvent removes exactly this pair.
	 */
	private void registerAuthEvent() {
		XApp.self().getEventController()
				.addUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_POSITIVE_BUTTON_CLICK, this);
		XApp.self().getEventController()
				.addUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_NEGATIVE_BUTTON_CLICK, this);
	}

	private void unRegisterAuthEvent() {
		XApp.self().getEventController()
				.removeUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_POSITIVE_BUTTON_CLICK, this);
		XApp.self().getEventController()
				.removeUIEventListener(EventDispatcherEnum.UI_EVENT_POPUP_NEGATIVE_BUTTON_CLICK, this);
	}

	/**
	 * After this, getStoreByKey and getAllStore reply "" until a later store call creates a new
	 * map.
	 */
	public void recycle() {
		unRegisterAuthEvent();
		if (mStoreData != null) {
			mStoreData.clear();
			mStoreData = null;
		}
	}

	/**
	 * The success reply goes to the fixed function name "test" and ignores the caller's callback,
	 * while a failure goes to the caller's callback.
	 */
	public void test(Uri uri, int seqid, String mothd, String callback) {
		XLog.d("test");
		JSONObject jsonObject = new JSONObject();
		try {
			NetInfo ni = NetworkUtil.getNetInfo();
			if (ni.apn == APN.UN_DETECT) {
				NetworkUtil.refreshNetwork();
			}
			jsonObject.put("apn", ni.apn);
			// The boolean is sent as 1 or 0 so the page receives a number.
			jsonObject.put("isWap", ni.isWap ? 1 : 0);
			jsonObject.put("networkOperator", ni.networkOperator);
			jsonObject.put("networkType", ni.networkType);
			response("test", seqid, mothd,
					jsonObject.toString());
		} catch (Exception e) {
			responseFail(callback, seqid, mothd, JsResult.Code_Java_Exception);
		}
	}

	public void getNetInfo(Uri uri, int seqid, String mothd, String callback) {
		JSONObject jsonObject = new JSONObject();
		try {
			NetInfo ni = NetworkUtil.getNetInfo();
			if (ni.apn == APN.UN_DETECT) {
				NetworkUtil.refreshNetwork();
			}
			jsonObject.put("apn", ni.apn);
			jsonObject.put("isWap", ni.isWap ? 1 : 0);
			jsonObject.put("networkOperator", ni.networkOperator);
			jsonObject.put("networkType", ni.networkType);
			response(callback, seqid, mothd,
					jsonObject.toString());
		} catch (Exception e) {
			responseFail(callback, seqid, mothd, JsResult.Code_Java_Exception);
		}
	}

	/**
	 * Replies with {osVer, resolution:{width,height},
	 * network:{apn,isWap,networkOperator,networkType}} serialized as a string in the envelope's
	 * data field.
	 */
	public void getMobileInfo(Uri uri, int seqid, String mothd, String callback) {
		JSONObject terminalObj = new JSONObject();
		try {
			terminalObj.put("osVer", Build.VERSION.SDK_INT);
			JSONObject resolutionObj = new JSONObject();
			resolutionObj.put("width", DeviceUtils.currentDeviceWidth);
			resolutionObj.put("height", DeviceUtils.currentDeviceHeight);
			terminalObj.put("resolution", resolutionObj);

			JSONObject networkObj = new JSONObject();

			NetInfo ni = NetworkUtil.getNetInfo();
			if (ni.apn == APN.UN_DETECT) {
				NetworkUtil.refreshNetwork();
			}
			networkObj.put("apn", ni.apn);
			networkObj.put("isWap", ni.isWap ? 1 : 0);
			networkObj.put("networkOperator", ni.networkOperator);
			networkObj.put("networkType", ni.networkType);
			terminalObj.put("network", networkObj);

			response(callback, seqid, mothd, terminalObj.toString());
		} catch (Exception e) {
			responseFail(callback, seqid, mothd, JsResult.Code_Java_Exception);
		}
	}

	/**
	 * Replies with device identifiers under "terminal" plus channel, version and phone GUID
	 * fields; like every handler, it runs only if authorize allows this method name for
	 * currentUrl.
	 */
	public void getPrivateMobileInfo(Uri uri, int seqid, String mothd,
			String callback) {

		JSONObject outPutJson = new JSONObject();
		try {
			JSONObject terminalObj = new JSONObject();
			terminalObj.put("androidId", DeviceUtils.getAndroidIdInPhone());
			terminalObj.put("androidIdSdCard", DeviceUtils.getAndroidIdInSdCard());
			terminalObj.put("imei", DeviceUtils.getImei());
			terminalObj.put("imsi", DeviceUtils.getImsi());
			terminalObj.put("macAdress", DeviceUtils.getMacAddress());
			outPutJson.put("terminal", terminalObj);

			outPutJson.put("channelId", Global.getChannelId());
			outPutJson.put("versionName", Global.getAppVersionName());
			outPutJson.put("versionCode", Global.getAppVersionCode());
			outPutJson.put("phoneGuid", Global.getPhoneGuid());

			response(callback, seqid, mothd,
					outPutJson.toString());
		} catch (Exception e) {
			responseFail(callback, seqid, mothd, JsResult.Code_Java_Exception);
		}
	}

	/**
	 * Query parameters are read on the calling thread, and the activity is changed in a Runnable
	 * posted to the main handler. The reply is sent from inside that Runnable, so the page hears
	 * back only after the changes have been made.
	 */
	public void setWebView(Uri uri, final int seqid, final String mothd, final String callback) {
		try {
			final String title = uri.getQueryParameter("title");
			final String titleColor = uri.getQueryParameter("titleColor");
			int color = 0;
			if (!TextUtils.isEmpty(titleColor)) {
				// 0xffffff is passed to parseIntValue as the fallback value.
				color = TextUtil.parseIntValue(titleColor, 0xffffff);
			}
			// The fallback -1 for toolbar and titlebar leaves that bar unchanged: 0 hides it, 1
			// shows it, and any other number does nothing.
			final int toolbar = TextUtil.parseIntValue(
					uri.getQueryParameter("toolbar"), -1);
			final int titlebar = TextUtil.parseIntValue(
					uri.getQueryParameter("titlebar"), -1);
			TextUtil.parseIntValue(
					uri.getQueryParameter("buttonVisible"), 0);
			// Final copy so that the anonymous Runnable can capture the parsed colour.
			final int titleColorValue = color;
			HandlerUtils.getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					Activity activity = mActivityRef.get();
					if (activity instanceof BrowserActivity) {
						if (!TextUtils.isEmpty(title)) {
							((BrowserActivity) activity).setTitle(title);
						}
						if (toolbar == 0) {
							((BrowserActivity) activity).setFooterGone(true);
						} else if (toolbar == 1) {
							((BrowserActivity) activity).setFooterGone(false);
						}

						// The title colour is applied only when titlebar is neither 0 nor 1. For
						// example, "titlebar=1&titleColor=255" shows the title view and ignores
						// the colour.
						if (titlebar == 0) {
							((BrowserActivity) activity).showTitleView(false);
						} else if (titlebar == 1) {
							((BrowserActivity) activity).showTitleView(true);
						} else if (!TextUtils.isEmpty(titleColor)) {
							((BrowserActivity) activity)
									.setTitleColor(titleColorValue);
						}
						response(callback, seqid, mothd, "");
					} else {
						// When the host is not a BrowserActivity, or has been collected, the
						// failure code sent is Result_Fail (-1).
						responseFail(callback, seqid, mothd,
								JsResult.Result_Fail);
					}
				}
			});

		} catch (Exception e) {
			responseFail(callback, seqid, mothd, JsResult.Code_Java_Exception);
		}
	}

	/**
	 * Only posts a go-back event; the page gets no reply.
	 */
	public void closeWebView(Uri uri, int seqid, String mothd, String callback) {
		XApp.sendEvent(EventDispatcherEnum.UI_GO_BACK);
	}

	public void showMusic(Uri uri, int seqid, String mothd, String callback) {
		XLog.d("SELECT SHOW MUSIC");
		XApp.sendEvent(EventDispatcherEnum.UI_START_MUSIC, null);
	}

	public void showDooding(Uri uri, int seqid, String mothd, String callback) {
		XApp.sendEvent(EventDispatcherEnum.UI_DOODING,
				null);
	}

	/**
	 * Empty content is ignored, and the copy happens only when the host is a BaseActivity. The
	 * page gets no reply either way; the user sees a toast instead.
	 */
	public void copy(Uri uri, int seqid, String mothd, String callback) {
		String contentString = uri.getQueryParameter("content");
		if (TextUtils.isEmpty(contentString)) {
			return;
		}

		if (mActivityRef != null && mActivityRef.get() != null) {
			if (mActivityRef != null && mActivityRef.get() instanceof BaseActivity) {
				ClipboardManager clipboard = (ClipboardManager)((BaseActivity) mActivityRef.get()).getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(contentString);
				ToastUtil.toastMsg("已经成功复制到粘贴板");
			}
		}

	}

	/**
	 * Sends a base64 payload "p" to ip:port as a UDP_SEND event. A missing or non-numeric port
	 * makes Integer.parseInt throw, and callAMethod turns that into a Code_Java_Exception reply.
	 */
	public void udpAgent(Uri uri, int seqid, String mothd, String callback) {
		String ip = uri.getQueryParameter("ip");
		int port = Integer.parseInt(uri.getQueryParameter("port"));
		String pl = uri.getQueryParameter("p");
		if (pl == null || pl.length() == 0) {
			return;
		}
		// A payload that decodes to zero bytes is dropped without sending anything.
		byte[] msg = Base64.decode(pl);
		if (msg.length == 0) {
			return;
		}

		XApp.sendEvent(EventDispatcherEnum.UDP_SEND, new SendMessage(ip,
				port, msg));
	}

	public void bleAgent(Uri uri, int seqid, String mothd, String callback) {
		String pl = uri.getQueryParameter("p");
		// A missing "p" becomes an empty array, so nothing is sent.
		byte[] msg = pl == null ? new byte[0] : Base64.decode(pl);
		if (msg.length > 0) {
			XApp.sendEvent(EventDispatcherEnum.BLE_SEND, msg);
		}
	}

	/**
	 * Dials the "phone" parameter through the host activity without a success reply; a failure is
	 * reported only when the uri is null or the activity is gone.
	 */
	public void call(Uri uri, int seqid, String mothd, String callback) {
		if (uri == null) {
			XLog.d("JsBridge的call方法参数uri为null");
			responseFail(callback, seqid, mothd, JsResult.Code_IllegalArgument);
			return;
		}

		if (mActivityRef != null && mActivityRef.get() != null) {
			if (mActivityRef.get() instanceof Activity) {
				PhoneUtil.dialPhoneNumber((Activity) mActivityRef.get(),
						uri.getQueryParameter("phone"));
			}
		} else {
			responseFail(callback, seqid, mothd, JsResult.Result_Fail);
		}
	}

	public void pageControl(Uri uri, int seqid, String mothd, String callback) {
		// type 1 goes back, type 2 goes forward and any other value reloads. The success reply is
		// sent even when there is no WebView.
		int type = TextUtil.parseIntValue(uri.getQueryParameter("type"));
		if (mWebView != null) {
			if (type == 1) {
				mWebView.goBack();
			} else if (type == 2) {
				mWebView.goForward();
			} else {
				mWebView.reload();
			}
		}
		response(callback, seqid, mothd, "");
	}

	// 存值
	public void store(Uri uri, int seqid, String mothd, String callback) {
		TextUtil.parseIntValue(uri.getQueryParameter("type"));
		String key = uri.getQueryParameter("key");
		String value = uri.getQueryParameter("value");
		if (value.getBytes().length > STORE_DATA_MAX_LENGTH) {
			responseFail(callback, seqid, mothd, JsResult.Code_IllegalArgument);
			return;
		}

		if (mStoreData == null) {
			mStoreData = new HashMap<String, String>();
		}
		mStoreData.put(key, value);
		response(callback, seqid, mothd, "");
	}

	// 根据key 取值
	public void getStoreByKey(Uri uri, int seqid, String mothd, String callback) {
		String key = uri.getQueryParameter("key");
		if (mStoreData == null) {
			response(callback, seqid, mothd, "");

		} else {
			String val = mStoreData.get(key);
			if (val != null) {
				response(callback, seqid, mothd, val);
			} else {
				response(callback, seqid, mothd, "");
			}
		}
	}

	// 获取所有数据
	public void getAllStore(Uri uri, int seqid, String mothd, String callback) {
		if (mStoreData == null) {
			response(callback, seqid, mothd, "");
		} else {
			JSONObject jsonObject = new JSONObject();
			Set<Map.Entry<String, String>> es = mStoreData.entrySet();
			Map.Entry<String, String> m;
			for (Iterator<Map.Entry<String, String>> iter = es.iterator(); iter.hasNext();) {
				m = iter.next();
				try {
					jsonObject.put(m.getKey(), m.getValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			response(callback, seqid, mothd, jsonObject.toString());
		}
	}

	private String getValidString(String str, String defaultStr) {
		if (!TextUtils.isEmpty(str)) {
			return str;
		}
		return defaultStr;
	}

	/**
	 * Replies only when the host is a BrowserActivity; otherwise the page gets no reply at all.
	 */
	public void loadByAnotherWebBrowser(Uri uri, int seqid, String mothd,
			String callback) {

		if (mActivityRef.get() != null
				&& mActivityRef.get() instanceof BrowserActivity) {
			((BrowserActivity) mActivityRef.get()).loadByAnotherWebBrowser();
			response(callback, seqid, mothd, "");
		}
	}

	public void getVersion(Uri uri, int seqid, String mothd, String callback) {
		// The version is sent as the string "1", not as a number.
		response(callback, seqid, mothd, String.valueOf(getVersion()));
	}

	public int getVersion() {
		return JSBRIDGE_VERSION;
	}

	public static final int JSBRIDGE_VERSION = 1;

	/**
	 * Replies with the string "true" or "false", depending on whether auth info exists for
	 * currentUrl.
	 */
	public void isInterfaceReady(Uri uri, int seqid, String mothd,
			String callback) {
		if (AuthrizeManger.getInstance().existAuthInfo(currentUrl)) {
			response(callback, seqid, mothd, "true");
		} else {
			response(callback, seqid, mothd, "false");
		}
	}

	public void scrollToTop(Uri uri, int seqid, String mothd, String callback) {
		if (mWebView != null) {
			mWebView.scrollTo(0, 0);
		}
	}

	public void toast(Uri uri, int seqid, String mothd, String callback) {
		int duration = TextUtil.parseIntValue(uri.getQueryParameter("duration"));
		String text = uri.getQueryParameter("text");
		// The parsed duration goes straight to Toast.makeText, whose constants are 0 for short and
		// 1 for long.
		Toast.makeText(mContext, text, duration).show();
	}

	// 选择图片
	public void openFileChooser(Uri uri, int seqid, String mothd, String callback) {
		if (!(mActivityRef.get() instanceof BrowserActivity)) {
			responseFail(JsBridge.FILE_CHOOSER_CALLBACK_FUNCTION_NAME, 0, null,
					JsResult.NOT_SUPPORT);
		} else {
			((BrowserActivity) mActivityRef.get()).showFileChooser();
		}
	}

	// 控制错误页面
	public void showErrorPage(Uri uri, int seqid, String mothd, String callback) {
		if (mActivityRef != null && mActivityRef.get() != null) {
			if (mActivityRef.get() instanceof BrowserActivity) {
				// Only flag values 0 and 1 change anything; any other value is ignored silently.
				int flag = TextUtil.parseIntValue(uri.getQueryParameter("flag"));
				if (flag == 0) {
					((BrowserActivity) mActivityRef.get())
							.showErrorPage(false);
				}
				if (flag == 1) {
					((BrowserActivity) mActivityRef.get()).showErrorPage(true);
				}
			}
		}
	}

	/**
	 * Saves the language setting and then asks the main UI to restart so that the setting is
	 * applied.
	 */
	public void language(Uri uri, int seqid, String mothd, String callback) {
		String lang = uri.getQueryParameter("lang");
		Settings.get().setLang(lang);
		XApp.sendEvent(EventDispatcherEnum.UI_MAIN_RESTART);
	}

	public void airkiss(Uri uri, int seqid, String mothd, String callback) {
		XApp.sendEvent(EventDispatcherEnum.UI_START_AIRKISS);
	}

	public void ap_list(Uri uri, int seqid, String mothd, String callback) {
		XApp.sendEvent(EventDispatcherEnum.UI_START_APLIST);
	}

	public void gohome(Uri uri, int seqid, String mothd, String callback) {
		XApp.sendEvent(EventDispatcherEnum.CLOSE_WEB);
	}

	/**
	 * Sends clickCallback with seqid 0 and empty data to the page when the host reports a
	 * top-button click.
	 */
	public void clickCallback() {
		response(BUTTON_CLICK_CALLBACK_FUNCTION_NAME, 0, null, "");
	}

	/**
	 * Times are epoch milliseconds; a load time that was never updated is reported as 0.
	 */
	public void getStatTime(Uri uri, int seqid, String mothd, String callback) {
		JSONObject object = new JSONObject();
		try {
			object.put("createTime", createTime);
			object.put("startLoadTime", startLoadTime);
			object.put("loadedTime", loadedTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		response(callback, seqid, mothd, object.toString());
	}

	/**
	 * Builds "javascript:if(!!window.f){f(mas)}", so a page without function f sees nothing. mas
	 * is inserted raw as a JS expression, which works because the callers pass JSON object text.
	 * For example, readyCallback with {"result":0} becomes
	 * javascript:if(!!window.readyCallback){readyCallback({"result":0})}.
	 */
	private void callback(String callbackFunction, String mas) {
		if (mWebView != null) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("javascript:");
			buffer.append("if(").append("!!").append("window." + callbackFunction).append("){");
			buffer.append(callbackFunction).append("(").append(mas).append(")");
			buffer.append("}");
			final String url = buffer.toString();
			mWebView.loadUrl(url);
		}
	}

	private void response(String function, int seqid, String funcName,
			String data) {
		response(function, seqid, funcName, data, null);
	}

	/**
	 * An empty function name means no reply. Otherwise the envelope carries result 0, data as a
	 * string (so "true" arrives as text), method only when it is non-empty, and seqid. Extra keys
	 * are written last and can overwrite any of these.
	 */
	private void response(String function, int seqid, String funcName,
			String data, Map<String, String> extra) {
		if (TextUtils.isEmpty(function)) {
			return;
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("result", 0);
			jsonObject.put("data", data);

			if (!TextUtils.isEmpty(funcName)) {
				jsonObject.put("method", funcName);
			}

			jsonObject.put("seqid", seqid);

			if (extra != null) {
				Set<String> keys = extra.keySet();
				for (String key : keys) {
					jsonObject.put(key, extra.get(key));
				}
			}

			callback(function, jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The argument named function is sent as the data field and filename as "path", always to the
	 * fixed fileChooserCallback with seqid 0.
	 */
	public void responseFileChooser(String function, String filename) {
		Map<String, String> extra = new HashMap<String, String>();
		extra.put("path", filename);
		response(JsBridge.FILE_CHOOSER_CALLBACK_FUNCTION_NAME, 0, null,
				function, extra);
	}

	/**
	 * Failure envelope: result is Result_Fail and code is the reason. org.json drops a key whose
	 * value is null, so a null funcName leaves out "method".
	 */
	private void responseFail(String function, int seqid, String funcName,
			int failCode) {
		if (TextUtils.isEmpty(function)) {
			return;
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("result", JsResult.Result_Fail);
			jsonObject.put("code", failCode);
			jsonObject.put("method", funcName);
			jsonObject.put("seqid", seqid);
			callback(function, jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the four-argument form, plus extra keys written last, which can overwrite result,
	 * code, method or seqid.
	 */
	private void responseFail(String function, int seqid, String funcName,
			int failCode, Map<String, String> extra) {
		if (TextUtils.isEmpty(function)) {
			return;
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("result", JsResult.Result_Fail);
			jsonObject.put("code", failCode);
			jsonObject.put("method", funcName);
			jsonObject.put("seqid", seqid);
			if (extra != null) {
				Set<String> keys = extra.keySet();
				for (String key : keys) {
					jsonObject.put(key, extra.get(key));
				}
			}

			callback(function, jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Unlike the other failure forms, this one has no method field and carries a data string.
	 */
	private void responseFailWithData(String function, int seqid, int failCode,
			String data) {
		if (TextUtils.isEmpty(function)) {
			return;
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("result", JsResult.Result_Fail);
			jsonObject.put("code", failCode);
			jsonObject.put("seqid", seqid);
			jsonObject.put("data", data);
			callback(function, jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取授权信息
	public void loadAuthorization(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		currentUrl = url;

		if (AuthrizeManger.getInstance().existAuthInfo(currentUrl)) {
			return;
		}
	}

	public void invoke(String invokeUrl) {

		Uri uri = Uri.parse(invokeUrl);
		String function = uri.getHost();
		if (TextUtils.isEmpty(function)) {
			return;
		}
		List<String> paths = uri.getPathSegments();
		String callback = null;
		int seqid = 0;
		// A missing seqid stays 0. A missing callback stays null, which suppresses every reply
		// that uses it.
		if (paths != null && paths.size() > 0) {
			seqid = TextUtil.parseIntValue(paths.get(0));
			if (paths.size() > 1) {
				callback = paths.get(1);
			}
		}

		// 批量调用时json解析异常，做fail的回调处理
		if (function.equals(CALL_BATCH_NAME)) {
			try {
				String param = uri.getQueryParameter("param");

				JSONArray array = new JSONArray(param);
				int length = array.length();
				for (int i = 0; i < length; i++) {
					JSONObject object = array.getJSONObject(i);
					String tmpFun = object.getString("method");
					int tmpReqId = object.getInt("seqid");
					String tmpCallback = object.optString("callback");
					// An entry missing method, seqid or args throws and stops the loop. Entries
					// before it have already run, and the failure is reported once to the batch's
					// own callback with code AUTHORIZE_FAIL.
					JSONObject args = object.getJSONObject("args");
					StringBuilder longUrl = new StringBuilder();
					longUrl.append(JS_BRIDGE_SCHEME)
							.append(tmpFun)
							.append("/")
							.append(tmpReqId)
							.append("/")
							.append(TextUtils.isEmpty(tmpCallback) ? "" : tmpCallback)
							.append("?");
					if (args != null) {
						Iterator<String> iterator = args.keys();
						while (iterator.hasNext()) {
							String key = iterator.next();
							String value = args.getString(key);
							
							// Each value is decoded and then encoded again, so a value arrives
							// encoded exactly once whether or not it was encoded before: "a%20b"
							// becomes "a b" and then "a%20b" again.
							value = Uri.decode(value);
							
							longUrl.append(key).append("=")
									.append(Uri.encode(value))
									.append("&");
						}
					}

					// The trailing "&" left by the loop does not affect how the query is parsed.
					Uri url = Uri.parse(longUrl.toString());
					callAMethod(url, tmpFun, tmpReqId,
							tmpCallback);
				}
			} catch (Exception e) {
				if (!TextUtils.isEmpty(callback)) {
					responseFail(callback, seqid, function,
							JsResult.AUTHORIZE_FAIL);
				}
			}
		} else {
			callAMethod(uri, function, seqid, callback);
		}
	}

	/**
	 * Looks up a declared method with the exact signature (Uri, int, String, String), so helpers
	 * with other signatures cannot be reached. An unknown name, or an exception thrown inside the
	 * handler, is caught here and reported as Code_Java_Exception.
	 */
	private void callAMethod(Uri uri, String function, int seqid, String callback) {
		if (authorize(function)) {
			try {
				JsBridge.class
						.getDeclaredMethod(function, Uri.class, int.class,
								String.class, String.class).invoke(this, uri,
								seqid, function, callback);
			} catch (Exception e) {
				e.printStackTrace();
				if (!TextUtils.isEmpty(callback)) {
					responseFail(callback, seqid, function, JsResult.Code_Java_Exception);
				}
			}
		} else {
			if (!TextUtils.isEmpty(callback)) {
				responseFail(callback, seqid, function, JsResult.AUTHORIZE_FAIL);
			}
		}
	}

	private boolean authorize(String fuction) {
		// Authorization depends on both the current page URL and the method name.
		return AuthrizeManger.getInstance().authorize(currentUrl, fuction);
	}

	/**
	 * Called by the host when a page starts and finishes loading; getStatTime reports both values.
	 */
	public void updateStartLoadTime() {
		startLoadTime = System.currentTimeMillis();
	}

	public void updateLoadedTime() {
		loadedTime = System.currentTimeMillis();
	}

	/**
	 * Tells the page through readyCallback (seqid 1, data "true") only when auth info exists for
	 * currentUrl.
	 */
	public void doPageLoadFinished() {
		if (AuthrizeManger.getInstance().existAuthInfo(currentUrl)) {
			response(READY_CALLBACK_FUNCTION_NAME, 1, null, "true");
		}
	}

	/**
	 * Pairs a domain with a mask value; the fields are package-private.
	 */
	public static class AuthrizationInfo {
		String domain;
		long mask;

		public AuthrizationInfo() {
		}

		public AuthrizationInfo(long mask, String d) {
			this.mask = mask;
			this.domain = d;
		}
	}

	/**
	 * Treats 0 as "not set" and returns the default in that case.
	 */
	private long getValidLong(long l, long defaultLong) {
		if (l != 0) {
			return l;
		}
		return defaultLong;
	}

	public static final int POP_TYPE_SMS_CONFIRM = 1111;
	public static final int POP_TYPE_2CARD_CONFIRM = 1010;

}
