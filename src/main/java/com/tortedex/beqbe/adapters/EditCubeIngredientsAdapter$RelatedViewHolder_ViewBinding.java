/*
 * Connects a related-cubes ingredient row's views to its holder. The constructor stores the swipe
 * layout, title and nested RecyclerView on the holder, and gives only the delete area a debounced
 * listener, which calls onIngDeleted. unbind nulls those fields, detaches that listener, and
 * throws IllegalStateException if called twice.
 */
package com.tortedex.beqbe.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.customviews.SwipeRevealLayout;
import com.tortedex.beqbe.green.R;

public class EditCubeIngredientsAdapter$RelatedViewHolder_ViewBinding
        implements Unbinder {
    private EditCubeIngredientsAdapter.RelatedViewHolder target;

    private View deleteLayoutView;

    public EditCubeIngredientsAdapter$RelatedViewHolder_ViewBinding(
            final EditCubeIngredientsAdapter.RelatedViewHolder target, View source) {
        this.target = target;

        target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'swipeLayout'", SwipeRevealLayout.class);
        // Unlike the other ingredient rows, the title gets no listener, so this row offers no edit
        // tap.
        target.ingredientTitle = Utils.findRequiredViewAsType(source, R.id.ingredientTitle, "field 'ingredientTitle'", TextView.class);
        target.recycler = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recycler'", RecyclerView.class);
        View view;
        // The only click target in this row; its view is kept just so unbind can detach it.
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
        EditCubeIngredientsAdapter.RelatedViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared first so a later call stops at the check above.
        this.target = null;

        target.swipeLayout = null;
        target.ingredientTitle = null;
        target.recycler = null;

        deleteLayoutView.setOnClickListener(null);
        deleteLayoutView = null;
    }
}
