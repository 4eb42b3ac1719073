/*
 * Keeps at most one BLE connection at a time. It scans for devices whose names start with the
 * filter, connects to one on request or by auto-connect, subscribes to two notification channels,
 * and exchanges fragmented messages with the device. Callers and the scan callback only record a
 * wanted operation through setOpMode. WorkerThread carries that operation out and then drains the
 * send queue one GATT write at a time, pacing itself on mWriteState, which onCharacteristicWrite
 * updates. The GATT callbacks run the setup chain: connect, discover services, subscribe the DDP
 * channel, subscribe the binary channel, request an MTU, then connectOver. startService and
 * stopService bump ThreadSN so that the scan, check and worker threads of an earlier run all stop
 * looping.
 */
package com.evteza.gp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evteza.gp.Settings;
import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.beans.DeviceBean;
import com.evteza.gp.ddp.BlePackage;
import com.evteza.gp.ddp.DdpPacket;
import com.evteza.gp.ddp.ExtHeader;
import com.evteza.gp.ddp.P2P;
import com.evteza.gp.event.EventDispatcherEnum;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One shared instance from getInstance holds the connection; several fields are static, so they
 * are shared across the class rather than per instance.
 */
public class BleUtils
{
    /**
     * onServicesDiscovered looks this service up, and all four channel characteristics below must
     * be found inside it or the connection is dropped.
     */
    public static final String UUID_SERVICE = "00000074-1972-1925-3022-077119514e44";


    /**
     * On the DDP channel, incoming notifications are reassembled in bp_ddp, and fragments from
     * sendData(byte[]) are written to the writer characteristic.
     */
    public static final String UUID_DDP_NOTIFY = "01010074-1972-1925-3022-077119514e44";
    public static final String UUID_DDP_WRITER = "01020074-1972-1925-3022-077119514e44";
    /**
     * Writing ENABLE_NOTIFICATION_VALUE to this descriptor turns on notifications for the reader
     * characteristic; the binary channel uses the same descriptor UUID.
     */
    public static final String UUID_DDP_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";


    /**
     * On the binary channel, incoming notifications are reassembled in bp_bin, and fragments from
     * sendData(int, byte[]) and the CheckThread heartbeat are written here.
     */
    public static final String UUID_BIN_NOTIFY = "02010074-1972-1925-3022-077119514e44";
    public static final String UUID_BIN_WRITER = "02020074-1972-1925-3022-077119514e44";
    public static final String UUID_BIN_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    static final String TAG = "BLES";
    /**
     * Scan results whose advertised name does not start with this prefix are ignored.
     */
    final public String NameFilter = "XH";


    private static BleUtils inst;

    private BluetoothAdapter mAdapter;
    private BluetoothGatt mGatt;
    private BluetoothDevice mDevice;
    /**
     * Filled in by onServicesDiscovered; onCharacteristicChanged picks the channel by comparing
     * the characteristic's identity with binReader.
     */
    private BluetoothGattCharacteristic ddpWriter, ddpReader;
    private BluetoothGattCharacteristic binWriter, binReader;

    private BleCallBack blecb;
    /**
     * connectGatt, disconnect and close are posted to the main looper rather than called on the
     * worker or callback thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Pending operation. WorkerThread reads it and resets it to OP_NONE after acting. OP_STOPED,
     * set by stopService, makes setOpMode refuse everything until startService puts it back to
     * OP_NONE.
     */
    private int mOpMode = OP_NONE;

    /**
     * Payload bytes per GATT write. It starts at 20 and onMtuChanged replaces it with the
     * negotiated MTU minus 3. Each fragment carries MTU - 4 data bytes after a 4-byte header.
     */
    int MTU = 20;

    /**
     * Ids of devices that have been connected, each followed by ";", oldest first. It is persisted
     * under "UsedBleList", and onScanResult auto-connects names found in it.
     */
    public String connectedList = "";
    /**
     * Id passed to the last disConnect call; auto-connect skips any name contained in it until
     * that device connects again.
     */
    public String lastDisconnect = "";
    /**
     * Time the last scan window ended. ScanThread waits 5000 ms after it before starting the next
     * window, and a value of 0 lets the next window start at once.
     */
    public long lastScanTime = 0;

    /**
     * Keyed by the trimmed advertised name. Scan results refresh lastOnline, as do notifications
     * from the connected device; doConnect and CheckThread judge freshness from it.
     */
    public static Map<String, DeviceBean> deviceMap = new HashMap<>();

    /**
     * Last complete DDP packet with ext message type 2103 (and, in the next map, 0x25E5), stored
     * per device id; doConnect replays the first when asked to connect to the device it is already
     * on.
     */
    public static Map<String, byte[]> deviceInfoNotifys = new HashMap<>();
    public static Map<String, byte[]> playInfoNotify = new HashMap<>();

    /**
     * Message serial in byte 0 of every outgoing fragment. Both sendData variants increment it
     * once per message, and it wraps within the byte range.
     */
    byte myPn = 0;

    /**
     * Outgoing fragments in order; callers and CheckThread add to it, and only WorkerThread
     * removes from it, one write at a time.
     */
    private static Queue<BleMessage> sendList = new ConcurrentLinkedQueue<>();


    /**
     * Separate reassembly buffers for each channel, so fragments arriving on DDP and binary never
     * mix.
     */
    private BlePackage bp_ddp = new BlePackage();
    private BlePackage bp_bin = new BlePackage();

    private static boolean inservice = true;
    /**
     * Holds one of the STATE_ constants. It is written by WorkerThread, endGatt and the GATT
     * callbacks, and the send paths, CheckThread and auto-connect all test it.
     */
    static int mConnectState = 0;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_OFFLINE = 3;

