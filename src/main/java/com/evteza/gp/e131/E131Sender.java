/*
 * Sends a byte frame as a series of multicast packets, one per universe. setNetParam sets the
 * universe numbers, the byte count for each universe and the multicast group for each. send copies
 * a frame and raises a flag. A background thread, started by the constructor, polls that flag
 * every 2 ms, cuts the frame into consecutive slices, wraps each slice with E131Packet and sends
 * it to that universe's group on port 5568. The three share fields without locking. A frame sent
 * before setNetParam has univerCount 0, so nothing goes out.
 */
package com.evteza.gp.e131;

import com.evteza.gp.XLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class E131Sender {

    int         univerCount = 0;
    int[]       univerNr = new int[0];
    int[]       bitCounts = new int[0];
    InetAddress[]       groups = new InetAddress[0];
    MulticastSocket socket = null;
    int         groupPort = 5568;
    byte[]      bmpBuff = null;
    boolean     needSend = false;
    int         iframe = 0;

    public E131Sender(){

        socket = null;
        try {
            socket = new MulticastSocket();
            // A TTL of 1 keeps the multicast packets on the local subnet.
            socket.setTimeToLive(1);
            socket.setSoTimeout(10000);
        } catch (IOException e) {
            e.printStackTrace();
        }

        new Thread(new Runnable() {

            @Override
            public void run() {

                while (true) {

                    if (!needSend){
                        try {
                            Thread.sleep(2);
                        } catch (Exception e){
                        }
                        continue;
                    }
                    // The flag is cleared before the pass, so a send() that arrives mid-pass sets
                    // it again and causes one more pass with the newer buffer.
                    needSend = false;

                    E131Packet e131Packet = new E131Packet();


                    int     offset = 0;

                    // A frame that does not fit the universes (setNetParam mid-pass, or a short
                    // buffer) is dropped; the thread goes on with the next one.
                    try {
                    for (int i = 0; i < univerCount; i++) {

                        // Slices follow each other in the frame: with bitCounts {510, 510}, bytes
                        // 0..509 go to the first universe and 510..1019 to the second.
                        byte[] temp = new byte[bitCounts[i]];

                        System.arraycopy(bmpBuff, offset, temp, 0, bitCounts[i]);

                        offset += bitCounts[i];

                        byte[] buffer = e131Packet.assembleNewE131Packet(i, univerNr[i], temp);

                        DatagramPacket     p = new DatagramPacket(buffer, buffer.length,
                                groups[i], groupPort);

                        try {
                            socket.send(p);

                            // The 2 ms pause spaces out consecutive universe packets.
                            Thread.sleep(2);
                        } catch (Exception e) {
                            e.printStackTrace();
                            XLog.d(e.getMessage());
                        }
                    }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }
        }).start();

    }


    public void setNetParam(int startUniverse, int[] bitCountArray){

        univerCount = bitCountArray.length;
        univerNr = new int[univerCount];
        bitCounts = new int[univerCount];
        groups = new InetAddress[univerCount];
        for (int i = 0; i < univerCount; i++) {

            // Universes are numbered consecutively: startUniverse 5 with three counts gives 5, 6
            // and 7.
            univerNr[i] = startUniverse + i;
            bitCounts[i] = bitCountArray[i];

            String groupe= makeE131GroupUrl(univerNr[i]);

            try {
                // If the lookup fails, the group entry stays null.
                groups[i] = InetAddress.getByName(groupe);
            } catch (Exception e){

            }

        }
    }


    /**
     * The group address is 239.255 followed by the universe's high byte and low byte. Universe 300
     * gives 300>>8 = 1 and 300&0xFF = 44, so 239.255.1.44. The low byte goes through a byte cast
     * and +256 to keep it within 0..255: 200 casts to -56, which becomes 200.
     */
    public String makeE131GroupUrl(int iuniverNr){
        int val = (byte) (iuniverNr & 0xFF);
        if (val <0)
            val += 256;
        return String.format("239.255.%d.%d", Integer.valueOf((byte) (iuniverNr >> 8)), Integer.valueOf(val));
    }


    public void send(byte[] buf){

        // The copy lets the caller reuse its array. A frame the thread has not yet picked up is
        // replaced.
        bmpBuff = new byte[buf.length];
        System.arraycopy(buf, 0, bmpBuff, 0, buf.length);
        needSend = true;
    }



}
