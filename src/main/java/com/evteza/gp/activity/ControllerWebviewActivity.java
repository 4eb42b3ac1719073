/*
 * Hosts the bundled H5 controller page in a WebView and links it to Bluetooth LE, UDP, music
 * playback and network-config features. onCreate wires the BleUtils callback and loads the asset
 * page. onStart subscribes to app events, checks for a forced update and then walks a chain of
 * location, Bluetooth and runtime-permission checks that ends by starting the BLE service. The
 * page calls in through the AppJS bridge, and most calls become app events or BleUtils calls;
 * results go back to the page as evaluateJavascript calls. The bleInService flag is shared by the
 * bridge, the event handler and the lifecycle methods, and onStop stops the service at once when
 * finishing or after a keep-alive delay otherwise.
 */
package com.evteza.gp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evteza.gp.Global;
import com.evteza.gp.R;
import com.evteza.gp.Settings;
import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.airkiss.AirkissFragment;
import com.evteza.gp.beans.DeviceBean;
import com.evteza.gp.bluetooth.BleCallBack;
import com.evteza.gp.bluetooth.BleUtils;
import com.evteza.gp.component.CommonDialog;
import com.evteza.gp.component.dialog.MusicSelector;
import com.evteza.gp.data.entity.VersionInfo;
import com.evteza.gp.ddp.SendMessage;
import com.evteza.gp.engine.VersionCheckEngine;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.event.UIEventListener;
import com.evteza.gp.music.FileIOUtils;
import com.evteza.gp.music.MediaService;
import com.evteza.gp.music.Song;
import com.evteza.gp.utils.Base64;
import com.evteza.gp.utils.CommonUtil;
import com.evteza.gp.utils.FileUtil;
import com.evteza.gp.utils.IntentUtils;
import com.evteza.gp.utils.WebviewHackUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Receives app UI events through UIEventListener, BLE notifications through BleCallBack and song
 * picks through MusicSelector, and forwards each of them to the page.
 */
public class ControllerWebviewActivity extends BaseAppCompatActivity implements UIEventListener, BleCallBack, MusicSelector.OnMusicSelectListener {

    public static final String PARAMS_URL = "BROWSER_URL";
    /**
     * Milliseconds (20 s) that onStop waits before stopping the BLE service when the activity
     * stops without finishing; onResume clears waitDelayStop, so a return within this window keeps
     * the service running.
     */
    public static final long TIME_KEEPALIVE = 20000;
    public static String mUserAgent = "/DNAPP Android ANDROIDVER@";

    /**
     * Set to this activity in onCreate; the permission dialogs cast it to Activity to request
     * permissions.
     */
    public Context mContext;

    private WebView webView;

    /**
     * Controller page shipped in the app's assets; initSetting turns on file access so this page
     * and the files next to it can load.
     */
    String mCtrlUri = "file:///android_asset/H5/index.html";

    boolean online = false;


    /**
     * file upload callback (Android 5.0 (API level 21) -- current)
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Request code of the chooser started by onShowFileChooser; onActivityResult routes it to
     * onActivityResultAboveL.
     */
    public final static int FILECHOOSER_RESULTCODE = 100;
    public static final int SELF_FILECHOOSER_RESULTCODE = 101;


    /**
     * Last web permission request passed to the chrome client; askForPermission grants its
     * resources when the app already holds the permission.
     */
    private PermissionRequest myRequest;
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 101;


    /**
     * Order matters here: bles and mainHandler are set before the page loads because the bridge
     * and the ble_* callbacks use them, and initSetting runs before loadUrl so the settings, the
     * bridge and both clients apply to the first page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XLog.d("TEST", "开始加载网页onCreate");
        super.onCreate(savedInstanceState);

        bles = BleUtils.getInstance();
        bles.setCallback(this);

        mainHandler = new Handler(getMainLooper());

        mContext = this;

        setContentView(R.layout.browser2);

        webView = findViewById(R.id.my_wv);

        initSetting();

        webView.loadUrl(mCtrlUri);

        online = true;

    }

    /**
     * Checked one by one in checkAllPermission and requested together under REQ_PERMISSION;
     * RECORD_AUDIO also decides whether the page's microphone requests are granted in
     * onPermissionRequest.
     */
    private final String[] ALL_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Listeners are added here and removed in onStop, so the page gets app events only between
     * start and stop; both methods cover the same eleven event kinds.
     */
    @Override
    protected void onStart() {
        XLog.d(tag, "onStart");
        super.onStart();
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_FORGROUND, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_BACKGROUND, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.BLE_BUFF_SEND, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UDP_RECV, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_INFO, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_ONEND, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_ONSTART, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.SEND_BUFFER, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.GET_LASTAP, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.GET_SSID, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.GET_REMOTE_FILE, this);

