/*
 * Shows one gallery photo received as a Parcelable under "parcel": a square image as wide as the
 * screen, its comment, a like control with its count, and share buttons. onCreate picks the
 * toolbar title from the saved language, sizes the image and defers the Picasso load until layout.
 * onStart calls setupViews, which asks the database controller for the like status and wires the
 * click listeners. Like results come back through LikeCallback, which redraws the like icon and
 * count. Tapping the image opens GalleryIsolatedImageActivity with the photo URL, and share sends
 * that URL as plain text.
 */
package com.teltavik.gallerylib.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.teltavik.gallerylib.R;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.AuthImplementations.FirebaseAuthAbstractController;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.DatabaseImplementations.FirebaseDatabasePhotoDBItemController;
import com.teltavik.gallerylib.model.PhotoDBItem;
import com.teltavik.gallerylib.ui.commands.AsyncLikeCallback;
import com.teltavik.gallerylib.ui.commands.GetLikeStatus;
import com.teltavik.gallerylib.ui.commands.LikesUpdateCommand;
import com.squareup.picasso.Picasso;

public class GalleryPrimaryImageActivity extends Activity
{
    private static final String CLASS_TAG = "GallPriImgDisAct";
    private String path;
    private ImageView display;
    private TextView text;
    private ImageView likeButton;
    private TextView likeText;
    private ImageView shareButton;
    private TextView shareText;
    private FirebaseDatabasePhotoDBItemController fbDatabaseController;
    /**
     * Set in onCreate from preferences; "english" selects English texts and any other value,
     * including the empty default, selects the Irish ones.
     */
    private String language;
    /**
     * Set only when the intent has extras; onStart and every listener read it from here.
     */
    private PhotoDBItem item;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_display);

        fbDatabaseController = new FirebaseDatabasePhotoDBItemController();

        SharedPreferences preferences = getSharedPreferences("English_Or_Irish", Context.MODE_PRIVATE);
        // An unset preference yields "", which fails the "english" match below and so gives the
        // Irish title.
        language = preferences.getString("language","");

        Toolbar toolbar = findViewById(R.id.gallery_prim_img_toolbar);

        // matches() needs the whole string to equal the pattern, so "english" works like an exact
        // comparison here.
        if(language.matches("english"))
        {
            toolbar.setTitle(getString(R.string.gallery_title));
        }
        else
        {
            // A literal Irish title used for every language other than english, instead of a
            // string resource.
            toolbar.setTitle("Gaileara\u00ed");
        }
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorAccent));

        Bundle bundle = getIntent().getExtras();

        if(bundle != null)
        {
            //get hold of parcelable data from the intent
            item = bundle.getParcelable("parcel");

            display = findViewById(R.id.gallery_display_activity_image);
            text = findViewById(R.id.gallery_display_activity_text);

            //resize the image to be 1:1
            Display defaultDisplay = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            defaultDisplay.getMetrics(metrics);

            ViewGroup.LayoutParams params = display.getLayoutParams();
            // Height and width both take the screen width, so the view is square: a
            // 1080-pixel-wide screen gives 1080 by 1080.
            params.height = metrics.widthPixels;
            params.width = metrics.widthPixels;

            display.setLayoutParams(params);

            display.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // Removed first so the load runs once; by now the layout params set above are
                    // applied and getWidth/getHeight are non-zero for the resize.
                    display.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    Picasso.with(GalleryPrimaryImageActivity.this)
                                .load(item.getPhotoUrl())
                                .placeholder(R.drawable.gallery_placeholder)
                                .resize(display.getWidth(),display.getHeight())
                                .centerCrop()
                                .into(display);
                }
            });

        }
        else
        {
            //something has gone wrong, close the activity
            Toast.makeText(getApplicationContext(), R.string.gallery_display_error_message, Toast.LENGTH_LONG).show();
            // Calling finish() inside onCreate makes Android skip onStart, so setupViews never
            // runs with the missing item and unbound views.
            finish();
        }

    }

    @Override
    public void onStart()
    {
        super.onStart();

        // onStart runs each time the activity becomes visible again, for example after the
        // isolated view or the share chooser closes. Each time, setupViews requests the like
        // status again and replaces the listeners.
        setupViews(item);
    }

    /**
     * Fill in the views, request the like status and set up the click listeners (display and share)
     */
    private void setupViews(PhotoDBItem item)
    {
        text.setText(item.getComment());

        shareButton = findViewById(R.id.gallery_display_share_button);

        shareText = findViewById(R.id.gallery_display_share_text);

        if(!language.matches("english"))
        {
            shareText.setText("Scair");
        }

        likeButton = findViewById(R.id.gallery_display_like_button);
        likeText = findViewById(R.id.gallery_display_like_text);

        // Requests the signed-in user's like state and the count for this item. The answer arrives
        // through a new LikeCallback, which updates likeButton and likeText, so both must already
        // be bound above.
        fbDatabaseController.runDatabaseCommand(new GetLikeStatus(item,FirebaseAuthAbstractController.getUid(),new LikeCallback()));

        likeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The toggle reports its outcome through another LikeCallback, so the icon and
                // count redraw without a separate status request.
                fbDatabaseController.runDatabaseCommand(new LikesUpdateCommand(GalleryPrimaryImageActivity.this.item,
                        FirebaseAuthAbstractController.getUid(), new LikeCallback()));
            }
        });

        //clicking on the display image will show the isolated activity
        display.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(GalleryPrimaryImageActivity.this, GalleryIsolatedImageActivity.class);
                // Passes only the URL; the isolated screen loads it itself at the upload size.
                intent.putExtra("url",GalleryPrimaryImageActivity.this.item.getPhotoUrl());
                startActivity(intent);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                share();
            }
        });

        // The label is clickable too, so both the icon and the text start the same share.
        shareText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                share();
            }
        });
    }

    /**
     * Sends the photo URL as EXTRA_TEXT of a plain-text ACTION_SEND. The chooser wrapper lets the
     * user pick the target app each time.
     */
    private void share()
    {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.gallery_share_subject_text));
        shareIntent.putExtra(Intent.EXTRA_TEXT, item.getPhotoUrl());
        startActivity(Intent.createChooser(shareIntent, getString(R.string.gallery_share_intent_text)));
    }

    /**
     * One instance is created per request, for both the status query and the like toggle. It
     * writes only to likeButton and likeText, which setupViews binds before any request is made.
     */
    private class LikeCallback implements AsyncLikeCallback
    {
        @Override
        public void setIsLiked(boolean isLiked)
        {
            likeButton.setImageResource(isLiked ? R.drawable.gallery_liked : R.drawable.gallery_not_liked);
        }

        @Override
        public void setLikeCount(int likeCount)
        {
            likeText.setText(String.valueOf(likeCount));
        }
    }
}
