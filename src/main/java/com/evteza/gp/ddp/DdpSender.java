/*
 * Process-wide singleton that encodes a DdpMessage with DdpPacket.encode and sends it as one UDP
 * datagram to the device's ip and port. initSocket must run before sendMessage, since the send
 * uses the socket it creates; any failure is printed, not thrown.
 */
package com.evteza.gp.ddp;

import com.evteza.gp.beans.DeviceBean;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class DdpSender {
    static DdpSender sender = new DdpSender();
    DatagramSocket socket;

    public static DdpSender getSender(){
        return sender;
    }

    private DdpSender(){}

    void initSocket(){
        try {
            socket = new DatagramSocket(); //发送过程不需要指定端口，由系统指定
        } catch (Exception e) {
            e.printStackTrace();
            socket = null;
        }
    }

    public void sendMessage(DeviceBean device,DdpMessage msg){
        byte [] bytes = DdpPacket.encode(msg);
        if(bytes == null) return;

        try {
            DatagramPacket udpPack = new DatagramPacket(bytes, bytes.length,
                    InetAddress.getByName(device.ip), device.port);
            socket.send(udpPack);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
