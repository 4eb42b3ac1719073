/*
 * Runs one UDP endpoint on port 14040 as a process-wide instance, with worker threads passing data
 * through two concurrent queues. RecvMessageThread copies each datagram into recvList.
 * RecvDataThread drains that queue, forwards plain traffic as UDP_RECV events, and decodes
 * extended DDP frames. In discovery mode those frames can register devices in deviceList and
 * deviceMap, and CheckDeviceThread ages the devices out once a second. In any other mode,
 * UdpAgentThread instead sends whatever udpAgent has queued in sendList through the same socket.
 */
package com.evteza.gp.ddp;

import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.beans.DeviceBean;
import com.evteza.gp.event.EventDispatcherEnum;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DeviceDiscoveryImpl {
    /**
     * Created by the first getInstance call and returned by every later call.
     */
    private static DeviceDiscoveryImpl inst;

    /**
     * Each thread field is null until start creates it, and closeAllThread sets it back to null;
     * start only replaces one that is null or interrupted.
     */
    RecvMessageThread recvMessageThread;
    CheckDeviceThread checkDeviceThread;
    UdpAgentThread udpAgentThread;
    RecvDataThread recvDataThread;
    public final static int ModeDeviceDicovery=1;
    public final static int ModeUdpAgent=2;
    /**
     * Set by start. Any value other than ModeDeviceDicovery starts the agent sender, and
     * RecvDataThread handles online requests only when it equals ModeDeviceDicovery.
     */
    int RunningMode=0;  //0=none

    private DeviceDiscoveryImpl(){

        if(socket==null || socket.isClosed()){
            try {
                // Binds UDP port 14040 on all local addresses; if this throws, socket stays null,
                // and RecvMessageThread then stops at its first receive.
                socket = new DatagramSocket(14040);
                socket.setReceiveBufferSize(64 * 1024);
            }catch (Exception ex){
                ex.printStackTrace();
                XLog.d("CREATE SOCKET FAILED:"+ex.getMessage());
            }
        }
    }

    public static DeviceDiscoveryImpl getInstance() {
        if(inst==null){
            inst=new DeviceDiscoveryImpl();
        }
        return inst;
    }

    /**
     * Sequence number of the last accepted extended frame; 0 means none yet, so a frame with sn 0
     * is never dropped as a repeat.
     */
    private int lastMessageId=0;
    /**
     * Shared by the receive thread and the agent send thread.
     */
    DatagramSocket socket = null;
    /**
     * Holds the same DeviceBean objects as deviceMap, kept in step by checkDevice and
     * onDeviceOnlineRequest; the list gives checkDevice an indexed order to walk.
     */
    private List<DeviceBean> deviceList=new ArrayList<>();
    private HashMap<String,DeviceBean> deviceMap=new HashMap<>();

    /**
     * sendList is filled by udpAgent and drained by UdpAgentThread; recvList is filled by
     * RecvMessageThread and drained by RecvDataThread.
     */
    private Queue<SendMessage> sendList=new ConcurrentLinkedQueue<>();
    private Queue<SendMessage> recvList=new ConcurrentLinkedQueue<>();

    /**
     * Called once a second by CheckDeviceThread. A device silent for more than 20 s is removed and
     * event DEVICE_OFFLINE is sent. One silent for 10–20 s goes from "online" to "poor" and event
     * DEVICE_NETPOOR is sent. For example, lastOnline 15 s ago gives poor, and 25 s ago gives
     * removed. The loop runs backwards so remove(i) does not shift entries still to be visited.
     */
    public synchronized void checkDevice() {
        if(deviceList.size()==0) return;
        // Both cut-offs are taken once per pass, so every device in one pass is judged against the
        // same instant.
        long timeout = System.currentTimeMillis() - 10 * 1000;
        long offline = System.currentTimeMillis() - 20 * 1000;
        for(int i=deviceList.size()-1;i>=0;i--) {
            DeviceBean dev=deviceList.get(i);
            if(dev.lastOnline<offline) {  //过期太久，从List中删除
                deviceList.remove(i);
                deviceMap.remove(dev.deviceId);
                XApp.sendEvent(EventDispatcherEnum.DEVICE_OFFLINE,dev.deviceId);
            }else if(dev.lastOnline<timeout){
                if(dev.status=="online") {
                    dev.status = "poor";
                    XApp.sendEvent(EventDispatcherEnum.DEVICE_NETPOOR,dev.deviceId);
                    return;
                }
            }
        }
    }

    /**
     * Called by RecvDataThread for each parsed online request. A new deviceId is stored in both
     * the map and the list with count 1 and its start time. For a known id, the stored bean is
     * updated in place: its start, gip, mac, port and fwtag stay as first seen, and its count
     * rises, so a third request gives count 3. Setting status to "online" also returns a "poor"
     * device to online.
     */
    public synchronized void onDeviceOnlineRequest(DeviceBean dev) {
        dev.status="online";
        DeviceBean _dev = deviceMap.get(dev.deviceId);
        if (_dev == null) {
            dev.start = System.currentTimeMillis();
            dev.count = 1;
            deviceMap.put(dev.deviceId, dev);
            deviceList.add(dev);
        } else {
            _dev.ip = dev.ip;
            _dev.name = dev.name;
            _dev.status = "online";
            _dev.lastOnline = dev.lastOnline;
            _dev.showTime = dev.showTime;
            _dev.type =dev.type;
            _dev.vkey = dev.vkey;
            _dev.count++;
            // Event DEVICE_ONLINE carries the incoming object, so the running count is copied onto it.
            dev.count = _dev.count;
        }
        XApp.sendEvent(EventDispatcherEnum.DEVICE_ONLINE,dev);
    }

    /**
     * Clears all state, makes sure the receive and data threads run, and then starts one
     * mode-specific thread; it returns true in every case. Calling it again while threads run
     * keeps those threads and only changes the mode and empties the lists.
     */
    public boolean start(int mode) {
        RunningMode = mode;
        XLog.d("DDS START WITH:" + RunningMode);

        // Devices dropped here get no DEVICE_OFFLINE event, and queued messages in both directions
        // are discarded.
        deviceList.clear();
        deviceMap.clear();
        sendList.clear();
        recvList.clear();

        if (recvMessageThread == null || recvMessageThread.isInterrupted()) {
            recvMessageThread = new RecvMessageThread();
            recvMessageThread.start();
        }

        if (recvDataThread == null || recvDataThread.isInterrupted()) {
            recvDataThread = new RecvDataThread();
            recvDataThread.start();
        }

        if (RunningMode == ModeDeviceDicovery) {  //以Discover模式启动
            if (checkDeviceThread == null || checkDeviceThread.isInterrupted()) {
                checkDeviceThread = new CheckDeviceThread();
                checkDeviceThread.start();
            }

        } else { //以UdpAgent模式启动
            if (udpAgentThread == null || udpAgentThread.isInterrupted()) {
                udpAgentThread = new UdpAgentThread();
                udpAgentThread.start();
            }
        }

        return true;
    }

    public void stop() {
    }

    /**
     * Interrupts each thread and drops its reference so the next start creates fresh ones; the
     * socket is left bound for reuse.
     */
    public void closeAllThread() {
        if (recvMessageThread != null) {
            recvMessageThread.interrupt();
            recvMessageThread = null;
        }

        if (checkDeviceThread != null) {
            checkDeviceThread.interrupt();
            checkDeviceThread = null;
        }

        if (udpAgentThread != null) {
            udpAgentThread.interrupt();
            udpAgentThread = null;
        }

        if (recvDataThread != null) {
            recvDataThread.interrupt();
            recvDataThread = null;
        }

    }

    /**
     * Messages queued here go out only while UdpAgentThread runs, that is, after start with a mode
     * other than ModeDeviceDicovery.
     */
    public void udpAgent(SendMessage msg){
        sendList.add(msg);
    }

    class RecvMessageThread extends Thread {
        @Override
        public void run() {
            XLog.d("DDS: RecvMessageThread START");

            // One 8 KiB buffer is reused for every receive; a longer datagram arrives cut to 8192
            // bytes.
            byte[] data = new byte[8*1024];
            DatagramPacket packet = new DatagramPacket(data, data.length);
            byte[] newData;
            SendMessage msg;
            while (!interrupted()) {
                try {
                    socket.receive(packet);
                }catch(Exception ex){
                    XLog.d("DDS:"+ex.getMessage());
                    ex.printStackTrace();
                    // No socket was bound: nothing can ever be received.
                    if(socket==null) break;
                    // Other receive errors are logged and the loop carries on waiting.
                    continue;
                }

                if(packet.getLength() == 0)
                    continue;

                // The bytes are copied out because the next receive overwrites the shared buffer.
                newData = new byte[packet.getLength()];
                XLog.d("DDS2: RECV " + newData.length);

                System.arraycopy(data, 0, newData, 0, packet.getLength());
                // getHostName may do a reverse lookup, so the ip field can hold a host name rather
                // than a dotted address.
                msg = new SendMessage(packet.getAddress().getHostName(), packet.getPort(), newData);
                recvList.add(msg);
            }

            XLog.d("DDS: RecvMessageThread STOP");
        }
    }

    class UdpAgentThread extends Thread {
        @Override
        public void run() {
            XLog.d("DDS: UdpAgentThread START");

            DatagramPacket packet;
            SendMessage msg = null;

            while (!interrupted()) {
                // When the queue is empty the thread sleeps 100 ms before polling again, so a
                // queued message can wait up to that long.
                msg = sendList.poll();
                if (msg == null) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                        // An interrupt during sleep clears the interrupted flag, so it is raised
                        // again here to end the loop.
                        interrupt();
                    }
                    continue;
                }
                try {
                    // InetAddress.getByName accepts a host name or a literal address; a lookup or
                    // send failure drops that one message after logging it.
                    packet = new DatagramPacket(msg.data, msg.data.length, InetAddress.getByName(msg.ip), msg.port);
                    socket.send(packet);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    XLog.d("UDP SEND FAILED");
                }
            }

            XLog.d("DDS: UdpAgentThread STOP");
        }
    }

    /**
     * Any datagram that is not an extended DDP frame is forwarded unchanged as event UDP_RECV. So is
     * any extended frame other than an online request (mt 201) received in discovery mode.
     */
    class RecvDataThread extends Thread {
        @Override
        public void run() {
            XLog.d("DDS: RecvDataThread START");

            SendMessage msg;
            DdpMessage ddpMessage;
            DeviceBean dev;
            P2P.DeviceOnlineRequest onlineRequest;

            // Formats lastOnline as the showTime text; each thread has its own formatter because
            // SimpleDateFormat keeps internal state.
            SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss");

            while (!interrupted()) {
                long now = System.currentTimeMillis();
                msg = recvList.poll();
                if (msg == null) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception ex) {
                        interrupt();
                    }
                    continue;

                }else{
                    byte[] data=msg.data;
                    // The first byte read as 0–255 picks the path: below 0xF0 the datagram is
                    // plain data, so a first byte of 0x10 goes straight out as UDP_RECV.
                    int t=data[0] & 0xFF;
                    if(t<0xF0){  //通讯数据
                        XApp.sendEvent(EventDispatcherEnum.UDP_RECV,new SendMessage(msg.ip,msg.port,data));
                        continue;
                    }

                    ddpMessage = DdpPacket.decode(data);

                    if (ddpMessage == null || !ddpMessage.isExt) {
                        XApp.sendEvent(EventDispatcherEnum.UDP_RECV,new SendMessage(msg.ip,msg.port,data));
                        continue;
                    }

                    // Only back-to-back repeats are dropped: sn 5 then 5 drops the second, but 5,
                    // 6, 5 keeps all three. The check runs in both modes and before any frame is
                    // forwarded.
                    if (lastMessageId > 0 && ddpMessage.extHeader.sn == lastMessageId) continue;
                    lastMessageId = ddpMessage.extHeader.sn;

                    //只有在以Discover方式启动时, 才处理设备上线请求
                    if(RunningMode==ModeDeviceDicovery && ddpMessage.mt == 201) {
                        onlineRequest = null;
                        try {
                            // If parsing throws, onlineRequest stays null and the frame is dropped
                            // with no event.
                            onlineRequest = P2P.DeviceOnlineRequest.parseFrom(ddpMessage.playload);
                        } catch (Exception ex) {
                        }
                        if (onlineRequest == null) {
                            continue;
                        }

                        dev=new DeviceBean();
                        dev.deviceId=onlineRequest.getId();
                        dev.gip = onlineRequest.getGip();
                        dev.ip = onlineRequest.getIp();
                        // The arrival time in local clock, which checkDevice later compares with
                        // its cut-offs.
                        dev.lastOnline = System.currentTimeMillis();
                        dev.mac = onlineRequest.getMac();
                        dev.vkey = onlineRequest.getVkey();
                        dev.port = onlineRequest.getPort();
                        dev.type =onlineRequest.getType();
                        dev.fwtag = onlineRequest.getFwtag();
                        dev.showTime = sf.format(new Date(dev.lastOnline));
                        String s=onlineRequest.getName();
                        dev.name = (s == null || s.length() == 0) ? dev.deviceId + "-" + dev.ip : s + "(" + dev.deviceId + ") -" + dev.ip;

                        onDeviceOnlineRequest(dev);

                    }else{
                        XApp.sendEvent(EventDispatcherEnum.UDP_RECV,new SendMessage(msg.ip,msg.port,data));
                    }

                }

            }

            XLog.d("DDS: RecvDataThread STOP");
        }
    }

    /**
     * Drives checkDevice once a second while discovery mode runs.
     */
    class CheckDeviceThread extends Thread {
        @Override
        public void run() {
            XLog.d("DDS: CheckDeviceThread START");
            while (!interrupted()) {
                checkDevice();
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    // Re-raises the interrupt cleared by sleep so the loop ends.
                    interrupt();
                }
            }
            XLog.d("DDS: CheckDeviceThread STOP");
        }
    }

}
