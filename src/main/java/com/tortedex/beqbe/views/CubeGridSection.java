/*
 * Pairs a highlighted cube view with a vertical list of grid rows. setup builds a CubeGridView on
 * the root view and attaches a GridRowsAdapter to the given recycler. showGrid then binds the
 * highlight cube and fills the rows. Grid listeners reach both the rows and the highlight view,
 * while category listeners reach only the rows.
 */
package com.tortedex.beqbe.views;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.GridRowsAdapter;
import com.tortedex.beqbe.decorations.SpacingDecoration;
import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.model.Grid;

public class CubeGridSection {
    private CubeGridView gridView;
    private GridRowsAdapter adapter;

    public CubeGridSection(View rootView, RecyclerView recycler) {
        setup(rootView, recycler);
    }

    private void setup(View rootView, RecyclerView recycler) {
        this.gridView = new CubeGridView(rootView);
        this.adapter = new GridRowsAdapter();
        // The anonymous layout manager turns off horizontal scrolling, so the vertical list never
        // takes sideways drags.
        recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext(),
                LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        });
        recycler.addItemDecoration(new SpacingDecoration(0, 10, 0, 10));
        recycler.setAdapter(this.adapter);
    }

    public void setCategorySelectListener(final CategorySelectListener listener) {
        this.adapter.setOnCategoryClickListener(listener);
    }

    public void setGridSelectListener(final GridSelectListener listener) {
        this.adapter.setOnCubeClickListener(listener);
        // The same listener goes to both, so a cube tapped in the highlight or in a row reaches
        // one handler.
        this.gridView.setListener(listener);
    }

    public void showGrid(Grid grid) {
        this.gridView.bind(grid.getHighlightCube());
        // Rows are set only while the adapter is empty, so later calls refresh the highlight but
        // keep the first rows.
        if (adapter.getItemCount() == 0) {
            this.adapter.setRows(grid.getRows());
        }
    }

    public interface CategorySelectListener {
        void onIconClick(int categoryId);
    }

    public interface GridSelectListener {
        void onGridSelected(CubeGrid cube);
    }
}
