/*
 * Declares what a gallery view offers its callers: an item or image looked up by index, all items,
 * and a click command.
 */
package com.teltavik.gallerylib.ui.views;

import android.graphics.Bitmap;

import com.teltavik.gallerylib.ui.commands.OnClickCommand;

import java.util.List;

/**
 * Basic contract for a Gallery implementation.
 */
public interface Gallery {

    Object getItemAtPosition(int index);

    Bitmap getImageAtPosition(int index);

    List getAllItems();

    void setOnClickCommand(OnClickCommand command);
}
