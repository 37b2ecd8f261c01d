/*
 * Shows a list of bitmap thumbnails, each in an image view that keeps the bitmap's proportions and
 * aligns it to the top start corner. The list is held by reference, and getItem lets a caller look
 * up the ThumbnailItem at a position, such as one the user tapped.
 */
package com.tortedex.beqbe.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.ThumbnailItem;

import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ThumbnailItem> thumbnails;

    public ThumbnailAdapter(List<ThumbnailItem> thumbnails) {
        this.thumbnails = thumbnails;
    }

    /**
     * Reads the list directly, so the position must lie between 0 and getItemCount() - 1.
     */
    public ThumbnailItem getItem(int position) {
        return thumbnails.get(position);
    }

    @Override
    public int getItemCount() {
        return thumbnails.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ThumbnailItem item = thumbnails.get(position);
        // The cast holds because onCreateViewHolder only ever returns a ThumbnailViewHolder.
        final ThumbnailViewHolder dataHolder = (ThumbnailViewHolder) holder;
        dataHolder.thumbnailView.setImageBitmap(item.image);
        // FIT_START scales the bitmap to fit inside the view without cropping and places it at the
        // top start corner.
        dataHolder.thumbnailView.setScaleType(ImageView.ScaleType.FIT_START);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_thumbnail_item, parent, false);
        return new ThumbnailViewHolder(view);
    }

    private static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        public AppCompatImageView thumbnailView;

        ThumbnailViewHolder(View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.thumbnail);
        }
    }
}
