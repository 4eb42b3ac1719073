/*
 * Registers two listeners on one event id, one of them twice, then checks that a sent event
 * reaches each listener exactly once, that an event with another id reaches neither, and that
 * removing a listener twice leaves the other still subscribed.
 */
package com.evteza.gp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.evteza.gp.event.UIEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    @Test
    public void sentEventReachesEachRegisteredListenerOnceAndNoneAfterRemoval() {
        List<Object> got = new ArrayList<>();
        UIEventListener a = msg -> got.add("a" + msg.what + msg.obj);
        UIEventListener b = msg -> got.add("b" + msg.what + msg.obj);
        XApp.self().getEventController().addUIEventListener(12345, a);
        // A duplicate add must not double delivery: the expected list holds a single a entry per
        // event.
        XApp.self().getEventController().addUIEventListener(12345, a);
        XApp.self().getEventController().addUIEventListener(12345, b);
        XApp.sendEvent(12345, "x");
        XApp.sendEvent(12346, "y");
        // Results are read only after the main looper is idled, which runs any delivery queued on
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("a12345x", "b12345x"), got);

        XApp.self().getEventController().removeUIEventListener(12345, a);
        // Removing a listener that is already gone must do nothing.
        XApp.self().getEventController().removeUIEventListener(12345, a);
        XApp.sendEvent(12345, "z");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("a12345x", "b12345x", "b12345z"), got);
    }
}
