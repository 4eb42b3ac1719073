package com.evteza.gp.ddp;

/**
 * 10-byte header. As DDP puts them, offset and psize are big-endian: offset 0x01020304 is
 * written 01 02 03 04. flag, sn, datatype and target keep their low 8 bits.
 */
public class Header {
    public int flag;
    public int sn;
    public int datatype;
    public int target;
    public int offset;
    public int psize;

    public byte[] getBytes(){
        byte[] b=new byte[10];
        b[0]=(byte)flag;
        b[1]=(byte)sn;
        b[2]=(byte)datatype;
        b[3]=(byte)target;
        b[4]=(byte)(offset >>24 & 0xFF);
        b[5]=(byte)(offset >>16 & 0xFF);
        b[6]=(byte)(offset >>8 & 0xFF);
        b[7]=(byte)(offset & 0xFF);
        b[8]=(byte)(psize >>8 & 0xFF);
        b[9]=(byte)(psize & 0xFF);

        return b;
    }

    public String toString(){
        return String.format("flag:%d,sn:%d,dt:%d,target:%d,offset:%d,psize:%d",flag,sn,datatype,target,offset,psize);
    }

}
