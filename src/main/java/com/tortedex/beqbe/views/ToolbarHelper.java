/*
 * Drives a custom toolbar with left, center and right icons plus a title. Every icon tap goes to
 * one IconClickListener as the tapped view's id. The center icon and the title share one slot, so
 * showing either hides the other. The right icon loads a remote image with Glide and also reveals
 * a foreground view. The listener field never holds null and defaults to a NoOpListener.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.utils.NoOpListener;

public class ToolbarHelper {
    private ImageView leftIcon;
    private ImageView centerIcon;
    private ImageView rightIcon;
    private ImageView rightIconForeground;
    private TextView titleView;
    /**
     * The no-op default lets the click handlers run safely before setListener is called.
     */
    private IconClickListener listener = new NoOpListener();
    private Context context;

    public interface IconClickListener {
        void onIconClick(int iconId);
    }

    private Drawable getIconDrawable(int id) {
        return ContextCompat.getDrawable(context, id);
    }

    private RequestOptions requestOptions;

    public ToolbarHelper(Context context, View rootView) {
        bindViews(context, rootView);
    }

    private void bindViews(Context context, View rootView) {
        this.context = context;
        // Cast to Toolbar but kept as a ViewGroup since only lookups are done; any other view type
        // under that id throws ClassCastException.
        ViewGroup toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        this.leftIcon = toolbar.findViewById(R.id.left_icon);
        this.centerIcon = toolbar.findViewById(R.id.center_icon);
        this.rightIcon = toolbar.findViewById(R.id.right_icon);
        this.titleView = toolbar.findViewById(R.id.action_bar_title);
        this.rightIconForeground = toolbar.findViewById(R.id.right_icon_foreground);

        // NONE skips the disk cache, so each load fetches the image again. placeholder shows while
        // loading and error shows on failure.
        this.requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    public void setListener(IconClickListener listener) {
        if(listener == null) {
            // A null argument resets the listener to a no-op.
            this.listener = new NoOpListener();
        } else {
            this.listener = listener;
        }
    }

    public void showCenterIcon(int drawableId) {
        centerIcon.setImageDrawable(getIconDrawable(drawableId));
        // Each icon reports its own view id, here R.id.center_icon, so a single listener can tell
        // which icon was tapped.
        centerIcon.setOnClickListener(v -> listener.onIconClick(R.id.center_icon));
        titleView.setVisibility(View.GONE);
        centerIcon.setVisibility(View.VISIBLE);
    }

    public void showLeftIcon(int drawableId) {
        leftIcon.setVisibility(View.VISIBLE);
        leftIcon.setImageDrawable(getIconDrawable(drawableId));
        leftIcon.setOnClickListener(v -> listener.onIconClick(R.id.left_icon));
    }

    public void showRightImage(final String imageUrl) {
        // The image is loaded through the helper's stored context, so the request follows that
        // context's lifecycle.
        RequestBuilder<Drawable> thumbnailRequest = Glide.with(context).load(imageUrl);
        thumbnailRequest.apply(requestOptions);
        thumbnailRequest.into(rightIcon);
        rightIcon.setVisibility(View.VISIBLE);
        rightIconForeground.setVisibility(View.VISIBLE);
        rightIcon.setOnClickListener(v -> listener.onIconClick(R.id.right_icon));
    }

    public void setTitle(int resId) {
        // Resolves the resource and goes through the String overload, so both versions also hide
        // the center icon.
        setTitle(context.getString(resId));
    }

    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        centerIcon.setVisibility(View.GONE);

    }

}
