/*
 * Holds one gallery card's image view and forwards taps anywhere on the card to an optional
 * OnClickCommand, along with the holder's adapter position.
 */
package com.teltavik.gallerylib.ui.viewholders;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltavik.gallerylib.R;
import com.teltavik.gallerylib.ui.commands.OnClickCommand;

public class RecyclerViewHolders extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    private static final String CLASS_TAG = "RecycVwHolder";

    public ImageView image;
    private OnClickCommand command;

    public RecyclerViewHolders(View itemView) {
        super(itemView);
        // The listener is set even when there is no command, in which case onClick does nothing.
        itemView.setOnClickListener(this);
        image = itemView.findViewById(R.id.gallery_item_image);
    }

    public RecyclerViewHolders(View itemView, OnClickCommand command) {
        this(itemView);
        this.command = command;
    }

    @Override
    public void onClick(View view) {
        if(command != null) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the adapter is
            // updating, and that value is passed on unchanged.
            command.onClickCommand(getAdapterPosition());
        }
    }
}
