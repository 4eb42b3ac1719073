/*
 * Android service that listens for JSON datagrams and keeps a list of devices that sent a status
 * recently. Starting it runs a receive thread and a checker thread that, every 3 s, drops devices
 * silent for more than 10 s. The static flags inRecving and inChecking both keep the two loops
 * running and block a second start: clearing them ends the loops. The devices array is shared by
 * addDevice, checkDevice and the reply to REQ_LOCAL_DEVICE.
 */
package com.evteza.gp.e131;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.event.UIEventListener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Listens for JSON broadcasts on UDP 9900. "status" messages register devices, and "aplist"
 * messages are forwarded as event E131_DEV_APLIST. devices is static, so the list outlives a service
 * instance.
 */
public class DeviceDiscoveryService extends Service implements UIEventListener {
    private final static String TAG = "DDS";
    RecvThread recvThread;

    private WifiManager.MulticastLock mLock;
    /**
     * Static, so they are shared by every instance and read by the running loops to decide when to
     * stop.
     */
    public static boolean inRecving;
    public static boolean inChecking;
    /**
     * Created by the first addDevice call while receiving; until then it is null, and a
     * REQ_LOCAL_DEVICE reply carries null.
     */
    private static JSONArray devices;

    /**
     * Bound by RecvThread and closed by stopService; closing it makes a pending receive throw, so
     * the loop then sees the cleared flag.
     */
    DatagramSocket socket = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        XLog.d(TAG, "===== onCreate11111111111:");
        // Lets a REQ_LOCAL_DEVICE request be answered with the current device list as RESP_LOCAL_DEVICE.
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.REQ_LOCAL_DEVICE, this);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        XLog.d(TAG, "===== onStartCommand:");
        // Each start command calls run; while both flags are set, the repeated starts return at
        // once.
        run();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        XLog.d(TAG, "===== onDestroy:");
        stop();
        super.onDestroy();
    }

    public void resume() {
        if (devices != null) devices.clear();
        startCheckService();
        startRecvService();
    }

    public void stop() {
        stopService();
        if (null != mLock && mLock.isHeld()) mLock.release();
        if (devices != null) devices.clear();
    }

    /**
     * Clearing the flags ends the checker within one 3 s tick and the receiver after its current
     * receive; closing the socket cuts that wait short.
     */
    public void stopService() {
        inRecving = false;
        inChecking = false;
        if (recvThread != null) {
            try {
                recvThread.interrupt();
            } catch (Exception ex) {
            }
            recvThread = null;
        }
        try {
            if (socket != null) socket.close();
        } catch (Exception ex) {
        }

        socket = null;
    }

    public void startRecvService() {
        XLog.d(TAG, "====== START RECV SERVICE");

        synchronized (this) {
            if (inRecving) {
                XLog.d(TAG, "AN OTHER PROCESS RECV SERVICE IN RUNNING");
                return;
            }
        }

        // Any leftover thread is interrupted before the reference is replaced.
        if (recvThread != null) {
            try {
                recvThread.interrupt();
            } catch (Exception ex) {
            }
        }

        // Set before the thread starts, so its loop condition holds from its first check.
        inRecving = true;
        recvThread = new RecvThread();
        recvThread.setName("DISCOVERYRECV-" + System.currentTimeMillis());
        recvThread.start();
    }

    public void startCheckService() {
        XLog.d(TAG, "===== START CHECK SERVICE");

        // The test and the set share one lock, so only the first of two racing calls starts a
        // checker.
        synchronized (this) {
            if (inChecking) {
                XLog.d(TAG, "AN OTHER PROCESS IN RUNNING CHECK");
                return;
            }
            inChecking = true;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (inChecking) {
                    checkDevice();
                    try {
                        Thread.sleep(3000);
                    } catch (Exception ex) {
                    }
                }
                // Also reached after stopService has already cleared it.
                inChecking = false;
            }
        }).start();

    }

    /**
     * Ignored unless receiving. Devices match on "sn", ignoring case. A known device only has its
     * stored entry's "online" time refreshed, and the incoming object is not stored. Event E131_DEV_ONLINE
     * fires for every status message, new or known.
     */
    public synchronized void addDevice(JSONObject device) {
        // Status messages that arrive after stopService are not recorded.
        if (!inRecving) return;

        if (devices == null) {
            devices = new JSONArray();
        }
        JSONObject dev;
        boolean isNew = true;
        for (int i = 0; i < devices.size(); i++) {
            dev = devices.getJSONObject(i);
            // A status message without "sn" makes getString return null and this call throws;
            // RecvThread's inner catch logs it.
            if (device.getString("sn").equalsIgnoreCase(dev.getString("sn"))) {
                dev.put("online", System.currentTimeMillis());
                isNew = false;
                break;
            }
        }

        if (isNew) {
            devices.add(device);
        }

        // For a new device this is the stored object, so checkDevice ages it from this moment.
        device.put("online", System.currentTimeMillis());

        XApp.sendEvent(EventDispatcherEnum.E131_DEV_ONLINE, device);
        XApp.sendEvent(EventDispatcherEnum.UDP_SYNC, new byte[1260]);
    }


    /**
     * Starts receiving first, then checking.
     */
    public void run() {
        XLog.d(TAG, "START SERVICE: DeviceDiscoveryService");
        startRecvService();
        startCheckService();
    }

    class RecvThread extends Thread {
        public void run() {
            String recv = "";
            // A 1024-byte buffer: a longer datagram is cut short, and its JSON then fails to parse
            // and is logged.
            byte[] message = new byte[1024];
            DatagramPacket packet = new DatagramPacket(message, message.length);

            try {
                socket = new DatagramSocket(9900);//接收的端口
                // The 5 s timeout lets receive return regularly so the loop rechecks interruption
                // and inRecving; the timeout exception is swallowed by the outer catch.
                socket.setSoTimeout(5000);
                socket.setBroadcast(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                // A bind failure clears the flag so a later startRecvService can try again.
                inRecving = false;
                return;
            }

            JSONObject data = null;
            while (!this.interrupted() && inRecving) {
                try {
                    // Resets the packet to the whole buffer, since the previous receive shrank its
                    // length to that datagram.
                    packet.setData(message);
                    socket.receive(packet);
                    recv = new String(packet.getData(), 0, packet.getLength());

                    try {
                        data = JSON.parseObject(recv);

                        if (data == null) {
                            continue;
                        }

                        String mt = null;
                        if (data.containsKey("mt")) {
                            mt = data.getString("mt");
                        }

                        // Messages without "mt" are skipped; other "mt" values fall through to the
                        // pause below.
                        if (mt == null) continue;

                        if ("status".equalsIgnoreCase(mt)) {
                            addDevice(data);
                            continue;
                        } else if ("aplist".equalsIgnoreCase(mt)) {
                            XApp.sendEvent(EventDispatcherEnum.E131_DEV_APLIST, data);
                            continue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                }

                try {
                    // The 100 ms pause follows timeouts, errors and unhandled messages; status and
                    // aplist messages skip it through continue.
                    Thread.sleep(100);
                } catch (Exception ex) {
                    // An interrupt during the pause ends the loop at once.
                    break;
                }
            }

            XLog.d(this.getName() + " ENDED......");
            // Cleared on every exit so startRecvService can run again.
            inRecving = false;
        }
    }

    /**
     * Removes entries whose "online" time is more than 10 s old and sends E131_DEV_OFFLINE with their sn.
     * With the 3 s tick, removal happens 10–13 s after the last status.
     */
    public synchronized void checkDevice() {
        if (devices == null || devices.size() == 0) return;

        long offline = System.currentTimeMillis() - 10 * 1000;

        JSONObject device;
        for (int i = 0; i < devices.size(); i++) {
            device = devices.getJSONObject(i);
            // A null entry ends the whole pass, leaving later entries for the next tick.
            if (device == null) return;

            if (device.getLongValue("online") < offline) {
                // Stepping i back re-examines the entry that shifted into the freed slot; removing
                // index 2 of 5 checks the new index 2 next.
                devices.remove(i--);
                XApp.sendEvent(EventDispatcherEnum.E131_DEV_OFFLINE, device.getString("sn"));
            }
        }

    }

    /**
     * Answers REQ_LOCAL_DEVICE with the current devices array, which is null if no status has been
     * received.
     */
    public void handleUIEvent(Message event) {
        if (event.what == EventDispatcherEnum.REQ_LOCAL_DEVICE) {
            XApp.sendEvent(EventDispatcherEnum.RESP_LOCAL_DEVICE, devices);
        }
    }
}
