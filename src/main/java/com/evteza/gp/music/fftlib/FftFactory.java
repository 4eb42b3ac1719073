package com.evteza.gp.music.fftlib;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * The spectrum of 8-bit PCM, in the byte layout of Android's Visualizer FFT
 * (Re0, Re(n/2), Re1, Im1, Re2, Im2, ...), and the magnitudes it gives.
 */
public class FftFactory {

    public enum Level {
        /** Magnitudes as computed, not scaled. */
        Original
    }

    private final Level level;
    private final FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);

    /** Magnitude of each frequency band, filled by fft2Wave. */
    public int[] WaveHeight = new int[0];
    /** Width in Hz of each band, filled by fft2Wave. */
    public float frequencyEach = 0;

    public FftFactory(Level level) {
        this.level = level;
    }

    /** The spectrum of the first len unsigned 8-bit samples, padded with silence to a power of two. */
    public byte[] makeFftData(byte[] pcm, int len) {
        int n = Integer.highestOneBit(Math.max(2, len - 1)) << 1;
        double[] samples = new double[n];
        for (int i = 0; i < len; i++) {
            samples[i] = (pcm[i] & 0xff) - 128;
        }
        Complex[] spectrum = transformer.transform(samples, TransformType.FORWARD);
        byte[] fft = new byte[n];
        fft[0] = clamp(spectrum[0].getReal() / n);
        fft[1] = clamp(spectrum[n / 2].getReal() / n);
        for (int k = 1; k < n / 2; k++) {
            fft[2 * k] = clamp(spectrum[k].getReal() / n);
            fft[2 * k + 1] = clamp(spectrum[k].getImaginary() / n);
        }
        return fft;
    }

    private static byte clamp(double v) {
        return (byte) Math.max(-128, Math.min(127, Math.round(v)));
    }

    /** Magnitudes of the n/2 bands of an FFT of n bytes taken at sampleRate. */
    public void fft2Wave(byte[] fft, int sampleRate, int n) {
        int[] heights = new int[n / 2];
        heights[0] = Math.abs(fft[0]);
        for (int k = 1; k < n / 2; k++) {
            heights[k] = (int) Math.hypot(fft[2 * k], fft[2 * k + 1]);
        }
        WaveHeight = heights;
        frequencyEach = (float) sampleRate / n;
    }
}
