/*
 * Declares a single callback that receives a cache event as an Android Message.
 */
package com.evteza.gp.event;

import android.os.Message;

public interface CacheEventListener {

	public void handleCacheEvent(Message message);
}
