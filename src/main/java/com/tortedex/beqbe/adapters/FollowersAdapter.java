/*
 * Lists followers as square picture tiles with a name underneath. Each picture is loaded through
 * Glide with a default image shown while loading and on failure. Every tile is sized from the
 * itemSize given at construction. A tap opens OtherProfileActivity for that follower's user id,
 * marked as not the user's own profile. The Followers object is held by reference and has no
 * setter, so a caller that changes it must notify the adapter itself. A null argument is replaced
 * by an empty Followers.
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
import com.tortedex.beqbe.model.Follower;
import com.tortedex.beqbe.model.Followers;
import com.tortedex.beqbe.views.OtherProfileActivity;

public class FollowersAdapter extends RecyclerView.Adapter<FollowersAdapter.FollowerViewHolder> {
    private final Followers followers;
    private final int itemSize;
    private final RequestOptions imageOptions;

    public FollowersAdapter(Followers followers, int itemSize) {
        if (followers == null)
            this.followers = new Followers();
        else
            this.followers = followers;

        this.itemSize = itemSize;

        // Built once and applied to every request. With no disk caching, pictures are not stored
        // in Glide's disk cache, and default_picture covers both the loading state and the error
        // state.
        imageOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    @Override
    public void onBindViewHolder(FollowerViewHolder holder, int position) {
        Follower follower = followers.get(position);
        holder.titleView.setText(follower.name);
        // Glide ties the request to the image view, so when a recycled holder is bound again, its
        // new load replaces the earlier one for that view.
        RequestBuilder<Drawable> requestBuilder = Glide.with(holder.imageView.getContext())
                .load(follower.thumbnail);
        requestBuilder.apply(imageOptions);
        requestBuilder.into(holder.imageView);
    }

    @Override
    public FollowerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.qube_list_item_2, parent, false);
        return new FollowerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return followers.size();
    }

    class FollowerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private SquareImageView imageView;
        public TextView titleView;

        private FollowerViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.qube_title);
            imageView = itemView.findViewById(R.id.imageView2);
            itemView.findViewById(R.id.savedCube).setVisibility(View.GONE);

            // The cast requires the image's parent to be a RelativeLayout. The size is set once
            // per holder rather than on every bind, because itemSize is final.
            RelativeLayout.LayoutParams imageLP = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            imageLP.width = itemSize;
            imageLP.height = itemSize;

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // The position is read when the tap happens, so the tap maps to the follower shown
            // now, even after rows have moved.
            int position = getAdapterPosition();
            Follower follower = followers.get(position);

            Intent intent = new Intent(v.getContext(), OtherProfileActivity.class);
            // Marks the opened profile as not the user's own and passes the follower's user_id to
            // say whose profile it is.
            intent.putExtra("com.tortedex.beqbe.IS_MINE", false);
            intent.putExtra("com.tortedex.beqbe.USER_ID", follower.user_id);
            v.getContext().startActivity(intent);
        }
    }
}
