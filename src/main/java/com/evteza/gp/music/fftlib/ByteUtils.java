/*
 * Formats an int array as comma-separated text. The output stops at len or at the array's end, so
 * ({1,2,3}, 2) gives "1,2".
 */
package com.evteza.gp.music.fftlib;

public class ByteUtils {

    /** The first len values, joined with commas. */
    public static String ia2String(int[] values, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
