package com.evteza.gp.event;

import android.view.MotionEvent;

/**
 * Receives fling gestures on a list layout.
 */
public interface OnListMotionEventListener {
	/**
	 * @param e1 The first motion event of the fling.
	 * @param e2 The motion event that triggered the current onFling.
	 * @param distanceX The x axis value of the fling.
	 * @param distanceY The y axis value of the fling.
	 * @return true if the event is consumed, else false
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2,float distanceX, final float distanceY);
}
