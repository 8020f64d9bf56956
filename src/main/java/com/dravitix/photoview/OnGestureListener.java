/*
 * Callback for drag deltas, flings with start point and velocity, and scaling by a factor around a
 * focus point.
 */
package com.dravitix.photoview;

interface OnGestureListener {
    void onDrag(float dx, float dy);
    void onFling(float startX, float startY, float velocityX, float velocityY);
    void onScale(float scaleFactor, float focusX, float focusY);
}
