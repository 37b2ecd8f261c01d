/*
 * Shows categories as buttons labelled with their translated names, and a tap passes the category
 * id to the select listener. setCategories copies the given list into the adapter's own list and
 * redraws every button. The listener field is never null because a null argument is swapped for a
 * NoOpListener.
 */
package com.tortedex.beqbe.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.utils.NoOpListener;
import com.tortedex.beqbe.views.CubeGridSection;

import java.util.ArrayList;
import java.util.List;

public class CategoryButtonAdapter extends RecyclerView.Adapter<CategoryButtonAdapter.ButtonViewHolder> {
    private CubeGridSection.CategorySelectListener onCategoryClickListener = new NoOpListener();
    private List<Category> categories = new ArrayList<>();

    public CategoryButtonAdapter(Context context) {
    }

    @Override
    public void onBindViewHolder(ButtonViewHolder holder, int position) {
        // The item view is cast to Button below, so the root of the element_category layout must
        // be a Button.
        final Category category = categories.get(position);

        ((Button) holder.itemView).setText(category.getTranslation());

        holder.itemView.setOnClickListener(v -> onCategoryClickListener.onIconClick(category.id));
    }

    @Override
    public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.element_category, parent, false);

        return new ButtonViewHolder(view);
    }

    public void setOnCategoryClickListener(CubeGridSection.CategorySelectListener listener) {
        // A null listener becomes a new NoOpListener, so the click lambda can call the field
        // without a null check.
        if (listener == null)
            onCategoryClickListener = new NoOpListener();
        else
            onCategoryClickListener = listener;
    }

    public void setCategories(List<Category> categories) {
        // The adapter's list is cleared first and then filled with copies of the new elements, so
        // the argument must be a non-null list.
        this.categories.clear();
        this.categories.addAll(categories);

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public class ButtonViewHolder extends RecyclerView.ViewHolder {

        public ButtonViewHolder(View itemView) {
            // No child views are looked up, because the whole item view is the button.
            super(itemView);
        }
    }
}
