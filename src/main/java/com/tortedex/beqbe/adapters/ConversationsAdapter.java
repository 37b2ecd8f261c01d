/*
 * Binds a Conversations list to rows inflated from conversation_item. Each bind reads the
 * conversation at the position, fills in the name, the message text, the unread styling and the
 * date, and then starts a Glide load of the other user's avatar using options built once in the
 * constructor. Fields that may be missing fall back to empty text or the default picture.
 */
package com.tortedex.beqbe.adapters;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Conversation;
import com.tortedex.beqbe.model.Conversations;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Lists conversations: the other user's avatar and name, the last message and its date. An
 * unread conversation shows its text in bold with the unread mark.
 */
public class ConversationsAdapter extends RecyclerView.Adapter<ConversationsAdapter.ConversationViewHolder> {
    private final Conversations conversations;
    private final RequestOptions imageOptions;

    public ConversationsAdapter(Conversations conversations) {
        this.conversations = conversations;

        imageOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    @Override
    public void onBindViewHolder(ConversationViewHolder holder, int position) {
        Conversation conversation = conversations.get(position);
        // Stays null when there is no conversator. Loading a null model makes Glide show the
        // default picture set in imageOptions.
        String thumbnail = null;
        if (conversation.conversator != null) {
            holder.nameView.setText(conversation.conversator.name);
            thumbnail = conversation.conversator.thumbnail;
        }
        // The message text is trimmed and then parsed as HTML. A null text clears the view, so a
        // recycled row shows nothing from its previous conversation.
        holder.textView.setText(conversation.text != null ? Html.fromHtml(conversation.text.trim()) : "");
        holder.textView.setTypeface(null, conversation.unread ? Typeface.BOLD : Typeface.NORMAL);
        holder.unreadView.setVisibility(conversation.unread ? View.VISIBLE : View.GONE);
        // Formatted as day, abbreviated month, four-digit year and 24-hour time in the device
        // locale. A null date clears the view.
        holder.dateView.setText(conversation.date != null
                ? new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(conversation.date)
                : "");

        // A load is always issued, even for a null thumbnail, and it replaces any image a recycled
        // row still shows.
        RequestBuilder<Drawable> requestBuilder = Glide.with(holder.avatarView.getContext())
                .load(thumbnail);
        requestBuilder.apply(imageOptions);
        requestBuilder.into(holder.avatarView);
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.conversation_item, parent, false);
        return new ConversationViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    /**
     * Caches the row's views once per inflated layout, so binding does no findViewById lookups.
     */
    public static class ConversationViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatarView;
        final TextView nameView;
        final TextView textView;
        final TextView dateView;
        final View unreadView;

        ConversationViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.conversationImage);
            nameView = itemView.findViewById(R.id.conversationName);
            textView = itemView.findViewById(R.id.conversationText);
            dateView = itemView.findViewById(R.id.conversationDate);
            unreadView = itemView.findViewById(R.id.conversationUnread);
        }
    }
}
