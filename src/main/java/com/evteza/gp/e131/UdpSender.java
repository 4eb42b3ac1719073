/*
 * Drives two senders over one unicast DatagramSocket. The show thread slices a display buffer into
 * universes and sends them to a single configured address. The control thread drains a queue of
 * controller commands and sends each one as signed JSON inside an E131Packet for universe 9900, to
 * the controller's own IP on port 5568. The constructor runs initSocket, which must succeed before
 * startShow, startControl or sendContrlMessage will work. The start methods return 0 when started,
 * 1 when there is no socket and 2 when the thread is already running. The stop methods clear the
 * running flags and interrupt the threads. setNetParam and sendShowBuff feed the show thread
 * through shared fields.
 */
package com.evteza.gp.e131;

import com.alibaba.fastjson.JSONObject;
import com.evteza.gp.XLog;
import com.evteza.gp.utils.MD5;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UdpSender {

    int         univerCount = 0;
    int[]       univerNr = new int[0];
    int[]       bitCounts = new int[0];
    InetAddress address = null;
    DatagramSocket socket = null;
    int         port = 5568;
    int         ctrlUnivseId = 9900;

    byte[]      showBuffer = null;
    boolean     needSend = false;
    boolean     inited = false;
    public boolean     runningCtrl = false;
    public boolean     runningShow = false;

    CtrlSenderThread ctrlSenderThread = null;
    ShowSenderThread showSenderThread = null;

    Queue<ControllerInfo> mCmdQueue = new ConcurrentLinkedQueue<ControllerInfo>();

    public UdpSender(){
        initSocket();
    }

    /**
     * Any open socket is closed before the new one is made. Both threads read the socket field on
     * each send, so they pick up the replacement.
     */
    public void initSocket() {
        XLog.d("========UDP SENDER INITSOCKET");
        // 初始化发布信息用的 socket
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
                socket = null;
            } catch (Exception e) {
            }
        }

        try {
            socket = new DatagramSocket();
            inited = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void stopRunning(){
        stopShow();
        stopCtrl();
    }

    /**
     * Interrupting wakes the thread from its sleep, which breaks its loop. The cleared flag stops
     * the loop at its next check.
     */
    public void stopCtrl(){

        runningCtrl = false;
        if (ctrlSenderThread != null){
            try {
                ctrlSenderThread.interrupt();
            } catch (Exception e){
            }
        }
    }

    /**
     * If the address lookup fails, address stays null and the show thread skips frames until a
     * later call resolves one. The buffer is preset to totalBits*3 zero bytes: counts {170, 170}
     * give 1020 bytes.
     */
    public void setNetParam(String groupUrl, int startUniverse, int[] bitCountArray){

        univerCount = bitCountArray.length;
        univerNr = new int[univerCount];
        bitCounts = new int[univerCount];
        try {
            address = InetAddress.getByName(groupUrl);
        } catch (Exception e){
            address = null;
            e.printStackTrace();
        }

        int totalBits = 0;
        for (int i = 0; i < univerCount; i++) {

            univerNr[i] = startUniverse + i;
            bitCounts[i] = bitCountArray[i];

            totalBits += bitCounts[i];
        }
        showBuffer = new byte[totalBits * 3];
    }

    public void sendShowBuff(byte[] buf){
        // Null frames and frames shorter than 3 bytes are ignored. Otherwise the frame is copied
        // and replaces the pending one.
        if (buf == null || buf.length < 3){
            return;
        }
        showBuffer = new byte[buf.length];
        System.arraycopy(buf, 0, showBuffer, 0, buf.length);
        needSend = true;
    }

    //启动下位控制发送线程
    public int startControl(){
        if (!inited){
            XLog.d("UDPSENDER NOT INITED ");
            return 1;
        }

        if (runningCtrl){
            XLog.d("CTRLSENDER RUNNING...");
            return 2;
        }

        // A thread left from an earlier start is interrupted before it is replaced.
        if (ctrlSenderThread != null){
            try {
                ctrlSenderThread.interrupt();
            } catch (Exception e){
            }
        }
        runningCtrl = true;
        ctrlSenderThread = new CtrlSenderThread();
        ctrlSenderThread.setName("CONTROLSENDER-" + System.currentTimeMillis());
        ctrlSenderThread.start();
        return 0;
    }

    //启动上位显示发送线程
    public int startShow(){
        if (!inited){
            XLog.d("UDPSENDER NOT INITED ");
            return 1;
        }

        if (runningShow){
            XLog.d("CTRLSENDER RUNNING...");
            return 2;
        }


        if (showSenderThread != null){
            try {
                showSenderThread.interrupt();
            } catch (Exception e){
            }
        }

        runningShow = true;

        showSenderThread = new ShowSenderThread();
        showSenderThread.setName("SHOWSENDER-" + System.currentTimeMillis());
        showSenderThread.start();
        return 0;

    }

    public void stopShow(){

        runningShow = false;
        if (showSenderThread != null) {
            try {
                showSenderThread.interrupt();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Holds one queued command. sendCmd copies its fields into the JSON message.
     */
    public class ControllerInfo{
        public String ip;
        public String sn;
        public String vkey;
        public String cmd;
        public Object data;
    }

    /**
     * Only queues the command. It throws "3001" when no socket was made. The message goes out only
     * once startControl has started the control thread.
     */
    public void sendContrlMessage(String ip, String sn, String vkey, String cmd, Object data) throws Exception {
        //消息入队列
        if (!inited){
            throw new Exception("3001");
        }
        ControllerInfo info = new ControllerInfo();
        info.ip = ip;
        info.sn = sn;
        info.vkey = vkey;
        info.cmd = cmd;
        info.data = data;
        mCmdQueue.add(info);
    }


    /**
     * Builds JSON with sn, the upper-cased cmd, dt (the current millisecond time as a string),
     * sign and data. sign is the upper-cased MD5 of dt+sn+vkey: dt "1000", sn "A1" and vkey "k"
     * hash "1000A1k". The UTF-8 bytes become the payload for universe ctrlUnivseId (9900) at index
     * 0, and the packet is sent to the given IP. A failed lookup or send is rethrown as "3002".
     */
    public void sendCmd(ControllerInfo info) throws Exception {

        String ip = info.ip;
        String sn = info.sn;
        String vkey = info.vkey;
        String cmd = info.cmd;
        Object data = info.data;

        JSONObject j = new JSONObject();
        j.put("sn", sn);
        j.put("cmd", cmd.toUpperCase());
        String dt = String.valueOf(System.currentTimeMillis());
        j.put("dt", dt);
        j.put("sign", MD5.toMD5(dt + sn + vkey).toUpperCase());
        j.put("data", data);
        String sendStr = j.toJSONString();

        XLog.d("SEND TO [" + sn +", " + ip + "]:" + sendStr);

        E131Packet e131Packet = new E131Packet();
        byte buff[] = sendStr.getBytes("utf-8");


        byte[] buffer = e131Packet.assembleNewE131Packet(0, ctrlUnivseId, buff);

        try {

            DatagramPacket p = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(ip), port);

            socket.send(p);
            return;

        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("3002");
        }


    }

    class ShowSenderThread extends Thread{


        @Override
        public void run() {
            // The thread sends when a new frame is flagged, or when 200 ms have passed since the
            // last pass. That resends the current buffer periodically even without new frames.
            long timestamp = System.currentTimeMillis();
            while (!isInterrupted() && runningShow){

                long now = System.currentTimeMillis();
                if (!needSend && now - timestamp < 200){
                    try {
                        Thread.sleep(10);
                    } catch (Exception e){
                        // An interrupt during the sleep ends the thread.
                        break;
                    }
                    continue;
                }

                if (!runningShow){
                    return;
                }

                timestamp = now;

                // The flag is left set, so the pending frame goes out once an address exists.
                if (address == null) {
                    continue;
                }

                needSend = false;

                if (showBuffer == null){
                    continue;
                }

                int bitCount = 0;
                for (int i = 0; i < univerCount; i++) {
                    bitCount += bitCounts[i];
                }
                // A frame is sent only when its length exactly equals the sum of bitCounts: counts
                // {510, 510} need a 1020-byte buffer. Any other length is skipped.
                if (bitCount != showBuffer.length){
                    continue;
                }

                E131Packet e131Packet = new E131Packet();

                int offset = 0;

                for (int i = 0; i < univerCount; i++) {

                    byte[] temp = new byte[bitCounts[i]];

                    System.arraycopy(showBuffer, offset, temp, 0, bitCounts[i]);

                    offset += bitCounts[i];

                    byte[] buffer = e131Packet.assembleNewE131Packet(i, univerNr[i], temp);

                    DatagramPacket p = new DatagramPacket(buffer, buffer.length, address, port);

                    try {
                        socket.send(p);
                        Thread.sleep(2);
                    } catch (Exception e) {
                        // A failed send skips to the next universe rather than ending the pass.
                        continue;
                    }
                }
            }
            XLog.d(getName() + ", ENDED....");
        }
    }




    class CtrlSenderThread extends Thread{

        @Override
        public void run() {

            // The static interrupted() check also clears the interrupt status. Either an interrupt
            // or runningCtrl becoming false ends the loop.
            while (!interrupted() && runningCtrl){

                // The poll does not block. An empty queue causes a 100 ms sleep, and commands go
                // out one at a time in queue order.
                ControllerInfo info = mCmdQueue.poll();
                if (info == null){
                    try {
                        Thread.sleep(100);
                    } catch (Exception e){
                        break;
                    }
                    continue;
                }

                try {
                    sendCmd(info);
                } catch (Exception e){
                    // A command that fails to send is dropped, not requeued.
                    e.printStackTrace();
                }
            }
            XLog.d(getName() + ", END...");
        }


    }
}
