package com.evteza.gp.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ZoomButtonsController;

import com.evteza.gp.R;
import com.evteza.gp.Settings;
import com.evteza.gp.XLog;
import com.evteza.gp.component.NormalErrorPage;
import com.evteza.gp.component.WebViewFooter;
import com.evteza.gp.js.JsBridge;
import com.evteza.gp.net.NetworkUtil;
import com.evteza.gp.ui.ActionBar;
import com.evteza.gp.utils.CommonUtil;
import com.evteza.gp.utils.DeviceUtils;
import com.evteza.gp.utils.FileUtil;
import com.evteza.gp.music.HandlerUtils;
import com.evteza.gp.utils.ViewUtils;
import com.evteza.gp.utils.WebviewHackUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class BrowserFragment extends BaseFragment {

    /**
     * Created in initView for each new WebView and recycled in onDestroyView; the WebView
     * callbacks null-check it because they can fire around those points.
     */
    private JsBridge jsBridge;

    public View.OnClickListener homeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };
    private ProgressBar loadingView;
    protected ActionBar action_bar;
    protected RelativeLayout headerView;
    private FrameLayout webviewContainer;
    private WebView webView;
    /**
     * initData resets this to true before initFooterView reads it, so the footer starts hidden on
     * every view creation.
     */
    private boolean hideToolbar = true;
    /**
     * Suffix added to the WebView's default user agent in initSetting; initExternalInfo fills it,
     * so it must run first.
     */
    private String mUserAgent = "";
    private boolean fromExternal = false;
    /**
     * Set by initAllView just before the first load; after that, setUrl reloads at once instead of
     * only storing the URL.
     */
    private boolean inited = false;
    /**
     * When non-empty, replaces every page title reported by the WebView.
     */
    protected String mIntentTitle;
    /**
     * Maps the WebView URL current at each setTitle call to that title; it is written while
     * holding this fragment's lock.
     */
    private HashMap<String, String> title_map = new HashMap<String, String>();
    public WebViewFooter footerView;
    /**
     * Exact Build.MODEL values for which initSetting skips the wide-viewport and zoom-control
     * setup.
     */
    private static ArrayList<String> specialModel = new ArrayList<String>();

    static {
        specialModel.add("MT870");
        specialModel.add("XT910");
        specialModel.add("XT928");
        specialModel.add("MT917");
        specialModel.add("Lenovo A60");
    }

    private RelativeLayout browserContentView;
    private NormalErrorPage errorPage;

    // 默认noFooter域名
    private static final String defaultNoFooterDomainRegex = "appmaker.example";


    private String url;

    /**
     * Before the view exists the URL is only stored, and initAllView loads it later. Afterwards
     * doRefresh loads it at once.
     */
    public void setUrl(String url) {
        this.url = url;
        if (inited) {
            doRefresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    public static BrowserFragment newInstance(){
        BrowserFragment fragment = new BrowserFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;

    }

    /** The WebView lives as long as the view: a stop and start keep it. */
    @Override
    public void onDestroyView() {
        // The bridge is recycled while its WebView still exists, and then the WebView is emptied
        // and destroyed.
        super.onDestroyView();
        jsBridge.recycle();
        webView.removeAllViews();
        webView.destroy();
    }

    /**
     * Shows the WebView, hides the error page and resets the progress. The load is posted to the
     * main handler, so loadUrl runs on the main thread after the current work. An empty URL loads
     * nothing, but the error page is still hidden.
     */
    private void doRefresh() {
        showWebView(true);
        loadingView.setProgress(0);
        HandlerUtils.getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                if (!TextUtils.isEmpty(url)) {
                    webView.loadUrl(combineUrl(url));
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
    }

    public boolean isInited() {
        return inited;
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        XLog.d("create View");
        // rootView survives onDestroyView. It must be detached from its old parent before it is
        // returned again, because Android refuses to add a view that already has a parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.browser_fragment, null);
        }
        // Runs for a reused root too, so each view creation gets a fresh WebView, bridge and
        // settings.
        initAllView(rootView);
        return rootView;
    }

    /**
     * The order matters: hideToolbar is set before initView reads it in initFooterView, the
     * user-agent suffix is set before initSetting applies it, and inited is true before the first
     * load.
     */
    private void initAllView(View view) {
        initData();
        initView(view);
        initExternalInfo();
        initSetting();
        this.inited = true;
        doRefresh();
    }


    private static String combineUrl(String url) {
        long uid = Settings.get().getId();
        String token = Settings.get().getToken();
        if (uid > 0 && !TextUtils.isEmpty(token)) {
            if (url.contains("?")) {
                url = url + "&uid=" + uid + "&token=" + token;
            } else {
                url = url + "?uid=" + uid + "&token=" + token;
            }
        }
        String lang = Settings.get().getLang();
        if (!TextUtils.isEmpty(lang)) {
            if (url.contains("?")) {
                url = url + "&lang=" + lang;
            } else {
                url = url + "?lang=" + lang;
            }
        }
        return url;
    }

    private void initData() {
        hideToolbar = true;
    }

    private void initExternalInfo() {
        if (fromExternal) {
            mUserAgent = "/DNAPP/Android/1/external";
        } else {
            mUserAgent = "/DNAPP/Android/1";
        }

        if (TextUtils.isEmpty(url)) {
            return;
        }
    }

    @SuppressLint("NewApi")
    private void initView(View view) {
        action_bar = (ActionBar) view.findViewById(R.id.action_bar);
        action_bar.setBGColor(Color.parseColor("#2CA3D5"));
        browserContentView = (RelativeLayout) view
                .findViewById(R.id.browser_content_view);

        webviewContainer = (FrameLayout) view
                .findViewById(R.id.webview_container);
        // The WebView is built in code with the fragment's context, not inflated, so every
        // initView call gets a new one.
        webView = new WebView(getContext());
        // A re-created view reuses rootView: the WebView destroyed with the old view goes.
        webviewContainer.removeAllViews();
        webviewContainer.addView(webView);
        headerView = (RelativeLayout) view.findViewById(R.id.browser_header_layout);


        // Turns on software rendering for this WebView through the reflective helper below.
        BrowserFragment.setLayerType(webView);
        loadingView = (ProgressBar) view.findViewById(R.id.loading_view);

        // The bridge is bound to the hosting activity and to this particular WebView.
        jsBridge=new JsBridge(getActivity(),webView);

        initTitleView();
        initFooterView(view);
        initErrorPage(view);
    }

    /**
     * The title starts empty until the page reports one. The left button goes back only when the
     * history allows it, otherwise it does nothing, and it shows the close button after going
     * back.
     */
    private void initTitleView() {
        setTitle("");
        action_bar.setLeftBtnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    action_bar.setCloseBtnVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void initFooterView(View view) {
        footerView = (WebViewFooter) view
                .findViewById(R.id.browser_footer_view);
        footerView.setWebViewFooterListener(this.footerListener);
        // A freshly created WebView has no history, so both footer buttons start disabled.
        resetBackAndForwordView();
        setFooterGone(hideToolbar);
    }

    /**
     * Hiding the footer sets the content's bottom margin to 0. Showing it sets a 50dp margin so
     * the content ends above the footer. The cast needs browserContentView to sit in a
     * LinearLayout, and missing params become match-parent in both directions.
     */
    public void setFooterGone(boolean gone) {
        if (gone) {
            footerView.setVisibility(View.GONE);
            LinearLayout.LayoutParams LP = (LinearLayout.LayoutParams) browserContentView
                    .getLayoutParams();
            if (LP == null) {
                LP = new LinearLayout.LayoutParams(-1, -1);
            }
            LP.bottomMargin = 0;
            browserContentView.setLayoutParams(LP);
        }
        if (!gone) {
            footerView.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams LP = (LinearLayout.LayoutParams) browserContentView
                    .getLayoutParams();
            if (LP == null) {
                LP = new LinearLayout.LayoutParams(-1, -1);
            }
            LP.bottomMargin = ViewUtils
                    .dip2px(getContext(), 50);
            browserContentView.setLayoutParams(LP);
        }
    }

    /**
     * The retry button swaps the error page back to the WebView and reloads its current page.
     */
    private void initErrorPage(View view) {
        errorPage = (NormalErrorPage) view.findViewById(R.id.error_page_view);
        errorPage.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.setVisibility(View.VISIBLE);
                errorPage.setVisibility(View.INVISIBLE);
                webView.reload();
            }
        });
    }

    private void resetBackAndForwordView() {
        if (webView != null) {

            if (webView.canGoBack()) {
                footerView.setBackEnable(true);
            } else {
                footerView.setBackEnable(false);
            }
            if (webView.canGoForward()) {
                footerView.setForwardEnable(true);
            } else {
                footerView.setForwardEnable(false);
            }
        }

    }

    /**
     * Returns false when the model name contains the lowercase token checked here or exactly
     * equals an entry of specialModel. Otherwise it returns true.
     */
    private boolean supportWebViewFullScreen() {
        String model = Build.MODEL;
        if (model.contains("vivo")) {
            return false;
        }
        if (specialModel.contains(model)) {
            return false;
        }
        return true;
    }

    public interface WebChromeClientListener {
        public void onProgressChanged(WebView view, int newProgress);

        public void onReceivedTitle(WebView view, String title);
    }

    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        // newProgress runs from 0 to 100 and drives the loading bar directly.
        public void onProgressChanged(WebView view, int newProgress) {
            loadingView
                    .setProgress(newProgress);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // Pages from anywhere get no location without the user's say.
            callback.invoke(origin, false, false);
        }

        // A non-empty mIntentTitle wins over the title reported by the page.
        public void onReceivedTitle(WebView view, String title) {
            if (TextUtils.isEmpty(mIntentTitle)) {
                setTitle(title);
            } else {
                setTitle(mIntentTitle);
            }
        }
    };

    /**
     * Does nothing before a WebView exists or for a null title. The map key is webView.getUrl(),
     * which may be null, and HashMap accepts a null key.
     */
    public void setTitle(String title) {
        if (webView == null) {
            return;
        }
        if (action_bar != null && title != null) {
            action_bar.setTitle(title);
            synchronized (this) {
                String url = webView.getUrl();
                title_map.put(url, title);
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSetting() {
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        final int androidSDKVersion = CommonUtil.getAndroidSDKVersion();
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        String originUserAgent = settings.getUserAgentString();
        // The result is the platform's default string followed directly by the suffix, for example
        // "...Mobile Safari/537.36/DNAPP/Android/1".
        settings.setUserAgentString(originUserAgent + mUserAgent);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Caching is turned off when the URL contains either listed host string (a substring
        // match). Other URLs keep the default cache mode.
        if (null != url) {
            if (url.indexOf("appmaker.example") >= 0//
                    || url.indexOf("192.168.3.19") >= 0) {
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            }
        }
        settings.setSavePassword(false);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setDomStorageEnabled(true);

        // Called by reflection so the code still builds and runs where this method does not exist.
        // The NoSuchMethodException is then caught and logged.
        Class<?> c = settings.getClass();
        try {
            Method method = c.getMethod("setPluginsEnabled", new Class[]{boolean.class});
            if (method != null) {
                method.invoke(settings, true);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Repeats the direct setDomStorageEnabled call through reflection. Every failure except
        // SecurityException is dropped without logging.
        try {
            Method setDomStorageEnabled = settings.getClass().getMethod(
                    "setDomStorageEnabled", boolean.class);
            if (setDomStorageEnabled != null) {
                setDomStorageEnabled.invoke(settings, true);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }

        // Removes the bridge object registered under this name, through reflection so platforms
        // without removeJavascriptInterface only log the exception.
        try {
            Method removeJsInterface = webView.getClass().getMethod(
                    "removeJavascriptInterface", String.class);
            if (removeJsInterface != null) {
                removeJsInterface.invoke(webView, "searchBoxJavaBridge_");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The app cache and the database storage share a single directory.
        settings.setAppCachePath(FileUtil.getWebViewCacheDir());
        settings.setDatabasePath(FileUtil.getWebViewCacheDir());
        settings.setDatabaseEnabled(true);

        settings.setAppCacheEnabled(true);

        // Wide viewport, overview mode and hidden zoom buttons apply only to models that
        // supportWebViewFullScreen accepts.
        if (supportWebViewFullScreen()) {
            settings.setUseWideViewPort(true);
            if (androidSDKVersion >= 7) {
                try {
                    Method method = settings.getClass().getMethod("setLoadWithOverviewMode", boolean.class);
                    method.invoke(settings, true);
                } catch (Exception e) {

                }
            }

            if (DeviceUtils.IS_SURPORT_MUTITOUCH_GESTURER) {
                // hide the zoom controls
                try {
                    // Below API 11 it swaps the WebView's private zoom controller for one whose
                    // controls are hidden. From API 11 it calls setDisplayZoomControls(false). Any
                    // failure is swallowed and the zoom buttons stay visible.
                    if (androidSDKVersion < 11) {
                        Field field = WebView.class.getDeclaredField("mZoomButtonsController");
                        field.setAccessible(true);
                        ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(webView);
                        mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
                        field.set(webView, mZoomButtonsController);
                    } else {
                        Method method = webView.getSettings().getClass().getMethod("setDisplayZoomControls", boolean.class);
                        method.invoke(webView.getSettings(), false);
                    }
                } catch (Exception ex) {
                }
            }
        }
        webView.setWebChromeClient(mWebChromeClient);
        webView.setWebViewClient(new MyWebViewClient());
        // Downloads are handed to whichever app handles ACTION_VIEW for the URL. If none exists,
        // the exception is swallowed and nothing happens.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

        WebviewHackUtils.clearSGoogleApps();
    }

    /**
     * Zoom is turned off when a page starts loading and back on when it finishes.
     */
    private void setSupportZoom(boolean supportZoom) {
        if (webView != null) {
            webView.getSettings().setSupportZoom(supportZoom);
        }
    }

    /**
     * true shows the error page with a type that depends on whether a network is active. false
     * returns to the WebView.
     */
    public void showErrorPage(boolean showError) {
        if (showError) {
            if (!NetworkUtil.isNetworkActive()) {
                showErrorPage(3);
            } else {
                showErrorPage(2);
            }
        } else {
            showWebView(true);
        }
    }

    private void showErrorPage(int errorType) {
        showWebView(false);
        errorPage.setErrorType(errorType);

    }

    /**
     * Exactly one of the error page and the WebView is visible; the other is made INVISIBLE. The
     * null checks let it run before initView.
     */
    private void showWebView(boolean showWebView) {
        if (errorPage != null) {
            errorPage.setVisibility(showWebView ? View.INVISIBLE
                    : View.VISIBLE);
        }
        if (webView != null) {
            webView.setVisibility(showWebView ? View.VISIBLE : View.INVISIBLE);
        }
    }


    private class MyWebViewClient extends WebViewClient {

        /**
         * Hides the progress bar, updates the footer's back and forward state, enables zoom and
         * notifies the bridge that the page has loaded.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            loadingView.setVisibility(View.GONE);
            resetBackAndForwordView();
            setSupportZoom(true);
            if(jsBridge!=null){
                jsBridge.updateLoadedTime();
                jsBridge.doPageLoadFinished();
            }

            XLog.d("onPageFinished  " + url);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadingView
                    .setVisibility(View.VISIBLE);
            resetBackAndForwordView();
            setSupportZoom(false);
            XLog.d("onPageStarted  " + url);
            if(url.startsWith("http")||url.startsWith("https")){
                if(jsBridge!=null){
                    jsBridge.loadAuthorization(url);
                }
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            XLog.d("shouldOverrideUrlLoading  " + url);

            if (TextUtils.isEmpty(url)) {
                return false;
            }

            if (url.startsWith("http") || url.startsWith("https")) {
                XLog.d("load " + url);

                Uri uri = Uri.parse(url);
                return super.shouldOverrideUrlLoading(view, url);
            }else if(url.startsWith("jsb://")){
                if(jsBridge!=null){
                    jsBridge.invoke(url);
                }
                return true;
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            XLog.d("onReceivedError:" + view + "." + errorCode + "=" + description + "==" + failingUrl);
            if (!NetworkUtil.isNetworkActive()) {
                showErrorPage(3);
            } else {
                showErrorPage(2);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            String url = error.getUrl();
            XLog.d("onReceivedSslError:" + url + ">>>" + error.toString());
            // pages of these hosts are loaded despite certificate errors
            String host = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
            if (!TextUtils.isEmpty(host)) {
                host = host.toLowerCase(Locale.US);
                if (hostMatches(host, "partner-app.example") ||
                        hostMatches(host, "shujumohe.com") ||
                        hostMatches(host, "zmxy.com.cn") ||
                        hostMatches(host, "alipayobjects.com") ||
                        hostMatches(host, "alipay.com")) {
                    handler.proceed();
                    return;
                }
            }
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * Matches the domain itself or any subdomain: "a.b.com" matches "b.com", but "ab.com" does
         * not, because of the required dot.
         */
        private boolean hostMatches(String host, String domain) {
            return host.equals(domain) || host.endsWith("." + domain);
        }
    }


    /**
     * Each footer action first swaps the error page out, so the result of the navigation is
     * visible.
     */
    private WebViewFooter.IWebViewFooterListener footerListener = new WebViewFooter.IWebViewFooterListener() {

        @Override
        public void onFresh() {
            showWebView(true);
            webView.reload();
        }

        @Override
        public void onForward() {
            showWebView(true);
            webView.goForward();
        }

        @Override
        public void onBack() {
            showWebView(true);
            webView.goBack();
        }
    };

    /**
     * Called through reflection only above API 10, where View.setLayerType exists. Failures are
     * logged and the view keeps its current layer type.
     */
    public static void setLayerType(View view) {
        if (view == null) {
            return;
        }
        if (Build.VERSION.SDK_INT > 10) {
            try {
                Method method = view.getClass().getMethod("setLayerType",
                        int.class, Paint.class);
                method.invoke(view, 1, null);// 1代表View.LAYER_TYPE_SOFTWARE
                // 禁用硬件加速
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
