package com.evteza.gp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evteza.gp.XLog;
import com.evteza.gp.activity.BrowserActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公共跳转Tab，提取共有跳转方式
 * <ul>
 *     <li>App跳转tub方式</li>
 *     <li>Http跳转方式</li>
 *     <li>跳转WebView方式</li>
 *     <li>其他跳转方式</li>
 * </ul>
 */
public class BaseIntentUtils {

  public static final String KEY_ACTION = "action";

  public static final String KEY_ACTION_URL = "com.hilinli.app.ACTION_URL";

  public static final String SCHEME_HTTP = "http";

  public static final String SCHEME_HTTPS = "https";

  /**
   * Scheme of native links: buildNativeUrl produces it and hasAbility checks for it.
   */
  public static final String SCHEME_APP = "jkd";

  public static final String SCHEME_APPI = "jkd_i";

  public static final String EXT_KEY = "ext";

  public static final String PAGE_WEBVIEW = "webview";

  public static final String H5_TEST_URL = "http://192.168.1.11/jsb.html";

  /**
   * Query fragments that set s=1 or sd=1, the two parameters isExternalLaunch reads; the & forms
   * extend an existing query and the ? forms start one.
   */
  public static final String SELF_LINK = "&s=1";
  public static final String SDCARD_LINK = "&sd=1";
  public static final String SELF_LINK_F = "?s=1";
  public static final String SDCARD_LINK_F = "?sd=1";

  public static final String TAB_HOME = "home";

  public static final String TAB_BIND_STORE = "mid";

  public static final String TAB_ABOUT_US = "about_us";

  public static final String TAB_MY = "my";

  public static final String TAB_WALLET = "wallet";

  public static final String TAB_PAY = "pay";

  public static final String TAB_PAYMENT = "payment";

  public static final String TAB_PAY_ABILITY = "payability";

  public static final String TAB_QRCODE = "qrcode";

  public static final String TAB_FEEDBACK = "feedback";

  public static final String TAB_FACE_AUTH = "face_auth";

  public static final String TAB_TAOBAO_AUTH = "taobao_auth";

  public static final String TAB_CREDIT_CARD_AUTH = "credit_auth";

  public static final String TAB_ZMXY_AUTH = "zmxy";

  public static final String TAB_ISP_AUTH = "isp_auth";

  public static final String TAB_BANK_AUTH = "bank_auth";

  public static final String TAB_JD_AUTH = "jd_auth";

  public static final String TAB_IDENTITY_AUTH = "identity";

  public static final String TAB_BASIC_AUTH = "baseinfo_auth";

  public static final String TAB_CASH = "cash";

  public static final String TAB_LENDING = "lending";

  public static final String TAB_LOGIN = "login";

  public static final String TAB_INSTALMENT_DETAIL = "instalment_detail";

  public static final String TAB_USER_SETTING = "setting";

  public static final String TAB_ORDER_CREATE = "instalment";

  public static final String TAB_UPDATE_NICK = "update_nick";

  public static final String TAB_RESET_PWD = "resetpwd";

  public static final String TAB_RESET_PAY = "resetpay";

  public static final String TAB_CONTACT_AUTH = "contact_auth";

  public static final String TAB_MESSAGE = "message";

  public static final String TAB_FINANCE = "finance";

  public static final String TAB_INSTALMENT = "instalment_list";

  public static final String TAB_PAY_ALL = "pay_all";

  public static final String TAB_CURRENT_BANK_CARD = "current_bank_card";

  public static final String TAB_CHOOSE_CONTACT = "choose_contact";

  public static final String TAB_SUPPORT_BANK = "support_bank";

  public static final String TAB_LENDING_LIST = "lending_record";

  public static final String TAB_USER_INFO = "user_info";

  public static final String TAB_BIND_CARD = "bind_card";

  public static final String TAB_CHOOSE_BANK = "choose_bank";

  public static final String TAB_CITY_SELECT = "city_select";

  public static final String TAB_NEARBY_MERCHANT = "nearby_merchant";

  public static final String TAB_SYSTEM_AUTHORITY = "system_authority";

  /**
   * 初始化统计参数
   */
  private static void saveSTparam(Uri targetUri) {
    TextUtils.isEmpty(targetUri.getQueryParameter("hostpname"));
  }

  /**
   * 是否是外部跳转进来
   */
  private static boolean isExternalLaunch(Uri targetUri) {
    String self = targetUri.getQueryParameter("s");
    String sd  = targetUri.getQueryParameter("sd");
    if (!TextUtils.isEmpty(sd)) {
        return true;
    }else if(TextUtils.isEmpty(self)){
        return true;
    }
    return false;
  }

  /**
   * 构造Native Uri
   */
  public static String buildNativeUrl(String tab) {
    StringBuilder str = new StringBuilder();
    str.append(SCHEME_APP);
    str.append("://");
    str.append(tab);
    return str.toString();
  }

