/*
 * Declares a single callback that receives a UI event as an Android Message.
 */
package com.evteza.gp.event;

import android.os.Message;

public interface UIEventListener {

	public void handleUIEvent(Message message);
}
