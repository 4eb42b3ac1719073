/*
 * Shows a list of controller cards for devices reported over Wi-Fi and BLE, driven by events from
 * the app's event controller. onCreateView inflates the layout and requests local devices. onStart
 * registers for online, offline and poor-network events, starts a BLE scan and resets the list;
 * onStop stops the scan and unregisters. handleUIEvent routes each event to a handler that merges
 * the device into deviceMap under a "WIFI:" or "BLE:" key, then creates, shows, hides or greys out
 * the card whose views carry tags built from that key. Clicking a card's control sends the
 * device's control page URL as UI_WEB, and for BLE devices it sends a connect event first.
 */
package com.evteza.gp.fragment;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteza.gp.R;
import com.evteza.gp.Settings;
import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.beans.DeviceBean;
import com.evteza.gp.component.card.DeviceInfoCard;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.event.UIEventListener;
import com.evteza.gp.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyLightsFragment extends BaseFragment implements UIEventListener, View.OnClickListener {
    /**
     * Builds the fragment with an empty arguments bundle; nothing in this class reads arguments
     * back.
     */
    public static MyLightsFragment newInstance() {
        MyLightsFragment fmLights = new MyLightsFragment();
        Bundle args = new Bundle();
        fmLights.setArguments(args);
        return fmLights;
    }

    String URI_TEST = "http://192.168.3.50/v6/main_test.html";
    /**
     * When true, getControlUrl builds every URL from URI_TEST, whatever the device's transport or
     * firmware.
     */
    boolean isForTest = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Picks one of three URL forms. With isForTest it uses the test page. Otherwise a BLE device
     * gets either the bundled V6 page when fw is 1001 or a remote start page that carries fw,
     * fact, type and tag, and a Wi-Fi device gets a bundled V5 page chosen from its type. Every
     * form appends sn, l and f=3 after "#?", and all but the remote BLE page also pass ip.
     */
    public String getControlUrl(DeviceBean deviceBean) {
        String controlUrl_app = "";
        String lang = Settings.get().getLang();
        // An empty saved language falls back to the system locale's language code, such as "en".
        if (lang.isEmpty()) {
            lang = this.getResources().getConfiguration().locale.getLanguage();
        }
        if (isForTest) {
            controlUrl_app = URI_TEST + "#?sn=" + deviceBean.deviceId + "&ip=" + deviceBean.ip + "&l=" + lang + "&f=3";
        } else {
            if (deviceBean.isBle) {
                XLog.d("BLES","FW="+deviceBean.fw);
                if (deviceBean.fw == 1001) {
                    controlUrl_app = "file:///android_asset/V6/main.html#?sn=" + deviceBean.deviceId + "&ip=" + deviceBean.ip + "&l=" + lang + "&f=3";
                } else {
                    controlUrl_app="http://files.example/b/start.html#?sn="+deviceBean.deviceId+"&l="+lang+"&f=3&fw="+deviceBean.fw+"&fact="+deviceBean.fact+"&type="+deviceBean.type+"&tag="+deviceBean.tag;
                }
            } else {
                // Integer division picks the page: type 305 gives 305 / 100 = 3, so the page is
                // 3_app.html, and types 300 to 399 all share it.
                controlUrl_app = String.format("file:///android_asset/V5/%d_app.html", deviceBean.type / 100);
                controlUrl_app += "#?sn=" + deviceBean.deviceId + "&ip=" + deviceBean.ip + "&l=" + lang + "&f=3";
            }
        }
        return controlUrl_app;
    }

    /**
     * Merged device state keyed by transport plus id, such as "WIFI:A1" or "BLE:A1", so one id
     * seen over both Wi-Fi and BLE gets two entries and two cards.
     */
    Map<String, DeviceBean> deviceMap;
    List<DeviceBean> deviceList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The collections are created here because onCreateView clears them before any event can
        // fill them.
        deviceMap = new HashMap<String, DeviceBean>();
        deviceList = new ArrayList<DeviceBean>();
    }

    @Override
    public void onStart() {
        super.onStart();
        XApp.sendEvent(EventDispatcherEnum.SET_TITLE, getString(R.string.title_lights));

        // Each listener added here has a matching removal in onStop, so device events reach this
        // fragment only while it is started.
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.DEVICE_ONLINE, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.DEVICE_OFFLINE, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.DEVICE_NETPOOR, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.BLE_DEVICE_ONLINE, this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.BLE_DEVICE_OFFLINE, this);

        XApp.sendEvent(EventDispatcherEnum.BLE_START_SCAN);
        waitBleReady = false;
        // Records the current access point at each start.
        current_ap = DeviceUtils.getAP();

        // Every start drops all cards and merged state, so the list is rebuilt from fresh online
        // events while the loading view shows.
        layMain.removeAllViews();
        lay_loading.setVisibility(View.VISIBLE);
        deviceMap.clear();
        deviceList.clear();

    }

    String mNetState = "";

    @Override
    public void onResume() {
        // The network text is recomputed on each resume, so it reflects changes made while the
        // fragment was paused.
        mNetState = getNetState();
        tv_netState.setText(mNetState);
        super.onResume();
    }

    /**
     * Returns the "none" text when there is no active or connected network, and the mobile text
     * for cellular. For Wi-Fi it returns "connected to" plus the SSID, or the "check" text when
     * the SSID is empty. Any other connected type also gets the "check" text.
     */
    public String getNetState() {
        String txt = getString(R.string.net_state_none);
        ConnectivityManager manager = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null) {
            int type = info.getType();
            if (info.isConnected()) {
                if (type == ConnectivityManager.TYPE_MOBILE) {
                    txt = getString(R.string.net_state_mobile);
                } else if (type == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wm = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wi = wm.getConnectionInfo();
                    String ap = wi == null ? "" : wi.getSSID();
                    // The platform reports a known SSID wrapped in double quotes, so "Home" with
                    // its quotes becomes Home.
                    if (ap.startsWith("\"") && ap.endsWith("\"")) {
                        ap = ap.substring(1, ap.length() - 1);
                    }
                    if (ap != null && ap.length() > 0) {
                        txt = getString(R.string.net_state_conn_to) + ":" + ap;
                    } else {
                        txt = getString(R.string.net_state_check);
                    }

                } else {
                    txt = getString(R.string.net_state_check);
                }
            }
        }
        return txt;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the scan here pairs with the BLE_START_SCAN sent in onStart.
        XApp.sendEvent(EventDispatcherEnum.BLE_STOP_SCAN);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.DEVICE_ONLINE, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.DEVICE_OFFLINE, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.DEVICE_NETPOOR, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.BLE_DEVICE_ONLINE, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.BLE_DEVICE_OFFLINE, this);

    }

    LinearLayout layMain;
    TextView tv_netState;
    Button btn_net_config;
    LinearLayout lay_loading;
    TextView tv_loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mylights, container, false);
        layMain = (LinearLayout) root.findViewById(R.id.lay_main);
        tv_netState = root.findViewById(R.id.tv_netstate);
        // Clears state again because a recreated view starts with no cards, so stale entries would
        // block new cards from being added.
        deviceMap.clear();
        deviceList.clear();
        btn_net_config = root.findViewById(R.id.btn_add);
        lay_loading = root.findViewById(R.id.lay_loading);
        tv_loading = root.findViewById(R.id.tv_loading);
        btn_net_config.setOnClickListener(this);
        // The handlers find card views by tag through rootView, so no handler may run before this
        // assignment.
        rootView = root;

        // Runs after the views are bound, because initData uses lay_loading.
        initData();
        return root;
    }

    public void showLoading() {
        lay_loading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        lay_loading.setVisibility(View.GONE);
    }

    public void initData() {
        showLoading();
        // This resets the local-load flag before requesting data with REQ_LOCAL_DEVICE. The loading view
        // stays until a device comes online.
        local_loaded = false;
        XApp.sendEvent(EventDispatcherEnum.REQ_LOCAL_DEVICE);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    String current_ap = "";
    boolean local_loaded = false;

    @Override
    public void handleUIEvent(Message msg) {
        switch (msg.what) {
            case EventDispatcherEnum.DEVICE_ONLINE:
                // msg.obj must be a DeviceBean for events DEVICE_ONLINE and BLE_DEVICE_ONLINE, and a device
                // id String for the other events handled here.
                handle_online((DeviceBean) msg.obj);
                hideLoading();
                break;
            case EventDispatcherEnum.DEVICE_OFFLINE:
                handle_offline((String) msg.obj);
                break;
            case EventDispatcherEnum.DEVICE_NETPOOR:
                handle_poornet((String) msg.obj);
                break;
            case EventDispatcherEnum.BLE_DEVICE_ONLINE:
                handle_ble_online((DeviceBean) msg.obj);
                break;
            case EventDispatcherEnum.BLE_DEVICE_OFFLINE:
                handle_ble_offline((String) msg.obj);
                break;
            default:
                break;
        }
    }

    // Card views are located by tag: "<FIELD>:WIFI:<id>" or "<FIELD>:BLE:<id>"
    public void updateCard(DeviceBean device) {
        // Each lookup below expects the card for this key to exist already; the handlers call this
        // only after adding or re-showing that card.
        String tag = "WIFI:" + device.deviceId;
        if (device.isBle) {
            tag = "BLE:" + device.deviceId;
        }
        ImageView ivIcon = (ImageView) rootView.findViewWithTag("IMG:" + tag);
        if (device.isBle) {
            if (device.bleConn) {
                ivIcon.setImageResource(R.mipmap.icon_kzq_ble);
            } else {
                ivIcon.setImageResource(R.mipmap.icon_ble_no);
            }
        } else {
            ivIcon.setImageResource(R.mipmap.icon_kzq);
        }
        String shortName = device.name;
        if (!device.isBle) {
            // A Wi-Fi name is left alone when it equals the id, ignoring case. An empty name
            // becomes the id, and any other name gets the id appended, so "Desk" with id A1 shows
            // "Desk-A1". BLE names are shown as they are.
            if (device.deviceId.equalsIgnoreCase(shortName)) {

            } else {
                if (shortName == null || shortName.trim().length() == 0) {
                    shortName = device.deviceId;
                } else {
                    shortName = shortName + "-" + device.deviceId;
                }
            }
        }
        TextView tvDeviceName = (TextView) rootView.findViewWithTag("NAME:" + tag);
        tvDeviceName.setText(shortName);
        TextView tvDeviceIp = (TextView) rootView.findViewWithTag("IP:" + tag);
        // BLE entries have no IP to show, so this field shows the MAC instead.
        if (device.isBle) {
            tvDeviceIp.setText(device.mac);
        } else {
            tvDeviceIp.setText(device.ip);
        }
        Button btnControl = (Button) rootView.findViewWithTag("CTL:" + tag);
        // Re-enables the control every time, which undoes the greyed state set by handle_poornet.
        btnControl.setEnabled(true);
        btnControl.setTextColor(Color.parseColor("#050123"));
        TextView tvOnline = (TextView) rootView.findViewWithTag("ONLINE:" + tag);
        tvOnline.setText(device.showTime);
        tvDeviceName.setTextColor(Color.parseColor("#FFFFFF"));
    }

    public void handle_online(DeviceBean deviceWifi) {
        String wifiId = "WIFI:" + deviceWifi.deviceId;
        // Reuses the stored bean, so the fields not refreshed below keep their earlier values;
        // only a missing entry is copied whole from the event.
        DeviceBean device = deviceMap.get(wifiId);
        if (device == null) {
            device = DeviceBean.copy(deviceWifi);
            deviceMap.put(wifiId, device);
        }
        device.ip = deviceWifi.ip;
        device.name = deviceWifi.name;
        device.showTime = deviceWifi.showTime;
        device.type = deviceWifi.type;
        device.fwtag = deviceWifi.fwtag;
        device.wifi = true;
        // A card hidden by handle_offline is shown again rather than added twice.
        View cardView = rootView.findViewWithTag("ROOT_" + wifiId);
        if (cardView == null) {
            DeviceInfoCard card = new DeviceInfoCard(getContext(), this, device);
            layMain.addView(card);
        } else {
            if (cardView.getVisibility() == View.GONE) {
                cardView.setVisibility(View.VISIBLE);
            }
        }
        updateCard(device);
        hideLoading();
    }

    public void handle_ble_online(DeviceBean deviceBle) {
        String bleId = "BLE:" + deviceBle.deviceId;
        DeviceBean device = deviceMap.get(bleId);
        if (device == null) {
            device = DeviceBean.copy(deviceBle);
            deviceMap.put(bleId, device);
        }
        // Forcing isBle makes updateCard, getControlUrl and onClick treat this entry as BLE.
        device.isBle = true;
        device.lastOnline = deviceBle.lastOnline;
        device.showTime = deviceBle.showTime;
        device.bleConn = deviceBle.bleConn;
        device.ble = deviceBle.ble;
        device.mac = deviceBle.mac;
        device.tag=deviceBle.tag;
        device.fact=deviceBle.fact;
        device.type=deviceBle.type;
        device.fw=deviceBle.fw;
        device.name=deviceBle.name;
        // As with Wi-Fi, a hidden BLE card is made visible again instead of being duplicated.
        View cardView = rootView.findViewWithTag("ROOT_" + bleId);
        if (cardView == null) {
            DeviceInfoCard card = new DeviceInfoCard(getContext(), this, deviceBle);
            layMain.addView(card);
        } else {
            if (cardView.getVisibility() == View.GONE) {
                cardView.setVisibility(View.VISIBLE);
            }
        }
        updateCard(device);
        hideLoading();
    }


    public void handle_poornet(String wifiDeviceId) {
        String wifiId = "WIFI:" + wifiDeviceId;
        DeviceBean device = deviceMap.get(wifiId);
        // Ignores ids that were never seen online or that are stored as BLE.
        if (device == null) return;
        if (device.isBle) return;

        // The button stays greyed until the next DEVICE_ONLINE for this id runs updateCard.
        Button btnControl = (Button) rootView.findViewWithTag("CTL:" + wifiId);
        XLog.d("NET POOR:" + wifiId);
        if (btnControl != null) {
            btnControl.setEnabled(false);
            btnControl.setTextColor(Color.parseColor("#D0D0D0"));
        }
    }

    public void handle_offline(String wifiDeviceId) {
        String wifiId = "WIFI:" + wifiDeviceId;
        DeviceBean device = deviceMap.get(wifiId);
        if (device == null) return;
        XLog.d("OFFLINE:" + wifiId);
        // Removing the entry makes the next online event copy a fresh bean. The card itself is
        // only hidden, so handle_online can show it again.
        deviceMap.remove(wifiId);
        View cardView = rootView.findViewWithTag("ROOT_" + wifiId);
        // The map holds both transports, so loading returns only when no Wi-Fi or BLE entry
        // remains.
        cardView.setVisibility(View.GONE);
        if (deviceMap.isEmpty()) {
            showLoading();
        }
    }

    public void handle_ble_offline(String bleDeviceId) {
        String bleId = "BLE:" + bleDeviceId;
        DeviceBean device = deviceMap.get(bleId);
        if (device == null) return;
        // Clears the BLE fields on the bean before dropping it from the map.
        device.isBle = false;
        device.ble = null;
        XLog.d("OFFLINE:" + bleDeviceId);
        deviceMap.remove(bleId);
        View cardView = rootView.findViewWithTag("ROOT_" + bleId);
        cardView.setVisibility(View.GONE);
        // Same rule as handle_offline: loading shows only once the map holds no entries of either
        // transport.
        if (deviceMap.isEmpty()) {
            showLoading();
        }
    }

    View rootView = null;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add) {
            XApp.sendEvent(EventDispatcherEnum.UI_START_AIRKISS);
            return;
        }
        String tag = (String) v.getTag();
        if (tag == null) {
            return;
        }
        if(v.getId()==R.id.iv_icon){
            // Strips the prefix to get the map key: "IMG:BLE:A1" gives "BLE:A1".
            String deviceIdlong = tag.substring("IMG:".length());
            DeviceBean device = deviceMap.get(deviceIdlong);
            if (device == null) return;
            // Tapping the icon sends BLE_DISCONN only for a BLE device that is currently connected.
            if(device.isBle && device.bleConn){
                XApp.sendEvent(EventDispatcherEnum.BLE_DISCONN,device.deviceId);
            }
            return;
        }
        // Assumes a three-letter action and a separator: "CTL:WIFI:A1" gives action "CTL" and key
        // "WIFI:A1".
        String action = tag.substring(0, 3);
        String deviceIdlong = tag.substring(4);
        DeviceBean device = deviceMap.get(deviceIdlong);
        if (device == null) {
            return;
        }
        if (device.isBle) {
            // lastDeviceId is recorded only for BLE devices, before the action is handled.
            lastDeviceId = device.deviceId;
        }
        XLog.d(action + ":" + device.deviceId);
        switch (action) {
            case "CTL":
            // "CTL" and "DIS" tags both open the control page; any other action only logs.
            case "DIS":
                String controlUrl = getControlUrl(device);
                // For BLE, BLE_CONNECT is sent before UI_WEB carries the control URL.
                if (device.isBle) {
                    XApp.sendEvent(EventDispatcherEnum.BLE_CONNECT, device.deviceId);
                }
                XApp.sendEvent(EventDispatcherEnum.UI_WEB, controlUrl);
                break;
        }
    }

    /**
     * Reset to false on every start.
     */
    boolean waitBleReady = false;
    String lastDeviceId = "";

    public String getStatusName(DeviceBean device) {
        String txt = "";
        return txt;
    }
}
