package com.evteza.gp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Waits for the app's threads: runs the main looper's posted work until the condition holds.
 * Each test class runs in a JVM of its own; reset() drops the app's singletons that one test of a
 * class leaves to the next (each test gets a new application).
 */
public class Wait {

    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{Settings.class, com.evteza.gp.event.EventController.class,
                com.evteza.gp.bluetooth.BleUtils.class, com.evteza.gp.bluetooth.BleUtils3.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        java.lang.reflect.Field engines = com.evteza.gp.xprotocol.SingleHolder.class.getDeclaredField("sEngines");
        engines.setAccessible(true);
        ((java.util.Map<?, ?>) engines.get(null)).clear();
    }

    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
