/*
 * Starts the BLE service through the given activity's bles field when run, leaving its
 * bleInService flag untouched.
 */
package com.evteza.gp.activity;

class StartBleServiceRunnable implements Runnable {
    final ControllerWebviewActivity activity;

    StartBleServiceRunnable(ControllerWebviewActivity controllerwebviewactivity) {
        this.activity = controllerwebviewactivity;
    }

    @Override
    public void run() {
        activity.bles.startService();
    }
}
