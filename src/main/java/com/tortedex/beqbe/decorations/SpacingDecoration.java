package com.tortedex.beqbe.decorations;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Decoration object to make custom spacing between each item of RecyclerView
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private int left = 0;
    private int top = 0;
    private int right = 0;
    private int bottom = 0;

    public SpacingDecoration(int leftSpace, int topSpace, int rightSpace, int bottomSpace) {
        left = leftSpace;
        top = topSpace;
        right = rightSpace;
        bottom = bottomSpace;
    }

    /**
     * Every item gets the same pixel offsets, list edges included, so neighbours are separated by
     * right plus left: 4 and 4 give 8 px.
     */
    @Override
    public void getItemOffsets(Rect outRect,
                               View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = left;
        outRect.right = right;
        outRect.top = top;
        outRect.bottom = bottom;
    }
}
