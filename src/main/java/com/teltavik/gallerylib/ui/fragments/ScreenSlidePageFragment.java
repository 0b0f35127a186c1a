/*
 * Inflates the slide-page layout and keeps its grid gallery so the owner can fill it or attach a
 * click command. getGallery returns null until onCreateView has run, and it still returns the old
 * view after the fragment's view is destroyed.
 */
package com.teltavik.gallerylib.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.teltavik.gallerylib.R;
import com.teltavik.gallerylib.ui.views.Gallery;
import com.teltavik.gallerylib.ui.views.GridGallery;

public class ScreenSlidePageFragment extends Fragment {

    private Gallery gallery;

    public ScreenSlidePageFragment() {}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_screen_slide_page, container, false);

        // Uses the same layout and view id as GalleryFragment, but attaches no click command of
        // its own.
        gallery = (GridGallery) rootView.findViewById(R.id.teltavik_gallery_inside_fragment);

        return rootView;
    }

    public Gallery getGallery() {
        return gallery;
    }


}
