package me.kaede.tagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for TagView (kaedea/android-tagview, not served): shows tags as coloured chips that
 * wrap onto new lines. Tapping a deletable chip (marked "×") removes it and tells the listener.
 */
public class TagView extends ViewGroup {

    private final List<Tag> tags = new ArrayList<>();
    private final int gap;
    private OnTagDeleteListener deleteListener;

    public TagView(Context context) {
        this(context, null);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));
    }

    /**
     * Only deletion is reported; TagView's setOnTagClickListener and removeAllTags have no
     * counterpart here, and any tap on a deletable chip removes it.
     */
    public void setOnTagDeleteListener(OnTagDeleteListener listener) {
        deleteListener = listener;
    }

    public List<Tag> getTags() {
        return new ArrayList<>(tags);
    }

    public void addTag(final Tag tag) {
        tags.add(tag);
        TextView chip = new TextView(getContext());
        chip.setText(tag.isDeletable ? tag.text + "  ×" : tag.text);
        chip.setTextColor(tag.tagTextColor);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.tagTextSize);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(gap * 2, gap, gap * 2, gap);
        GradientDrawable background = new GradientDrawable();
        background.setColor(tag.layoutColor);
        background.setCornerRadius(tag.radius);
        chip.setBackground(background);
        if (tag.isDeletable) {
            chip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    remove(tag);
                }
            });
        }
        addView(chip);
    }

    private void remove(Tag tag) {
        int position = tags.indexOf(tag);
        if (position < 0) {
            return;
        }
        tags.remove(position);
        removeViewAt(position);
        if (deleteListener != null) {
            deleteListener.onTagDeleted(position, tag);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int x = 0, y = 0, lineHeight = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            if (bounded && x > 0 && x + w > maxWidth) {
                x = 0;
                y += lineHeight + gap;
                lineHeight = 0;
            }
            x += w + gap;
            widest = Math.max(widest, x - gap);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        int height = getChildCount() == 0 ? 0 : y + lineHeight;
        setMeasuredDimension(resolveSize(widest, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l;
        int x = 0, y = 0, lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += lineHeight + gap;
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + gap;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
