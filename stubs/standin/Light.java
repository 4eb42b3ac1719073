/*
 * Stand-in for a Wi-Fi light, which isn't here: from 127.0.0.1 it announces itself to the app's
 * DDP port 14040 every 2 s (an extended DDP frame, mt 201, carrying a P2P.DeviceOnlineRequest)
 * and prints each datagram it receives.
 *
 *   java -cp <classes> standin.Light [id] [name] [type] [port]
 */
package standin;

import com.evteza.gp.ddp.DdpMessage;
import com.evteza.gp.ddp.DdpPacket;
import com.evteza.gp.ddp.ExtHeader;
import com.evteza.gp.ddp.P2P;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class Light {

    public static final int APP_PORT = 14040;

    /** The announcement frame: its ip and port are where the light listens. */
    public static byte[] announcement(int sn, String id, String name, String ip, int port, int type) {
        byte[] payload = P2P.DeviceOnlineRequest.newBuilder().setId(id).setName(name).setIp(ip)
                .setPort(port).setType(type).setMac("02:00:00:00:00:01").build().toByteArray();
        DdpMessage msg = new DdpMessage();
        msg.isExt = true;
        msg.extHeader = new ExtHeader();
        msg.extHeader.flag = 0xf0;
        msg.extHeader.sn = sn;
        msg.extHeader.mt = 201;
        msg.extHeader.length = payload.length;
        msg.playload = payload;
        return DdpPacket.encode(msg);
    }

    public static void main(String[] args) throws Exception {
        String id = args.length > 0 ? args[0] : "LIGHT01";
        String name = args.length > 1 ? args[1] : "Desk";
        int type = args.length > 2 ? Integer.parseInt(args[2]) : 1203;
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 14041;
        InetAddress here = InetAddress.getByName("127.0.0.1");
        DatagramSocket socket = new DatagramSocket(port, here);
        Thread receiver = new Thread(() -> {
            byte[] buf = new byte[8192];
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                } catch (Exception e) {
                    return;
                }
                System.out.println("light " + id + " got from " + p.getAddress().getHostAddress() + ":" + p.getPort()
                        + " " + Arrays.toString(Arrays.copyOf(buf, p.getLength())));
            }
        });
        receiver.setDaemon(true);
        receiver.start();
        System.out.println("light " + id + " announcing to 127.0.0.1:" + APP_PORT + " from port " + port);
        for (int sn = 1; ; sn = sn % 65535 + 1) {
            byte[] frame = announcement(sn, id, name, "127.0.0.1", port, type);
            socket.send(new DatagramPacket(frame, frame.length, here, APP_PORT));
            Thread.sleep(2000);
        }
    }
}
