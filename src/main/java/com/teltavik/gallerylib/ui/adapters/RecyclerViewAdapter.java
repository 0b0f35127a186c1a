/*
 * Binds a list of PhotoDBItem entries to gallery cards in a RecyclerView and loads each item's
 * thumbnail with Picasso. Each new view holder gets its own inflated card. When the adapter was
 * built with an OnClickCommand, every holder receives that command, so a tap reports the card's
 * adapter position to it.
 */
package com.teltavik.gallerylib.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltavik.gallerylib.R;
import com.teltavik.gallerylib.model.PhotoDBItem;
import com.teltavik.gallerylib.ui.commands.OnClickCommand;
import com.teltavik.gallerylib.ui.viewholders.RecyclerViewHolders;
import com.squareup.picasso.Picasso;

import java.util.List;

public class RecyclerViewAdapter extends
        RecyclerView.Adapter<RecyclerViewHolders> {

    private static final String CLASS_TAG = "RecycVwAdapt";

    private List<PhotoDBItem> itemList;
    private Context context;
    private OnClickCommand command;

    public RecyclerViewAdapter(Context context, List<PhotoDBItem> itemList) {
        this.itemList = itemList;
        this.context = context;
        this.command = null;
    }

    public RecyclerViewAdapter(Context context, List<PhotoDBItem> itemList, OnClickCommand c) {
        this.itemList = itemList;
        this.context = context;
        this.command = c;
    }

    @Override
    public RecyclerViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_card, null);
        RecyclerViewHolders rcv;
        // Holders built without a command still listen for clicks but ignore them, as
        // RecyclerViewHolders.onClick shows.
        if(command == null) {
            rcv = new RecyclerViewHolders(layoutView);
        } else {
            rcv = new RecyclerViewHolders(layoutView, command);
        }
        return rcv;
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolders holder, int position) {

        String url = itemList.get(position).getThumbUrl();


        // The placeholder shows until the download ends, and the bitmap is scaled to 80 by 80
        // pixels. When a recycled holder is bound again, Picasso replaces any earlier request
        // aimed at the same image view.
        Picasso.with(context)
                .load(url)
                .placeholder(R.drawable.gallery_placeholder)
                .resize(80,80)
                .into(holder.image);

    }

    @Override
    public int getItemCount() {
        return this.itemList.size();
    }
}
