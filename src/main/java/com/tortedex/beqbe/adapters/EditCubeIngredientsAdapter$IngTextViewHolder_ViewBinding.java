/*
 * Connects a text ingredient row's views to its holder and routes their taps. The constructor
 * stores the swipe layout, title and content on the holder and attaches debounced listeners. The
 * title, the content and the ingTextParent container all call onIngImageClicked, and the delete
 * area calls onIngDeleted. unbind nulls the three holder fields, detaches the four listeners, and
 * throws IllegalStateException when called twice.
 */
package com.tortedex.beqbe.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.customviews.SwipeRevealLayout;
import com.tortedex.beqbe.green.R;

public class EditCubeIngredientsAdapter$IngTextViewHolder_ViewBinding implements Unbinder {
    /**
     * Null after unbind; the repeat-call guard checks it.
     */
    private EditCubeIngredientsAdapter.IngTextViewHolder target;

    private View ingredientTitleView;

    private View ingredientContentView;

    private View deleteLayoutView;

    /**
     * The container is a click target only, kept so unbind can detach it.
     */
    private View ingTextParentView;

    public EditCubeIngredientsAdapter$IngTextViewHolder_ViewBinding(final EditCubeIngredientsAdapter.IngTextViewHolder target,
                                                                    View source) {
        this.target = target;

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
        // The content view has its own listener besides the container's, so a tap on the text
        // itself also reaches onIngImageClicked.
        view = Utils.findRequiredView(source, R.id.ingredientContent, "field 'ingredientContent' and method 'onIngImageClicked'");
        target.ingredientContent = Utils.castView(view, R.id.ingredientContent, "field 'ingredientContent'", TextView.class);
        ingredientContentView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onIngImageClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.delete_layout, "method 'onIngDeleted'");
        deleteLayoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onIngDeleted();
            }
        });
        // Third route to onIngImageClicked, through the container view ingTextParent.
        view = Utils.findRequiredView(source, R.id.ingTextParent, "method 'onIngImageClicked'");
        ingTextParentView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onIngImageClicked();
            }
        });
    }

    @Override
    public void unbind() {
        EditCubeIngredientsAdapter.IngTextViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared first so any later call stops at the check above.
        this.target = null;

        target.swipeLayout = null;
        target.ingredientTitle = null;
        target.ingredientContent = null;

        // Listeners are removed before the references drop, so the views stop calling into the
        // released holder.
        ingredientTitleView.setOnClickListener(null);
        ingredientTitleView = null;
        ingredientContentView.setOnClickListener(null);
        ingredientContentView = null;
        deleteLayoutView.setOnClickListener(null);
        deleteLayoutView = null;
        ingTextParentView.setOnClickListener(null);
        ingTextParentView = null;
    }
}
