/*
 * Holds the state of one device as plain public fields: its identity, its network addresses and
 * its BLE link. Callers read and write these fields directly.
 */
package com.evteza.gp.beans;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import java.io.Serializable;

/**
 * 设备信息
 */
public class DeviceBean implements Serializable {
    //设备标识(SN)
    public String deviceId;
    // 设备wifi密钥
    public String vkey;
    //连接的设备 在局域网中的IP 地址
    public String ip;
    //映射的公网IP
    public String gip;
    //通信端口
    public int port;
    //终端的mac
    public String mac;
    //设备类型
    public int type;
    //设备固件版本标记
    public String fwtag;
    // 设备名称
    public String name;
    // 附加信息
    public int fact;
    // 固件版本号
    public int fw;
    //服务器这边标记的tag值
    public int tag;
    //图标
    public String img;
    //最后一次联网时间
    public String showTime;
    //最后一次联网时间
    public long lastOnline;
    //设备是否处于正在连接中的状态
    public boolean bleConn = false;
    //设备在线状态
    public String status = "online";
    // 蓝牙连接状态
    public int bleState = 0;

    //设备与服务器连接状态
    public boolean wifi = false;
    //BLE设备信息
    public ScanResult ble = null;
    //BLE设备信息
    public BluetoothDevice device = null;
    //是否以Ble方式连接
    public boolean isBle = false;
    // 收到的心跳包数目
    public int count = 0;
    // 上一次收到心跳包的时间戳
    public long start = 0;


    // 复制一个类
    public static DeviceBean copy(DeviceBean b) {
        // Builds a shallow copy in which strings and the ScanResult are shared by reference, not
        // cloned. fact, fw, tag, bleConn, bleState, wifi and device are not copied, so the copy
        // keeps their defaults of 0, false or null. A null argument throws NullPointerException at
        // the first field read.
        DeviceBean n = new DeviceBean();
        n.deviceId = b.deviceId;
        n.vkey = b.vkey;
        n.ip = b.ip;
        n.gip = b.gip;
        n.port = b.port;
        n.mac = b.mac;
        n.type = b.type;
        n.fwtag = b.fwtag;
        n.name = b.name;
        n.isBle = b.isBle;
        n.ble = b.ble;
        n.img = b.img;
        n.showTime = b.showTime;
        n.lastOnline = b.lastOnline;
        n.status = b.status;
        n.count = b.count;
        n.start = b.start;
        return n;
    }
}
