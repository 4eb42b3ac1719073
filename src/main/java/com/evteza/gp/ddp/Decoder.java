/*
 * Holds two package-private int fields, sn and flag, with no methods of its own.
 */
package com.evteza.gp.ddp;

public class Decoder {
    int sn;
    int flag;
}
