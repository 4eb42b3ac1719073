/*
 * Resolves the name of the current Wi-Fi network and turns action strings into Android navigation.
 * getSSID tries three system sources in turn and strips surrounding quotes. forward parses an
 * action into a Uri, tries a nested new_action first, then routes by scheme to BaseIntentUtils.
 * The forward2* methods build explicit intents for LinkProxyActivity, PopupActivity or a named
 * page, and the URL getters hand parsing to BaseIntentUtils.
 */
package com.evteza.gp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.evteza.gp.XApp;
import com.evteza.gp.activity.BaseActivity;
import com.evteza.gp.activity.PopupActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class IntentUtils {
    public String getSSID() {
        String result = getSSID3();// 依次尝试三种获取SSID的方法
        // A result is rejected when it is null, empty or contains "unknown", so the sources are
        // tried in the order 3, 2, 1 and each later one runs only if the earlier one failed.
        if (result == null || result.length() == 0 || result.indexOf("unknown") != -1) {
            result = getSSID2();
        }
        if (result == null || result.length() == 0 || result.indexOf("unknown") != -1) {
            result = getSSID1();
        }

        // If all three sources fail, the result is an empty string rather than null. Otherwise one
        // pair of wrapping quotes is removed, so "\"Home\"" becomes Home.
        if (result == null || result.length() == 0 || result.indexOf("unknown") != -1) {
            result = "";
        } else if (result.startsWith("\"") && result.endsWith("\"")) {
            result = result.substring(1, result.length() - 1);
        }

        return result;
    }

    // 方法1
    public String getSSID1() {
        // A missing WifiManager yields an empty string, which getSSID treats the same as a
        // failure.
        WifiManager wifiManager = (WifiManager) XApp.self().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        // Finds the SSID by matching the current connection's network id against the saved
        // configurations. The result is null when the list is null or no entry matches.
        int networkId = wifiManager.getConnectionInfo().getNetworkId();
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks == null) {
            return null;
        }
        String ssid = null;
        for (WifiConfiguration network : networks) {
            if (network.networkId == networkId) {
                ssid = network.SSID;
                break;
            }
        }
        return ssid;
    }

    // 方法2
    public String getSSID2() {
        ConnectivityManager connManager = (ConnectivityManager) XApp.self().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns the Wi-Fi network info's extra string, which getSSID treats as an SSID and
        // passes through the same checks and quote stripping.
        NetworkInfo netWorkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netWorkInfo == null) {
            return null;
        }
        return netWorkInfo.getExtraInfo();
    }

    // 方法3
    public String getSSID3() {
        WifiManager wm = (WifiManager) XApp.self().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        // A null WifiInfo gives an empty string, so getSSID moves on to the next source.
        return wifiInfo == null ? "" : wifiInfo.getSSID();
    }

    public static int getAID(String url) {
        Uri uri = Uri.parse(url);
        // Reads the aid query parameter, passing 0 as the fallback value.
        return TextUtil.parseIntValue(uri.getQueryParameter("aid"), 0);
    }

    // ////////////////////////////////////// 外部解析 ///////////////////////////////////////

    public static final boolean forward(Context context, String action, Bundle extras) {
        // A null or empty action returns false without being parsed.
        if (TextUtils.isEmpty(action))
            return false;
        return forward(context, Uri.parse(action), extras);
    }

    public static final void innerForward(Context context, String action, Bundle extras) {
        if (TextUtils.isEmpty(action))
            return;
        action = action.contains("?") ? action + "&s=1" : action + "?s=1";
        forward(context, Uri.parse(action), extras);
    }

    public static final boolean forward(Context context, String action) {
        return forward(context, action, null);
    }

    public static final void innerForward(Context context, String action) {
        innerForward(context, action, null);
    }

    public static final void sdCardForward(Context context, String action) {
        // Adds sd=1 the same way. An empty action is passed through unchanged, and forward then
        // returns false for it.
        if (!TextUtils.isEmpty(action)) {
            action = action.contains("?") ? action + "&sd=1" : action + "?sd=1";
        }
        forward(context, action);
    }

    public static boolean forward(Context context, Uri u, Bundle extras) {
        String scheme = u.getScheme();

        // A Uri with no scheme, such as a bare path, cannot be routed and returns false.
        if (scheme == null)
            return false;

        // A non-empty new_action parameter is tried first, recursively, so it may itself hold
        // another new_action. Its extras are not passed on. Only if it fails does routing fall
        // back to the outer Uri.
        String newAction = u.getQueryParameter("new_action");
        if (!TextUtils.isEmpty(newAction)) {
            if (forward(context, newAction)) {
                return true;
            }
        }

        // The jkd scheme goes to the in-app handler and http or https go to the web handler. Any
        // other scheme returns false.
        if (scheme.equals("jkd")) {
            return onJKD(context, u, extras);
        }

        if (scheme.equals("http") || scheme.equals("https")) {
            return onHttp(context, u, extras);
        }
        return false;
    }

    public static final void forward(Context context, Uri uri) {
        // Only this overload guards against a null Uri. The three-argument form reads the scheme
        // straight away.
        if (uri == null)
            return;
        forward(context, uri, null);
    }

    /**
     * 通过LinkProxyActivity打开链接
     */
    public static final void forward2LinkProxy(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Uri webUri = Uri.parse(url);

        // A BaseActivity caller adds its page id as pre_tag. A non-Activity context, such as an
        // application or service, needs FLAG_ACTIVITY_NEW_TASK to start an activity. Any other
        // Activity gets neither.
        Intent intent = new Intent();
        intent.setClass(context, LinkProxyActivity.class);
        intent.setData(webUri);
        if(context instanceof BaseActivity){
            intent.putExtra("pre_tag",((BaseActivity)context).getActivityPageId());
        }else if( !(context instanceof Activity)){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 通过LinkProxyActivity打开链接，并指定标题
     */
    public static final void forward2LinkProxy(Context context, String url , String title) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Uri webUri = Uri.parse(url);

        Intent intent = new Intent();
        intent.setClass(context, LinkProxyActivity.class);
        intent.setData(webUri);
        // The title travels under the activityTitleName extra, next to the Uri set as the intent
        // data.
        intent.putExtra("activityTitleName",title);
        if(context instanceof BaseActivity){
            intent.putExtra("pre_tag",((BaseActivity)context).getActivityPageId());
        }else if( !(context instanceof Activity)){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 通过LinkProxyActivity打开链接，并指定浏览器类型
     */
    public static final void forward2LinkProxyWithType(Context context, String url , String type) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Uri webUri = Uri.parse(url);

        Intent intent = new Intent();
        intent.setClass(context, LinkProxyActivity.class);
        intent.setData(webUri);
        // The browser type is passed as the BROWSER_TYPE extra. Otherwise the intent is built the
        // same way as the other link-proxy overloads.
        intent.putExtra("BROWSER_TYPE",type);
        if(context instanceof BaseActivity){
            intent.putExtra("pre_tag",((BaseActivity)context).getActivityPageId());
        }else if( !(context instanceof Activity)){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static final void forward2Page(Context context, String pageName) {
        BaseIntentUtils.doTab(context, Uri.parse("jkd://" + pageName), pageName);
    }

    public static final void forward2Page4Result(Context context, String pageName,  int requestCode) {
        // Same Uri building as forward2Page, with a request code passed on for a result.
        BaseIntentUtils.doTab(context, Uri.parse("jkd://" + pageName), pageName, requestCode);
    }

    /**
     * 打开弹窗类型的Activity
     */
    public static final void forward2PopupActivity(Context context, int popType, Serializable popData) {
        Intent intent = new Intent();
        intent.setClass(context, PopupActivity.class);
        // setFlags replaces rather than adds flags, which is harmless here because the intent is
        // new.
        if(!(context instanceof Activity)){
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (context instanceof BaseActivity){
            intent.putExtra("pre_tag", ((BaseActivity)context).getActivityPageId());
        }
        intent.putExtra("pop_type", popType);
        // pop_type tells PopupActivity which popup to show, and pop_data carries its Serializable
        // payload.
        intent.putExtra("pop_data", popData);
        context.startActivity(intent);
    }

    public static final void forward2PopupActivity(Context context, Serializable popData) {
        Intent intent = new Intent();
        intent.setClass(context, PopupActivity.class);
        if(!(context instanceof Activity)){
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (context instanceof  BaseActivity){
            intent.putExtra("pre_tag",((BaseActivity)context).getActivityPageId());
        }
        // This overload sets no pop_type extra, so PopupActivity finds that key absent.
        intent.putExtra("pop_data",popData);
        context.startActivity(intent);
    }

    private static boolean onJKD(Context context, Uri uri, Bundle extras) {
        // Thin private wrappers that keep scheme routing in forward while BaseIntentUtils does the
        // handling.
        return BaseIntentUtils.onAppScheme(context, uri, extras);
    }

    private static boolean onHttp(Context child, Uri uri, Bundle extras) {
        return BaseIntentUtils.onHttp(child, uri, extras);
    }

    public static Uri buildUri(String host, String basePath, HashMap<String, String> params) {
        // Builds the Uri from host, base path and a parameter map by delegating to
        // BaseIntentUtils.
        return BaseIntentUtils.buildUri(host, basePath, params);
    }

    public static boolean hasAbility(Context ctx, Intent intent) {
        // Both the jkd branch and the fallthrough call the same method, so the answer does not
        // depend on the scheme.
        final Uri data = intent.getData();
        if (data != null) {
            final String scheme = data.getScheme();
            if (scheme != null) {
                if (scheme.equals("jkd")) {
                    return BaseIntentUtils.hasAbility(ctx, intent);
                }
            }
        }
        return BaseIntentUtils.hasAbility(ctx, intent);
    }


    /**
     * 从url中获取action版本号
     */
    public static int getVersionCodeFromUrl(String actionUrl){
        // This and the getters below parse action URLs only through BaseIntentUtils, keeping the
        // URL format defined in one place.
        return BaseIntentUtils.getVersionCodeFromUrl(actionUrl);
    }

    /**
     * 从url中获取任务id
     */
    public static String getTaskIdFromUrl(String actionUrl){
        return BaseIntentUtils.getTaskIdFromUrl(actionUrl);
    }

    public static String getActionTypeFromUrl(String actionUrl) {
        return BaseIntentUtils.getActionTypeFromUrl(actionUrl);
    }

    /**
     * 获取host pn
     */
    public static String getHostPackageNameFromUrl(String actionUrl){
        return BaseIntentUtils.getHostPackageNameFromUrl(actionUrl);
    }

    /**
     * 获取host vc
     */
    public static String getHostVersionCodeFromUrl(String actionUrl){
        return BaseIntentUtils.getHostVersionCodeFromUrl(actionUrl);
    }

    public static String getViaFromUrl(String actionUrl) {
        return BaseIntentUtils.getViaFromUrl(actionUrl);
    }
}
