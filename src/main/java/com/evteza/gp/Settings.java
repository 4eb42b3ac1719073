/*
 * Keeps app settings as strings in a process-wide singleton. A ConcurrentHashMap is loaded from
 * SettingTable when the instance is first made and serves every read, while each write updates the
 * map and then persists to the table. Values are addressed by group and key joined with an
 * underscore, and the one-argument forms use an empty group, so key_lang lives under _key_lang.
 * Typed getters turn their default into text and parse back either the stored string or that
 * default, and the named accessors wrap fixed keys.
 */
package com.evteza.gp;

import com.evteza.gp.db.table.SettingTable;

import java.util.concurrent.ConcurrentHashMap;

public class Settings {

    public static final String KEY_SESSION_KEY = "session";  // 登陆session
    public static final String KEY_ID = "jid";
    private static final String CHECK_ID_COUNT_KEY = "icount";
    public static final String KEY_CURRENT_VERSION_CODE = "c_version";
    public static final String KEY_HISTORY_VERSION_CODE = "h_version";
    public static final String KEY_HISTORY_QUA = "key_history_qua";
    public static final String KEY_CURRENT_QUA = "key_current_qua";
    public static final String KEY_PICT = "key_user_pict";

    public static final String KEY_CLIENT_IP = "ip";

    /**
     * Cache keyed by the composite group_key; reads consult only this map.
     */
    private ConcurrentHashMap<String, String> mData = new ConcurrentHashMap<String, String>();
    private SettingTable setting;
    private static volatile Settings _instance;

    /**
     * Synchronized lazy creation, so concurrent first callers share one instance and the table is
     * loaded once on construction.
     */
    public static synchronized Settings get() {
        if (_instance == null) {
            _instance = new Settings();

        }
        return _instance;
    }

    private Settings() {
        setting = new SettingTable(XApp.self());
        init();
    }

    public void init() {
        setting.getAll(mData);
    }

    /**
     * Takes the key already composed. Returns the cached string, or else the default turned into
     * text with String.valueOf.
     */
    public String get(String key, Object dft) {
        if (mData.containsKey(key)) {
            return mData.get(key);
        }
        return String.valueOf(dft);
    }

    /**
     * The map changes first, so reads in this process see the new value even when both table calls
     * report false.
     */
    public boolean set(String group, String key, Object value) {
        mData.put(group+"_"+key, String.valueOf(value));
        // It returns add's result when update reports false, and true after a successful update.
        if (!setting.update(group, key, String.valueOf(value))) {
            return setting.add(group, key, String.valueOf(value));
        }
        return true;
    }

    public boolean set(String key, Object value) {
        return set("", key, value);
    }

    public String getString(String group, String key, String dft) {
        return get(group+"_"+key, dft);
    }

    public String getString(String key, String dft) {
        return getString("", key, dft);
    }

    public long getLong(String group, String key, long dft) {
        // The default is boxed and turned into text, then parsed back, so with nothing stored this
        // returns dft; stored text that is not a number makes the parse throw
        // NumberFormatException.
        return Long.valueOf(get(group+"_"+key, Long.valueOf(dft)));
    }

    public long getLong(String key, long dft) {
        return getLong("", key, dft);
    }

    public byte getByte(String group, String key, byte dft) {
        return Byte.valueOf(get(group+"_"+key, Byte.valueOf(dft)));
    }

    public byte getByte(String key, byte dft) {
        return getByte("", key, dft);
    }

    public int getInt(String group, String key, int dft) {
        return Integer.valueOf(get(group+"_"+key, Integer.valueOf(dft)));
    }

    public int getInt(String key, int dft) {
        return getInt("", key, dft);
    }

    public float getFloat(String group, String key, float dft) {
        return Float.valueOf(get(group+"_"+key, Float.valueOf(dft)));
    }

    public float getFloat(String key, float dft) {
        return getFloat("", key, dft);
    }

    public boolean getBoolean(String group, String key, boolean dft) {
        // parseBoolean gives true only for true in any letter case, so any other stored text reads
        // as false.
        return Boolean.parseBoolean(get(group+"_"+key, Boolean.valueOf(dft)));
    }

    public boolean getBoolean(String key, boolean dft) {
        return getBoolean("", key, dft);
    }

    public String getChannelId() {
        return getString("channel_id","NA");
    }

    public void setChannelId(String id) {
        Settings.get().set("channel_id",id);
    }

    /**
     * Defaults to 3600 when nothing is stored.
     */
    public int getSTReportInterval() {
        return getInt("report_interval",3600);
    }

    public String getToken() {
        return getString("login_token", "");
    }

    public void setToken(String token) {
        this.set("login_token", token);
    }

    public long getId() {
        // Read as a long, as setId stores it.
        return Settings.get().getLong(KEY_ID,0);
    }

    public void setId(long id) {
        this.set(KEY_ID, id);
    }

    public void setFreshToken(String token) {
        this.set("fresh_token", token);
    }

    public String getFreshToken() {
        return getString("fresh_token", "");
    }

    public void setValidTime(long t) {
        this.set("valid_time", t);
    }

    public long getValidTime() {
        return getLong("valid_time", 0);
    }

    public String getClientIP() {
        return this.getString(KEY_CLIENT_IP, "");
    }

    public void setClientIP(String ip) {
        this.set(KEY_CLIENT_IP, ip);
    }

    public String getPict() {
        return this.getString(KEY_PICT, "");
    }

    public void setPict(String pict) {
        this.set(KEY_PICT, pict);
    }

    public void setLang(String val) {
        this.set("key_lang", val);
    }

    public String getLang() {
        return getString("key_lang", "");
    }

    /**
     * Stores the count together with the current time in milliseconds as count_millis; for
     * example, 3 written at time t becomes 3_t.
     */
    public void setCheckIDCount(int count) {
        String v = String.valueOf(count)+"_"+System.currentTimeMillis();
        this.set(CHECK_ID_COUNT_KEY, v);
    }

    /**
     * Returns the stored count only while less than 15 minutes have passed since it was written.
     * An empty value, a missing or leading underscore, nothing after the underscore, or an older
     * entry all give 0. With 3_t stored, a read ten minutes after t gives 3 and one twenty minutes
     * after gives 0.
     */
    public int getCheckIDCount() {
        String v = this.getString(CHECK_ID_COUNT_KEY, "");
        int count = 0;
        long last = 0;

        int p = v.indexOf("_");
        if (p > 0 && v.length() > p+1) {
            count = Integer.valueOf(v.substring(0, p));
            last = Long.valueOf(v.substring(p+1));
            long next = System.currentTimeMillis() - last;
            if (next < 15*60*1000) { // 间隔15分钟
                return count;
            }
        }

        return 0;

    }

}
