/*
 * One shared Handler passes each message it handles to a single replaceable EventListener, then to
 * Handler's default handling.
 */
package com.evteza.gp.event;

import android.os.Handler;
import android.os.Message;

public class EventDispatcher extends Handler {

	private EventListener mListener = null;
	private static EventDispatcher sInstance = null;

	/**
	 * Only the first call's listener is kept; later arguments are ignored, so use setListener to
	 * change the receiver.
	 */
	public static synchronized EventDispatcher getInstance(EventListener paramUI) {
		if (sInstance == null) {
			sInstance = new EventDispatcher(paramUI);
		}
		return sInstance;
	}

	/**
	 * The implicit Handler() constructor binds to the creating thread's Looper, so the first
	 * getInstance call must run on a thread that has one.
	 */
	private EventDispatcher(EventListener paramUI) {
		mListener = paramUI;
	}

	public void handleMessage(Message msg) {
		if (mListener != null) {
			mListener.handleEvent(msg);
		}
		super.handleMessage(msg);
	}

	public void setListener(EventListener paramUI) {
		mListener = paramUI;
	}
}
