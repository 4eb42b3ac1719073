/*
 * Decoded DDP message: a basic Header, or an ExtHeader when isExt is true, plus the payload after
 * it; mt is copied from the extended header and stays 0 otherwise.
 */
package com.evteza.gp.ddp;

public class DdpMessage {
    public boolean isExt = false;
    public Header header;
    public ExtHeader extHeader;
    public byte [] playload;
    public int mt;

    @Override
    public String toString() {
        return String.format("LEN:%d, MT:%d,\nHeader:%s,\nExtHeader:%s",
                playload.length,
                mt,
                header==null?"" : header.toString(),
                extHeader == null ? "" : extHeader.toString());
    }
}
