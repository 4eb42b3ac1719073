package com.evteza.gp.utils;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64, padded, without line breaks (the text goes into JavaScript strings).
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text.getBytes(StandardCharsets.US_ASCII));
    }
}