    /**
     * Run generation number. Each thread stores the value current when it is created and loops
     * only while it still matches, so each start or stop of the service ends the previous threads
     * even when an interrupt lands inside a sleep whose exception is swallowed.
     */
    static int ThreadSN = 0;


    public static final int OP_NONE = 0;
    public static final int OP_CLOSE = 1;
    public static final int OP_DISCONN = 2;
    public static final int OP_CONNECT = 3;
    public static final int OP_STOPED = 99;

    /**
     * WRITE_ING holds WorkerThread back until onCharacteristicWrite or a refused write replaces
     * it; the other values all let the next message go.
     */
    public static final int WRITE_ING = 1;
    public static final int WRITE_SUCCESS = 2;
    public static final int WRITE_FAIALED = 3;
    public static final int WRITE_READY = 4;

    int mWriteState = 0;

    /**
     * Id (advertised name) of the device being connected or connected; "" when there is none.
     */
    private static String mDeviceId;

    CheckThread checkThread;
    ScanThread scanThread;
    WorkerThread workerThread;


    /**
     * Creates the instance on first use and runs init once, which reads the adapter and the
     * persisted connected list.
     */
    public static BleUtils getInstance()
    {
        if (inst == null)
        {
            inst = new BleUtils();
            inst.init();
        }
        return inst;
    }

    /**
     * blecb is called from endGatt, the scan callback, the GATT callbacks and connectOver, so it
     * has to be set before startService.
     */
    public void setCallback(BleCallBack cb)
    {
        this.blecb = cb;
    }


    /**
     * Reports the device offline and drops it from deviceMap only when a link was fully up. After
     * that it tears the GATT down and resets the state straight away, without waiting for any
     * callback.
     */
    public synchronized void  endGatt()
    {
        XLog.d(TAG, "endGatt, Connected:" + mConnectState + "," + mDeviceId);

        if (mConnectState == STATE_CONNECTED && mDeviceId != null && mDeviceId.length() > 1)
        {
            blecb.ble_offline(mDeviceId);
            deviceMap.remove(mDeviceId);
        }

        // disconnect and close are posted to the main looper, so they run later, while the cache
        // refresh runs right now, before both of them.
        disconnectGatt();
        refreshDeviceCache();
        closeBluetoothGatt();

        mConnectState = STATE_DISCONNECTED;
        mDeviceId = "";
    }

