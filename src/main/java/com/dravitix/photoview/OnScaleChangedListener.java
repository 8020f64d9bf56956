/*
 * Callback for scale changes, with factor and focus x, y.
 */
package com.dravitix.photoview;

public interface OnScaleChangedListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
