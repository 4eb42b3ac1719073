package com.evteza.gp.event;

import android.os.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each message of the EventDispatcher to the UIEventListeners registered for its what, on
 * the dispatcher's thread. Listeners may be added and removed from any thread, also from inside
 * a handler; a listener is registered at most once per event.
 */
public class EventController implements EventListener {

	private static EventController sInstance = null;

	private final Map<Integer, CopyOnWriteArrayList<UIEventListener>> mListeners = new ConcurrentHashMap<>();

	public static synchronized EventController getInstance() {
		if (sInstance == null) {
			sInstance = new EventController();
		}
		return sInstance;
	}

	public void addUIEventListener(int event, UIEventListener listener) {
		mListeners.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>()).addIfAbsent(listener);
	}

	public void removeUIEventListener(int event, UIEventListener listener) {
		CopyOnWriteArrayList<UIEventListener> list = mListeners.get(event);
		if (list != null) {
			list.remove(listener);
		}
	}

	@Override
	public void handleEvent(Message msg) {
		CopyOnWriteArrayList<UIEventListener> list = mListeners.get(msg.what);
		if (list == null) {
			return;
		}
		for (UIEventListener listener : list) {
			listener.handleUIEvent(msg);
		}
	}
}