  /**
   * 跳转Tab
   * <p/>
   * 注意：跳转成功或失败的返回值， true表示支持和成功，false表示此Tab不支持
   *
   * @param context Application Context
   * @param uri target Uri
   * @param host Uri host
   * @param versioncode Tab 对应的版本号
   * @return 跳转Tab结果
   */
  public static boolean doTab(Context context, Uri uri, String host, int versioncode) {
    return false;
  }

  public static boolean doTab(Context context, Uri targetUri, String host) {
    XLog.d("doTab " + targetUri.toString() +"//"+host);
    try {
    // A null host makes equals throw, and the catch below turns that into a false result.
    if(host.equals(TAB_SYSTEM_AUTHORITY)){
        doSystem(context);
        return true;
    } else {
        targetUri.getQueryParameter("url");
        return false;
    }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * 打开应用详情设置页和权限设置页
   */
  private static void doSystem(Context context) {
    // A null context skips the settings Intent, but PhoneUtil.openPermissionActivity still runs
    // and receives null.
    if (context != null) {
      Intent intent = new Intent();
      intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
      // A package:<own package name> data URI points the settings action at this app's own details
      // page.
      intent.setData(Uri.fromParts("package", context.getPackageName(), null));
      // Starting an Activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
      if (!(context instanceof Activity)) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);
    }
    PhoneUtil.openPermissionActivity(context);
  }

  /**
   * App跳转Tab，尽量根据统一URL规则解析Tab，
   * 所有逻辑放在不同的Tab解析函数里，在此不做任何操作，以便统一入口
   *
   * @param context Application Context
   * @param targetUri target Uri
   * @param extras Intent Extra
   * @return Tab解析结果
   */
  protected static boolean onAppScheme(Context context, Uri targetUri, Bundle extras) {
    try {

      // ext takes precedence: when it is present, the link goes to IntentUtils.forward and the tab
      // routing below is skipped.
      String ext = targetUri.getQueryParameter(EXT_KEY);

      if (!TextUtils.isEmpty(ext)) {
        IntentUtils.forward(context, ext);
        return true;
      }
      // 保存外部跳转进来的外部参数
      if (isExternalLaunch(targetUri)) {
        Bundle outExtras = new Bundle();
        if (extras != null) {
          outExtras = extras;
        }
        outExtras.putSerializable("pre_tag", -1000);
          saveSTparam(targetUri);
      }

      return doTab(context, targetUri, targetUri.getHost());
    } catch (Throwable e) {
      // Any throwable, including one from IntentUtils.forward, is printed and reported as false.
      e.printStackTrace();
    }
    return false;
  }

  /**
   * 构造Uri。基本规则：scheme://host?key1=value1&key2=value2
   *
   * @param scheme Uri Scheme
   * @param host Uri Host
   * @param params 参数列表
   * @return 构造Uri
   */
  protected static Uri buildUri(String scheme, String host, HashMap<String, String> params) {
    // Keys and values are appended verbatim, so callers must encode them; their order follows
    // HashMap iteration, which is unspecified.
    StringBuffer buffer = new StringBuffer();
    buffer.append(scheme).append("://").append(host);
    if (params != null && params.size() > 0) {
      buffer.append("?");
      for (Map.Entry<String, String> entry : params.entrySet()) {
        buffer.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
      }
    }

    if (buffer.toString().endsWith("&")) {
      buffer.deleteCharAt(buffer.length() - 1);
    }

    return Uri.parse(buffer.toString());
  }

  /**
   * 以WebView自定义Activity方式浏览
   *
   * @param context context
   * @param sourceUri source uri
   * @param extras bundle
   * @return 跳转结果
   */
  protected static boolean onHttp(Context context, Uri sourceUri, Bundle extras) {
    HashMap<String, String> params = new HashMap<>();
    try {
      // Encoding the whole source URL keeps its own ? and & from splitting into parameters of the
      // wrapper URI; getQueryParameter in onWebView decodes it back.
      params.put("url", URLEncoder.encode(sourceUri.toString(), "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      // Java always supports UTF-8, so this catch is not expected to run; if it did, url would be
      // missing and onWebView would return false.
      e.printStackTrace();
    }
    // mode is copied from the source URL onto the wrapper so that onWebView can read it.
    String mode = sourceUri.getQueryParameter("mode");
    if (mode != null) {
      params.put("mode", mode);
    }
    Uri uri = buildUri("http", PAGE_WEBVIEW, params);
    return onWebView(context, uri, extras);
  }

  /**
   * 自定义Activity 方式浏览。
   *
   * @param context Application Context
   * @param targetUri 目标Uri
   * @param extras Intent Extra
   * @return 跳转结果
   */
  private static boolean onWebView(Context context, Uri targetUri, Bundle extras) {
    Intent intent = new Intent(context, BrowserActivity.class);
    // The caller's class simple name is sent as the page-from extra.
    String from = context.getClass().getSimpleName();
    intent.putExtra("com.hilinli.key.PAGE_FROM", from);
    String targetUrl = targetUri.getQueryParameter("url");

    // Without a url parameter there is nothing to show, so it returns false and starts nothing.
    if (TextUtils.isEmpty(targetUrl)) { return false; }
    intent.putExtra("BROWSER_URL", targetUrl);
    // Extras are merged after BROWSER_URL, so a BROWSER_URL key in extras replaces the one set
    // above.
    if (extras != null) {
      intent.putExtras(extras);
    }
    String mode = targetUri.getQueryParameter("mode");

    if (!TextUtils.isEmpty(mode)) {
      // Only mode "0" or "1" is forwarded as BROWSER_TYPE; any other value is dropped.
      if (mode.equals("0") || mode.equals("1")) {
        intent.putExtra("BROWSER_TYPE", mode);
      }
    }
    // NEW_TASK is set unconditionally, so the call also works from an Application context.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
    return true;
  }

  /**
   * Intent构造
   *
   * @param context Application Context
   * @param targetClass Activity Class
   * @return Intent
   */
  private static Intent buildIntent(Context context, Class<?> targetClass) {
    Intent intent = new Intent();
    intent.setClass(context, targetClass);
    intent.setAction(Intent.ACTION_VIEW);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    String from = context.getClass().getSimpleName();
    intent.putExtra("com.hilinli.key.PAGE_FROM", from);

    // For a non-Activity context, setFlags replaces the whole flag set with NEW_TASK, which such a
    // context requires; an Activity context keeps CLEAR_TOP.
    if (!(context instanceof Activity)) {
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    return intent;
  }

  /**
   * 是否支持Action 方式跳转
   *
   * @param context Application Context
   * @param intent Intent
   * @return 是否支持
   */

  protected static boolean hasAbility(Context context, Intent intent) {
    // A jkd URI is judged by isHostAvailable alone, without asking PackageManager.
    Uri uri = intent.getData();
    if (uri != null) {
      String scheme = uri.getScheme();
      if (scheme != null && scheme.equals(SCHEME_APP)) {
        String host = uri.getHost();
        return isHostAvailable(host);
      }
    }
    // Any other Intent is supported when at least one Activity resolves it.
    PackageManager packageManager = context.getPackageManager();
    List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, PackageManager.GET_META_DATA);

    if (apps != null && apps.size() > 0) { return true; }
    return false;
  }

  /**
   * 是否支持本地Action跳转
   *
   * @param host Action Data host
   * @return 是否支持
   */
  protected static boolean isHostAvailable(String host) {
    return false;
  }

  protected static int getVersionCodeFromUrl(String url) {
    // Returns -1 for an empty url, a missing versioncode, or one that is not an int. For example,
    // ?versioncode=12 gives 12 and ?versioncode=abc gives -1.
    if (TextUtils.isEmpty(url)) return -1;
    Uri uri = Uri.parse(url);
    String code = uri.getQueryParameter("versioncode");
    int versioncode = -1;
    if (code != null) {
      try {
        versioncode = Integer.parseInt(code);
      } catch (NumberFormatException e) {
      }
    }
    return versioncode;
  }

  protected static String getTaskIdFromUrl(String url) {
    // This and the getters below share one pattern: null for an empty url, otherwise the named
    // query parameter, which is null when absent.
    String taskid = null;
    if (TextUtils.isEmpty(url)) return taskid;
    try {
      Uri uri = Uri.parse(url);
      return uri.getQueryParameter("taskid");
    } catch (Exception e) {
      return taskid;
    }
  }

  protected static String getActionTypeFromUrl(String url) {
    String actiontype = null;
    if (TextUtils.isEmpty(url)) return actiontype;
    try {
      Uri uri = Uri.parse(url);
      return uri.getQueryParameter("actiontype");
    } catch (Exception e) {
      return actiontype;
    }
  }

  protected static String getHostPackageNameFromUrl(String url) {
    String hostPackageName = null;
    if (TextUtils.isEmpty(url)) return hostPackageName;
    try {
      Uri uri = Uri.parse(url);
      // hostpname is the same parameter saveSTparam inspects.
      return uri.getQueryParameter("hostpname");
    } catch (Exception e) {
      return hostPackageName;
    }
  }

  protected static String getHostVersionCodeFromUrl(String url) {
    String code = null;
    if (TextUtils.isEmpty(url)) return code;
    try {
      Uri uri = Uri.parse(url);
      return uri.getQueryParameter("hostversioncode");
    } catch (Exception e) {
      return code;
    }
  }

  protected static String getViaFromUrl(String url) {
    String via = null;
    if (TextUtils.isEmpty(url)) return via;
    try {
      Uri uri = Uri.parse(url);
      return uri.getQueryParameter("via");
    } catch (Exception e) {
      return via;
    }
  }
}
