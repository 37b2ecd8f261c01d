/*
 * Connects a carousel ingredient row's views to its holder and routes their taps. The constructor
 * requires the thumbnail, swipe layout, title and delete area, and stores the first three on the
 * holder. It attaches debounced listeners: the thumbnail and title call onIngImageClicked, and the
 * delete area calls onIngDeleted. unbind nulls the holder's fields, detaches the three listeners,
 * and throws IllegalStateException when repeated.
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

public class EditCubeIngredientsAdapter$IngImgViewHolder_ViewBinding implements Unbinder {
    /**
     * Null after unbind; the repeat-call guard checks it.
     */
    private EditCubeIngredientsAdapter.IngImgViewHolder target;

    private View deleteLayoutView;

    private View ingredientTitleView;

    private View thumbView;

    public EditCubeIngredientsAdapter$IngImgViewHolder_ViewBinding(final EditCubeIngredientsAdapter.IngImgViewHolder target,
                                                                   View source) {
        this.target = target;

        View thumb;
        // Unlike the fallback row, the thumbnail is required here, so thumbView is never null and
        // unbind detaches it without a check.
        thumb = Utils.findRequiredView(source, R.id.cubeIngImg, "field 'thumb' and method 'onIngImageClicked'");
        target.thumb = Utils.castView(thumb, R.id.cubeIngImg, "field 'thumb'", AppCompatImageView.class);
        thumbView = thumb;
        thumb.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onIngImageClicked();
            }
        });
        target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'swipeLayout'", SwipeRevealLayout.class);
        View view;
        view = Utils.findRequiredView(source, R.id.ingredientTitle, "field 'ingredientTitle' and method 'onIngImageClicked'");
        target.ingredientTitle = Utils.castView(view, R.id.ingredientTitle, "field 'ingredientTitle'", TextView.class);
        ingredientTitleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onIngImageClicked();
            }
        });
        // Only a click target, not a holder field; kept so unbind can detach it.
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
        final EditCubeIngredientsAdapter.IngImgViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared first so a later call stops at the check above.
        this.target = null;

        target.thumb = null;
        target.swipeLayout = null;
        target.ingredientTitle = null;

        // Each listener is dropped before its view reference, so the views stop calling into the
        // released holder.
        thumbView.setOnClickListener(null);
        thumbView = null;
        ingredientTitleView.setOnClickListener(null);
        ingredientTitleView = null;
        deleteLayoutView.setOnClickListener(null);
        deleteLayoutView = null;
    }
}
