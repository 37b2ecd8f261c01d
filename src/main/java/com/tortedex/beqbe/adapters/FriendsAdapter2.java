/*
 * Lists friends with a round avatar and a name, using a separate layout for friends whose selected
 * flag is set. getItemViewType maps selected to 1 and not selected to 0, and onCreateViewHolder
 * picks friend_item_selected or friend_item from that number. Both layouts must hold friendNameTxt
 * and friendImage. The Friends object is held by reference, so after a friend's selected flag is
 * toggled, the caller must notify the adapter before the row is rebuilt with the other layout.
 */
package com.tortedex.beqbe.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tortedex.beqbe.customviews.CircleImageView;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Friend;
import com.tortedex.beqbe.model.Friends;

public class FriendsAdapter2 extends RecyclerView.Adapter<FriendsAdapter2.FriendViewHolder> {
    private final Friends friends;
    private final RequestOptions imageOptions;

    public FriendsAdapter2(Friends friends) {
        // Stored as given, with no null check, so friends must be non-null before the first count
        // or bind.
        this.friends = friends;

        // Built once for all rows. There is no disk caching, and default_picture is shown while
        // loading and on error.
        imageOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    @Override
    public void onBindViewHolder(FriendViewHolder holder, int position) {
        Friend friend = friends.get(position);
        holder.nameView.setText(friend.name);
        RequestBuilder<Drawable> requestBuilder = Glide.with(holder.imageView.getContext())
                .load(friend.thumbnail);
        requestBuilder.apply(imageOptions);
        requestBuilder.into(holder.imageView);
    }

    @Override
    public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        // For example, a selected friend gives viewType 1 and the selected layout, and any other
        // value falls to the plain layout.
        if (viewType == 1)
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.friend_item_selected, parent, false);
        else
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.friend_item, parent, false);

        return new FriendViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    @Override
    public int getItemViewType(int position) {
        return friends.get(position).selected ? 1 : 0;
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final CircleImageView imageView;

        public FriendViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.friendNameTxt);
            imageView = itemView.findViewById(R.id.friendImage);
        }


    }
}
