/*
 * Connects a fallback ingredient row's views to its holder and routes their taps. The constructor
 * looks each view up in the row, stores it on the holder, and attaches debounced click listeners
 * that call the holder's onIngImageClicked or onIngDeleted. The thumbnail is the one view it
 * tolerates being absent. unbind undoes this by nulling the holder's fields and detaching every
 * listener it attached, and throws IllegalStateException if called a second time.
 */
package com.tortedex.beqbe.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.customviews.SwipeRevealLayout;
import com.tortedex.beqbe.green.R;

public class EditCubeIngredientsAdapter$DefaultViewHolder_ViewBinding implements Unbinder {
    /**
     * Holder being filled in; unbind sets it to null, which is how a repeated unbind is detected.
     */
    private EditCubeIngredientsAdapter.DefaultViewHolder target;

    private View ingredientTitleView;

    private View deleteLayoutView;

    /**
     * Stays null when the row has no thumbnail, which tells unbind there is no listener to remove.
     */
    private View thumbView;

    public EditCubeIngredientsAdapter$DefaultViewHolder_ViewBinding(final EditCubeIngredientsAdapter.DefaultViewHolder target,
                                                                   View source) {
        this.target = target;

        target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'swipeLayout'", SwipeRevealLayout.class);
        View view;
        // Tapping the title and tapping the thumbnail both lead to onIngImageClicked.
        view = Utils.findRequiredView(source, R.id.ingredientTitle, "field 'ingredientTitle'");
        target.ingredientTitle = Utils.castView(view, R.id.ingredientTitle, "field 'ingredientTitle'", TextView.class);
        ingredientTitleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onIngImageClicked();
            }
        });
        View thumb;
        // The thumbnail is optional in this layout
        thumb = source.findViewById(R.id.cubeIngImg);
        target.thumb = Utils.castView(thumb, R.id.cubeIngImg, "field 'thumb'", AppCompatImageView.class);
        // Only the listener depends on this check; DefaultViewHolder.bind returns early on its own
        // when thumb is null.
        if (thumb != null) {
            thumbView = thumb;
            thumb.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onIngImageClicked();
                }
            });
        }
        // findRequiredView throws when the id is absent, unlike the plain findViewById used for
        // the thumbnail, so every layout bound here needs a delete area.
        view = Utils.findRequiredView(source, R.id.delete_layout, "method 'onIngDeleted'");
        deleteLayoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onIngDeleted();
            }
        });
    }

    @Override
    public void unbind() {
        final EditCubeIngredientsAdapter.DefaultViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before anything is released, so any later call stops at the check above.
        this.target = null;

        target.swipeLayout = null;
        target.ingredientTitle = null;
        target.thumb = null;

        ingredientTitleView.setOnClickListener(null);
        ingredientTitleView = null;
        if (thumbView != null) {
            thumbView.setOnClickListener(null);
            thumbView = null;
        }
        deleteLayoutView.setOnClickListener(null);
        deleteLayoutView = null;
    }
}
