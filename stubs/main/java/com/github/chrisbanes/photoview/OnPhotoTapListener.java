package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/*
 * Stand-in for the PhotoView library (not served here): told when the picture is tapped, with the
 * tap's place as fractions of the picture's width and height.
 */
public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
