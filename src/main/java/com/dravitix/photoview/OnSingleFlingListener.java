/*
 * Callback for a single fling with both events and velocities.
 */
package com.dravitix.photoview;

import android.view.MotionEvent;

public interface OnSingleFlingListener {
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
