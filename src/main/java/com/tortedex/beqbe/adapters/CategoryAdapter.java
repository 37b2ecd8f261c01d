/*
 * Shows categories as rows of translated titles in a RecyclerView, and a tap on a row passes that
 * category's id to the select listener. The adapter keeps its own list, which setCategories
 * replaces in full before redrawing every row. The listener field starts as a NoOpListener and is
 * never set to null.
 */
package com.tortedex.beqbe.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.utils.NoOpListener;
import com.tortedex.beqbe.views.CubeGridSection;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    private List<Category> categories = new ArrayList<>();
    /**
     * Never null: it starts as a NoOpListener, and setOnCategoryClickListener swaps a null
     * argument for a new one.
     */
    private CubeGridSection.CategorySelectListener onCategoryClickListener = new NoOpListener();

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        Category category = categories.get(position);
        holder.titleView.setText(category.getTranslation());
        // The lambda reads the field when the tap happens, so a listener set after binding still
        // gets taps on rows already on screen.
        holder.itemView.setOnClickListener(v -> onCategoryClickListener.onIconClick(category.id));
    }

    @Override
    public CategoryAdapter.CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.element_main_category, parent, false);
        return new CategoryViewHolder(view);
    }

    public void setOnCategoryClickListener(CubeGridSection.CategorySelectListener listener) {
        if (listener == null)
            onCategoryClickListener = new NoOpListener();
        else
            onCategoryClickListener = listener;
    }

    public void setCategories (List<Category> newCategories) {
        // Null leaves the current rows unchanged, while an empty list clears them.
        if (newCategories == null)
            return;
        else {
            categories.clear();
            // The elements are copied, so later changes to the caller's list are not seen until
            // setCategories is called again.
            categories.addAll(newCategories);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
        }
    }
}
