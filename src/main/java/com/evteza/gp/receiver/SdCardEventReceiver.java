/*
 * Receives media broadcasts and passes the shared SystemEventManager a mounted flag, which is true
 * only for ACTION_MEDIA_MOUNTED; any other action reports the card as unmounted.
 */
package com.evteza.gp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evteza.gp.manager.SystemEventManager;

public class SdCardEventReceiver extends BroadcastReceiver {

  @Override public void onReceive(Context context, Intent intent) {
    boolean mounted = isSdcardMounted(intent);
    SystemEventManager.getInstance().onSdCardStateChanged(mounted);
  }

  private boolean isSdcardMounted(Intent intent) {
    return intent.getAction().equals(android.content.Intent.ACTION_MEDIA_MOUNTED);
  }
}
