/*
 * Callback for a tap on a gallery item, given the item's adapter position.
 */
package com.teltavik.gallerylib.ui.commands;

public interface OnClickCommand {

    void onClickCommand(int position);

}
