/*
 * Base for outgoing commands: a subclass sets requestID and cmd and fills a payload through the
 * put methods. toJSonString then wraps everything into one envelope with the shared XHead header.
 * A put that fails prints the error and drops only that key.
 */
package com.evteza.gp.data;

import org.json.JSONException;
import org.json.JSONObject;

public class XRequest {
    public int requestID;
    public String cmd;
    public long requestTime;
    /**
     * Holds only the payload keys, and the envelope is built separately in toJSonString.
     */
    private JSONObject json = null;

    public int local_id = 0;
    public String local_ext;

    public XRequest() {
        requestTime = System.currentTimeMillis();
        json = new JSONObject();
    }

    public void putString(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putInteger(String key, Number value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putBooean(String key, boolean value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putJSonObject(String key, JSONObject object) {
        try {
            json.put(key, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Yields {"method": cmd, "data": payload, "header": XHead}, so a request built with no put
     * calls produces only method and header.
     */
    public String toJSonString() {
        JSONObject sendString = new JSONObject();
        try {
            sendString.put("method", cmd);
            // An empty payload leaves out the "data" key entirely rather than sending an empty
            // object.
            if (json.length() > 0) {
                sendString.put("data", json);
            }
            sendString.put("header", XHead.getXHead());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return sendString.toString();
    }
}
