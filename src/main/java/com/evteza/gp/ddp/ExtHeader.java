/*
 * Holds the fields of a 20-byte extended header and packs them into bytes with getBytes; ts gets a
 * random value when an instance is created.
 */
package com.evteza.gp.ddp;

import java.util.Random;

public class ExtHeader {
    static final  int ROLE_DEVICE = 1;
    static final  int ROLE_APP = 2;
    static final  int ROLE_WX = 3;
    static final  int ROLE_GATEWAY = 4;
    static final  int ROLE_PROXY = 5;

    public  int version;
    public  int sn;
    public  int length;
    public  int mt;
    public  int from;
    public  int osn;
    public  int rcode;
    public  int ts;
    public int cid;
    public int flag;

    public ExtHeader(){
        // nextInt(255) yields a value from 0 to 254.
        ts=new Random().nextInt(255);
    }

    /**
     * Copied into bytes 16–19 as they stand; both start as zero bytes.
     */
    public byte[] csum =new byte[2];
    public byte[] zeros =new byte[2];

    /**
     * Multi-byte fields are written big-endian: sn, length, mt and osn keep their low 16 bits, cid
     * all 32, and rcode and ts one byte each. Byte 0 takes version from the low nibble and flag
     * from the high nibble, so version 1 with flag 0x20 gives 0x21.
     */
    public byte[] getBytes(){
        byte[] b=new byte[20];

        b[0]=(byte)((version & 0x0F) | (flag & 0xF0));
        b[1]=4;
        b[2]=(byte)(sn>>8 & 0xFF);
        b[3]=(byte)(sn & 0xFF);
        b[4]=(byte)(length>>8 & 0xFF);
        b[5]=(byte)(length & 0xFF);
        b[6]=(byte)(mt>>8 & 0xFF);
        b[7]=(byte)(mt & 0xFF);

        b[8]=(byte)(cid>>24 & 0xFF);
        b[9]=(byte)(cid>>16 & 0xFF);
        b[10]=(byte)(cid>>8 & 0xFF);
        b[11]=(byte)(cid & 0xFF);

        b[12]=(byte)(osn>>8 & 0xFF);
        b[13]=(byte)(osn & 0xFF);

        b[14]=(byte)(rcode & 0xFF);
        b[15]=(byte)(ts & 0xFF);

        b[16]=csum[0];
        b[17]=csum[1];

        b[18]=zeros[0];
        b[19]=zeros[1];

        return b;
    }

    /**
     * Shows only the routing fields for logging; length, cid, ts and flag are left out.
     */
    public String toString(){
        return String.format("sn:%d,mt:%d,from:%d,osn:%d,rcode:%d",sn,mt,from,osn,rcode);
    }

}
