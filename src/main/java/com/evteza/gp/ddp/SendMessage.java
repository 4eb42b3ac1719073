package com.evteza.gp.ddp;

/** A datagram's payload with the address it came from or goes to. */
public class SendMessage {
    public String ip;
    public int port;
    public byte[] data;

    public SendMessage(String ip, int port, byte[] data) {
        this.ip = ip;
        this.port = port;
        this.data = data;
    }
}
