package com.evteza.gp.component.card;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.evteza.gp.R;
import com.evteza.gp.beans.DeviceBean;

/**
 * A light's card in My Lights. Its views are tagged with the light's key ("WIFI:<id>" or
 * "BLE:<id>"): the card "ROOT_" + key, its icon "IMG:", name "NAME:", address "IP:", last seen
 * "ONLINE:" and control button "CTL:" + key. Icon and button clicks go to the listener.
 */
public class DeviceInfoCard extends FrameLayout {

    public DeviceInfoCard(Context context, View.OnClickListener listener, DeviceBean device) {
        super(context);
        inflate(context, R.layout.card_device_info, this);
        String key = (device.isBle ? "BLE:" : "WIFI:") + device.deviceId;
        setTag("ROOT_" + key);
        View icon = findViewById(R.id.iv_icon);
        icon.setTag("IMG:" + key);
        icon.setOnClickListener(listener);
        findViewById(R.id.tv_name).setTag("NAME:" + key);
        findViewById(R.id.tv_ip).setTag("IP:" + key);
        findViewById(R.id.tv_online).setTag("ONLINE:" + key);
        Button control = (Button) findViewById(R.id.btn_control);
        control.setTag("CTL:" + key);
        control.setOnClickListener(listener);
    }
}
