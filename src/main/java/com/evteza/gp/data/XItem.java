package com.evteza.gp.data;

import com.alibaba.fastjson.JSONObject;

/**
 * Items built by XResponse.loadList need a public no-argument constructor.
 */
public interface XItem {
    void loadData(JSONObject json);
}