    /**
     * 断开连接
     */
    private synchronized void disconnectGatt()
    {
        if (mGatt != null)
        {
            // The runnable reads mGatt when it runs, not when it is posted, so it acts on whatever
            // GATT the field holds at that moment.
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mGatt.disconnect();
                }
            });
        }
    }

    /**
     * 清理本地蓝牙服务缓存
     */
    private synchronized void refreshDeviceCache()
    {

        try
        {
            //本方法为隐藏方法，需要反射调用
            Method refresh = BluetoothGatt.class.getMethod("refresh");
            if (refresh != null && mGatt != null)
            {
                refresh.invoke(mGatt);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 释放资源
     */
    private synchronized void closeBluetoothGatt()
    {
        // Close is also deferred to the main looper, and the runnable checks mGatt again because
        // the field may have changed between posting and running.
        if (mGatt != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mGatt != null)
                    {
                        mGatt.close();
                    }
                }
            });
        }
    }


    /**
     * Rules, in order: OP_STOPED refuses everything; from OP_NONE any request is taken; a pending
     * OP_CLOSE refuses everything; a pending OP_DISCONN cannot be replaced by OP_CONNECT;
     * otherwise the request overwrites the pending one. Example: with OP_DISCONN pending, an
     * OP_CONNECT call returns false and the disconnect still runs.
     */
    public synchronized boolean setOpMode(int op)
    {
        if (mOpMode == OP_STOPED)
        {
            return false;
        }
        XLog.d(TAG, "SET OPMODE:" + op);

        if (mOpMode == OP_NONE)
        {
            mOpMode = op;
            return true;
        }
        if (mOpMode == OP_CLOSE)
        {
            return false;
        }
        if (mOpMode == OP_DISCONN && op == OP_CONNECT)
        {
            return false;
        }
        mOpMode = op;
        return true;
    }


    /**
     * Returns the id whatever the connection state; use getConnectDevice to get it only while
     * connected.
     */
    public static String getDeviceId()
    {
        return mDeviceId;
    }

    public void sendState()
    {
        if (mConnectState == STATE_CONNECTED)
        {
            blecb.ble_ready(mDeviceId);
        }
    }

    /**
     * Returns null unless the link has finished setup through connectOver or onMtuChanged.
     */
    public static String getConnectDevice()
    {
        if (mConnectState == STATE_CONNECTED)
        {
            return mDeviceId;
        }
        return null;
    }

    /**
     * Returns the result of the hidden refresh call, or false when gatt is null or the reflective
     * call throws.
     */
    public static boolean refreshDeviceCache(BluetoothGatt gatt)
    {
        if (gatt != null)
        {
            try
            {
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null)
                {
                    return (Boolean) refresh.invoke(gatt);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }


    //---------------------------------------------------------------------------------
    //ThreadSN用来做任务结束的控制，每次开始服务进行递增操作
    //---------------------------------------------------------------------------------

    public void startScan()
    {
        // Only sets flags; ScanThread starts the actual scan on its next 100 ms tick. Setting
        // lastScanTime to 0 skips the usual 5000 ms gap.
        XLog.d(TAG, "开始BLE扫描");
        runningScan = true;
        inScaning = false;
        lastScanTime = 0;
    }

    public void stopScan()
    {
        // Clears the request and also stops the scanner right away. Any exception is ignored,
        // which covers the case where getBluetoothLeScanner returns null while Bluetooth is off.
        runningScan = false;

        try
        {
            mAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        catch (Exception err)
        {
        }
    }


    public void init()
    {
        // getDefaultAdapter may return null on hardware without Bluetooth, and the scan paths call
        // mAdapter unguarded.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        connectedList = Settings.get().getString("UsedBleList", "");
    }


    public void stopService()
    {
        // Set first so that setOpMode refuses requests arriving from callbacks during the teardown
        // below.
        mOpMode = OP_STOPED;
        XLog.d(TAG, "关闭服务");
        XApp.sendEvent(EventDispatcherEnum.BLE_SERVICE_STOP);
        endGatt();

        mDeviceId = "";
        mDevice = null;
        mConnectState = STATE_DISCONNECTED;
        deviceMap.clear();
        deviceInfoNotifys.clear();
        playInfoNotify.clear();
        inservice = false;

        // Changing the generation makes all three threads fall out of their loops on their next
        // check, even if the interrupt below is swallowed by a sleep.
        ThreadSN++;

        if (workerThread != null && !workerThread.isInterrupted())
        {
            workerThread.interrupt();
            workerThread = null;
        }

        if (checkThread != null && !checkThread.isInterrupted())
        {
            checkThread.interrupt();
            checkThread = null;
        }

        if (scanThread != null && !scanThread.isInterrupted())
        {
            scanThread.interrupt();
            scanThread = null;
        }

        stopScan();
    }

    /**
     * Tears down any old link, resets all per-run state, then starts a new generation of worker,
     * check and scan threads tagged with the new ThreadSN.
     */
    public void startService()
    {
        XLog.d(TAG, "开启服务");

        //所有的东西都需要销毁
        endGatt();

        mDeviceId = "";
        mDevice = null;
        mConnectState = STATE_DISCONNECTED;
        deviceMap.clear();
        deviceInfoNotifys.clear();
        playInfoNotify.clear();
        mOpMode = OP_NONE;

        ThreadSN++;
        inservice = true;

        // Captured once so that all three threads share the same generation number.
        int SID = ThreadSN;

        XLog.d(TAG, "SID=" + SID);

        workerThread = new WorkerThread(SID);
        workerThread.start();

        checkThread = new CheckThread(SID);
        checkThread.start();

        scanThread = new ScanThread(SID);
        scanThread.start();

        startScan();
    }


    /**
     * Splits one DDP message into fragments with header [serial, count, remaining, 0]. Example
     * with MTU 20: PS is 16 and a 40-byte message gives C=2, LS=8, CC=3, so the fragments are
     * [pn,3,2,0]+16 bytes, [pn,3,1,0]+16 bytes and [pn,3,0,0]+8 bytes. Nothing is queued unless
     * connected.
     */
    public void sendData(byte[] data)
    {
        if (mConnectState != STATE_CONNECTED)
        {
            return;
        }
        if (data == null)
        {
            return;
        }
        int ln = data.length;
        XLog.d(TAG, "SEND DDP DATA:" + ln);

        // Four bytes of every write go to the header, so each fragment carries MTU - 4 data bytes.
        int PS = MTU - 4;
        int C = ln / PS;
        int LS = ln % PS;

        byte[] tmp;
        int CC;
        if (LS > 0)
        {
            CC = C + 1;
        }
        else
        {
            CC = C;
        }

        myPn++;

        for (int i = 0; i < C; i++)
        {
            tmp = new byte[MTU];

            tmp[0] = myPn;
            tmp[1] = (byte) CC;
            // Counts down so that the final fragment always carries 0, the value the receiver's
            // assembly ends on.
            tmp[2] = (byte) (CC - i - 1);
            tmp[3] = (byte) 0;
            System.arraycopy(data, i * PS, tmp, 4, PS);

            addDataToSendQueue(true, tmp);
        }
        if (LS > 0)
        {
            // The tail fragment is sized to its data rather than to MTU, so it is LS + 4 bytes
            // long.
            tmp = new byte[LS + 4];
            tmp[0] = myPn;
            tmp[1] = (byte) CC;
            tmp[2] = (byte) 0;
            tmp[3] = (byte) 0;
            System.arraycopy(data, C * PS, tmp, 4, LS);
            addDataToSendQueue(true, tmp);
        }

    }

    /**
     * Wraps the bytes with their channel flag; WorkerThread later picks ddpWriter or binWriter
     * from isDDP.
     */
    synchronized void addDataToSendQueue(boolean isDDP, byte[] data)
    {
        BleMessage msg = new BleMessage();
        msg.isDDP = isDDP;
        msg.data = data;
        sendList.add(msg);
    }

    /**
     * Same fragment layout as sendData(byte[]), but byte 3 carries the caller's type and the
     * fragments go to the binary channel. Example: a 16-byte message at MTU 20 gives exactly one
     * [pn,1,0,type] fragment.
     */
    public void sendData(int type, byte[] data)
    {
        if (mConnectState != STATE_CONNECTED)
        {
            return;
        }
        int ln = data.length;
        int PS = MTU - 4;
        int C = ln / PS;
        int LS = ln % PS;
        byte[] tmp;
        byte[] tmp2 = null;

        int CC;

        if (LS > 0)
        {
            tmp2 = new byte[LS + 4];
            CC = C + 1;
        }
        else
        {
            CC = C;
        }

        myPn++;

        for (int i = 0; i < C; i++)
        {
            tmp = new byte[MTU];
            tmp[0] = myPn;
            tmp[1] = (byte) CC;
            tmp[2] = (byte) (CC - i - 1);
            tmp[3] = (byte) type;
            System.arraycopy(data, i * PS, tmp, 4, PS);
            addDataToSendQueue(false, tmp);
        }
        if (LS > 0)
        {
            tmp2[0] = myPn;
            tmp2[1] = (byte) CC;
            tmp2[2] = (byte) 0;
            tmp2[3] = (byte) type;
            System.arraycopy(data, C * PS, tmp2, 4, LS);
            addDataToSendQueue(false, tmp2);
        }
    }

    /**
     * Targets recorded by the request methods below; doConnect reads devId_will_conn when it runs.
     */
    static String devId_will_conn = "";
    static String devId_will_dis = "";

    /**
     * Returns true even when setOpMode refuses the request, for example while a disconnect is
     * pending or after stopService.
     */
    public boolean connectToDevice(String deviceId)
    {
        devId_will_conn = deviceId;
        setOpMode(OP_CONNECT);
        return true;
    }

    /**
     * Recording the id in lastDisconnect keeps onScanResult from auto-connecting to this device
     * again; the disconnect itself acts on whichever device is currently connected.
     */
    public boolean disConnect(String deviceId)
    {
        XLog.d(TAG, "主动断开" + deviceId);
        devId_will_dis = deviceId;

        lastDisconnect = deviceId;
        setOpMode(OP_DISCONN);
        return true;
    }

    /**
     * Marks the link usable and moves the device to the end of the persisted list. Example:
     * "XH1;XH2;" after connecting XH1 becomes "XH2;XH1;". It also clears lastDisconnect if it
     * names this device, then reports ready.
     */
    public void connectOver()
    {
        mConnectState = STATE_CONNECTED;

        XLog.d(TAG, "连接完成");

        if (connectedList.indexOf(mDeviceId) != -1)
        {
            connectedList = connectedList.replaceAll(mDeviceId + ";", "");
        }
        connectedList = connectedList.concat(mDeviceId + ";");
        if (connectedList.length() > 100)
        {
            // Once the list passes 100 characters, everything before the first ";" is cut off;
            // substring keeps that ";" itself.
            int pos = connectedList.indexOf(";");
            if (pos > 0)
            {
                connectedList = connectedList.substring(pos);
            }
        }

        if (lastDisconnect.indexOf(mDeviceId) != -1)
        {
            lastDisconnect = "";
        }


        Settings.get().set("UsedBleList", connectedList);


        blecb.ble_ready(mDeviceId);
    }

    /**
     * runningScan is what callers want; inScaning is whether ScanThread currently has the scanner
     * running.
     */
    static boolean runningScan = false;
    static boolean inScaning = false;



    /**
     * Builds a time-sync DDP message: a 20-byte ext header with fixed fields, followed by a
     * protobuf TimeSync. The offset is the zone offset in minutes with its sign flipped, so UTC+8
     * (28800000 ms) gives -480. The time is Unix seconds cast to int, and dst is 1 while the
     * default zone is in daylight time.
     */
    public byte[] syncTime()
    {
        int timezone = -Calendar.getInstance(Locale.getDefault()).get(Calendar.ZONE_OFFSET) / 60 / 1000;

        P2P.TimeSync.Builder ret = P2P.TimeSync.newBuilder();
        ret.setOffset(timezone);
        ret.setTime((int) (System.currentTimeMillis() / 1000));
        boolean InDaylightTime = TimeZone.getDefault().inDaylightTime(new Date());
        if (InDaylightTime)
        {
            ret.setDst(1);
        }
        else
        {
            ret.setDst(0);
        }
        byte[] b = ret.build().toByteArray();
        ExtHeader exth = new ExtHeader();
        exth.flag = 0xF0;
        exth.mt = 2504;
        exth.from = 4;
        exth.osn = 1;
        exth.rcode = 0;
        exth.sn = 0x0;

        // Assumes exth.getBytes() yields at least 20 bytes; the protobuf body starts at offset 20.
        byte[] data = new byte[b.length + 20];
        byte[] b2 = exth.getBytes();
        System.arraycopy(b2, 0, data, 0, 20);
        System.arraycopy(b, 0, data, 20, b.length);
        return data;
    }

    /**
     * Feeds one received fragment into the buffer for its channel. Bytes 0 to 2 are serial, count
     * and remaining index, and fragments shorter than 5 bytes are dropped. When the buffer's psn
     * reaches 0 the assembled message is handed on and the buffer released.
     */
    public void addSubPackage(boolean isDDP, byte[] data)
    {

        if (data == null || data.length < 5)
        {
            return;
        }
        int MSN = data[0] & 0xFF;
        int CC = data[1] & 0xFF;
        int NO = data[2] & 0xFF;

        BlePackage pack;
        if (isDDP)
        {
            pack = bp_ddp;
        }
        else
        {
            pack = bp_bin;
        }

        // A fragment with a new serial throws away any partial message and starts a fresh one
        // sized from its count and the current MTU.
        if (MSN != pack.msn)
        {
            pack.release();
            pack.init(MSN, CC,MTU);
        }
        pack.addSub(NO, data);
        if (pack.psn == 0)
        {
            if (isDDP)
            {
                byte[] r = pack.getDdpBuff();
                pack.release();

                if (DdpPacket.isExtPacket(r))
                {
                    ExtHeader h = DdpPacket.getExtHeader(r);
                    if (h == null)
                    {
                        return;
                    }
                    // Complete messages of these two ext types are cached per device, and every
                    // complete DDP message still goes on to ble_recv.
                    if (h.mt == 2103)
                    {
                        XLog.d(TAG, "RECV DEVICE INFO");
                        deviceInfoNotifys.put(mDeviceId, r);
                    }
                    else if (h.mt == 0x25E5)
                    {
                        playInfoNotify.put(mDeviceId, r);
                    }
                }
                blecb.ble_recv(r);
                pack.release();

                // A pending time sync goes out after a complete DDP message arrives, and clearing
                // the flag means it is sent only once.
                if (needSyncTime)
                {
                    sendData(syncTime());
                    needSyncTime = false;
                }

            }
            else
            {
                // Binary messages are not passed to blecb; they go out as a SEND_BUFFER event
                // carrying the package flag.
                XApp.sendEvent(EventDispatcherEnum.SEND_BUFFER, pack.flag, 0, pack.getDdpBuff());
                pack.release();
            }
        }
    }

    /**
     * Ticks every 100 ms. It starts a scan window once 5000 ms have passed since the last one
     * ended, stops the window after 2000 ms, and stops at once when runningScan is cleared.
     */
    class ScanThread extends Thread
    {
        public ScanThread(int sid)
        {
            this.sid = sid;
        }

        int sid = 0;

        @Override
        public void run()
        {
            // Start time of the current scan window, used by the 2000 ms limit below.
            long checkTD = System.currentTimeMillis();
            lastScanTime = 0;
            XLog.d(TAG, "SCAN线程启动" + inservice + ",tid=" + sid + ",TSN:" + ThreadSN);

            while (!isInterrupted() && sid == ThreadSN && inservice)
            {
                // With Bluetooth off there is no LE scanner: wait until it is back.
                if (mAdapter.getBluetoothLeScanner() == null)
                {
                    inScaning = false;
                    try
                    {
                        sleep(100);
                    }
                    catch (Exception e)
                    {
                    }
                    continue;
                }
                // The request was withdrawn while a window was running, so the scanner is stopped.
                if (!runningScan && inScaning)
                {
                    XLog.d(TAG, "暂停扫描任务");
                    mAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                    inScaning = false;
                    try
                    {
                        sleep(100);
                    }
                    catch (Exception e)
                    {
                    }
                }
                else if (runningScan && !inScaning)
                {
                    // Example: a window that ended at t=10000 lets the next one start at t=15000
                    // or later; startScan sets lastScanTime to 0 so the next window starts on the
                    // first tick.
                    if (System.currentTimeMillis() - lastScanTime >= 5000)
                    {
                        inScaning = true;
                        checkTD = System.currentTimeMillis();
                        // Clearing scanlist lets each device be reported once more in the new
                        // window.
                        scanlist.clear();
                        mAdapter.getBluetoothLeScanner().startScan(scanCallback);
                    }
                    try
                    {
                        sleep(100);
                    }
                    catch (Exception e)
                    {
                    }
                }
                else if (runningScan && inScaning)
                {
                    long ts = System.currentTimeMillis();
                    // Setting lastScanTime here starts the 5000 ms gap before the next window.
                    if (ts - checkTD >= 2000)
                    {
                        inScaning = false;
                        lastScanTime = ts;
                        mAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                    }
                    try
                    {
                        sleep(100);
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                {
                    try
                    {
                        sleep(100);
                    }
                    catch (Exception e)
                    {
                    }
                }


            }
            XLog.d(TAG, "SCAN线程已经结束");
        }
    }

    //发送心跳并检查当前连接，超时则断开
    class CheckThread extends Thread
    {
        /**
         * Ticks every 500 ms. While a device is connected it queues a 4-byte heartbeat every
         * fourth tick, about every 2 s, and asks for a disconnect when the device has been silent
         * for more than 4000 ms.
         */
        public CheckThread(int sid)
        {
            this.sid = sid;
        }

        int sid = 0;

        @Override
        public void run()
        {
            XLog.d(TAG, "CHECK线程启动");
            // The heartbeat is 4 zero bytes on the binary channel; onCharacteristicChanged
            // discards binary notifications of exactly 4 bytes.
            byte[] emptyData = new byte[4];
            int hc = 0;

            while (!isInterrupted() && sid == ThreadSN && inservice)
            {
                try
                {
                    sleep(500);
                }
                catch (Exception e)
                {
                }
                // Counts every tick, including idle ones, so the first heartbeat after a connect
                // can come earlier than 2 s.
                hc++;
                if (deviceMap.isEmpty() || mConnectState != STATE_CONNECTED)
                {
                    continue;
                }

                if (hc%4==0)
                {
                    addDataToSendQueue(false, emptyData);
                }

                // Scan results and any notification from the device refresh lastOnline, so a
                // device that keeps sending passes this check.
                long checkTD = System.currentTimeMillis() - 4000;
                DeviceBean dev = deviceMap.get(mDeviceId);
                if (dev != null && dev.lastOnline >= checkTD)
                {
                    continue;
                }
                XLog.d(TAG, "当前设备5秒钟没收到消息，断开连接");

                if (dev != null)
                {
                    // Zeroing lastOnline makes doConnect's 15000 ms freshness test fail until a
                    // new scan sees the device.
                    dev.lastOnline = 0;
                }
                setOpMode(OP_DISCONN);
            }

            XLog.d(TAG, "CHECK线程已经结束");
        }
    }

    //发送处理数据
    class WorkerThread extends Thread
    {
        /**
         * Each pass checks, in order, a pending close, disconnect or connect; only after that, and
         * only while connected with no write in flight, does it send the next queued fragment.
         */
        int sid = 0;

        public WorkerThread(int sid)
        {
            this.sid = sid;
        }

        @Override
        public void run()
        {
            XLog.d(TAG, "WORKER线程启动，TID=" + sid + ",SID=" + ThreadSN);

            // The static interrupted() reads and clears the interrupt flag of the current thread.
            while (!interrupted() && sid == ThreadSN && inservice)
            {
                if (mOpMode == OP_CLOSE)
                {
                    doClose();
                    mOpMode = OP_NONE;
                    // Close is the only operation that ends the worker; after it no thread is left
                    // to run connects or sends in this generation.
                    return;
                }
                if (mOpMode == OP_DISCONN)
                {
                    doDisconnect();
                    mOpMode = OP_NONE;
                    continue;
                }
                if (mOpMode == OP_CONNECT)
                {
                    doConnect();
                    mOpMode = OP_NONE;
                    continue;
                }

                if (mConnectState != STATE_CONNECTED)
                {
                    try
                    {
                        sleep(50);
                    }
                    catch (Exception e)
                    {

                    }
                    continue;
                }

                // A write is still waiting for onCharacteristicWrite, so the worker polls every 2
                // ms instead of issuing a second write on top of it.
                if (mWriteState == WRITE_ING)
                {
                    try
                    {
                        sleep(2);
                    }
                    catch (Exception e)
                    {

                    }
                    continue;
                }

                BleMessage msg = sendList.poll();
                if (msg == null)
                {
                    try
                    {
                        sleep(5);
                    }
                    catch (Exception e)
                    {

                    }
                    continue;
                }
                doSend(msg);
            }
            XLog.d(TAG, "WORKER线程已经结束");
        }

        //---------------------------------------------------------------------
        //接下来是执行方法
        //---------------------------------------------------------------------
        public synchronized void doDisconnect()
        {
            // endGatt already sets STATE_DISCONNECTED, so the wait below normally ends on its
            // first check; otherwise it is bounded to 31 checks of 10 ms.
            XLog.d(TAG, "执行断开操作:" + mDeviceId);

            endGatt();

            int hc = 30;
            while (hc >= 0)
            {
                hc--;
                if (mConnectState == STATE_DISCONNECTED)
                {
                    break;
                }
                try
                {
                    sleep(10);
                }
                catch (Exception err)
                {
                }
            }

            mDeviceId = "";
            mDevice = null;
        }


        public synchronized void doConnect()
        {
            // Connects to the last requested id. If already connected to it, it replays the cached
            // device info and stops. If connected elsewhere, it tears that link down first. The
            // device must have been seen by a scan within 15000 ms; connectGatt is then posted,
            // and the method waits up to 50 × 100 ms for setup to finish or fail, then restarts
            // scanning.
            String cdv = devId_will_conn;
            XLog.d(TAG, "准备连接到:[" + cdv + "],当前链接：" + mDeviceId + ",STATE:" + mConnectState );
            if (mConnectState == STATE_CONNECTED)
            {
                if (mDeviceId.equalsIgnoreCase(cdv))
                {
                    XLog.d(TAG, "当前连接已存在");
                    byte[] plist = deviceInfoNotifys.get(mDeviceId);
                    if (plist != null)
                    {
                        blecb.ble_recv(plist);
                    }
                    mOpMode = OP_NONE;
                    return;
                }
                XLog.d(TAG, "已连接到:" + mDeviceId + ",先断开");
                endGatt();
            }

            // Setting STATE_CONNECTING before stopping the scan keeps onScanResult's auto-connect
            // test from firing during the attempt.
            mConnectState = STATE_CONNECTING;
            XLog.d(TAG, "关闭扫描");
            stopScan();
            try
            {
                sleep(100);
            }
            catch (Exception err)
            {
            }
            DeviceBean dv = deviceMap.get(cdv);
            long td = System.currentTimeMillis();

            long ts = td;
            if (dv != null)
            {
                ts = td - dv.lastOnline;
            }

            // Example: a device last seen 10000 ms ago is connected to, while one last seen 20000
            // ms ago is skipped with "not scanned recently".
            if (dv != null && ts <= 15000)
            {
                mDevice = dv.device;
                dv.lastOnline = System.currentTimeMillis();
                dv.bleState=1;
                mDeviceId = cdv;

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Direct connection (autoConnect false) over LE transport; mGatt is only
                        // set once this runnable runs on the main looper.
                        mGatt = mDevice.connectGatt(XApp.self(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    }
                });

                int hc = 0;
                while (inservice && hc < 50)
                {
                    hc++;
                    // STATE_CONNECTED is set in onMtuChanged, at the end of the setup chain, and
                    // STATE_DISCONNECTED comes from a lost link or endGatt, so a setup that stalls
                    // anywhere runs into the 5 s limit.
                    if (mConnectState == STATE_CONNECTED || mConnectState == STATE_DISCONNECTED)
                    {
                        break;
                    }

                    try
                    {
                        sleep(100);
                    }
                    catch (Exception err)
                    {
                    }
                }
                mOpMode = OP_NONE;

                if (mConnectState == STATE_CONNECTED)
                {
                    // WRITE_READY lets WorkerThread begin draining sendList.
                    mWriteState = WRITE_READY;

                    dv.lastOnline = System.currentTimeMillis();
                    XLog.d(TAG, "建立连接完成：" + mDeviceId);
                }
                else
                {
                    XLog.d(TAG, "建立连接失败,超时");
                    // A timeout or failure goes through the same teardown as a requested
                    // disconnect.
                    doDisconnect();
                }
                startScan();

                return;
            }

            XLog.d(TAG, "最近没扫描到，放弃连接");
            mConnectState = STATE_DISCONNECTED;
            mOpMode = OP_NONE;
            startScan();
        }

        public void doClose()
        {
            XLog.d(TAG, "DO CLOSE");
            endGatt();
            try
            {
                sleep(100);
            }
            catch (Exception err)
            {
            }
            mDeviceId = "";
            mDevice = null;
        }

        /**
         * Writes one fragment. WRITE_ING blocks the worker until onCharacteristicWrite replaces
         * it, and a refused write sets WRITE_FAIALED at once so the next fragment can go.
         */
        public void doSend(BleMessage msg)
        {
            if (mGatt == null)
            {
                return;
            }
            // The next message waits until onCharacteristicWrite ends this one; a write the stack
            // refuses gets no callback.
            mWriteState = WRITE_ING;
            if (msg.isDDP)
            {
                ddpWriter.setValue(msg.data);
                if (!mGatt.writeCharacteristic(ddpWriter)) mWriteState = WRITE_FAIALED;
            }
            else
            {
                binWriter.setValue(msg.data);
                if (!mGatt.writeCharacteristic(binWriter)) mWriteState = WRITE_FAIALED;
            }
        }
    }


    /**
     * Counts successful descriptor writes during one setup: the first triggers the binary-channel
     * subscription, and the second moves on to the MTU request. onServicesDiscovered resets it.
     */
    int notifySuccessTimes = 0;

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            XLog.d(TAG, "BluetoothGattCallback：onConnectionStateChange"
                    + " \nstatus: " + status + "\nnewState: " + newState);
            // Only a successful connect continues setup; any other status or new state is handled
            // below as a lost link.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
            {
                XLog.d(TAG, "设备连接上,开始扫描服务");
                mGatt = gatt;
                mGatt.discoverServices();
                return;
            }

            // Reports the device offline and zeroes its lastOnline, so that reconnecting needs a
            // fresh scan result first.
            if (mDeviceId != null && mDeviceId.length() > 1)
            {
                blecb.ble_offline(mDeviceId);

                DeviceBean dv = deviceMap.get(mDeviceId);
                if (dv != null)
                {
                    dv.lastOnline = 0;
                }
            }

            closeBluetoothGatt();
            mDeviceId="";
            mConnectState = STATE_DISCONNECTED;

        }

        // Ends the in-flight write that doSend started. A failed write asks for a disconnect
        // rather than retrying.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                mWriteState = WRITE_SUCCESS;
            }
            else
            {
                mWriteState = WRITE_FAIALED;
                setOpMode(OP_DISCONN);
                XLog.d(TAG, "写数据出错，关闭连接");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            XLog.d(TAG, "onDescriptorWrite:" + status);
            // Subscriptions are chained through this callback, so the binary descriptor write
            // starts only after the DDP one completes and the two never overlap.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                notifySuccessTimes++;

                if (notifySuccessTimes == 1)
                {
                    mGatt.setCharacteristicNotification(binReader, true);
                    BluetoothGattDescriptor descriptor2;
                    descriptor2 = binReader.getDescriptor(UUID.fromString(UUID_BIN_DESCRIPTOR));

                    if (descriptor2 == null)
                    {
                        XLog.d(TAG, "订阅消息通道失败，关闭连接");
                        setOpMode(OP_DISCONN);
                        return;
                    }
                    descriptor2.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                    mGatt.writeDescriptor(descriptor2);
                    return;
                }
                else if (notifySuccessTimes==2)
                {
                    XLog.d(TAG, "notifySuccessTimes = 2,准备MTU");
                    // requestMtu exists from API 21, where setup continues in onMtuChanged; older
                    // versions finish setup here with the default MTU.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        mGatt.requestMtu(512);
                    }
                    else
                    {
                        connectOver();
                    }
                }
            }
            else
            {
                setOpMode(OP_DISCONN);
                XLog.d(TAG, "订阅通知失败，关闭连接");
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // All four channel characteristics must be present, or the connection is dropped
            // through OP_DISCONN.
            BluetoothGattService uuidService = gatt.getService(UUID.fromString(UUID_SERVICE));
            if (uuidService == null)
            {
                XLog.d(TAG, "找不到服务，关闭连接");
                setOpMode(OP_DISCONN);
                return;
            }
            XLog.d(TAG, "发现服务，准备建立消息通道");
            ddpWriter = uuidService.getCharacteristic(UUID.fromString(UUID_DDP_WRITER));
            ddpReader = uuidService.getCharacteristic(UUID.fromString(UUID_DDP_NOTIFY));

            binWriter = uuidService.getCharacteristic(UUID.fromString(UUID_BIN_WRITER));
            binReader = uuidService.getCharacteristic(UUID.fromString(UUID_BIN_NOTIFY));


            if (ddpReader == null || ddpWriter == null || binReader == null || binWriter == null)
            {
                XLog.d(TAG, "建立消息通道失败，关闭连接");
                setOpMode(OP_DISCONN);
                return;
            }

            // Reset before the first descriptor write so that onDescriptorWrite counts from the
            // start of this setup.
            notifySuccessTimes = 0;
            BluetoothGattDescriptor descriptor;
            mGatt.setCharacteristicNotification(ddpReader, true);
            descriptor = ddpReader.getDescriptor(UUID.fromString(UUID_DDP_DESCRIPTOR));


            if (descriptor == null)
            {
                XLog.d(TAG, "订阅消息通道失败，关闭连接");
                setOpMode(OP_DISCONN);
                return;
            }
            XLog.d(TAG, "订阅消息");
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // Notifications are ignored unless the current device is in deviceMap. Each accepted
            // one refreshes lastOnline, which keeps CheckThread from timing the link out.
            byte[] data = characteristic.getValue();
            DeviceBean dev = deviceMap.get(mDeviceId);
            if (dev == null)
            {
                return;
            }
            dev.lastOnline = System.currentTimeMillis();

            if (characteristic == binReader)
            {
                // Binary notifications of exactly 4 bytes are not treated as data.
                if (data == null || data.length == 4)
                {
                    return;
                }
                try
                {
                    // Exceptions from reassembly are swallowed so that a malformed fragment cannot
                    // propagate out of the GATT callback.
                    addSubPackage(false, data);
                }
                catch (Exception err)
                {

                }
            }
            else
            {
                try
                {
                    addSubPackage(true, data);
                }
                catch (Exception err)
                {

                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        {
            super.onMtuChanged(gatt, mtu, status);
            XLog.d(TAG, "设置MTU完成=" + mtu);
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // Example: a negotiated mtu of 512 gives MTU 509 and 505 data bytes per fragment.
                // If the request fails, the previous MTU, 20 at first, stays.
                MTU = mtu - 3;
            }
            mConnectState = STATE_CONNECTED;
            mDevice = mGatt.getDevice();
            // The id is taken again from the device's name, which is also the key used for
            // deviceMap and connectedList.
            mDeviceId = mDevice.getName();

            connectOver();
        }
    };

    /**
     * Names already reported in the current scan window; ScanThread clears it at the start of each
     * window.
     */
    Map<String, String> scanlist = new HashMap<>();

    private ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            XLog.d(TAG, "扫描失败：" + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            // Handles each named device once per window: it parses advertising data, updates its
            // DeviceBean, reports it online and may auto-connect.
            super.onScanResult(callbackType, result);
            if (!inservice)
            {
                return;
            }
                BluetoothDevice device = result.getDevice();
                String name = device.getName();
                if (TextUtils.isEmpty(name) || !name.startsWith(NameFilter))
                {
                    return;
                }
                name = name.trim();
                if (scanlist.containsKey(name))
                {
                    return;
                }
                XLog.d(TAG, "扫描到设备：" + name);
                scanlist.put(name, "Y");

                byte[] data = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;

                // AD type 255 is the manufacturer-specific data field. When it is absent, the
                // values stay at fw 1000, fact 1000, type 100, tag 0.
                byte[] tb = getScanItem(data, 255);

                int fw = 1000;
                int fact = 1000;
                int type = 100;
                int tag=0;
                if (tb != null)
                {
                    fw = getFW(tb);
                    fact = getFact(tb);
                    type = getType(tb);
                    tag=getTag(tb);
                }

                // A device already in the map keeps its bleState; a new one starts at 0.
                DeviceBean dv = deviceMap.get(name);
                if (dv == null)
                {
                    dv = new DeviceBean();
                    dv.bleState=0;
                }
                dv.deviceId = name;
                dv.mac = device.getAddress();
                dv.isBle = true;
                dv.device = device;
                dv.lastOnline = System.currentTimeMillis();
                dv.showTime = new SimpleDateFormat("HH:mm:ss").format(new Date(dv.lastOnline));
                dv.type=type;
                dv.fw=fw;
                dv.fact=fact;
                dv.tag=tag;
                dv.name=name;

                deviceMap.put(name, dv);
                // ble_online fires once per device per scan window, and again in every later
                // window in which it is still seen.
                blecb.ble_online(dv);
                XLog.d(TAG, "connectedList:" + connectedList + ",lastDisconnect:" + lastDisconnect);


            //曾经连接过且未主动断开的设备，自动连接
                if (mOpMode == OP_NONE && mConnectState != STATE_CONNECTED
                        && mConnectState != STATE_CONNECTING
                        && connectedList.indexOf(name) != -1
                        && lastDisconnect.indexOf(name)==-1)
                {
                    // Auto-connect requires no pending operation, no link up or being set up, a
                    // previous connection recorded in connectedList, and no user disconnect
                    // recorded in lastDisconnect.
                    XLog.d(TAG, "将自动连接设备：" + name);
                    devId_will_conn = name;
                    setOpMode(OP_CONNECT);
                }
        }
    };

    /**
     * Big-endian 16-bit value from bytes 0 and 1: bytes 0x01, 0x02 give 258. Returns 1000 when
     * there are fewer than 2 bytes.
     */
    public int getFW(byte[] tb)
    {
        if (tb == null || tb.length < 2)
        {
            return 1000;
        }
        return (tb[0] & 0xFF) << 8 | tb[1] & 0xFF;
    }

    /**
     * Big-endian value from bytes 2 and 3; returns 1000 when there are fewer than 4 bytes.
     */
    public int getFact(byte[] tb)
    {
        if (tb == null || tb.length < 4)
        {
            return 1000;
        }
        return (tb[2] & 0xFF) << 8 | tb[3] & 0xFF;
    }

    /**
     * Big-endian value from bytes 4 and 5; returns 1000 when there are fewer than 6 bytes, unlike
     * the default of 100 onScanResult uses when no field is found.
     */
    public int getType(byte[] tb)
    {
        if (tb == null || tb.length < 6)
        {
            return 1000;
        }
        return (tb[4] & 0xFF) << 8 | tb[5] & 0xFF;
    }

    /**
     * Big-endian value from bytes 6 and 7; returns 0 when there are fewer than 8 bytes.
     */
    public int getTag(byte[] tb)
    {
        if (tb == null || tb.length < 8)
        {
            return 0;
        }
        return (tb[6] & 0xFF) << 8 | tb[7] & 0xFF;
    }

    /**
     * Walks the advertising data as length-type-value entries, where the length byte counts the
     * type byte plus the data. Example: [2,1,6, 5,255,0,1,0,2] with type 255 skips the first entry
     * and returns [0,1,0,2]. A zero length, which also marks trailing padding, or an entry that
     * runs past the end returns null.
     */
    public byte[] getScanItem(byte[] data, int type)
    {
        byte[] ret = null;
        if (data == null)
        {
            return null;
        }
        int ls = data.length;
        int pos = 0;

        while (pos < ls)
        {
            int dl = data[pos] & 0xFF;

            if (dl == 0)
            {
                return null;
            }
            if (pos + 1 + dl > ls)
            {
                return null;
            }
            int tp = data[pos + 1] & 0xFF;
            if (tp == type)
            {
                ret = new byte[dl - 1];
                System.arraycopy(data, pos + 2, ret, 0, ret.length);
                return ret;
            }
            pos += dl + 1;
        }
        return ret;
    }

    /**
     * One queued GATT write: the fragment bytes and whether they go to the DDP writer or the
     * binary writer.
     */
    class BleMessage
    {
        boolean isDDP;
        byte[] data;
    }

    /**
     * When true, addSubPackage queues a time-sync message after the next complete DDP message and
     * then clears the flag.
     */
    static boolean needSyncTime = false;

}
