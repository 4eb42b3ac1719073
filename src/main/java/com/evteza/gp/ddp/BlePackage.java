/*
 * Reassembles one BLE message split into pn sub-packets: init sizes the slot array, addSub strips
 * each part's 4-byte head into its slot, and getDdpBuff joins the slots in order once part 0 has
 * come in.
 */
package com.evteza.gp.ddp;

/*
        BLE分包数据的缓存与合并，
        每个子包前4个字节为包头，其余为数据
*/


public class BlePackage {
    //消息序列号
    public int msn;
    //分包数量
    public int pn;
    //分包序列号
    public int psn=-1;
    //总包大小
    public int totalLen=0;
    //数据
    public byte [][] datas;
    //标志位
    public int flag=0;
    //对方mtu大小
    public int mtu=0;

    //如果收到新的多包sn，重新初始化
    public void init(int msn,int pn,int mtu){
        // Resets all per-message state, so parts from an earlier msn are discarded.
        this.msn=msn;
        this.pn=pn;
        this.mtu = mtu;
        datas=new byte[pn][];
        totalLen=0;
        flag=0xff;
        psn=-1;
        this.mtu=mtu;
    }

    @Override
    public String toString() {
        return String.format("msn=%d,pn=%d,psn=%d,totalLen=%d",msn,pn,psn,totalLen);
    }

    //释放内存
    public void release(){
        datas=null;
        psn=-1;
    }

    //增加一个子包
    public void addSub(int psn,byte [] wxpacket){

        // Sequence numbers count down: with pn=3, psn 2 lands in slot 0 and psn 0 in slot 2, so
        // slot order is message order whatever the arrival order.
        int idx = pn - psn - 1;//索引位置，允许乱序抵达
        if(idx <0) return;
        if(idx >=pn) return;

        int len = wxpacket.length - 4;
        if(len < 1) return;

        this.psn = psn;
        // A repeated psn overwrites its slot, so its old length leaves totalLen first.
        if(datas[idx] != null) totalLen -= datas[idx].length;
        totalLen += len;
        datas[idx] = new byte[len];
        System.arraycopy(wxpacket,4,datas[idx],0,len);
    }

    /*合并所有子包数据,
    最后收到的子包序号必须为0才可以获取*/
    public byte [] getDdpBuff(){
        if(psn!=0)
            return null;

        if(totalLen<=1)
            return null;

        byte[] buff = new byte[totalLen];
        int pos = 0;
        for(int i=0; i<pn;i++){
            if(datas[i]==null)
                continue;

            int len = datas[i].length;
            if(len == 0)
                continue;

            System.arraycopy(datas[i],0,buff,pos,len);
            pos += len;
        }

        return buff;
    }
}
