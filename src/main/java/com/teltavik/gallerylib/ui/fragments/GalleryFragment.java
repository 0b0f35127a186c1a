/*
 * Shows the grid gallery inside a fragment, with an options menu entry for adding a photo. Tapping
 * a gallery item opens GalleryPrimaryImageActivity and passes that item as a Parcelable under the
 * key "parcel". The menu entry reads the take-photo setting through the database controller
 * created in onCreateView. It opens GalleryInfoActivity when the setting is true and shows a long
 * toast otherwise.
 */
package com.teltavik.gallerylib.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.teltavik.gallerylib.R;
import com.teltavik.gallerylib.controllers.async.FirebaseControllers.DatabaseImplementations.FirebaseDatabasePhotoDBItemController;
import com.teltavik.gallerylib.model.PhotoDBItem;
import com.teltavik.gallerylib.ui.activities.GalleryInfoActivity;
import com.teltavik.gallerylib.ui.activities.GalleryPrimaryImageActivity;
import com.teltavik.gallerylib.ui.commands.OnClickCommand;
import com.teltavik.gallerylib.ui.views.Gallery;
import com.teltavik.gallerylib.ui.views.GridGallery;

public class GalleryFragment extends Fragment {

    private static final String CLASS_TAG = "PicChoAct";
    private FirebaseDatabasePhotoDBItemController fbDatabaseController;
    private Gallery gallery;
    private RelativeLayout galleryView;

    public GalleryFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is never invoked, so the menu entry
        // would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items the activity or other fragments already added, so only this
        // fragment's menu shows.
        menu.clear();
        inflater.inflate(R.menu.gallery_info_panel, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.gallery_comp_open) {
            // A null setting is treated like false, so uploads open only when the setting is
            // exactly true.
            Boolean open = (Boolean) fbDatabaseController.getSetting(FirebaseDatabasePhotoDBItemController.TAKE_PHOTO_KEY);
            if(open != null && open) {
                Intent addNewImage = new Intent(getActivity(), GalleryInfoActivity.class);
                startActivity(addNewImage);
            } else {
                Toast.makeText(getContext(), R.string.gallery_upload_disabled_text, Toast.LENGTH_LONG).show();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_screen_slide_page, container, false);
        setupViews(rootView);

        // onOptionsItemSelected reads settings through this controller, so it must be created
        // before a menu item is chosen.
        fbDatabaseController = new FirebaseDatabasePhotoDBItemController();



        return rootView;
    }

    private void setupViews(ViewGroup rootView) {
        // One view is held twice: as a Gallery for item lookup and click wiring, and as a
        // RelativeLayout. The layout must hold a GridGallery under this id, or the cast throws
        // ClassCastException.
        gallery = (GridGallery) rootView.findViewById(R.id.teltavik_gallery_inside_fragment);
        galleryView = rootView.findViewById(R.id.teltavik_gallery_inside_fragment);

        StartNewActivityCommand startNewActivity = new StartNewActivityCommand();
        gallery.setOnClickCommand(startNewActivity);
    }



    /**
     * Opens the full-image screen for the tapped item and ignores positions that return no item.
     */
    private class StartNewActivityCommand implements OnClickCommand {

        @Override
        public void onClickCommand(int position) {
            PhotoDBItem item = (PhotoDBItem) gallery.getItemAtPosition(position);
            if(item != null) {
                Intent activity = new Intent(getContext(), GalleryPrimaryImageActivity.class);
                Bundle b = new Bundle();
                // The receiving activity must read the item back under the same "parcel" key.
                b.putParcelable("parcel", item);
                activity.putExtras(b);
                getContext().startActivity(activity);
            }
        }
    }

}
