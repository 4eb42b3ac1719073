/*
 * Extends MediaPlayer so that it acts as its own prepare, completion and error listener and relays
 * events to a single XCallback. initMedia sets the source and prepares asynchronously. onPrepared
 * starts playback, reports the duration and, 100 ms later on the main thread, attaches an
 * XVisualizer to the audio session. capSize and stoped are static, so the latest initMedia call
 * sets them for every instance.
 */
package com.evteza.gp.music;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.util.Log;

import com.evteza.gp.XLog;

import java.io.IOException;

public class XMediaPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{
    private XCallback callback;
    private XVisualizer visualizer;

    public static String tag="NATIVE_PLAYER";

    /**
     * The visualizer is disabled, unhooked and released before the native release, so no capture
     * callback reaches the callback afterwards.
     */
    @Override
    public void release() {
        if(visualizer!=null){
            visualizer.setEnabled(false);
            visualizer.callback=null;
            visualizer.release();
            visualizer=null;
        }

        if(callback!=null){
            callback=null;
        }

        super.release();
    }

    public static int capSize=64;
    public static boolean stoped=true;

    XMediaPlayer player=null;

    /**
     * cap becomes the capture bin count. With a null url only the listeners are set, and no
     * preparation starts.
     */
    public void initMedia(String url,int cap) {
        capSize=cap;
        stoped=true;
        this.setOnErrorListener(this);
        this.setOnPreparedListener(this);
        this.setOnCompletionListener(this);
        player=this;
        if (url==null) {
            XLog.d(tag, "GET REMOTE MP3 FAILED");
            return;
        }
        XLog.d(tag, "initMedia"+url);
        try {
            this.setDataSource(url);
            // Returns at once, and onPrepared or onError fires later. An IOException from
            // setDataSource is only logged and leaves the player unprepared.
            this.prepareAsync();
        } catch (IOException e) {
            XLog.d(tag, "READ DS FAILED:" + e.getMessage());
            e.printStackTrace();
        }
    }
    public void setCallback(XCallback callback){
        this.callback=callback;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
            XLog.d(tag,"onPrepared");
            this.start();
            stoped=false;
            if(callback!=null){
                int dur=mp.getDuration();
                callback.onStart(dur);
            }
            final XMediaPlayer self=this;
            // Visualizer setup is deferred by 100 ms and runs on the main thread, after playback
            // has begun.
            HandlerUtils.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    self.setVisualizer();
                }
            }, 100);
    }

    private void setVisualizer(){
        try {
            visualizer = new XVisualizer(getAudioSessionId());
            visualizer.setEnabled(false);
            // The capture size is twice the bin count, so 64 bins give 128 bytes. Visualizer
            // accepts only powers of two within its supported range; a rejected value throws into
            // the catch below, and no captures reach the callback.
            visualizer.setCaptureSize(capSize * 2);
            visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);//正则化处理
            int maxRate = Visualizer.getMaxCaptureRate();
            // Captures at half the maximum rate and delivers both waveform and FFT data to the
            // XVisualizer itself.
            visualizer.setDataCaptureListener(visualizer, maxRate / 2, true, true);
            visualizer.setEnabled(true);
            visualizer.Tag = "Player";
            visualizer.callback=callback;
            visualizer.player=this;
        } catch (Throwable e) {
            e.printStackTrace();
            Log.w("Test", "XVisualizer>>" + e.toString());
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stoped=true;
        XLog.d(tag,"onCompletion");
        if(callback!=null){
            callback.onEnd();
        }
    }
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stoped=true;
        return false;
    }

    public static class XVisualizer extends Visualizer  implements Visualizer.OnDataCaptureListener {
        public XCallback callback;
        public XMediaPlayer player;
        public String Tag="NATIVE_PLAYER";
        public XVisualizer(int audioSession)
                throws UnsupportedOperationException, RuntimeException {
            super(audioSession);
        }
        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int i) {
            if(callback!=null){
                callback.onPCM(bytes,i);
            }
        }

        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int i) {
            // Turns capSize*2 FFT bytes into capSize+1 magnitudes. Slot 0 takes |bytes[1]|, and
            // each pair from index 2 onward becomes sqrt(re²+im²). With capSize 64, the pairs at
            // 2..126 fill slots 1..63 and slot 64 stays 0. The byte cast keeps only the low 8
            // bits, so a magnitude above 127 comes out negative.
            byte[] _bytes =new byte[capSize +1];
            _bytes[0] = (byte) Math.abs(bytes[1]);
            for (int m = 2, n = 1; m < capSize *2;) {
                _bytes[n] = (byte) Math.hypot(bytes[m], bytes[m + 1]); //回傳 sqrt(a^2 + b^2)。
                m += 2;
                n++;
                _bytes[n] = (byte) Math.abs(_bytes[n]);
            }
            if(callback!=null)callback.onFFT(_bytes,i);
        }
    }
}
