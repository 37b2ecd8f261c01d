/*
 * Manages a bottom sheet that lists categories in a vertical RecyclerView. It starts hidden and
 * opens or closes by setting the sheet behavior's state. The constructor binds the views once.
 * Callers then pass in categories and a selection listener, both forwarded to the single
 * CategoryAdapter, and call expand or hide.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.tortedex.beqbe.adapters.CategoryAdapter;
import com.tortedex.beqbe.decorations.SpacingDecoration;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Category;

import java.util.List;

public class CategoriesSheet {
    private BottomSheetBehavior<View> sheetBehavior;
    private ImageButton closeButton;
    private CategoryAdapter categoriesAdapter;

    public CategoriesSheet(View rootView) {
        setupViews(rootView);
    }

    private void setupViews(View rootView) {
        // The behavior is looked up on the container view, so that view must carry bottom sheet
        // behavior inside a CoordinatorLayout, or BottomSheetBehavior.from throws
        // IllegalArgumentException.
        this.sheetBehavior = BottomSheetBehavior.from(rootView.findViewById(R.id.main_categories_container));
        this.closeButton = rootView.findViewById(R.id.close);

        RecyclerView catRecycler = rootView.findViewById(R.id.categories);
        catRecycler.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        catRecycler.addItemDecoration(new SpacingDecoration(40, 0, 20, 20));
        this.categoriesAdapter = new CategoryAdapter();
        catRecycler.setAdapter(this.categoriesAdapter);

        closeButton.setOnClickListener(v -> hide());
        // Hidden straight away, so nothing shows until expand is called.
        hide();
    }

    public void hide() {
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Only STATE_EXPANDED counts, so collapsed, dragging, settling or hidden sheets all return
     * false.
     */
    public boolean isExpanded() {
        return sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    public void setCategorySelectListener(CubeGridSection.CategorySelectListener listener) {
        categoriesAdapter.setOnCategoryClickListener(listener);
    }

    public void expand() {
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public void setCategories(final List<Category> categories) {
        categoriesAdapter.setCategories(categories);
    }

}
