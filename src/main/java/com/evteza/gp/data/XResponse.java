/*
 * Parses server replies into XResponse fields, stores and reads them as JSON files in a shared
 * cache directory or a per-user one, and builds XItem lists from reply arrays. Parsing also has
 * side effects: a reply header updates the area code, the client IP in Settings and
 * XHead.validtime, then rebuilds the XHead singleton so later requests carry the new values.
 * Subclasses such as VersionInfo call loadFromStr on themselves and then read obj_ret.
 */
package com.evteza.gp.data;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evteza.gp.Global;
import com.evteza.gp.Settings;
import com.evteza.gp.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;

public class XResponse {
    public int reqNo = 0; //请求号
    public String cmd; //方法名
    public JSONObject baseJson = null;
    /**
     * -1 means no reply has been parsed into this object yet, and loadList relies on that to know
     * whether to parse first.
     */
    public int code = -1;
    public String message;

    public int local_id = 0;
    public String local_ext;

    public XHead head;                                //头部信息
    public String str_ret;
    public int i_ret = 0;
    public String str_obj;
    public JSONObject obj_ret;                                //Json对象的响应数据

    /**
     * A null json sets code to 111, the value this class also uses when a string fails to parse.
     */
    public static void loadFromJSON(XResponse resp, JSONObject json) {
        if (resp == null) {
            return;
        }

        if (json == null) {
            resp.code = 111;
            return;
        }

        resp.baseJson = json;
        try {
            resp.code = json.getIntValue("code"); //获取返回码
            // A zero transport code with a nonzero "bizcode" takes the business code, so code 0
            // with bizcode 2005 ends as 2005.
            if(resp.code == 0 && json.getIntValue("bizcode")!=0){
                resp.code = json.getIntValue("bizcode");
            }
            resp.cmd = json.getString("cmd");
            JSONObject head = json.getJSONObject( "header");
            if(head !=null){
                // An absent "areacode" reads as 0 and leaves the global area code unchanged.
                short areaCode = (short) head.getIntValue("areacode");
                if(areaCode!=0){
                    Global.setAreacode(areaCode);
                }

                String ip = head.getString("ip");
                if(!TextUtils.isEmpty(ip)) {
                    Settings.get().setClientIP(ip);
                }
                XHead.validtime = head.getLongValue("validtime");
                XHead.upDataXHead();
            }
            // Every field below this point is skipped if anything above throws, though code may
            // already be set.
            resp.str_ret = json.getString("s_ret");                        //获取字段s_ret对应的值
            resp.i_ret = json.getIntValue("i_ret");
            resp.str_obj = json.getString("o_ret");
            resp.message = json.getString("message");
            // Code 3001 without a message gets a default server-error text so the caller always
            // has something to show.
            if (TextUtils.isEmpty(resp.message) && resp.code == 3001) {
                resp.message = "服务器异常，稍后再试";
            }
        } catch (Throwable e) {
            // 解析json出错
            e.printStackTrace();
        }

        // Kept in its own try so that an "o_ret" which is not an object leaves obj_ret null
        // without losing the fields above, while str_obj still holds its string form.
        try {
            resp.obj_ret = json.getJSONObject("o_ret");                        //获取字段o_ret对应的值
        } catch (Throwable e) {
        }
    }

    /**
     * Writes the whole raw reply, not just o_ret, under the shared cache directory that is not
     * tied to the signed-in user.
     */
    public void saveCacheAllUser(String key) {
        if (baseJson == null || key == null) {
            return;
        }
        String content = baseJson.toJSONString();
        String path = FileUtil.getCacheDir() + File.separator + key;
        FileUtil.write(path, content);
    }

    /**
     * Same as saveCacheAllUser, but under the per-user directory that clearAllCacheForUser
     * deletes.
     */
    public void saveToCache(String key) {
        if (baseJson == null || key == null) {
            return;
        }
        String content = baseJson.toJSONString();
        String path = FileUtil.getUserCacheDir() + File.separator + key;
        FileUtil.write(path, content);
    }

    public static void clearAllCacheForUser() {
        String path = FileUtil.getUserCacheDir();
        FileUtil.deleteDir(new File(path));
    }

