/*
 * Callback for a tap on the photo, with the view and x, y values.
 */
package com.dravitix.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
