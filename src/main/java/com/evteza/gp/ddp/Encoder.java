/*
 * Declares an empty public class with no fields or methods.
 */
package com.evteza.gp.ddp;

public class Encoder {
}
