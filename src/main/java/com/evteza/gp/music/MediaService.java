/*
 * The service becomes a listener in onStartCommand, and handleUIEvent then switches on each
 * message code. MUSIC_START downloads the URL on a worker thread and posts MUSIC_FILE_READY, which
 * passes the local path to the player's initMedia. The player calls back onStart, which sets
 * musicState to playing, and its visualizer feeds onPCM and onFFT. The player, musicState, the
 * show mode and the update-mode flag are static, so every instance and every static caller shares
 * them.
 */
package com.evteza.gp.music;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.bluetooth.BleUtils;
import com.evteza.gp.ddp.ExtHeader;
import com.evteza.gp.ddp.P2P;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.event.UIEventListener;

/**
 * Plays one song at a time, driven by app event codes. It turns visualizer captures into 130-byte
 * frames sent as event BLE_BUFF_SEND.
 */
public class MediaService extends Service implements UIEventListener,XCallback {

    public static final String TAG="MediaService";
    public static final int MUSIC_STATE_NONE=0;
    public static final int MUSIC_STATE_PLAYING=1;
    public static final int MUSIC_STATE_PAUSED=2;
    public static final int MUSIC_STATE_STOPED=3;

    /**
     * Written into byte 1 of every frame. It is set by MUSIC_START's arg2 or by setMusicShowMode.
     */
    public static int mMusicShowMode=0;
    /**
     * While true, onFFT sends nothing. setMusicShowMode sets it, and it is cleared about one
     * second after the last such call.
     */
    static volatile boolean inUpdateMode=false;
    /** Counts mode sends; only the timer of the latest one ends the update mode. */
    static volatile int modeSends=0;
    private boolean inService=false;
    /**
     * Holds one of the MUSIC_STATE_* values. onFFT sends frames only in PLAYING, and MUSIC_PLAY
     * resumes only from PAUSED.
     */
    public static int musicState=MUSIC_STATE_NONE;
    private static XMediaPlayer mediaPlayer=null;
    /**
     * Bin count handed to initMedia and used as the copy limit in onPCM and onFFT. It must stay at
     * or below 1024 to fit the copy buffers.
     */
    public int mFftSize=64;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        XLog.d(TAG,"===== onBind:");
        return null;
    }

    /**
     * Latest FFT magnitudes and waveform samples, kept between captures. Each capture refreshes
     * only the first mFftSize bytes.
     */
    public byte[] mMusicFFT=new byte[1024];
    public byte[] mMusicDomain=new byte[1024];
    @Override
    public void onCreate() {
        XLog.d(TAG,"===== onCreate:");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent,  int flags,  int startId) {
        XLog.d(TAG,"===== onStartCommand:");
        // Runs on every start command, so a repeated start also discards any current player and
        // resets the state to NONE.
        initListener();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        XLog.d(TAG,"===== onDestroy:");
        stopService();
        super.onDestroy();
    }


    public   void initListener(){
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_START,this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_STOP,this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_PAUSE,this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_PLAY,this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_INFO,this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_FILE_READY,this);

        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_FORGROUND,this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.UI_EVENT_BACKGROUND,this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_MUTE,this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_SEEK,this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.MUSIC_LOCAL_FILE,this);
        XApp.self().getEventController().addUIEventListener(EventDispatcherEnum.BLE_SERVICE_STOP,this);

        if(mediaPlayer!=null){
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer=null;
        }
        musicState=MUSIC_STATE_NONE;
        // The new player has no data source; playback begins only after MUSIC_START or
        // MUSIC_LOCAL_FILE.
        mediaPlayer=new XMediaPlayer();
        mediaPlayer.setCallback(this);
    }

    public void startService(){
        XLog.d(TAG,"START SERVICE:"+inService);
        inService=true;
        XLog.d(TAG,"SERVICE STATED");
    }

    /**
     * Called from onDestroy. It releases the player and unregisters every code that initListener
     * registered.
     */
    public void stopService() {
        XLog.d(TAG," STOP SERVICE");
        if(mediaPlayer!=null){
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        mediaPlayer=null;
        musicState=MUSIC_STATE_NONE;
        inService=false;
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_START,this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_STOP,this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_PAUSE,this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_PLAY,this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_INFO,this);

        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_FORGROUND,this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.UI_EVENT_BACKGROUND,this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_FILE_READY,this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_MUTE,this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_SEEK,this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.MUSIC_LOCAL_FILE,this);
        XApp.self().getEventController().removeUIEventListener(EventDispatcherEnum.BLE_SERVICE_STOP,this);
    }
    /**
     * Frame sequence number written into byte 2. Because it is a byte, it wraps from 127 to -128.
     */
    byte sn=0;

    /**
     * Song for the current player. onStart fills in its duration and posts it with MUSIC_ONSTART.
     */
    Song lastSong=null;

    /**
     * Wall-clock time in ms of the last frame sent; onFFT uses it as a throttle.
     */
    long lastMusicTime=0;
    @Override
    public void handleUIEvent(Message msg) {
        XLog.d(TAG,"RECV MSG:"+msg.what);
        XMediaPlayer mp;
        int val;
        switch (msg.what){
            case EventDispatcherEnum.MUSIC_MUTE:
                if(mediaPlayer==null || !mediaPlayer.isPlaying()){return;}
                // arg1 of 1 mutes. Any other value sets both channels to half volume rather than
                // to a saved level.
                boolean isMute=msg.arg1==1;
                XLog.d(TAG,"MUSIC_MUTE:"+isMute);
                if(isMute){
                    mediaPlayer.setVolume(0f,0f);
                }else {
                    mediaPlayer.setVolume(0.5f,0.5f);
                }
                break;
            case EventDispatcherEnum.MUSIC_SEEK:
                mp=mediaPlayer;
                // arg1 is the seekTo target in milliseconds. It is ignored unless the player is
                // playing.
                val=msg.arg1;
                if(mp!=null && mp.isPlaying()){
                    mp.seekTo(val);
                }
                break;
            case EventDispatcherEnum.MUSIC_PAUSE:
                mp=mediaPlayer;
                if(mp!=null &&  mp.isPlaying()){
                    mp.pause();
                    XMediaPlayer.stoped=true;
                    musicState=MUSIC_STATE_PAUSED;
                }
                break;
            case EventDispatcherEnum.MUSIC_PLAY:
                mp=mediaPlayer;
                // Resumes only from PAUSED, so after a stop the song has to be started again with
                // MUSIC_START.
                if(mp!=null && musicState==MUSIC_STATE_PAUSED){
                    mp.start();
                    XMediaPlayer.stoped=false;
                    musicState=MUSIC_STATE_PLAYING;
                }
                break;
            case EventDispatcherEnum.MUSIC_STOP:
                if(mediaPlayer!=null && mediaPlayer.isPlaying()){
                    mediaPlayer.stop();
                    XMediaPlayer.stoped=true;
                }
                // The state becomes STOPED even if nothing was playing, which also halts frame
                // sending in onFFT.
                musicState=MUSIC_STATE_STOPED;
                break;
            case EventDispatcherEnum.BLE_SERVICE_STOP:
                // Releases the player but keeps the listeners registered, so a later MUSIC_START
                // or MUSIC_LOCAL_FILE builds a new player.
                if(mediaPlayer!=null ){
                    if(mediaPlayer.isPlaying()){
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                }
                mediaPlayer=null;
                musicState=MUSIC_STATE_NONE;
                inService=false;
                break;
            case EventDispatcherEnum.MUSIC_LOCAL_FILE:
                mp=mediaPlayer;
                if(mediaPlayer!=null && mp.isPlaying()){
                    mp.stop();
                }
                if(mediaPlayer!=null ){
                    mediaPlayer.release();
                    mediaPlayer=null;
                }

                mediaPlayer=new XMediaPlayer();
                mediaPlayer.reset();
                mediaPlayer.setCallback(this);
                // Local files keep the current show mode and always use 64 bins.
                mFftSize=64;
                musicState=MUSIC_STATE_NONE;
                // msg.obj must be a Song with a path. That path goes straight to MUSIC_FILE_READY
                // without any download.
                lastSong=(Song)msg.obj;

                XLog.d(TAG,"START MUSIC:"+lastSong.path+"，SIZE:"+mFftSize+", MODE:"+mMusicShowMode);
                XApp.sendEvent(EventDispatcherEnum.MUSIC_FILE_READY,lastSong.path);//调用initMedia
                break;
            case EventDispatcherEnum.MUSIC_FILE_READY:
                String from =(String) msg.obj;
                // BLE_SERVICE_STOP may have released the player while the download ran.
                if(mediaPlayer!=null) mediaPlayer.initMedia(from,mFftSize);//开始播放
                break;
            case EventDispatcherEnum.MUSIC_START:
                if(mediaPlayer!=null && mediaPlayer.isPlaying()){
                    mediaPlayer.stop();
                }
                if(mediaPlayer!=null ){
                    mediaPlayer.release();
                    mediaPlayer=null;
                }

                mediaPlayer=new XMediaPlayer();
                mediaPlayer.reset();
                mediaPlayer.setCallback(this);
                // arg1 is the bin count, arg2 is the show mode and obj is the remote URL.
                mFftSize=msg.arg1;
                musicState=MUSIC_STATE_NONE;
                mMusicShowMode=msg.arg2;
                String url=(String)msg.obj;
                // A fresh Song that carries only the path, so that onStart has an object to fill
                // in before MUSIC_ONSTART.
                lastSong=new Song();
                lastSong.path=url;
                lastSong.song="";
                XLog.d(TAG,"START MUSIC:"+url+"，SIZE:"+mFftSize+", MODE:"+mMusicShowMode);

                // download in the background, then hand the local file to the player
                new Thread(){
                    @Override
                    public void run() {
                        // Null means the URL is not .mp3 or the download failed. No MUSIC_FILE_READY is sent
                        // then, and the state stays NONE.
                        String filename=FileIOUtils.getMp3File(url);
                        if(filename!=null){
                            XApp.sendEvent(EventDispatcherEnum.MUSIC_FILE_READY,filename);
                        }
                    }
                }.start();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the mode packet over BLE at once and pauses frames for about one second. For example,
     * calls at 0 ms and 500 ms raise modeSends to 1 and then 2. The first timer sees 1 != 2 and
     * leaves the flag set, and the second timer clears it at about 1500 ms.
     */
    public static void setMusicShowMode(final int p){
        XLog.d(TAG,"into setMusicShowMode");
        inUpdateMode=true;
        final int send=++modeSends;
        mMusicShowMode=p;
        byte[] buf=updateMode(mMusicShowMode);
        BleUtils.getInstance().sendData(buf);
        new Thread(){
            @Override
            public void run() {
                try{
                    Thread.sleep(1000);
                }catch (Exception e){
                }

                if(send==modeSends) inUpdateMode=false;

                XLog.d(TAG,"EXIST updateMusicMode");
            }
        }.start();
    }


    /**
     * Returns 0 when there is no player, when it is not playing or when the call throws, so a
     * paused song also reads 0.
     */
    public static int getPlayPosition(){
        try{
            if(mediaPlayer!=null && mediaPlayer.isPlaying()){
                return mediaPlayer.getCurrentPosition();
            }
        }catch (Exception e){
        }
        return 0;
    }

    @Override
    public void onPCM(byte[] bytes, int length) {
        // Copies at most mFftSize waveform bytes. With 64 bins the capture is 128 bytes, so only
        // its first half is kept.
        System.arraycopy(bytes,0,mMusicDomain,0,(bytes.length>mFftSize?mFftSize:bytes.length));
    }

    @Override
    public void onFFT(byte[] bytes, int length) {
        if(musicState!=MUSIC_STATE_PLAYING) return;  // currently is not playing, just ignore this fft
        if(inUpdateMode) return; //  current in updateMode, hold on all music controlled

        System.arraycopy(bytes,0,mMusicFFT,0,(bytes.length>mFftSize?mFftSize:bytes.length));//copy to flattern bytes 0~1023

        long curTime=System.currentTimeMillis();
        // Sends at most one frame per 100 ms. Captures that arrive in between still refresh
        // mMusicFFT.
        if(curTime-lastMusicTime<=100) return;

        lastMusicTime=curTime;
        // Frame layout: byte 0 is progress and byte 1 is the show mode. Bytes 2 to 65 hold the
        // FFT, with byte 2 replaced by sn, and bytes 66 to 129 hold waveform samples.
        byte[] songData=new byte[128+2];

        if(musicState==MUSIC_STATE_PLAYING){
            // B1 PROGRESS
            byte b1=(byte)(Math.round((float)mediaPlayer.getCurrentPosition()/mediaPlayer.getDuration()*256f)%256);
            songData[0]=b1;
        }else {
            songData[0]=1;
        }
        songData[1]=(byte)mMusicShowMode;
        System.arraycopy(mMusicFFT, 0, songData, 2,64);

        for(int j=0;j<64;j++){
            // Samples the waveform with a stride of mFftSize/64. With 128 bins that gives indices
            // 0, 2, …, 126; below 64 bins the stride is 0, so all 64 bytes repeat sample 0.
            songData[66+j]=mMusicDomain[j*(mFftSize/64)];
        }
        songData[2]=sn;
        sn++;

        XApp.sendEvent(EventDispatcherEnum.BLE_BUFF_SEND,16,0,songData);
    }

    /**
     * Builds the BLE mode packet: a protobuf SimpleMessage with I1 set to 9 and I2 set to the
     * mode, behind a fixed ExtHeader. Only the first 20 bytes of header.getBytes() are copied, so
     * that array must hold at least 20.
     */
    public static byte[] updateMode(int p){

        P2P.SimpleMessage.Builder b = P2P.SimpleMessage.newBuilder();
        b.setI1(9);
        b.setI2(p);

        byte[] data=b.build().toByteArray();
        ExtHeader header=new ExtHeader();
        header.flag=0xf0;
        header.mt=9701;
        header.from=4;
        header.osn=1;
        header.rcode=0;
        header.sn=0;

        byte[] arr=header.getBytes();

        // 20-byte header followed by the message body
        byte[] bb=new byte[20+data.length];
        System.arraycopy(arr,0,bb,0,20);
        System.arraycopy(data,0,bb,20,data.length);
        return bb;
    }


    @Override
    public void onEnd() {
        XLog.d(TAG,"ON END");
        musicState=MUSIC_STATE_STOPED;
        XApp.sendEvent(EventDispatcherEnum.MUSIC_ONEND);
    }
    @Override
    public void onStart(int duration) {
        XLog.d(TAG,"ON START");
        musicState=MUSIC_STATE_PLAYING;
        lastSong.duration=duration;
        XApp.sendEvent(EventDispatcherEnum.MUSIC_ONSTART,lastSong);
    }
}
