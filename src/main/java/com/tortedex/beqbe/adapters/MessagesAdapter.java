/*
 * Shows a chat thread with one bubble per message. The current user's messages use the right-hand
 * layout and all others use the left-hand one. getItemViewType compares each sender_id with the
 * currentUserId given at construction, and both the layout choice and the avatar choice follow
 * that type. Message text is trimmed and rendered as HTML, and the date is formatted in the device
 * locale, or left blank when the message has none. The two avatar URLs are fixed for the adapter's
 * life.
 */
package com.tortedex.beqbe.adapters;

import android.graphics.drawable.Drawable;
import android.text.Html;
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
import com.tortedex.beqbe.model.Message;
import com.tortedex.beqbe.model.Messages;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessageViewHolder> {
    private final Messages messages;
    private final RequestOptions imageOptions;
    private final String otherAvatarUrl;
    private final String myAvatarUrl;
    private final int currentUserId;

    /**
     * messages is kept by reference, so messages added later show only after the caller notifies
     * the adapter.
     */
    public MessagesAdapter(Messages messages, int currentUserId, String myAvatarUrl, String otherAvatarUrl) {
        this.messages = messages;

        imageOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);

        this.currentUserId = currentUserId;
        this.otherAvatarUrl = otherAvatarUrl;
        this.myAvatarUrl = myAvatarUrl;
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        Message message = messages.get(position);
        // Trimming removes outer whitespace from the raw string before Html.fromHtml turns markup
        // into styled text.
        holder.messageView.setText(Html.fromHtml(message.text.trim()));

        SimpleDateFormat simpleDateFormat;
        // The pattern gives a two-digit day, the locale's short month name, a four-digit year and
        // 24-hour hours:minutes. A new formatter is made on each bind.
        simpleDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
        String dateText;
        if (message.date != null)
            dateText = simpleDateFormat.format(message.date);
        else
            dateText = "";

        holder.dateView.setText(dateText);

        // Type 1 means the current user sent the message, so it takes myAvatarUrl, and every other
        // sender gets otherAvatarUrl.
        String imageUrl = getItemViewType(position) != 1 ? otherAvatarUrl : myAvatarUrl;
        RequestBuilder<Drawable> requestBuilder = Glide.with(holder.avatarView.getContext())
                .load(imageUrl);
        requestBuilder.apply(imageOptions);
        requestBuilder.into(holder.avatarView);
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 1)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_item_right, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_item_left, parent, false);

        return new MessageViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with currentUserId 7, a message from sender 7 is type 1 and uses the
        // right-hand layout, and one from sender 12 is type 0 and uses the left-hand layout.
        return messages.get(position).sender_id != currentUserId ? 0 : 1;
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        final TextView messageView;
        final CircleImageView avatarView;
        final TextView dateView;

        public MessageViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.msgImage);
            messageView = itemView.findViewById(R.id.messageTxt);
            dateView = itemView.findViewById(R.id.messageDateTime);
        }
    }
}
