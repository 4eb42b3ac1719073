/*
 * Plays a track from a content Uri or a URL, or records the microphone, and attaches an Android
 * Visualizer to whichever source is running. Each start method first stops what the earlier one
 * opened (releaseRes, or stopMicroPhone and stopPlayer), so only one recorder or player is held at
 * a time. Once prepared, a track starts along with a visualizer on its audio session. Visualizer
 * callbacks pair the newest waveform with the next FFT before sending them, and calculate turns
 * the stored FFT into a dB spectrum of any chosen length. mPlayer, mRecorder, mVisualizer and the
 * inPlaying and inRecording flags are shared by all of these paths.
 */
package com.evteza.gp.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.AsyncTask;

import com.evteza.gp.XApp;
import com.evteza.gp.XLog;
import com.evteza.gp.event.EventDispatcherEnum;
import com.evteza.gp.manager.Uri2PathUtil;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Plays a local or remote track, or records the microphone, and forwards visualizer captures as
 * event MUSIC_DATA. Each start method releases the previous source first.
 */
public class MusicAgent implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, Visualizer.OnDataCaptureListener {
    Context mContext;
    MediaPlayer mPlayer;
    /**
     * Set true only by onPrepared and onCompletion once the player has started; each start method
     * clears it.
     */
    boolean inPlaying = false;
    boolean inRecording = false;
    /**
     * Records which source the last start method opened; nothing here resets it to NONE.
     */
    MusicMode musicMode = MusicMode.NONE;

    /**
     * Divisor that scales dB values in calculate, so 80 dB maps to 1.0.
     */
    private static final float MAX_DB_VALUE = 80;

    public MusicAgent(Context cx) {
        mContext = cx;
    }

