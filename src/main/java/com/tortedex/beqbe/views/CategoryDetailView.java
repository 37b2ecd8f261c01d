/*
 * Shows one category: its trimmed name, a button leading to its parent, and a horizontal row of
 * buttons for its children. showCategory looks up the parent through CategoryStore and fills all
 * three parts. The parent button and the child adapter share one selection listener, so clicking
 * either reports a category id. The listener field starts as, and falls back to, a NoOpListener.
 * hide and expand only toggle the root view's visibility.
 */
package com.tortedex.beqbe.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.CategoryButtonAdapter;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.decorations.SpacingDecoration;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.utils.NoOpListener;

public class CategoryDetailView {
    private Context context;
    private TextView nameView;
    private Button parentButton;
    private View root;
    private CategoryButtonAdapter childAdapter;
    /**
     * The no-op default lets the parent button be clicked safely before any listener is set.
     */
    private CubeGridSection.CategorySelectListener listener = new NoOpListener();

    public CategoryDetailView(Context context, View rootView) {
        bindViews(context, rootView);
    }

    private void bindViews(Context context, View rootView) {
        this.context = context;
        this.root = rootView;
        this.parentButton = rootView.findViewById(R.id.parent);
        this.nameView = rootView.findViewById(R.id.name);
        this.childAdapter = new CategoryButtonAdapter(context);

        RecyclerView catRecycler = rootView.findViewById(R.id.categories);
        catRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        catRecycler.addItemDecoration(new SpacingDecoration(10, 0, 10, 0));
        catRecycler.setAdapter(childAdapter);
    }

    private void showParent(int parentId) {
        Category parent = CategoryStore.getInstance(context).getCategory(parentId);

        // A parent equal to Category.EMPTY counts as no parent. The old click listener is removed
        // as well as the button hidden, so a previous category's parent can't be reopened.
        if (Category.EMPTY.equals(parent)) {
            parentButton.setOnClickListener(null);
            parentButton.setVisibility(View.GONE);
        } else {
            parentButton.setText(parent.getTranslation());
            // The lambda captures this parent but reads the listener field at click time, so a
            // listener set later is still used.
            parentButton.setOnClickListener(v -> listener.onIconClick(parent.id));
            parentButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Profile screens share the category header's status bar colour.
     */
    public static void applyStatusBarStyle(Activity activity) {
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
    }

    public void hide() {
        root.setVisibility(View.GONE);
    }

    public void setCategorySelectListener(CubeGridSection.CategorySelectListener listener) {
        // A null argument is swapped for a NoOpListener, so the click lambdas and the adapter
        // never receive null.
        if(listener == null) {
            this.listener = new NoOpListener();
        } else {
            this.listener = listener;
        }
        // The adapter gets the resolved field rather than the raw argument, so it also receives
        // the no-op in the null case.
        this.childAdapter.setOnCategoryClickListener(this.listener);
    }

    public void expand() {
        root.setVisibility(View.VISIBLE);
    }

    public void showCategory(final Category category) {
        showParent(category.parentId);
        // A whitespace-only translation hides the name view instead of showing a blank line.
        // Otherwise the trimmed text is shown, e.g. "  Toys " appears as "Toys".
        if (category.getTranslation().trim().isEmpty()) {
            nameView.setVisibility(View.GONE);
        } else {
            nameView.setText(category.getTranslation().trim());
            nameView.setVisibility(View.VISIBLE);
        }
        // Child buttons come from category.children, and their clicks go to the listener given
        // through setCategorySelectListener.
        childAdapter.setCategories(category.children);
    }

}
