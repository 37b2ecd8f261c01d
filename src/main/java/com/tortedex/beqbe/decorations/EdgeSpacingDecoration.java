package com.tortedex.beqbe.decorations;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EdgeSpacingDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect,
                               View view, RecyclerView parent, RecyclerView.State state) {

        int itemPosition = parent.getChildLayoutPosition(view);
        int itemCount = state.getItemCount();

        // Offsets are pixels: the first item gets 2 on the right only, the last 2 on the left
        // only, the ones between 2 on each side, so neighbours sit 4 px apart.
        if (itemPosition == 0) {
            outRect.left = 0;
            outRect.right = 2;
        } else if (itemPosition > 0 && itemPosition < itemCount - 1) {
            outRect.left = 2;
            outRect.right = 2;
        } else if (itemPosition == itemCount - 1) {
            outRect.left = 2;
            outRect.right = 0;
        }
        // Vertical offsets are always zero.
        outRect.top = 0;
        outRect.bottom = 0;
    }
}