    public static void clearCache(String key) {
        if (key == null) {
            return;
        }
        String path = FileUtil.getCacheDir() + File.separator + key;
        FileUtil.deleteCacheByPath(path);
    }

    /**
     * Returns null for a null key or a missing or empty file, and otherwise the parsed object,
     * which can be passed back to loadFromJSON.
     */
    public static JSONObject loadCacheAllUser(String key) {
        if (key == null) {
            return null;
        }
        String path = FileUtil.getCacheDir() + File.separator + key;
        String content =  FileUtil.read(path);
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        JSONObject json = JSONObject.parseObject(content);
        return json;
    }

    public static JSONObject loadFromCache(String key) {
        if (key == null) {
            return null;
        }
        String path = FileUtil.getUserCacheDir() + File.separator + key;
        String content =  FileUtil.read(path);
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        JSONObject json = JSONObject.parseObject(content);
        return json;
    }

    /**
     * File.lastModified gives 0 when the file does not exist, so 0 also means nothing is cached.
     */
    public static long getCacheTimeAllUser(String key) {
        if (key == null) {
            return 0;
        }
        String path = FileUtil.getCacheDir() + File.separator + key;
        return new File(path).lastModified();
    }

    public static long getCacheTime(String key) {
        if (key == null) {
            return 0;
        }
        String path = FileUtil.getUserCacheDir() + File.separator + key;
        return new File(path).lastModified();
    }

    public static XResponse loadFromJSON(JSONObject json)
    {
        XResponse resp = new XResponse();
        if (json == null) {
            resp.code = 111;
            return resp;
        }

        loadFromJSON(resp, json);

        return resp;
    }

    /**
     * A null string yields null, but a string that fails to parse yields a response with code 111.
     */
    public static XResponse loadFromStr(String strJson)
    {
        if (strJson == null) return null;

        XResponse resp = new XResponse();
        try {
            JSONObject json = JSONObject.parseObject(strJson);                //解析对应的json字符创
            resp = loadFromJSON(json);
        } catch (Throwable e) {
            e.printStackTrace();
            resp.code = 111;
        }

        return resp;
    }

    /**
     * Fills the caller's object in place so a subclass can parse into itself, and returns null if
     * either argument is null.
     */
    public static XResponse loadFromStr(XResponse resp, String strJson)
    {
        if (strJson == null || resp == null) return null;

        try {
            JSONObject json = JSONObject.parseObject(strJson);                //解析对应的json字符创
            loadFromJSON(resp, json);
        } catch (Throwable e) {
            e.printStackTrace();
            resp.code = 111;
        }

        return resp;
    }

    /**
     * Each element gets a new instance from the no-argument constructor, and classes that cannot
     * be instantiated are skipped, so the list may be shorter than the array.
     */
    public static <T extends XItem> ArrayList<T> loadList(JSONArray arr, Class<T> tClass) {
        ArrayList<T> list = new ArrayList<T>();
        if (arr == null) return list;

        int n = arr.size();
        for (int i=0; i<n; i++) {
            T item = null;
            try {
                item = tClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            if (item == null) continue;
            if (!(item instanceof XItem)) continue;
            item.loadData(arr.getJSONObject(i));
            list.add(item);
        }
        return list;
    }

    public static <T extends XItem> ArrayList<T> loadList(JSONObject json, XResponse resp, Class<T> tClass) {
        return loadList(json, resp, "o_ret", tClass);
    }

    /**
     * Returns null for missing arguments or a nonzero code, and an empty list when the key holds
     * no array. An unparsed response (code -1) is first filled from the same json, while a null
     * resp skips the code check.
     */
    public static <T extends XItem> ArrayList<T> loadList(JSONObject json, XResponse resp, String key, Class<T> tClass) {
        if (json == null) return null;
        if (key == null) return null;
        if (tClass == null) return null;

        if (resp != null) {
            if (resp.code == -1) {
                loadFromJSON(resp, json);
            }

            if (resp != null && resp.code != 0) {
                return null;
            }
        }


        return loadList(json.getJSONArray(key), tClass);
    }
}