        // A null result skips the update check; checkVersion decides on its own whether a prompt
        // is shown.
        VersionInfo versionInfo = VersionCheckEngine.getInstance().getVersion(false);
        if (versionInfo != null) {
            checkVersion(versionInfo);
        }
        // The handler is created on the main thread here, so the permission chain runs there 500
        // ms later; each dialog in the chain can send the user to a system screen, and
        // onActivityResult or onRequestPermissionsResult starts the chain again on return.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAllPermission();
            }
        }, 500);
    }

    /**
     * True when either the GPS or the network location provider is switched on; only the
     * providers' enabled state is read, not any permission.
     */
    public boolean isLocServiceEnable(Context context) {
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return true;
        }

        return false;
    }

    /**
     * REQ_OPEN_LOCATION and REQ_OPEN_BT come back through onActivityResult and REQ_PERMISSION
     * through onRequestPermissionsResult; each path runs checkAllPermission again.
     */
    int REQ_OPEN_LOCATION = 101;
    int REQ_OPEN_BT = 102;
    int REQ_PERMISSION = 103;

    /**
     * Gates the BLE service behind three steps in a fixed order: location service on, Bluetooth
     * adapter on, then (Android M and later) every entry of ALL_PERMISSIONS granted. A failed step
     * shows a dialog and returns. Accepting the dialog leads back here through the result
     * callbacks, so the method runs again until every step passes, while cancelling leaves the
     * service unstarted.
     */
    public void checkAllPermission() {
        if (!isLocServiceEnable(this)) {
            CommonDialog.DialogInfo info = new CommonDialog.DialogInfo();
            info.title = "RunMyLite";
            info.content = "The positioning function needs to be turned on";
            info.positive = "YES";
            info.negative = "CANCEL";
            info.listener = new CommonDialog.OnCommonDialogListener() {
                @Override
                public void onPositiveClick() {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, REQ_OPEN_LOCATION);
                }

                @Override
                public void onNegativeClick() {

                }
            };
            new CommonDialog(this, info).show();
            return;
        }
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            CommonDialog.DialogInfo info = new CommonDialog.DialogInfo();
            info.title = "RunMyLite";
            info.content = "Bluetooth function must be on";
            info.positive = "YES";
            info.negative = "CANCEL";
            info.listener = new CommonDialog.OnCommonDialogListener() {
                @Override
                public void onPositiveClick() {
                    // The system asks the user to turn Bluetooth on; the outcome returns under
                    // REQ_OPEN_BT whatever the user chose.
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, REQ_OPEN_BT);
                }

                @Override
                public void onNegativeClick() {

                }
            };
            new CommonDialog(this, info).show();
            return;
        }

        // Runtime permissions exist only from Android M; on older versions they are granted at
        // install time and this block is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean allGranted = true;

            // Stops at the first missing permission, so the log shows grants only up to that
            // entry; the dialog then requests the whole set again, not just the missing one.
            for (int i = 0; i < ALL_PERMISSIONS.length; i++) {
                boolean b = ContextCompat.checkSelfPermission(this, ALL_PERMISSIONS[i]) == PackageManager.PERMISSION_GRANTED;
                XLog.d("BLES", "BLE_PERMISSIONS:" + ALL_PERMISSIONS[i] + ":" + b);
                if (b == false) {
                    allGranted = false;
                    break;
                }
            }

            if (!allGranted) {
                CommonDialog.DialogInfo info = new CommonDialog.DialogInfo();
                info.title = "RunMyLite";
                info.content = "The operation require be granted";
                info.positive = "YES";
                info.negative = "CANCEL";
                info.listener = new CommonDialog.OnCommonDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        ActivityCompat.requestPermissions((Activity) mContext,
                                ALL_PERMISSIONS,
                                REQ_PERMISSION);
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };
                new CommonDialog(this, info).show();
                return;
            }
        }

        XLog.d(tag, "授权完成，准备启动服务-" + bleInService);

        // bleInService keeps the service from being started twice when the chain runs again, for
        // example on a later onStart; onStop, the delayed stop task and onDestroy clear it when
        // they stop the service.
        if (!bleInService) {
            XLog.d(tag, "启动BLES服务");
            bleInService = true;
            bles.startService();
        } else {
            XLog.d(tag, "BLES服务已存在，无需重启");
        }
    }


    /**
     * allGranted also stays true when grantResults is empty, so an empty answer makes
     * checkAllPermission recheck the real state and show the first failing dialog again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean allGranted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        // Only REQ_PERMISSION is handled; a refusal offers to request the full set again, and
        // cancelling that offer ends the chain.
        if (requestCode == REQ_PERMISSION) {
            if (allGranted) {
                checkAllPermission();
            } else {
                CommonDialog.DialogInfo info = new CommonDialog.DialogInfo();
                info.title = "RunMyLite";
                info.content = "The operation require be granted, retry?";
                info.positive = "YES";
                info.negative = "CANCEL";
                info.listener = new CommonDialog.OnCommonDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        ActivityCompat.requestPermissions((Activity) mContext,
                                ALL_PERMISSIONS,
                                REQ_PERMISSION);
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };
                new CommonDialog(this, info).show();
            }
        }
    }

    /**
     * Returning from the location or Bluetooth screens reruns the chain whatever the result code,
     * since the chain rechecks the actual state; a file-chooser result is passed on only while a
     * page callback is waiting.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_OPEN_LOCATION || requestCode == REQ_OPEN_BT) {
            checkAllPermission();
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (uploadMessageAboveL == null) return;
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Chrome client installed by initSetting; it answers the page's permission, geolocation and
     * file-chooser requests.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView view, String title) {

        }

        // Answers every request at once with grant or deny, and also keeps it in myRequest for
        // askForPermission.
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            myRequest = request;
            // The page may use the microphone through the app's RECORD_AUDIO, asked for with the
            // app's other permissions; anything else, or without it, is denied.
            if (java.util.Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                    && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            } else {
                request.deny();
            }
        }

        // Declared without @Override, so it is a method of this anonymous client only. When the
        // app lacks the permission it requests it, unless a rationale should be shown, in which
        // case nothing happens; when the app holds it, every resource of myRequest is granted, so
        // myRequest must be set first.
        public void askForPermission(String origin, String permission, int requestCode) {
            Log.d("TEST", "inside askForPermission for" + origin + "with" + permission);
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    permission)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(ControllerWebviewActivity.this,
                        permission)) {
                } else {
                    ActivityCompat.requestPermissions(ControllerWebviewActivity.this,
                            new String[]{permission},
                            requestCode);
                }
            } else {
                myRequest.grant(myRequest.getResources());

            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        // Grants geolocation to every origin without asking; the false third argument means the
        // grant is not kept for later requests.
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            callback.invoke(origin, true, false);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            XLog.d("WEBVIEW:onShowFileChooser");
            if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
            uploadMessageAboveL = filePathCallback;

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            if (acceptTypes != null && acceptTypes.length > 1) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
            } else if (acceptTypes != null && acceptTypes.length == 1) {
                intent.setType(acceptTypes[0]);
            } else {
                intent.setType("*/*");
            }

            // showFileChooser sets the same flag before leaving for its chooser.
            XApp.runMode = 1;
            startActivityForResult(Intent.createChooser(intent, "ChooseFile"), FILECHOOSER_RESULTCODE);

            return true;
        }
    };


    /**
     * Contract for receiving page progress and title changes and for supplying the hosting
     * Activity.
     */
    public interface WebChromeClientListener {
        public void onProgressChanged(WebView view, int newProgress);

        public void onReceivedTitle(WebView view, String title);

        public Activity getActivity();
    }


    /**
     * Logs page starts and finishes, serves RemoteMakeLay.js from the app instead of from its URL,
     * and passes SSL errors to the default handling.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            XLog.d("TEST", "onPageFinished  " + url);
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            XLog.d("TEST", "onPageStarted  " + url);
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            if ("RemoteMakeLay.js".equalsIgnoreCase(request.getUrl().getLastPathSegment())) {
                InputStream is = FileIOUtils.getLayoutJS();
                WebResourceResponse res = new WebResourceResponse("application/javascript", "utf-8", is);
                if (is == null) {
                    res.setStatusCodeAndReasonPhrase(404, "Loading Failed");
                }
                return res;
            }

            return super.shouldInterceptRequest(view, request);
        }


        /**
         * The error is only logged; the default WebViewClient handling then cancels the load, so a
         * page with a certificate error does not load.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            XLog.d("TEST", "onReceivedSslError:" + error.getUrl() + ">>>" + error.toString());
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Must run before the first loadUrl: it builds the user agent, enables JavaScript, storage and
     * caching, registers the AppJS bridge and installs both clients.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initSetting() {
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        int sdkVer = CommonUtil.getAndroidSDKVersion();
        WebSettings webSettings = webView.getSettings();

        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);

        // An empty saved language falls back to the device locale's language code, e.g. en.
        String lang = Settings.get().getLang();
        if (lang.isEmpty()) {
            Locale locale = getResources().getConfiguration().locale;
            lang = locale.getLanguage();
        }

        PackageManager pm = getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
        }

        String version = pi.versionName;
        int versionCode = pi.versionCode;

        // Adds an @-separated marker to the default user agent for the page to read, e.g. "/DNAPP
        // Android
        // VERSION@en@<manufacturer>@<brand>@<model>@<release>@<sdk>@<versionName>@<versionCode>";
        // %d takes the SDK level and the versionCode.
        String appInfo = String.format("/DNAPP Android VERSION@%s@%s@%s@%s@%s@%d@%s@%d",
                lang,
                android.os.Build.MANUFACTURER,
                android.os.Build.BRAND,
                android.os.Build.MODEL,
                android.os.Build.VERSION.RELEASE,
                android.os.Build.VERSION.SDK_INT,
                version,
                versionCode);

        webSettings.setUserAgentString(webSettings.getUserAgentString() + appInfo);

        //支持js
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //开启面应用缓存功能
        webSettings.setAppCachePath(getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Lets an https page load http subresources as well.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Exposes JavaScriptObject to the page as window.AppJS; only its @JavascriptInterface
        // methods can be called from script.
        webView.addJavascriptInterface(new JavaScriptObject(this.mContext), "AppJS");

    /*      h5 debug   */
        WebView.setWebContentsDebuggingEnabled(true);
        webView.setBackgroundColor(Color.parseColor("#121A2A"));

        // setPluginsEnabled is looked up by reflection, so on a WebSettings class without it the
        // exception is only logged and setup goes on.
        Class clz = webSettings.getClass();
        Method pluginStateMethod = null;

        try {
            pluginStateMethod = clz.getMethod("setPluginsEnabled", boolean.class);
            if (pluginStateMethod != null) {
                pluginStateMethod.invoke(webSettings, true);
            }

        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // setDomStorageEnabled is reached through reflection too; if it can't be found or called,
        // the failure is ignored and DOM storage keeps its default.
        try {
            Class<?> webSettingsClass = webSettings.getClass();
            Method method = webSettingsClass.getMethod("setDomStorageEnabled", boolean.class);
            if (method != null) {
                method.invoke(webSettings, true);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException ignore) {
        }

        // These calls set the cache and database paths again and replace the private cache dir set
        // earlier, so FileUtil.getWebViewCacheDir() is the path in effect.
        webSettings.setAppCachePath(FileUtil.getWebViewCacheDir());
        webSettings.setDatabasePath(FileUtil.getWebViewCacheDir());
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);

        webView.setWebChromeClient(mWebChromeClient);

        webView.setWebViewClient(new MyWebViewClient());
        WebviewHackUtils.clearSGoogleApps();
    }

    /**
     * Turns zoom support on or off, doing nothing before the WebView exists.
     */
    private void setSupportZoom(boolean enable) {
        if (webView != null) webView.getSettings().setSupportZoom(enable);
    }


    /**
     * Bound to the main looper in onCreate; the ble_* callbacks post through it so
     * evaluateJavascript runs on the main thread, as WebView requires.
     */
    Handler mainHandler;

    /**
     * Name of the page function from the latest playRemoteMusic call; GET_REMOTE_FILE later calls
     * it with the downloaded path, and a second call before the first download ends sends both
     * paths to the newer name.
     */
    String remote_cb;

    /**
     * Bridge object the page sees as AppJS. Its methods run on a WebView background thread, and
     * most hand their work to BleUtils, the event bus or a new thread. Most BLE methods return
     * without effect until checkAllPermission has started the service.
     */
    public class JavaScriptObject {
        /**
         * Set to the activity by initSetting; airKiss casts it to Activity to finish it.
         */
        Context mContext;

        public JavaScriptObject(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void closeWebView() {
        }

        /**
         * Answered later: the callback name travels with GET_SSID, and handleUIEvent calls it with
         * the network name, or calls nothing when none is known.
         */
        @JavascriptInterface
        public void ssid(String callback) {
            XApp.sendEvent(EventDispatcherEnum.GET_SSID, callback);
        }

        /**
         * The page sends raw bytes as Base64; an empty decode result is dropped before it reaches
         * BleUtils.
         */
        @JavascriptInterface
        public void bleAgent(String base64) {
            if (bleInService == false)
                return;

            byte[] bs = Base64.decode(base64);
            if (bs.length == 0) return;

            bles.sendData(bs);
        }

        /**
         * Same as bleAgent but aimed at a sub-channel; a null or empty string is dropped before
         * decoding, and a null decode result is dropped too.
         */
        @JavascriptInterface
        public void bleAgentBuff(int subChannel, String base64) {
            if (bleInService == false)
                return;

            byte[] bs = null;
            if (base64 != null && base64.length() > 0) bs = Base64.decode(base64);
            if (bs == null) return;

            bles.sendData(subChannel, bs);
        }

        /**
         * Replays the last device-info notification cached in BleUtils for devId through ble_recv,
         * so the page receives it just as a fresh notification; nothing is sent when none is
         * cached.
         */
        @JavascriptInterface
        public void getDeviceInfo(String devId) {
            if (bleInService == false)
                return;
            XLog.d(tag, "getDeviceInfo");
            byte[] device_buff = bles.deviceInfoNotifys.get(devId);
            if (device_buff == null) return;
            ble_recv(device_buff);
        }


        /**
         * Same replay for the cached play-info notification, but without the bleInService check.
         */
        @JavascriptInterface
        public void getPlayInfo(String devId) {
            XLog.d(tag, "getPlayInfo");
            byte[] device_buff = bles.playInfoNotify.get(devId);
            if (device_buff == null) return;

            ble_recv(device_buff);
        }

        @JavascriptInterface
        public void checkBleReady() {

            if (bleInService == false)
                return;

            bles.sendState();
        }

        /**
         * The device id is the devId that bleList reports; connect and disconnect are both ignored
         * until the service runs.
         */
        @JavascriptInterface
        public void connectToDevice(String deviceId) {
            if (bleInService == false)
                return;

            bles.connectToDevice(deviceId);

        }

        @JavascriptInterface
        public void bleDisconnect(String deviceId) {
            if (bleInService == false)
                return;
            bles.disConnect(deviceId);
        }

        /**
         * Joins up to three page values with spaces and skips null ones, e.g. ("a", null, "c")
         * logs ">>>a c".
         */
        @JavascriptInterface
        public void log(String text, String text2, String text3) {
            if (text2 != null) text = text + " " + text2;
            if (text3 != null) text = text + " " + text3;
            XLog.d(">>>" + text);
        }

        @JavascriptInterface
        public void resetBleService() {
        }

        @JavascriptInterface
        public void playRemoteMusic(String url, String callback) {

            ControllerWebviewActivity.this.remote_cb = callback;

            new Thread() {
                @Override
                public void run() {
                    // The extension of the path's last segment: a host's dots or a query are no part of it.
                    String last = String.valueOf(Uri.parse(url).getLastPathSegment());
                    // lastIndexOf keeps only the final extension, e.g. song.tar.mp3 gives .mp3 and
                    // a segment without a dot gives ""; a URL with no path yields the text "null",
                    // which has no dot.
                    String ext = last.contains(".") ? last.substring(last.lastIndexOf(".")) : "";
                    String filePath =  System.currentTimeMillis()+ext;

                    // mkdirs creates cache/audio, and any missing parent, the first time it is
                    // needed.
                    File file = new File(mContext.getCacheDir() + "/audio/");
                    if (file.exists() == false) {
                        file.mkdirs();
                    }

                    filePath = file.getAbsolutePath() + "/" + filePath;
                    try {
                        FileOutputStream fos = new FileOutputStream(filePath);

                        URL url2 = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
                        conn.setConnectTimeout(5000);
                        conn.setRequestMethod("GET");
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream is = conn.getInputStream();

                            // 写数据
                            byte[] buffer = new byte[1024 * 4];
                            int len;

                            // Copies the body in 4 KB chunks until read reports the end of the
                            // stream.
                            while ((len = is.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }

                            fos.flush();
                            fos.close();

                            conn.disconnect();

                            XApp.sendEvent(EventDispatcherEnum.GET_REMOTE_FILE, filePath);
                        }
                    } catch (Exception e) {
                    }

                }
            }.start();

        }

        @JavascriptInterface
        public void udpstart() {

        }

        /**
         * Sends the decoded bytes to ip:port as a UDP_SEND event and drops empty payloads;
         * incoming UDP_RECV events reach the page as udpRecv(ip, port, base64).
         */
        @JavascriptInterface
        public void udpAgent(String ip, int port, String base64) {
            byte[] bs = Base64.decode(base64);
            if (bs.length == 0) return;

            XApp.sendEvent(EventDispatcherEnum.UDP_SEND, new SendMessage(ip, port, bs));
        }

        /**
         * Answered later through GET_LASTAP, which ends in netconfig.setLastAp on the page.
         */
        @JavascriptInterface
        public void getLastApInfo() {
            XApp.sendEvent(EventDispatcherEnum.GET_LASTAP);
        }

        /**
         * Returns "" instead of null, so the page always receives a string.
         */
        @JavascriptInterface
        public String getConnBle() {
            String name = bles.getConnectDevice();
            return name == null ? "" : name;
        }

        /**
         * Finishes the activity first, so onStop sees isFinishing() and stops the BLE service at
         * once, then asks the app to open the AirKiss screen.
         */
        @JavascriptInterface
        public void airKiss() {

            ((Activity) mContext).finish();

            XApp.sendEvent(EventDispatcherEnum.UI_START_AIRKISS);
        }

        @JavascriptInterface
        public String test() {
            return "您好";
        }

        @JavascriptInterface
        public void setMusicModeId(int modeId) {
            MediaService.setMusicShowMode(modeId);
        }

        @JavascriptInterface
        public void musicStart(String music, int loop, int pause) {
            // loop and pause travel as the two integer arguments of the event and the music string
            // as its object.
            XApp.sendEvent(EventDispatcherEnum.MUSIC_START, loop, pause, music);
        }

        /**
         * Opens the song picker; the chosen song comes back through onMusicSelect.
         */
        @JavascriptInterface
        public void musicLocalFile() {
            new MusicSelector(ControllerWebviewActivity.this, ControllerWebviewActivity.this).show();
        }

        @JavascriptInterface
        public void musicPause() {
            XApp.sendEvent(EventDispatcherEnum.MUSIC_PAUSE);
        }

        @JavascriptInterface
        public void musicPlay() {
            XApp.sendEvent(EventDispatcherEnum.MUSIC_PLAY);
        }

        @JavascriptInterface
        public void musicStop() {
            XApp.sendEvent(EventDispatcherEnum.MUSIC_STOP);
        }

        @JavascriptInterface
        public int musicCurrentPos() {
            return MediaService.getPlayPosition();
        }

        /**
         * Builds a JSON array of the devices seen in the last 15 seconds: one whose lastOnline is
         * older than now minus 15000 ms is left out, e.g. at 100000 ms only lastOnline >= 85000
         * counts. Keys are copied into a list first, and an entry that reads back null is skipped.
         * Every entry gets the same showTime, the current HH:mm:ss.
         */
        @JavascriptInterface
        public String bleList() {

            Map<String, DeviceBean> devices = bles.deviceMap;
            String cur_dev_id = bles.getDeviceId();
            List<String> keySet = new ArrayList<String>(devices.keySet());
            int size = keySet.size();

            long current_sec = System.currentTimeMillis() - 15000;

            DateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            String showTime = sdf.format(new Date());

            JSONArray _array = new JSONArray();

            for (int i = 0; i < size; i++) {
                DeviceBean db = devices.get(keySet.get(i));

                if (db == null || db.lastOnline < current_sec) continue;

                JSONObject _obj = new JSONObject();

                _obj.put("name", db.name);
                _obj.put("devId", db.deviceId);
                _obj.put("mac", db.mac);
                _obj.put("showTime", showTime);
                // connect is true only for the device matching the connected id; with no
                // connection the id is null and equals returns false for all.
                _obj.put("connect", db.deviceId.equals(cur_dev_id));
                _array.add(_obj);
            }

            return _array.toJSONString();
        }

        @JavascriptInterface
        public void musicSetMute(boolean toggle) {
            // The mute state travels as arg1: true sends 1 and false sends 2.
            if (toggle == true) {
                XApp.sendEvent(EventDispatcherEnum.MUSIC_MUTE, 1, 0, null);
            } else {
                XApp.sendEvent(EventDispatcherEnum.MUSIC_MUTE, 2, 0, null);
            }

        }

        @JavascriptInterface
        public void musicSetPos(int pos) {
            XApp.sendEvent(EventDispatcherEnum.MUSIC_SEEK, pos, 0, null);
        }

        /**
         * Later requests for RemoteMakeLay.js are answered from FileIOUtils.getLayoutJS in
         * shouldInterceptRequest.
         */
        @JavascriptInterface
        public void reloadLayMaker() {
            FileIOUtils.reloadLayoutJS();
        }


    }

    /**
     * Clearing waitDelayStop defuses any keep-alive stop posted by onStop: the delayed task still
     * runs but finds the flag false and leaves the service on.
     */
    @Override
    protected void onResume() {
        super.onResume();

        waitDelayStop = false;

        XLog.d(tag, "onResume");

        // enablePlatformNotifications is a static WebView method reached by reflection, so it is
        // invoked with a null target; where it is absent, the exception is caught and logged.
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod("enablePlatformNotifications");
                if (method != null) {
                    method.invoke(null);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Pairs with the same call in onPause.
        callHiddenWebViewMethod("onResume");
    }

    /**
     * Calls a public no-argument WebView method by name; a missing method or a failed call is
     * silently ignored, and nothing happens before the WebView exists.
     */
    private void callHiddenWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Mirrors onResume: platform notifications off first, then the WebView paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        XLog.d(tag, "onPause");
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod("disablePlatformNotifications");
                if (method != null) {
                    method.invoke(null);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
        callHiddenWebViewMethod("onPause");
    }

    String tag = "CTRLWEB";
    /**
     * Set by onStop and cleared by onResume; the delayed stop task stops the service only while it
     * is still true.
     */
    boolean waitDelayStop = false;
    /**
     * Singleton from BleUtils.getInstance(), set in onCreate with this activity as its callback;
     * the bridge, handleUIEvent and StartBleServiceRunnable all use it.
     */
    BleUtils bles = null;
    /**
     * True from the moment checkAllPermission starts the service until onStop, the delayed task or
     * onDestroy stops it; it gates most bridge BLE calls and BLE_BUFF_SEND.
     */
    boolean bleInService = false;


    /**
     * When finishing, the service stops at once; otherwise the stop is delayed by TIME_KEEPALIVE
     * so a short visit to another screen, such as a chooser or system settings, keeps BLE running.
     * Example: stopped at t and resumed at t+5 s, the task at t+20 s does nothing; not resumed,
     * the service stops at t+20 s.
     */
    @Override
    protected void onStop() {

        super.onStop();
        XLog.d(tag, "onStop");

        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.GET_LASTAP, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.GET_REMOTE_FILE, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.BLE_BUFF_SEND, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_INFO, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_ONEND, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_ONSTART, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_FORGROUND, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_BACKGROUND, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.SEND_BUFFER, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UDP_RECV, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.GET_SSID, this);

        waitDelayStop = true;

        if (isFinishing()) {
            XLog.d(tag, "onStop, Finished,关闭服务");
            bleInService = false;
            bles.stopService();
            return;
        }

        if (bleInService) {
            XLog.d(tag, "延时关闭服务-onStop-delay-" + TIME_KEEPALIVE);
            // The task checks both flags again when it runs, since a resume or an earlier stop may
            // have changed them in the meantime.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (bleInService && waitDelayStop) {
                        XLog.d(tag, "关闭服务-onStop-delay-" + TIME_KEEPALIVE);
                        bleInService = false;
                        bles.stopService();
                    }
                }
            }, TIME_KEEPALIVE);
        }
    }

    /**
     * Stops the service if it is still running, e.g. when the finishing branch of onStop did not
     * run first.
     */
    @Override
    protected void onDestroy() {
        XLog.d(tag, "onDestroy");
        if (bleInService) {
            XLog.d(tag, "准备关闭服务-onDestroy");
            bles.stopService();
            bleInService = false;
        }
        super.onDestroy();
    }

    /**
     * Tears the WebView down when the window detaches: child views are removed first and destroy
     * comes last, after loading has stopped and the history has been cleared.
     */
    @Override
    public void onDetachedFromWindow() {
        // 退出清理，注意清理顺序
        webView.removeAllViews();
        try {
            webView.setVisibility(View.GONE);
            webView.stopLoading();
            webView.clearHistory();
            webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDetachedFromWindow();
    }

    /**
     * Encodes the bytes as Base64 and calls the page's bleRecv on the main thread; Base64 text has
     * no quote characters, so it cannot end the single-quoted literal early. getDeviceInfo and
     * getPlayInfo replay cached data through here too.
     */
    @Override
    public void ble_recv(final byte[] buff) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String base64 = new String(Base64.encode(buff));
                String data = "bleRecv('" + base64 + "')";
                webView.evaluateJavascript(data, null);
            }
        });

    }

    /**
     * Passes the device id, the MAC and showTime to the page's ble_online as three single-quoted
     * strings.
     */
    @Override
    public void ble_online(final DeviceBean db) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String data = String.format("ble_online('%s','%s','%s')", db.deviceId, db.mac, db.showTime);
                webView.evaluateJavascript(data, null);
            }
        });
    }

    @Override
    public void ble_offline(String _mac) {
        // Copied into a final local so that the anonymous Runnable can capture it.
        final String mac = _mac;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String data = String.format("ble_offline('%s')", mac);
                XLog.d(tag, data);
                webView.evaluateJavascript(data, null);
            }
        });
    }

    @Override
    public void ble_ready(final String mac) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String data = String.format("ble_ready('%s')", mac);
                webView.evaluateJavascript(data, null);
            }
        });

    }

    /**
     * Only the kinds subscribed in onStart arrive here; MUSIC_INFO and UI_EVENT_BACKGROUND fall to
     * default and do nothing.
     */
    @Override
    public void handleUIEvent(Message msg) {
        switch (msg.what) {
            case EventDispatcherEnum.UDP_RECV: {

                SendMessage sm = (SendMessage) msg.obj;

                byte[] bs2 = sm.data;

                String base64 = new String(Base64.encode(bs2));

                // Example: ip x, port 8000 and bytes 01 02 give udpRecv('x',8000,'AQI=').
                String js = "udpRecv('" + sm.ip + "'," + sm.port + ",'" + base64 + "')";

                webView.evaluateJavascript(js, null);

                break;
            }
            case EventDispatcherEnum.UI_EVENT_FORGROUND: {
                // Coming back to the foreground resets the page's UI through ui_reset().
                webView.evaluateJavascript("ui_reset()", null);
                break;
            }
            case EventDispatcherEnum.BLE_BUFF_SEND: {

                // Bytes from elsewhere in the app reach the device only while the service runs;
                // otherwise the event is dropped.
                if (bleInService == false)
                    return;
                final byte[] bs = (byte[]) msg.obj;
                final int subChannel = msg.arg1;

                bles.sendData(subChannel, bs);
                break;
            }
            case EventDispatcherEnum.SEND_BUFFER: {
                final byte[] bs = (byte[]) msg.obj;

                String base64 = new String(Base64.encode(bs));

                String js = "recvBuff('" + base64 + "')";
                webView.evaluateJavascript(js, null);
                break;
            }
            case EventDispatcherEnum.MUSIC_ONSTART: {
                Song song = (Song) msg.obj;
                // JSON.toJSONString quotes and escapes the song name, so a name with quotes stays
                // one JS string; the duration goes in as a bare number.
                String js = "musicCB({'op':'start', 'duration':" + song.duration + ",'name':" + JSON.toJSONString(song.song) + "})";
                webView.evaluateJavascript(js, null);
                break;
            }
            case EventDispatcherEnum.MUSIC_ONEND: {
                String js = "musicCB({'op':'end'})";
                webView.evaluateJavascript(js, null);
                break;
            }
            case EventDispatcherEnum.GET_SSID: {
                IntentUtils iu = new IntentUtils();
                String call = (String) msg.obj;

                String name = iu.getSSID();
                // With a null or empty SSID nothing is called, so the page's callback never runs
                // for this request.
                if (name != null && name.length() > 0) {
                    // the network name is passed as an escaped JS string literal
                    String cmd = call + "(" + JSON.toJSONString(name) + ");";
                    webView.evaluateJavascript(cmd, null);
                }

                break;
            }
            case EventDispatcherEnum.GET_LASTAP: {

                // Missing last-AP data becomes three nulls, and String.valueOf turns each into the
                // text "null", so the page always gets three strings, e.g.
                // setLastAp("null","null","null").
                String[] aps = AirkissFragment.getLastAp();
                if (aps == null) {
                    aps = new String[3];
                }

                String ssid = aps[0];
                String mac = aps[1];
                String password = aps[2];

                String cmd = "netconfig.setLastAp(" + JSON.toJSONString(String.valueOf(ssid)) + ","
                        + JSON.toJSONString(String.valueOf(mac)) + ","
                        + JSON.toJSONString(String.valueOf(password)) + ");";
                webView.evaluateJavascript(cmd, null);

                break;
            }
            case EventDispatcherEnum.GET_REMOTE_FILE: {
                String filePath = (String) msg.obj;
                // Calls the name stored by the latest playRemoteMusic with the saved path.
                String js = remote_cb + "('" + filePath + "')";
                webView.evaluateJavascript(js, null);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Passes the picked song to the music side as a MUSIC_LOCAL_FILE event.
     */
    @Override
    public void onMusicSelect(Song song) {
        XLog.d(tag, "SELECT SONG:" + song);
        XApp.sendEvent(EventDispatcherEnum.MUSIC_LOCAL_FILE, song);
    }


    /**
     * Answers the pending page chooser once and then clears it. On RESULT_OK a multi-select
     * ClipData fills results, but a single data URI, when present, replaces them; a cancel or a
     * result without data passes null, meaning nothing was chosen. Example: three files picked
     * through ClipData with no data URI give three URIs.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILECHOOSER_RESULTCODE || uploadMessageAboveL == null)
            return;
        String pathUri = null;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent == null) {
                //操作成功但是没有返回数据
            } else {
                if (intent.getData() != null) {
                    pathUri = intent.getDataString();
                }
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (pathUri != null) {
                    results = new Uri[]{Uri.parse(pathUri)};
                }
            }
        }

        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

    /**
     * Opens a chooser for any openable file under SELF_FILECHOOSER_RESULTCODE, or shows a short
     * toast when no app can handle it.
     */
    public void showFileChooser() {
        XApp.runMode = 1;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("*/*");

        //过滤，只显示可以打开的文件
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(
                    Intent.createChooser(i, "ChooseFile"),
                    SELF_FILECHOOSER_RESULTCODE);
        } catch (ActivityNotFoundException ex) {
            //跳转到文件管理但是不支持
            Toast.makeText(XApp.self(), "NOFileChooser", Toast.LENGTH_SHORT).show();
        }
    }


    private boolean supportWebViewFullScreen(){
        return true;
    }


    /**
     * Prompts only for a forced update newer than the installed versionCode, and at most once per
     * calendar day. The day is saved as yyyyMMdd under ShowVersionDate before the dialog shows, so
     * dismissing it still counts for that day. Example: local 12, remote 13 and forced, saved date
     * not today, so the dialog shows and today is saved.
     */
    void checkVersion(final VersionInfo version) {

        if (version == null) return;

        int localVer = Global.getAppVersionCode();
        if (version.versionCode <= localVer) return;

        if (version.force == false) return;

        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        String today = df.format(new Date());
        if(today.equals(Settings.get().getString("ShowVersionDate", "000000000")))
            return;

        Settings.get().set("ShowVersionDate", today);


        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.new_version)
                .setMessage(R.string.version_update)
                .setPositiveButton(R.string.update_now,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // The update button opens a fixed download URL with ACTION_VIEW,
                                // through a chooser when some app can resolve it.
                                String url = "https://cdn.app-vendor.example/app";
                                String lang = Settings.get().getLang();
                                if ( lang.isEmpty()) {
                                    Locale locale = getResources().getConfiguration().locale;
                                    String language = locale.getLanguage();
                                }

                                Uri uri = Uri.parse(url);
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(uri);
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    PackageManager packageManager = getPackageManager();
                                    intent.resolveActivity(packageManager);
                                    String title = "";
                                    startActivity(Intent.createChooser(intent, title));
                                } else {
                                    startActivity(intent);
                                }
                            }
                        }).setNegativeButton(R.string.update_later, null);

        builder.show();

    }

}
