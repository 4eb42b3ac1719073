/*
 * Decides whether a web page at a given URL may call a named script method. A few method names
 * always pass, and the rest each map to a bit number. The URL's host and full text are checked
 * against three rule lists in a fixed order, and the first matching rule supplies a 64-bit mask. A
 * method is allowed only when its bit is set in that mask. Rules added at runtime go in a
 * synchronized list and are searched before the built-in ones.
 */
package com.evteza.gp.js;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class AuthrizeManger {
  /**
   * Searched second, after the runtime rules and before the defaults.
   */
  private List<AuthrizationInfo> settingsAuthrizeList = new ArrayList();
  /**
   * Runtime rules are searched first, so an added rule for a host takes priority over any built-in
   * rule for it.
   */
  private final List<AuthrizationInfo> authrizeList =
      Collections.synchronizedList(new ArrayList<AuthrizationInfo>());
  private static AuthrizeManger instance;
  /**
   * A mask of Long.MAX_VALUE sets bits 0 to 62, so these hosts pass every mapped method.
   */
  private static final AuthrizationInfo[] DEFAULT_AUTHRIZATION_LIST = {
    new AuthrizationInfo(AuthrizationInfo.TYPE_HOST, "vendor.example", Long.MAX_VALUE),
    new AuthrizationInfo(AuthrizationInfo.TYPE_HOST, "www.vendor.example", Long.MAX_VALUE)
  };
  private static final Map<String, Integer> methodToMaskMap = new HashMap();
  private static final Map<String, Integer> noAuthrizeMethodMap = new HashMap();

  private AuthrizeManger() {}

  /**
   * The lazy singleton is created under the class lock, so concurrent first calls get one shared
   * instance.
   */
  public static synchronized AuthrizeManger getInstance() {
    if (instance == null) instance = new AuthrizeManger();
    return instance;
  }

  public void addAuthrization(AuthrizationInfo info) {
    authrizeList.add(info);
  }

  /**
   * The no-authorization set is checked before the mask, so "toast", which appears in both maps,
   * is always allowed.
   */
  public boolean authorize(String url, String method) {
    if (method.equals("isInterfaceReady")) return true;
    if (noAuthrizeMethodMap.containsKey(method)) {
      return true;
    }
    long mask = getMask(url);
    Integer bit = methodToMaskMap.get(method);
    // each method is allowed when its bit is set in the mask of the matching url
    if (bit != null) return ((mask >>> bit) & 1) == 1;
    // Names in neither map are refused, even for fully trusted hosts.
    return false;
  }

  public boolean existAuthInfo(String url) {
    return getMask(url) != 0;
  }

  /**
   * The first matching rule wins, even when its mask lacks the bit being asked for. Empty URLs,
   * URLs without a host and URLs with no matching rule give 0, which authorize treats as deny-all.
   */
  private long getMask(String url) {
    if (TextUtils.isEmpty(url)) return 0;
    Uri uri = Uri.parse(url);
    String host = uri.getHost();
    if (TextUtils.isEmpty(host)) return 0;
    // Only the host is lowercased. Host patterns are compared as written, and exact and regex
    // rules use the URL as given.
    host = host.toLowerCase();
    // Iterating a synchronized list needs the list's own lock, or a concurrent addAuthrization
    // could break the loop.
    synchronized (authrizeList) {
      for (AuthrizationInfo info : authrizeList) if (info.match(url, host)) return info.mask;
    }
    for (AuthrizationInfo info : settingsAuthrizeList) if (info.match(url, host)) return info.mask;
    for (AuthrizationInfo info : DEFAULT_AUTHRIZATION_LIST) if (info.match(url, host)) return info.mask;
    return 0;
  }

  static {
    // Values are bit positions in the mask. For example, a mask of 6 (binary 110) allows "curl"
    // (bit 1) and "copy" (bit 2) but not "getNetInfo" (bit 6).
    methodToMaskMap.put("curl", 1);
    methodToMaskMap.put("copy", 2);
    methodToMaskMap.put("getNetInfo", 6);
    methodToMaskMap.put("getMobileInfo", 7);
    methodToMaskMap.put("setWebView", 9);
    methodToMaskMap.put("pageControl", 11);
    methodToMaskMap.put("store", 12);
    methodToMaskMap.put("getStoreByKey", 13);
    methodToMaskMap.put("getAllStore", 14);
    methodToMaskMap.put("gray", 15);
    methodToMaskMap.put("loadByAnotherWebBrowser", 16);
    methodToMaskMap.put("getVersion", 17);
    methodToMaskMap.put("getStatTime", 21);
    methodToMaskMap.put("toast", 23);
    methodToMaskMap.put("showPics", 24);
    methodToMaskMap.put("openNewWindow", 26);
    methodToMaskMap.put("showErrorPage", 30);
    methodToMaskMap.put("report", 31);
    // Bits above 31 still work because the mask is a long and the shift uses >>>.
    methodToMaskMap.put("call", 32);
    methodToMaskMap.put("sms", 33);

    noAuthrizeMethodMap.put("loginsuccess", 0);
    noAuthrizeMethodMap.put("showMusic", 0);
    noAuthrizeMethodMap.put("closeWebView", 0);
    noAuthrizeMethodMap.put("airkiss", 0);
    noAuthrizeMethodMap.put("gohome", 0);
    noAuthrizeMethodMap.put("language", 0);
    noAuthrizeMethodMap.put("ap_list", 0);
    noAuthrizeMethodMap.put("checkVersion", 0);
    noAuthrizeMethodMap.put("showDooding", 0);
    noAuthrizeMethodMap.put("toast", 0);
    noAuthrizeMethodMap.put("scrollToTop", 0);

    noAuthrizeMethodMap.put("udpAgent", 0);
    noAuthrizeMethodMap.put("bleAgent", 0);
    noAuthrizeMethodMap.put("setPeer", 0);
    noAuthrizeMethodMap.put("loginCallback", 0);
    noAuthrizeMethodMap.put("stateCallback", 0);
  }

  public static class AuthrizationInfo {
    public static final int TYPE_HOST = 1;
    public static final int TYPE_EXACT = 2;
    public static final int TYPE_REGEX = 3;
    int type;
    long mask;
    String pattern;
    Pattern regex;

    public AuthrizationInfo() {}

    public AuthrizationInfo(int type, String pattern, long mask) {
      this.type = type;
      this.mask = mask;
      this.pattern = pattern;
      if (type == TYPE_REGEX) this.regex = Pattern.compile(pattern);
    }

    /**
     * A host pattern that starts with "*" matches on its suffix. For example, "*.a.com" matches
     * host "m.a.com" but not "a.com".
     */
    public boolean match(String url, String host) {
      if (type == TYPE_HOST) {
        if (pattern.startsWith("*")) {
          if (host.endsWith(pattern.substring(1))) return true;
        } else if (host != null && host.equals(pattern)) {
          return true;
        }
      } else if (type == TYPE_EXACT) {
        if (url.equals(pattern)) return true;
      } else return regex.matcher(url).matches();
      return false;
    }
  }
}
