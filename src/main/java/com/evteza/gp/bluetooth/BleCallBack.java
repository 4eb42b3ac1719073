package com.evteza.gp.bluetooth;

import com.evteza.gp.beans.DeviceBean;

/**
 * Device events from BLE. Only ble_online gets the full DeviceBean; offline and ready identify the
 * device by MAC alone.
 */
public interface BleCallBack {
    /**
     * 当蓝牙设备上线（包括蓝牙从断开变为连接状态，以及APP从初始化到数据同步完毕并准备发送数据的状态）时，会调用此方法
     *
     * @param device ：当前的设备信息
     */
    void ble_online(DeviceBean device);

    /**
     * 当蓝牙设备下线时，会调用此方法
     *
     * @param mac ：当前的设备的MAC地址
     */
    void ble_offline(String mac);

    /**
     * 当接收到设备发送过来的数据时，会调用此方法
     *
     * @param d :当前接收的数据
     */
    void ble_recv(byte[] d);

    /**
     * 在初始化数据同步完毕后，应用层可以使用此方法开始透传设备 利用蓝牙设置STA网络时可忽略此方法
     *
     * @param mac :当前准备好的设备的MAC地址
     */
    void ble_ready(String mac);

}
