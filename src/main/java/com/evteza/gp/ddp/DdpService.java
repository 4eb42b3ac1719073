/*
 * Android service that owns UDP port 14040 and runs four worker threads around two queues.
 * RecvThread copies each datagram into recvList. DataProcessThread drains it, passing packets to
 * the UI as UDP_RECV events but turning extended mt 0xc9 device announcements into entries of
 * deviceList and deviceMap. CheckServiceThread ages those entries, and SenderThread sends what
 * UDP_SEND events put in sendList. The shared inService flag gates every loop, and a watchdog
 * started in onCreate replaces the processing or sending thread when its heartbeat in lastOnline
 * is over a second old.
 */
package com.evteza.gp.ddp;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.beans.DeviceBean;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.event.UIEventListener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DdpService extends Service implements UIEventListener {

    private final static String TAG = "DDS : ";


    /**
     * checkDevice tests status against DEVICE_ONLINE with ==, which holds when status is this same
     * constant, as onDeviceOnlineRequest sets it.
     */
    private static final String DEVICE_ONLINE = "online";
    private static final String DEVICE_POOR = "poor";

    DataProcessThread dataProcessThread;
    RecvThread recvThread;
    SenderThread senderThread;
    CheckServiceThread checkServiceThread;
    private WifiManager.MulticastLock mLock;
    /**
     * Bound to port 14040 by initSocket and shared by RecvThread for receiving and SenderThread
     * for sending.
     */
    DatagramSocket socket = null;


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        XLog.d(TAG + "===== onBind:");
        return null;
    }

    @Override
    public void onCreate(){
        XLog.d(TAG + "===== onCreate:");
        super.onCreate();

        //每300ms检测一次数据处理线程和发送线程，超过1秒没有循环则认定线程已停止，
        //需要重启
        new Thread(){
            @Override
            public void run() {
                // Watchdog loop with no exit condition: it outlives stopService and simply sleeps
                // while inService is false. Only the processing and sending threads are watched.
                while(true){
                    if(inService == false){
                        try {
                            Thread.sleep(300);
                        }
                        catch (Exception e){}
                    }
                    else{
                        // A heartbeat older than one second counts as stalled: with
                        // lastOnline[0]=5000 and a check at 6200, hasLost is 5200, which exceeds
                        // 5000, so the thread is replaced.
                        long hasLost = System.currentTimeMillis()-1000;
                        if(hasLost > lastOnline[0]){
                            XLog.d(TAG +"DataProcessThread has Lost, RESTART....");

                            // The old thread is interrupted before its field is overwritten, so
                            // its loop can end instead of running beside the new one.
                            if(dataProcessThread!= null ){
                                try{dataProcessThread.interrupt();}catch (Exception e){}
                                dataProcessThread = null;
                            }

                            startDataProcessService();
                        }

                        if(hasLost > lastOnline[1]){
                            XLog.d(TAG +"SenderThread has Lost, RESTART....");

                            if(senderThread!= null ){
                                try{senderThread.interrupt();}catch (Exception e){}
                                senderThread = null;
                            }

                            startSenderService();
                        }

                        try {
                            Thread.sleep(300);
                        }
                        catch (Exception e){}

                    }
                }
            }
        }.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        XLog.d(TAG + "===== onStartCommand:");
        // Repeated start intents leave a running service alone, so port 14040 is not rebound.
        if(inService == false){
            startService();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        XLog.d(TAG + "===== onDestroy:");
        // Clearing inService first makes the worker loops idle before their socket is closed.
        inService = false;

        stopService();

        super.onDestroy();
    }

    public void startService(){
        XLog.d(TAG +"START SERVICE");
        // Everything else runs only after port 14040 binds; on failure inService is just set
        // false.
        if(initSocket()){
            // A fresh heartbeat, so the watchdog does not start a second pair beside the new one.
            lastOnline[0] = lastOnline[1] = System.currentTimeMillis();
            inService = true;

            deviceList.clear();
            deviceMap.clear();
            sendList.clear();
            recvList.clear();
            // Registers for UDP_SEND to feed sendList and for foreground and background events;
            // stopService removes the same three listeners.
            XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UDP_SEND,this);
            XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_FORGROUND,this);
            XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_BACKGROUND,this);

            startRecvService();
            startCheckService();
            startSenderService();
            startDataProcessService();
        }
        else {
            inService = false;
            XLog.d(TAG +"初始化SOCKET失败");
        }
    }

    public boolean initSocket(){
        XLog.d(TAG +"INIT SOCKET");
        // An open socket from a previous start is closed first so that port 14040 is free to bind
        // again.
        if(socket != null && !socket.isClosed()){
            try{
                socket.close();
            }catch (Exception e){}
            socket = null;
        }

        try {
            XLog.d(TAG +"BIND 14040");
            socket = new DatagramSocket(14040);
            // Requests a 64 KiB receive buffer; if this throws, the socket is already bound, so
            // the catch below closes it.
            socket.setReceiveBufferSize(64 * 1024);
        }catch (Exception e){
            e.printStackTrace();
            XLog.d(TAG +"BIND To 14040 FAILED");

            if(socket != null && !socket.isClosed()){
                try{
                    socket.close();
                }catch (Exception e1){}
            }

            socket = null;
        }
        return socket != null ? true:false;
    }

    public void stopService(){
        XLog.d(TAG + "===== stopService:");
        // Closing the socket first makes a blocked receive in RecvThread throw, so that thread
        // gets back to its inService and interrupt checks.
        if(socket != null && !socket.isClosed()){
            try{
                socket.close();
            }catch (Exception e){}
        }

        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UDP_SEND,this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_FORGROUND,this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_BACKGROUND,this);
        socket = null;

        inService = false;

        // Each worker is interrupted and its field cleared; a thread asleep in its idle loop turns
        // the interrupt into an exit.
        if(recvThread != null){
            try{recvThread.interrupt();}catch (Exception e){}
            recvThread = null;
        }

        if(dataProcessThread != null){
            try{dataProcessThread.interrupt();}catch (Exception e){}
            dataProcessThread = null;
        }

        if(senderThread != null){
            try{senderThread.interrupt();}catch (Exception e){}
            senderThread = null;
        }

        if(checkServiceThread != null){
            try{checkServiceThread.interrupt();}catch (Exception e){}
            checkServiceThread = null;
        }

        // Queued outgoing and received datagrams are dropped, not delivered later.
        sendList.clear();
        recvList.clear();

    }

    /*缓存所有等待发送的数据包*/
    private Queue<SendMessage> sendList = new ConcurrentLinkedQueue<>();
    /**
     * Gates every worker loop and the watchdog: when false they sleep in short steps instead of
     * working.
     */
    private boolean inService = false;
    /**
     * A foreground event restarts a stopped service, UDP_SEND queues the message for SenderThread,
     * and a background event is only logged.
     */
    @Override
    public void handleUIEvent(Message msg) {
        switch (msg.what)
        {
            case EventDispatcherEnum.UI_EVENT_FORGROUND:
            {
                XLog.d(TAG + "UI_EVENT_FORGROUND");
                if(inService == false){
                    startService();
                }
            }
            break;
            case EventDispatcherEnum.UDP_SEND:
            {
                SendMessage info = (SendMessage) msg.obj;
                // A null message or one without data is dropped; return leaves the method without
                // queueing.
                if(info == null || info.data==null || info.data.length<=0 ) return;

                sendList.add(info);
            }
            break;
            case EventDispatcherEnum.UI_EVENT_BACKGROUND:
            {
                XLog.d(TAG + "UI_EVENT_BACKGROUND");
            }
            break;
        }
    }

    /*启动数据处理线程*/
    public void startDataProcessService(){
        // Also called by the watchdog; the millisecond suffix tells restarted threads apart in
        // logs.
        XLog.d(TAG +"START Data Process SERVICE");
        dataProcessThread = new DataProcessThread();
        dataProcessThread.setName("DDP-PROCESS-"+ System.currentTimeMillis());
        dataProcessThread.start();
    }

    /*启动接收线程*/
    public void startRecvService(){
        recvThread = new RecvThread();
        recvThread.setName("DDP-RECV-"+ System.currentTimeMillis());
        recvThread.start();
    }

    /*启动发送线程*/
    public void startSenderService(){
        senderThread = new SenderThread();
        senderThread.setName("DDP-SENDER-"+ System.currentTimeMillis());
        senderThread.start();
    }

    public void startCheckService(){
        checkServiceThread = new CheckServiceThread();
        checkServiceThread.setName("DDP-CHECK-"+ System.currentTimeMillis());
        checkServiceThread.start();
    }


    /*数据处理线程[0]和发送线程[1]最后一次循环的时间，用来检测线程是否已经停止，
    停止就要重启该线程*/
    private long [] lastOnline = new long[4];
    /*接收的数据包*/
    private Queue<SendMessage> recvList = new ConcurrentLinkedQueue<>();
    class RecvThread extends Thread{
        @Override
        public void run(){
            XLog.d(TAG +"START RECV THREAD");

            // Datagrams longer than 8 KiB are cut to the buffer size by DatagramPacket.
            byte[] buff = new byte[8*1024];
            DatagramPacket pack = new DatagramPacket(buff,buff.length);

            while(!interrupted()){
                //如果不在服务状态，睡眠100ms
                if(!inService){
                    try {Thread.sleep(100);}
                    catch (Exception e){interrupt();}
                    continue;
                }

                try {
                    socket.receive(pack);
                }catch (Exception e){
                    // Receive errors, including those from a socket closed by stopService, are
                    // skipped and the loop re-checks its conditions.
                    continue;
                }

                if(pack.getLength() == 0)
                    continue;

                // The shared buffer is reused for the next receive, so each datagram is copied
                // into its own array before queueing.
                byte[] data = new byte[pack.getLength()];
                System.arraycopy(buff, 0, data, 0, pack.getLength());
                // The sender's host string becomes the ip that DataProcessThread keys its
                // duplicate check on.
                SendMessage msg = new SendMessage(pack.getAddress().getHostName(),pack.getPort(),data);
                recvList.add(msg);
            }

            XLog.d(TAG +getName()+ " ENDED......");
        }
    }

    class SenderThread extends Thread{

        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");

        @Override
        public void run()
        {
            XLog.d(TAG+"数据转发 START");

            // The heartbeat in lastOnline[1] is written only while inService is true, the same
            // condition under which the watchdog checks it.
            while(!interrupted()){
                if(inService == false){
                    try{Thread.sleep(100);}catch (Exception e){interrupt();}
                    continue;
                }

                //记录时间
                lastOnline[1] = System.currentTimeMillis();

                SendMessage data = sendList.poll();

                //无数据的情况下，睡眠100ms
                if(data == null){
                    // An empty queue costs a 100 ms sleep, so a newly queued message can wait up
                    // to that long.
                    try{Thread.sleep(100);}catch (Exception e){interrupt();}
                    continue;
                }
                else {
                    // Messages lacking data, ip or port are dropped without a log.
                    if(data.data == null || data.data.length == 0
                            || data.ip == null || data.port == 0)
                        continue;

                    try {
                        DatagramPacket udpPack = new DatagramPacket(data.data, data.data.length,
                                InetAddress.getByName(data.ip), data.port);
                        // A failed send is logged and the message is not retried.
                        socket.send(udpPack);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        XLog.d(TAG + "数据转发-失败：" + e.getMessage());
                    }

                }
            }


            XLog.d(TAG + "数据转发 STOP");
        }
    }

    public class CheckServiceThread extends Thread{
        @Override
        public void run(){
            XLog.d(TAG + "启动设备在线检查服务");
            while(!this.interrupted()){
                if(inService == false){
                    try{Thread.sleep(1000);}catch (Exception e){interrupt();}
                    continue;
                }

                checkDevice();

                try{Thread.sleep(1000);}catch (Exception e){interrupt();}

            }
        }
    }

    /*在线设备列表*/
    private List<DeviceBean> deviceList = Collections.synchronizedList(new ArrayList<DeviceBean>());
    /**
     * deviceList keeps the order checkDevice scans in, and deviceMap finds a device by deviceId;
     * onDeviceOnlineRequest and checkDevice update both together.
     */
    private Map<String,DeviceBean> deviceMap = Collections.synchronizedMap(new HashMap<String,DeviceBean>());
    class DataProcessThread extends Thread{
        @Override
        public void run() {
            XLog.d(TAG+"数据处理-开始");

            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            // Last extended sn seen per sender ip; it lives in the thread, so a watchdog restart
            // forgets it.
            Map<String, Integer> lastSn = new HashMap<>();

            while(!interrupted()){
                // The heartbeat is written on every pass, before the inService check.
                lastOnline[0] = System.currentTimeMillis();

                if(inService ==false){
                    try{Thread.sleep(100);}catch (Exception e){interrupt();}
                    continue;
                }

                SendMessage msg = recvList.poll();
                if(msg == null){
                    try {Thread.sleep(10);} catch (Exception e){interrupt();}
                }
                else {
                    byte [] data = msg.data;
                    int flag = data[0]&0xff;

                    // Basic packets are forwarded to the UI as the received message itself,
                    // without decoding.
                    if(flag<0xf0){
                        //发送出去
                        XApp.sendEvent(EventDispatcherEnum.UDP_RECV, msg);
                    }
                    else
                {
                    // A sender not seen before gets sn 0, which never counts as a duplicate.
                    Integer sn = lastSn.get(msg.ip);
                    if(sn == null) sn = 0;
                    DdpMessage ddpPacket = null;
                    try {
                        ddpPacket = DdpPacket.decode(data);
                        if (ddpPacket == null || !ddpPacket.isExt) {
                            // Packets that fail to decode as extended, such as a flag of 0xf0 or
                            // above with fewer than 20 bytes, reach the UI undecoded.
                            XApp.sendEvent(EventDispatcherEnum.UDP_RECV, new SendMessage(msg.ip,msg.port, data));
                            continue;
                        }

                        //同一来源重复的包丢弃
                        if(sn > 0 && ddpPacket.extHeader.sn > 0 && ddpPacket.extHeader.sn == sn){
                            // Reached when the nonzero sn equals the last one from this ip: after
                            // sn 7, another 7 is dropped and 8 passes, so only back-to-back
                            // repeats are caught.
                            continue;
                        }

                        if(ddpPacket == null) continue;
                    }
                    catch (Exception e){
                        XLog.d(TAG+",数据处理失败-"+ e.getMessage());
                        continue;
                    }

                    //记录最后一个包ID
                    lastSn.put(msg.ip,ddpPacket.extHeader.sn);

                    // mt 0xc9 carries a device announcement read with
                    // P2P.DeviceOnlineRequest.parseFrom; a payload that fails to parse is dropped.
                    // Any other mt goes to the UI as UDP_RECV.
                    if(ddpPacket.mt == 0xc9){
                        P2P.DeviceOnlineRequest device = null;
                        try {device = P2P.DeviceOnlineRequest.parseFrom(ddpPacket.playload);}
                        catch (Exception e){}
                        if(device == null) continue;

                        // The bean is stamped with the local receive time, which checkDevice later
                        // ages, and an HH:mm:ss display string of it.
                        DeviceBean info = new DeviceBean();
                        info.deviceId = device.getId();
                        info.gip = device.getGip();
                        info.ip = device.getIp();
                        info.lastOnline = System.currentTimeMillis();
                        info.mac = device.getMac();
                        info.vkey = device.getVkey();
                        info.port = device.getPort();
                        info.type = device.getType();
                        info.fwtag = device.getFwtag();
                        info.showTime = df.format(new Date(info.lastOnline));
                        info.name = device.getName();


                        onDeviceOnlineRequest(info);
                    }
                    else {
                        //放到UI做处理
                        XApp.sendEvent(EventDispatcherEnum.UDP_RECV, new SendMessage(msg.ip,msg.port,data));
                    }

                }
                }
            }

            XLog.d(TAG + "数据处理-结束");
        }
    }

    /*10秒钟没在线则标识有可能掉了，20秒钟没在线则删除该设备*/
    public void checkDevice(){
        // Thresholds relative to now: at now=100000, a device last seen at 85000 is older than
        // poor (90000) and is marked poor, and one seen at 75000 is older than lost (80000) and is
        // removed.
        if(deviceList.size() == 0 ) return;
        long poor = System.currentTimeMillis() - 10*1000;
        long lost = System.currentTimeMillis() - 20*1000;
        // Walking from the end lets remove(i) shift only entries already visited.
        for(int i=deviceList.size()-1; i>=0; i--){
            DeviceBean device = deviceList.get(i);

            /*删除设备*/
            if(device.lastOnline < lost){
                deviceList.remove(i);
                deviceMap.remove(device.deviceId);
                XApp.sendEvent(EventDispatcherEnum.DEVICE_OFFLINE, device.deviceId);
            }
            else if(device.lastOnline < poor  && device.status == DEVICE_ONLINE){
                // Only an online device turns poor, so DEVICE_NETPOOR fires once until a new
                // announcement sets it online again.
                device.status = DEVICE_POOR;

                //单独刷新这个设备
                XApp.sendEvent(EventDispatcherEnum.DEVICE_NETPOOR, device.deviceId);
                // The scan stops after the first device marked poor; entries before it in the list
                // wait for the next one-second pass.
                return;
            }
        }

    }

    public void onDeviceOnlineRequest(DeviceBean device){
        device.status = DEVICE_ONLINE;

        DeviceBean device0=deviceMap.get(device.deviceId);
        if(device0 == null){
            // First sighting: the incoming bean itself is stored, with its start time and a count
            // of 1.
            device.start=System.currentTimeMillis();
            device.count=1;
            deviceMap.put(device.deviceId,device);
            deviceList.add(device);
        }
        else {
            // Known device: only ip, name, status, lastOnline, showTime, type and vkey are
            // refreshed in place; gip, mac, port and fwtag keep their first values.
            device0.ip = device.ip;
            device0.name = device.name;
            device0.status = DEVICE_ONLINE;
            device0.lastOnline = device.lastOnline;
            device0.showTime = device.showTime;
            device0.type = device.type;
            device0.vkey = device.vkey;
            device0.count += 1; //次数增加
            // The count is copied back because DEVICE_ONLINE carries the incoming bean, not the
            // stored one.
            device.count = device0.count;
        }
        XApp.sendEvent(EventDispatcherEnum.DEVICE_ONLINE, device);
    }


}
