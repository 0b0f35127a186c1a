/*
 * Shows one image full size in a single view, with its address taken from the "url" intent extra.
 * onCreate only registers a layout listener, and the Picasso load starts from that listener on the
 * first layout pass.
 */
package com.teltavik.gallerylib.ui.activities;

import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.teltavik.gallerylib.R;
import com.squareup.picasso.Picasso;

public class GalleryIsolatedImageActivity extends AppCompatActivity
{
    private String url;
    private ImageView display;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_isolated_image);

        // Read once here and used later by the layout callback; it is passed to Picasso with no
        // null check.
        url = getIntent().getStringExtra("url");

        display = findViewById(R.id.isolated_display_image);

        display.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Global layout fires on every layout pass, so the listener removes itself before
                // loading; otherwise each relayout would start another load.
                display.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // A fixed square, the size that GalleryUploadActivity uploads.
                Picasso.with(GalleryIsolatedImageActivity.this)
                            .load(url)
                            .placeholder(R.drawable.gallery_placeholder)
                            .resize(GalleryUploadActivity.MAINSIZE,GalleryUploadActivity.MAINSIZE)
                            .centerCrop()
                            .into(display);

            }
        });
    }
}
