package com.tortedex.beqbe.decorations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.green.R;

/**
 * Decoration object to draw line dividers between each item of RecyclerView
 */
public class LineDividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    /**
     * Loaded once and reused for every child; each draw only changes its bounds.
     */
    public LineDividerDecoration(Context context) {
        divider = ContextCompat.getDrawable(context, R.drawable.line_divider);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Dividers span the list width inside its horizontal padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            ViewGroup.MarginLayoutParams params =
                    (RecyclerView.LayoutParams) child.getLayoutParams();

            // Each divider sits just below the child's bottom margin and is one intrinsic height
            // tall, including below the last visible child.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
