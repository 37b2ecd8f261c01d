/*
 * Shows followed users as square cells that reuse the cube cell layout, with the saved marker
 * hidden, a name and a Glide-loaded picture. Tapping a cell opens OtherProfileActivity for that
 * user, marked as not the viewer's own profile.
 */
package com.tortedex.beqbe.adapters;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tortedex.beqbe.customviews.SquareImageView;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Followed;
import com.tortedex.beqbe.model.Followeds;
import com.tortedex.beqbe.views.OtherProfileActivity;

public class FollowedAdapter extends RecyclerView.Adapter<FollowedAdapter.FollowedViewHolder> {

    private final Followeds followeds;
    private final RequestOptions glideOptions;
    private final int cubeSize;

    /**
     * A null collection is replaced with an empty Followeds so getItemCount and binding never see
     * null.
     */
    public FollowedAdapter(Followeds followeds, int cubeSize){
        if (followeds==null) {
            this.followeds = new Followeds();
        } else {
            this.followeds =followeds;
        }
        this.cubeSize = cubeSize;

        // Disk caching is off; the default picture shows while loading and if the load fails.
        glideOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    class FollowedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView title;
        private SquareImageView image;

        @Override
        public void onClick(View v) {
            // Position at click time picks the user. IS_MINE false and the user's id are the
            // extras handed to OtherProfileActivity.
            int position = getAdapterPosition();
            Followed followed = followeds.get(position);
            Intent intent = new Intent(v.getContext(), OtherProfileActivity.class);
            intent.putExtra("com.tortedex.beqbe.IS_MINE", false);
            intent.putExtra("com.tortedex.beqbe.USER_ID", followed.user_id);
            v.getContext().startActivity(intent);
        }

        private FollowedViewHolder(View cell) {
            super(cell);
            title = cell.findViewById(R.id.qube_title);
            image = cell.findViewById(R.id.imageView2);
            // qube_list_item_2 is the same layout CubeAdapter uses; the saved-cube marker is
            // hidden once per holder here.
            cell.findViewById(R.id.savedCube).setVisibility(View.GONE);
            // The cast needs a RelativeLayout parent in that layout; the image becomes a cubeSize
            // square.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
            params.width = cubeSize;
            params.height = cubeSize;


            cell.setOnClickListener(this);
        }

    }

    @Override
    public void onBindViewHolder(FollowedViewHolder holder, int position) {
        Followed followed = followeds.get(position);
        holder.title.setText(followed.name);
        RequestBuilder<Drawable> fullRequestBuilder = Glide.with(holder.image.getContext())
                .load(followed.thumbnail);

        fullRequestBuilder.apply(glideOptions);
        fullRequestBuilder.into(holder.image);
    }

    @Override
    public FollowedAdapter.FollowedViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.qube_list_item_2, viewGroup, false);
        return new FollowedViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return followeds.size();
    }
}
