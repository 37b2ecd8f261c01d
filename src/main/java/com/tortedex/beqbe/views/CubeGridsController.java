/*
 * Owns a CubeGridAdapter attached to a given recycler and forwards a sizing flag, a click listener
 * and grid lists to it. The caller supplies the recycler's layout manager.
 */
package com.tortedex.beqbe.views;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.CubeGridAdapter;
import com.tortedex.beqbe.model.CubeGrid;

import java.util.List;

public class CubeGridsController {
    private CubeGridAdapter adapter;

    public CubeGridsController(Context context, RecyclerView recycler, boolean squareByWidthPercentage) {
        this.adapter = new CubeGridAdapter(context);
        adapter.setSquareByWidth(squareByWidthPercentage);
        recycler.setAdapter(adapter);
    }

    public boolean isEmpty() {
        return adapter.getItemCount() == 0;
    }

    public void setGridSelectListener(CubeGridSection.GridSelectListener listener) {
        adapter.setOnGridClickListener(listener);
    }

    public void setGrids(List<CubeGrid> grids) {
        // Grids are accepted only into an empty adapter or when the new list is empty; e.g. [a, b]
        // followed by [c] keeps [a, b].
        if (adapter.getItemCount() == 0 || grids.isEmpty()) {
            adapter.setGrids(grids);
        }
    }
}
