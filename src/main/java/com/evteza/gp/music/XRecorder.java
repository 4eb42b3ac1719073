/*
 * Records microphone audio as 8-bit PCM at 44100 Hz on a background thread. It hands each buffer
 * to a callback, runs the bytes through an FFT helper for logging, and appends them to a
 * timestamped file in the app's external files directory. startRecord sets up the recorder and
 * callback that the worker thread reads. The thread stops and releases the recorder when it ends,
 * and clears the field. A private helper attaches a visualizer to a player identified by an int
 * and gives it the same callback.
 */
package com.evteza.gp.music;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.util.Log;

import com.evteza.gp.XApp;
import com.evteza.gp.music.fftlib.ByteUtils;
import com.evteza.gp.music.fftlib.FftFactory;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class XRecorder {
    /**
     * Set by startRecord from getMinBufferSize, and used by the worker thread as its read buffer
     * length, so it must be set before the thread starts.
     */
    private int bufferSize=0;
    private AudioRecord mAudioRecord;
    private XMediaPlayer.XVisualizer visualizer;
    private XCallback callback;

    private static final int SAMPLE_RATE = 44100; //采样率

    public void startRecord(XCallback callback) {
        //根据采样率, 采样精度, 声道来得到 frame 的大小
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,//44100
                AudioFormat.CHANNEL_IN_DEFAULT, //默认声道
                AudioFormat.ENCODING_PCM_8BIT);

        //实例化AudioRecord
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_DEFAULT,
                AudioFormat.ENCODING_PCM_8BIT, bufferSize);

        mAudioRecord.startRecording(); //开始录音
        // Assigned before the thread starts, so the first read already reaches this callback.
        this.callback=callback;
        new AudioRecordThread().start(); //开启线程
    }

    /** Ends the recording: the thread leaves its loop, closes the file and releases the recorder. */
    public void stopRecord() {
        if (mAudioRecord != null) mAudioRecord.stop();
    }

    private class AudioRecordThread extends Thread {
        @Override
        public void run() {
            // One array is reused for every read, so a receiver that keeps it sees it overwritten
            // by the next read.
            byte[] buffer = new byte[bufferSize];//存放录制音频数据的数组
            // The file name is the current time in milliseconds, so each recording gets its own
            // file.
            File file = new File(XApp.self().getExternalFilesDir(null).getAbsolutePath() + "/" + System.currentTimeMillis() + ".mp3");

            DataOutputStream dos=null;
            try {
                file.createNewFile();
                dos = new DataOutputStream(new FileOutputStream(file));
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // One FFT helper is created per recording and reused for every chunk.
            FftFactory fftFactory= new FftFactory(FftFactory.Level.Original);

            try {
                // The loop ends once stopRecord takes the recorder out of the recording state, or a
                // read throws.
                while (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) { //录制音频
                    int read = mAudioRecord.read(buffer, 0, buffer.length); // 读取录音数据到 buffer
                    Log.w("PCM_REC", ">>>>" + read);

                    if (read > 0) {
                        Log.w("PCM_REC", ">>>>" + read);

                        if (callback != null) {
                            // The whole buffer goes out without the read count, so when read is
                            // less than bufferSize the tail still holds bytes from an earlier
                            // read.
                            callback.onPCM(buffer, SAMPLE_RATE);
                        }

                        // Only the first read bytes are transformed.
                        byte[] waveData = fftFactory.makeFftData(buffer, read);
                        fftFactory.fft2Wave(waveData, SAMPLE_RATE, waveData.length);  //转换为振幅值Amplitude

                        Log.w("FFT_REC", ">>>>" + SAMPLE_RATE + ":" + fftFactory.frequencyEach
                                + ">>>" + ByteUtils.ia2String(fftFactory.WaveHeight, fftFactory.WaveHeight.length)
                        );

                        // Only the read bytes are written, so the file holds the raw PCM stream.
                        dos.write(buffer, 0, read);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The stop is repeated here so that a loop left by an exception also stops the
                // recorder.
                mAudioRecord.stop();
                mAudioRecord.release(); //释放资源
                // Clearing the field makes a later stopRecord a no-op through its null check.
                mAudioRecord = null;
            }
        }
    }

    private void setVisualizer(int mediaPlayerHashCode) {
        try {
            visualizer = new XMediaPlayer.XVisualizer(mediaPlayerHashCode);
            // Visualizer only accepts a new capture size while disabled.
            visualizer.setEnabled(false);
            // getCaptureSizeRange returns min and max, and index 1 picks the largest size.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
            // Half the maximum rate, with both waveform and FFT capture on, delivered to the
            // visualizer itself as listener.
            visualizer.setDataCaptureListener(visualizer, Visualizer.getMaxCaptureRate() / 2, true, true);
            visualizer.setEnabled(true);
            visualizer.Tag = "REC";
            visualizer.callback = this.callback;
        } catch (Throwable t) {
            t.printStackTrace();
            Log.w("Test", "XVisualizer>>" + t.toString());
        }
    }

}
