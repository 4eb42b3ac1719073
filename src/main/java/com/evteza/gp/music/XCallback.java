/*
 * Receives the player's capture data, its end and its start with duration.
 */
package com.evteza.gp.music;

public interface XCallback {
    void onPCM(byte[] bytes, int length);
    void onFFT(byte[] bytes, int length);
    void onEnd();
    void onStart(int len);
}
