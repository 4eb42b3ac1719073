/*
 * Runs as a started Android service that forwards app events to the shared BLE helper.
 * onStartCommand registers this object for ten event types. A BLE_ENABLED event then calls
 * startService, which gets the helper, starts it and begins scanning. Events for sending,
 * connecting, disconnecting, scanning and state checks are forwarded only while inService is true.
 * stopService, which onDestroy also runs, clears the flag, stops the helper, removes all ten
 * listeners and drops the helper reference.
 */
package com.evteza.gp.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.event.UIEventListener;

/**
 * 蓝牙服务的持有者，主要处理蓝牙相关事件
 */
public class BleService extends Service implements UIEventListener {

    /**
     * Static, so it outlives a single service instance. stopService sets it to null, and the next
     * startService gets it again from BleUtils3.getInstance.
     */
    private static BleUtils3 bleUtils;

    /**
     * Every event except BLE_ENABLED returns early while this is false. This keeps handlers from using
     * bleUtils after stopService has cleared it.
     */
    private boolean inService = false;

    public BleService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        XLog.d(TAG, "===== onBind:");
        // Returning null means clients cannot bind; the service is driven by start commands and
        // events.
        return null;
    }

    @Override
    public void onCreate() {
        XLog.d(TAG, "===== onCreate:");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        XLog.d(TAG, "===== onStartCommand:");
        // Listeners are registered on each start command while the service is not yet active. They
        // stay registered until stopService removes them.
        initListener();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        XLog.d(TAG, "===== onDestroy:");
        // Removing the listeners here stops event delivery to this destroyed service.
        stopService();
        super.onDestroy();
    }

    public final String TAG = "BLES";

    public void initListener() {
        if (!inService) {
            XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.BLE_SEND, this);
            XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.BLE_BUFF_SEND, this);
            XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.BLE_CONNECT, this);
            XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.BLE_DISCONN, this);
            XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.BLE_START_SCAN, this);
            XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.BLE_STOP_SCAN, this);
            XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.BLE_ENABLED, this);

            XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_FORGROUND, this);
            XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_BACKGROUND, this);
            XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.BLE_CHECK_STATE, this);
        }
    }

    public void startService() {
        XLog.d(TAG, "START SERVICE:" + inService);
        //工具实例为空时重新获取
        if (bleUtils == null) {
            XLog.d(TAG, "重新获取工具实例");
            bleUtils = BleUtils3.getInstance();
        }
        // The helper's own startService runs only when entering service from the inactive state.
        // startScan runs on every call.
        if (!inService)
            bleUtils.startService();
        inService = true;
        bleUtils.startScan();
        XLog.d(TAG, "SERVICE STATED");
    }

    public void stopService() {
        XLog.d(TAG, " STOP SERVICE");
        // The flag is cleared first, so later events return early instead of using bleUtils, which
        // is set to null below.
        inService = false;
        if (bleUtils != null)
            bleUtils.stopService();
        //清除事件监听
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.BLE_SEND, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.BLE_BUFF_SEND, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.BLE_CONNECT, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.BLE_DISCONN, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.BLE_START_SCAN, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.BLE_STOP_SCAN, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.BLE_ENABLED, this);

        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_FORGROUND, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_BACKGROUND, this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.BLE_CHECK_STATE, this);
        bleUtils = null;
    }


    @Override
    public void handleUIEvent(Message msg) {
        // Scanning follows the app state: the foreground event starts it and the background event
        // stops it.
        switch (msg.what) {
            //扫描蓝牙设备：开始扫描 / 停止扫描
            case EventDispatcherEnum.UI_EVENT_FORGROUND:
                if (!inService) return;
                bleUtils.startScan();
                break;
            case EventDispatcherEnum.UI_EVENT_BACKGROUND:
                if (!inService) return;
                bleUtils.stopScan();
                break;
            //将蓝牙状态发给前台
            case EventDispatcherEnum.BLE_CHECK_STATE:
                if (!inService) return;
                bleUtils.sendState();
                break;

            //发送数据，不关心是原始数据还是经过透传数据处理的JSON
            case EventDispatcherEnum.BLE_SEND:
                if (!inService) return;
                // msg.obj must be a byte array; any other type makes this cast throw
                // ClassCastException.
                bleUtils.sendData((byte[]) msg.obj);
                break;
            case EventDispatcherEnum.BLE_BUFF_SEND:
                if (!inService) return;
                // arg1 is passed through unchanged along with the byte array.
                bleUtils.sendData(msg.arg1, (byte[]) msg.obj);
                break;
            //通过Mac连接蓝牙设备
            case EventDispatcherEnum.BLE_CONNECT:
                if (!inService) return;
                // msg.obj must be the device MAC address as a String.
                bleUtils.connectToDevice((String) msg.obj);
                break;
            //取消连接蓝牙设备
            case EventDispatcherEnum.BLE_DISCONN:
                if (!inService) return;
                bleUtils.disConnect((String) msg.obj);
                break;
            //初始化蓝牙工具，开启服务
            case EventDispatcherEnum.BLE_ENABLED:
                XLog.d(TAG, "BLE_ENABLED， START SERVICE");
                // If the service is already active this does nothing. startService sets the flag
                // itself, so the next line only repeats it.
                if (!inService) startService();
                inService = true;
                break;
            case EventDispatcherEnum.BLE_START_SCAN: {
                if (!inService) return;
                bleUtils.startScan();
                break;
            }
            case EventDispatcherEnum.BLE_STOP_SCAN: {
                if (!inService) return;
                bleUtils.stopScan();
                break;
            }
            default:
                break;
        }
    }

}
