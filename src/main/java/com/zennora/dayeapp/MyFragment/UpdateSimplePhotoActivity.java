/*
 * Displays an image in a PhotoView from its own layout resource and dismisses the activity on a
 * tap on the photo, with the same tap-to-close behaviour.
 */
package com.zennora.dayeapp.MyFragment;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.zennora.dayeapp.R;

public class UpdateSimplePhotoActivity extends AppCompatActivity{

    private PhotoView mPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_simple_photo);
        // The id is resolved inside activity_update_simple_photo, so that layout must contain a
        // PhotoView with this id for the cast and listener to work.
        mPhoto = findViewById(R.id.iv_photo);
        mPhoto.setOnPhotoTapListener(new OnPhotoTapListener() {
            @Override
            public void onPhotoTap(ImageView view, float x, float y) {
                // The x and y tap coordinates are ignored, so a tap anywhere on the photo ends the
                // activity.
                UpdateSimplePhotoActivity.this.finish();
            }
        });
    }
}
