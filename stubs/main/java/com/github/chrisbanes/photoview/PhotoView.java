package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/*
 * Stand-in for the PhotoView library (not served here): an ImageView that calls its
 * OnPhotoTapListener when a tap lands on the picture. No zooming.
 */
public class PhotoView extends ImageView {
    private OnPhotoTapListener mPhotoTapListener;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable picture = getDrawable();
        if (event.getAction() == MotionEvent.ACTION_UP && picture != null && mPhotoTapListener != null
                && getWidth() > 0 && getHeight() > 0) {
            // The picture fills the view here, so the tap's place in the view is its place in the
            // picture.
            float x = event.getX() / getWidth();
            float y = event.getY() / getHeight();
            if (x >= 0 && x <= 1 && y >= 0 && y <= 1) {
                mPhotoTapListener.onPhotoTap(this, x, y);
            }
        }
        return true;
    }
}
