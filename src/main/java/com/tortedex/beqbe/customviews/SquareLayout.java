/*
 * Turns whichever incoming measure spec is chosen into an exact square spec for both axes, so
 * children are laid out inside a square. Changing the axis requests a new layout.
 */
package com.tortedex.beqbe.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A cube tile that is always square: its side follows its width (grids) or its height (rows of a
 * fixed height).
 */
public class SquareLayout extends FrameLayout {

    private boolean cubeSizeByWidth = true;

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCubeSizeByWidth(boolean cubeSizeByWidth) {
        this.cubeSizeByWidth = cubeSizeByWidth;
        requestLayout();
    }

    /**
     * The side is the room offered along the chosen axis: a grid column's width, or a row's height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int side = MeasureSpec.getSize(cubeSizeByWidth ? widthMeasureSpec : heightMeasureSpec);
        // The mode is always made EXACTLY, so an AT_MOST limit becomes the size itself, and an
        // UNSPECIFIED spec carrying size 0 gives an empty tile.
        int square = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
        super.onMeasure(square, square);
    }
}
