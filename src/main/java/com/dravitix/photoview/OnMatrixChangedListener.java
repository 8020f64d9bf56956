/*
 * Callback that receives a rectangle each time the display matrix changes.
 */
package com.dravitix.photoview;

import android.graphics.RectF;

public interface OnMatrixChangedListener {
    void onMatrixChanged(RectF rect);
}
