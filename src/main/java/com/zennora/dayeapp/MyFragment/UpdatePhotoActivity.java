/*
 * Shows a pinch-zoomable photo from the inflated layout and closes the activity when the user taps
 * the image; onCreate wires the tap listener once the view exists.
 */
package com.zennora.dayeapp.MyFragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.zennora.dayeapp.R;

public class UpdatePhotoActivity extends AppCompatActivity {

    private PhotoView mPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_photo);
        // This lookup must follow setContentView, otherwise it returns null and the listener
        // registration below throws.
        mPhoto = findViewById(R.id.iv_photo);
        mPhoto.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                // The qualified this names the activity, because a plain this here would be the
                // anonymous listener.
                UpdatePhotoActivity.this.finish();
            }
        });
    }
}