    /**
     * Nulling mPlayer after release makes repeated calls no-ops, which releaseRes and the start
     * methods rely on.
     */
    public void stopPlayer() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }


    public void stopMicroPhone() {
        // Ends AudioRecordTask's loop too.
        inRecording = false;
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
    }


    public void stopVisualizer() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
    }

    /**
     * The visualizer goes first, before the recorder and player whose audio it reads.
     */
    public void releaseRes() {
        XLog.d(tag, "release audio resource");
        stopVisualizer();
        stopMicroPhone();
        stopPlayer();
    }

    public void playLocal(Uri uri) {
        XLog.d(tag, "play local music," + uri);
        releaseRes();
        musicMode = MusicMode.LOCAL;
        inPlaying = false;
        XLog.d(tag, "play local" + uri.toString());
        // Uri2PathUtil turns the content Uri into a file path, since setDataSource is given a
        // String here.
        String path = Uri2PathUtil.getRealPathFromUri(mContext, uri);
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(path);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnPreparedListener(this);
            // Preparation is asynchronous, so listeners must be set before this call; playback
            // begins in onPrepared. If any step throws, the error is only logged and mPlayer stays
            // allocated but never starts.
            mPlayer.prepareAsync();
        } catch (Exception ex) {
            XLog.d(tag, ex.getMessage());
        }
    }

    public void playRemote(String url) {
        XLog.d(tag, "play remote music," + url);
        releaseRes();
        musicMode = MusicMode.REMOTE;
        mPlayer = new MediaPlayer();
        inPlaying = false;
        try {
            mPlayer.setDataSource(url);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnPreparedListener(this);
            mPlayer.prepareAsync();
        } catch (Exception ex) {
            XLog.d(tag, ex.getMessage());
        }
    }

    enum MusicMode {NONE, LOCAL, REMOTE, MICROPHONE};

    /**
     * Unlike the play methods, this keeps a running visualizer until startVisualizer replaces it
     * on the worker thread.
     */
    public void startMicroPhone() {
        XLog.d(tag, "STart micro phone");
        stopMicroPhone();
        stopPlayer();
        if (musicMode == MusicMode.MICROPHONE && inRecording) {
            return;
        }
        if (mPlayer != null && inPlaying) {
            mPlayer.stop();
            if (mVisualizer != null)
                mVisualizer.setEnabled(false);
        }
        inPlaying = false;
        musicMode = MusicMode.MICROPHONE;
        inRecording = true;

        // The recorder is built and started off the calling thread. Audio session 0 attaches the
        // visualizer to the global output mix, not to the recorder itself.
        new Thread() {
            @Override
            public void run() {
                mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
                        channelInConfig, audioEncoding, 1024);
                startVisualizer(0);
                mRecorder.startRecording();
            }
        }.start();
    }

    String tag = "MUSIC";

    /**
     * Restarts the same track and rebuilds the visualizer, so playback loops until stopPlayer or
     * another start method runs.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        XLog.d(tag, "MUSIC onCompletion");
        startVisualizer(mPlayer.getAudioSessionId());
        mPlayer.start();
        inPlaying = true;
    }

    private Visualizer mVisualizer;

    /**
     * Any earlier visualizer is released first, because each instance holds one audio session.
     * Capture size is the largest the device allows, and the rate is three quarters of the
     * maximum, with both waveform and FFT callbacks on. The setters run while it is disabled,
     * since capture size cannot change on an enabled visualizer.
     */
    public void startVisualizer(int sessionId) {
        XLog.d(tag, "startVisualizer:" + sessionId);
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
        mVisualizer = new Visualizer(sessionId);
        mVisualizer.setEnabled(false);
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        mVisualizer.setDataCaptureListener(this,
                Visualizer.getMaxCaptureRate() * 3 / 4, true, true);
        mVisualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
        mVisualizer.setEnabled(true);
    }

    byte[] lastWaveForm;

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                      int samplingRate) {
        // Held only until the next FFT callback pairs it with its spectrum.
        lastWaveForm = bytes;
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer,
                                 byte[] fft,
                                 int samplingRate) {
        // calculate reads the newest capture.
        mRawFFT = fft;
        if (lastWaveForm != null) {
            // The event payload is a two-element array: waveform first, FFT second.
            XApp.sendEvent(EventDispatcherEnum.MUSIC_DATA, new byte[][]{lastWaveForm, fft});
        }
        // Clearing it makes each waveform go out at most once; an FFT with no fresh waveform is
        // kept but not sent.
        lastWaveForm = null;
    }

    private byte[] mRawFFT = new byte[1024];
    private float[] mLastDbmArray = new float[1024];
    private float[] mDbs = new float[1024];
    private final float DBM_INTERP = 0.75f;

    /**
     * Reads the FFT as interleaved real and imaginary bytes; outLen tracks the capture size, so a
     * 1024-byte FFT gives 511 bins. Output is sampled by nearest lower bin, not averaged: with
     * targetLen 64, out[1] reads bin (int)(511/64) = 7. out must hold at least targetLen values,
     * and results are not clamped, since a magnitude of 10000 gives 80 dB and 1.0, and larger ones
     * exceed 1.
     */
    public void calculate(int targetLen, float[] out) {
        int outLen = mRawFFT.length / 2 - 1;
        if (mDbs == null || mDbs.length != outLen)
            mDbs = new float[outLen];
        for (int k = 0; k < outLen; k++) {
            float rfk = mRawFFT[2 * k];
            float ifk = mRawFFT[2 * k + 1];
            float magnitude = (rfk * rfk + ifk * ifk);
            mDbs[k] = magnitude2Db(magnitude);
        }
        for (int i = 0; i < targetLen; i++) {
            float sum = mDbs[(int) (i * 1.f * outLen / targetLen)];
            out[i] = sum / MAX_DB_VALUE;
        }
    }

    /**
     * magnitude is the sum of squares of two bytes, so it is 0 or at least 1; 0 returns 0 rather
     * than negative infinity, so no bin falls below 0 dB.
     */
    private static float magnitude2Db(float magnitude) {
        if (magnitude == 0) {
            return 0.f;
        }
        return (float) (20.0 * Math.log10(magnitude));
    }

    /**
     * Called on the player's listener after prepareAsync succeeds; the visualizer needs the
     * session id, which is why it is created here and not in the play methods.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        XLog.d(tag, "MUSIC onPrepared:");
        startVisualizer(mPlayer.getAudioSessionId());
        mPlayer.start();
        inPlaying = true;
    }

    private AudioRecord mRecorder;
    /**
     * Capture settings for the microphone: 11025 Hz, mono, 8-bit PCM.
     */
    private int frequency = 11025;
    private int channelInConfig = AudioFormat.CHANNEL_IN_MONO;
    @SuppressWarnings("unused")
    private int channelOutConfig = AudioFormat.CHANNEL_OUT_MONO;
    private int audioEncoding = AudioFormat.ENCODING_PCM_8BIT;
    private byte[] bufferIn = null;
    private Queue<byte[]> bufferQueue = null;

    private byte[] wave2FFT(byte[] data) {
        return null;
    }

    /**
     * 录音并发送音频数据
     */
    @SuppressLint("StaticFieldLeak")
    public class AudioRecordTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Runs before the background loop, so inRecording is already true when doInBackground
         * tests it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // 声音，采样率，为单声道，音频格式
            mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelInConfig,
                    audioEncoding, 1024);
            bufferQueue = new LinkedList<byte[]>();
            bufferIn = new byte[1024];
            if (mRecorder != null) {
                mRecorder.startRecording();
                inRecording = true;
            }

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            XLog.d(tag, "doInBackground");
            // Loops until stopMicroPhone clears inRecording. The same bufferIn array is sent each
            // time and is overwritten by the next read.
            while (inRecording) {
                // 不断从硬件读取数据
                mRecorder.read(bufferIn, 0, bufferIn.length);
                XApp.sendEvent(EventDispatcherEnum.MUSIC_DATA, new byte[][]{bufferIn, wave2FFT(bufferIn)});
            }
            XLog.d(tag, "doInBackground END");
            return null;
        }

        /**
         * doInBackground never calls publishProgress, so this only defers to the base class.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}
