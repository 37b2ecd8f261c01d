/*
 * Binds a Creations list to tiles from qube_list_item_2, whose image is forced to a square of the
 * width passed in. Each bind sets the title and shows the saved mark for the profile's own
 * non-public creations. Each holder is its own click listener and starts CubeActivityWebView,
 * passing both the creation's id and the creation object as extras.
 */
package com.tortedex.beqbe.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.customviews.SquareImageView;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Creation;
import com.tortedex.beqbe.model.Creations;
import com.tortedex.beqbe.views.CubeActivityWebView;

/**
 * A profile's creations as square named tiles. As in CubeAdapter, the profile's own cubes that
 * are not public carry the private marker. A tap opens the cube page, which finds the cube by the
 * creation's id.
 */
public class CreationsAdapter extends RecyclerView.Adapter<CreationsAdapter.CreationViewHolder> {

    private final Creations creations;
    /**
     * Side in pixels used for both the width and the height of every tile image; it is applied
     * once per holder.
     */
    private final int imageWidth;
    private final int profileId;

    public CreationsAdapter(Creations creations, int imageWidth, int profileId) {
        this.creations = creations;
        this.imageWidth = imageWidth;
        this.profileId = profileId;
    }

    class CreationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView title;
        private final View savedIcon;

        private CreationViewHolder(View cell) {
            super(cell);
            title = cell.findViewById(R.id.qube_title);
            savedIcon = cell.findViewById(R.id.savedCube);
            SquareImageView image = cell.findViewById(R.id.imageView2);
            image.setImageResource(R.drawable.default_picture);
            // The cast requires the image's parent to be a RelativeLayout. The params are changed
            // in place while the view has not yet been laid out.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
            params.width = imageWidth;
            params.height = imageWidth;
            cell.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, because the holder may have been rebound to
            // another creation since it was built.
            Creation creation = creations.get(getAdapterPosition());
            Intent intent = new Intent(v.getContext(), CubeActivityWebView.class);
            intent.putExtra("com.tortedex.beqbe.CUBE_ID", creation.id);
            intent.putExtra("com.tortedex.beqbe.CUBE", creation);
            v.getContext().startActivity(intent);
        }
    }

    @Override
    public CreationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.qube_list_item_2, parent, false);
        return new CreationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CreationViewHolder holder, int position) {
        Creation creation = creations.get(position);
        holder.title.setText(creation.name);
        // Example: with profileId 7, a creation with is_public false and creator_user_id 7 shows
        // the mark. The same creation by user 8, or a public one by user 7, hides it.
        holder.savedIcon.setVisibility(!creation.is_public && creation.creator_user_id == profileId ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return creations.size();
    }
}
