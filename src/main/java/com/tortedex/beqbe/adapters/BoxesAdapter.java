/*
 * Binds a BoxesNew list to tiles inflated from qube_list_item_2, the same layout the cube lists
 * use. Only the title changes per bind; the fixed picture and the hidden saved mark are set once,
 * when the holder is built.
 */
package com.tortedex.beqbe.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.customviews.SquareImageView;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.BoxNew;
import com.tortedex.beqbe.model.BoxesNew;

/**
 * A profile's boxes (collections) as named tiles. Taps are reported by the screen's
 * RecyclerItemTouchListener.
 */
public class BoxesAdapter extends RecyclerView.Adapter<BoxesAdapter.BoxViewHolder> {

    private final BoxesNew boxes;

    public BoxesAdapter(BoxesNew boxes) {
        this.boxes = boxes;
    }

    static class BoxViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;

        /**
         * Setup that is the same for every box happens here, once per holder, instead of on each
         * bind.
         */
        private BoxViewHolder(View cell) {
            super(cell);
            title = cell.findViewById(R.id.qube_title);
            // Boxes have no picture of their own and are never "saved" cubes.
            ((SquareImageView) cell.findViewById(R.id.imageView2)).setImageResource(R.drawable.default_picture);
            cell.findViewById(R.id.savedCube).setVisibility(View.GONE);
        }
    }

    @Override
    public BoxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.qube_list_item_2, parent, false);
        return new BoxViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BoxViewHolder holder, int position) {
        // The list is read by position on each bind, so changes to it show only after the owner
        // notifies the adapter.
        BoxNew box = boxes.get(position);
        holder.title.setText(box.name);
    }

    @Override
    public int getItemCount() {
        return boxes.size();
    }
}
