/*
 * Declares the callback EventDispatcher invokes for each message it handles.
 */
package com.evteza.gp.event;

import android.os.Message;

public interface EventListener {
	public void handleEvent(Message msg);
}
