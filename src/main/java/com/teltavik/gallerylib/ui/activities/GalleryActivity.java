/*
 * Shows the photo grid and routes grid taps and the toolbar menu to other screens. A tap goes
 * through StartNewActivityCommand, which fetches the PhotoDBItem at that position and passes it to
 * GalleryPrimaryImageActivity as a Parcelable extra. The menu entry opens GalleryInfoActivity only
 * when the database controller's take-photo setting is Boolean true. A missing or false setting
 * shows a toast instead.
 */
package com.teltavik.gallerylib.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.teltavik.gallerylib.R;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.DatabaseImplementations.FirebaseDatabasePhotoDBItemController;
import com.teltavik.gallerylib.model.PhotoDBItem;
import com.teltavik.gallerylib.ui.commands.OnClickCommand;
import com.teltavik.gallerylib.ui.views.Gallery;
import com.teltavik.gallerylib.ui.views.GridGallery;

public class GalleryActivity extends AppCompatActivity
{
    private Gallery gallery;
    private FirebaseDatabasePhotoDBItemController fbDatabaseController;
    private RelativeLayout galleryView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_example_gallery);

        setupViews();
    }

    private void setupViews()
    {
        Toolbar toolbar = findViewById(R.id.gallery_activity_toolbar);

        toolbar.setTitle(getString(R.string.gallery_activity_title));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // Both fields are looked up by the same id, so the inflated view must be a GridGallery
        // that is also a RelativeLayout, or one of these casts throws ClassCastException.
        gallery = (GridGallery) findViewById(R.id.teltavik_gallery);
        galleryView = findViewById(R.id.teltavik_gallery);
        gallery.setOnClickCommand(new StartNewActivityCommand());
        // The controller is kept for the activity's life, and onOptionsItemSelected reads a
        // setting from it on every menu tap.
        fbDatabaseController = new FirebaseDatabasePhotoDBItemController();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.gallery_info_panel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.gallery_comp_open)
        {
            // getSetting returns Object, and a null result (no value available) is treated the
            // same as false.
            Boolean open = (Boolean) fbDatabaseController.getSetting(FirebaseDatabasePhotoDBItemController.TAKE_PHOTO_KEY);
            if(open == null) { Toast.makeText(GalleryActivity.this, R.string.gallery_upload_disabled_text, Toast.LENGTH_LONG).show(); }
            else if(open)
            {
                Intent intent = new Intent(GalleryActivity.this, GalleryInfoActivity.class);

                startActivity(intent);
            }
            else { Toast.makeText(GalleryActivity.this, R.string.gallery_upload_disabled_text, Toast.LENGTH_LONG).show(); }
            // Returning true marks the menu tap as handled, whichever branch ran.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class StartNewActivityCommand implements OnClickCommand
    {
        @Override
        public void onClickCommand(int index)
        {
            // index is a position in getAllItems(). A null entry, or no position (-1 while the grid
            // changes), opens nothing.
            PhotoDBItem selectedPhotoDBItem = (PhotoDBItem) gallery.getItemAtPosition(index);
            if(selectedPhotoDBItem == null)
            {
                return;
            }

            Intent intent = new Intent(GalleryActivity.this, GalleryPrimaryImageActivity.class);
            Bundle bundle = new Bundle();
            // The item crosses to the next activity through its Parcelable methods under the key
            // "parcel", and the receiving activity must use that key to read it back.
            bundle.putParcelable("parcel", selectedPhotoDBItem);

            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
}
