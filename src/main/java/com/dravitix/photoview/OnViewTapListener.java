/*
 * Callback for a tap on the view, with its x and y.
 */
package com.dravitix.photoview;

import android.view.View;

public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
