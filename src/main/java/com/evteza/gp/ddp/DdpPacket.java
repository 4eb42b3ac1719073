/*
 * Converts between raw DDP datagrams and DdpMessage objects. A first byte whose high nibble is 0xf
 * marks a 20-byte extended header, anything lower a 10-byte basic header. decode picks the layout
 * from that byte and copies everything after the header as payload, while encode writes the header
 * bytes followed by the payload. Multi-byte fields are big-endian.
 */
package com.evteza.gp.ddp;

/**
 * DDP数据包类 :
 * 1.可以将一个byte数组解码为一个DdpMessage.
 * 2.可以将一个DdpMessage编码为一个byte数组
 */
public class DdpPacket {

    public static boolean isExtPacket(byte[] data){
        int d = data[0]&0xf0;
        return (d == 0xf0);
    }

    public static int byte2int(byte []data,int pos){
        // Big-endian 16-bit read: bytes 0x01, 0x2C give 256 + 44 = 300; the 0xff masks stop sign
        // extension of bytes above 0x7f.
        int dat = ((data[pos]&0xff)<<8 | (data[pos+1] & 0xff));
        return dat;
    }
    public static int byte4int(byte []data,int pos){
        int dat = ((data[pos]&0xff)<<24 | (data[pos+1] & 0xff)<<16 |
                (data[pos+2]&0xff)<<8 | (data[pos+3] & 0xff));
        return dat;
    }

    public static Header getHeader(byte[] data){
        // Basic layout: flag, sn, datatype and target at bytes 0 to 3, a 4-byte offset at 4 and a
        // 2-byte psize at 8.
        if(data.length<10)
            return null;
        //如果标志位是扩展包，则不能成为基本包
        if((data[0]&0xff) >= 0xf0)
            return null;

        Header header = new Header();
        header.flag = data[0];
        header.sn = data[1];
        header.datatype = data[2];
        header.target = data[3];
        header.offset = byte4int(data,4);
        header.psize = byte2int(data,8);

        return header;
    }

    public static ExtHeader getExtHeader(byte[] data){
        if(data.length<20)
            return null;
        //如果flag标志位 < 0xf0,则不是扩展包
        if((data[0]&0xff) < 0xf0)
            return null;

        ExtHeader header = new ExtHeader();
        header.flag = 0xf0;
        // The low nibble of byte 0 carries the version, while the stored flag is always 0xf0.
        header.version = data[0] & 0x0f;
        header.from = data[1];
        // Extended layout after byte 1: sn at 2, length at 4, mt at 6, a 4-byte cid at 8, osn at
        // 12, rcode at 14, ts at 15, checksum at 16 and 17.
        header.sn = byte2int(data,2);
        header.length = byte2int(data,4);
        header.mt = byte2int(data,6);
        header.cid = byte4int(data,8);
        header.osn = byte2int(data,12);
        header.rcode = data[14];
        header.ts = data[15];

        header.csum[0] = data[16];
        header.csum[1] = data[17];

        return header;
    }

    public static DdpMessage decode(byte[] buff){
        if(buff.length<10)
            return null;

        DdpMessage msg = new DdpMessage();
        if(isExtPacket(buff)){
            // An extended packet shorter than 20 bytes yields null instead of a message.
            if(buff.length<20) return null;

            msg.isExt = true;
            msg.extHeader = getExtHeader(buff);
            msg.mt = msg.extHeader.mt;
        }
        else{
            msg.isExt = false;
            msg.header = getHeader(buff);
        }

        if(msg.isExt){
            msg.playload = new byte[buff.length-20];
            System.arraycopy(buff,20,msg.playload,0,buff.length-20);
        }
        else{
            msg.playload = new byte[buff.length-10];
            System.arraycopy(buff,10,msg.playload,0,buff.length-10);
        }

        return msg;
    }

    public static byte[] encode(DdpMessage msg){
        int hlen=0;
        if(msg.isExt)
            hlen = 20;
        else
            hlen = 10;

        int plen=0;
        if(msg.playload == null)
            plen = 0;
        else
            plen = msg.playload.length;

        byte []buff = new byte[hlen + plen];

        // The header object for the chosen layout must be set; only its first 10 or 20 bytes are
        // copied.
        if(msg.isExt)
            System.arraycopy(msg.extHeader.getBytes(),0,buff,0,20);
        else
            System.arraycopy(msg.header.getBytes(),0,buff,0,10);

        if(plen>0){
            System.arraycopy(msg.playload,0,buff,hlen,plen);
        }

        return buff;
    }
}
