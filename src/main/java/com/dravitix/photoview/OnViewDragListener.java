/*
 * Callback for view drags, given the x and y deltas.
 */
package com.dravitix.photoview;

public interface OnViewDragListener {
    void onDrag(float dx, float dy);
}
