/*
 * Shows a vertical list of category rows. Each row has a title, an optional more button and a
 * horizontal strip of cubes run by a CubeGridsController. All inner strips share one
 * RecycledViewPool, so cube views can move between rows instead of each row inflating its own. On
 * each bind, the category listener is wired to the more button and the grid listener is handed to
 * the row's controller, and a null listener falls back to a NoOpListener. Cubes are loaded into a
 * controller only while it is empty, and onViewRecycled empties it.
 */
package com.tortedex.beqbe.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.decorations.SpacingDecoration;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Grid;
import com.tortedex.beqbe.utils.NoOpListener;
import com.tortedex.beqbe.views.CubeGridSection;
import com.tortedex.beqbe.views.CubeGridsController;

import java.util.ArrayList;
import java.util.List;

public class GridRowsAdapter extends RecyclerView.Adapter<GridRowsAdapter.RowViewHolder> {

    private List<Grid.Row> rows = new ArrayList<>();
    /**
     * Shared by every row's inner RecyclerView and created once per adapter.
     */
    private RecyclerView.RecycledViewPool recycledPool = new RecyclerView.RecycledViewPool();
    private CubeGridSection.CategorySelectListener categoryClickListener = new NoOpListener();
    private CubeGridSection.GridSelectListener cubeClickListener = new NoOpListener();

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        Grid.Row row = rows.get(position);
        // A row with no category gets an empty title, and the next check hides its more button.
        holder.titleView.setText(row.getCategory() == null ? "" : row.getCategory().name);

        // An id of -1 also hides the more button. The else branch sets it back to VISIBLE because
        // a reused holder may have been hidden by an earlier row.
        if (row.getCategory() == null || row.getCategory().id == -1)
            holder.moreButton.setVisibility(View.GONE);
        else {
            holder.moreButton.setVisibility(View.VISIBLE);
            // The lambda captures this row, so each bind replaces a reused holder's click handler
            // with one for the current row's category id.
            holder.moreButton.setOnClickListener(v -> categoryClickListener.onIconClick(row.getCategory().id));
        }

        // Set on every bind because the listener field may have been replaced since the holder was
        // created.
        holder.cubeRow.setGridSelectListener(cubeClickListener);

        // Cubes go only into an empty controller, so rebinding a holder that still holds cubes
        // leaves them as they are. Only onViewRecycled empties the controller.
        if (holder.cubeRow.isEmpty())
            holder.cubeRow.setGrids(row.getCubes());
    }

    /**
     * A holder given back to the pool is emptied, so the row it is bound to next sets its own
     * cubes.
     */
    @Override
    public void onViewRecycled(RowViewHolder holder) {
        holder.cubeRow.setGrids(new ArrayList<>());
    }

    @Override
    public GridRowsAdapter.RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.element_cube_row, parent, false);
        RowViewHolder vh = new RowViewHolder(view);

        // Set once per holder, before any cubes are put in this inner recycler.
        vh.cubesRecycler.setRecycledViewPool(recycledPool);

        return vh;
    }

    public void setOnCategoryClickListener(CubeGridSection.CategorySelectListener listener) {
        if (listener == null)
            categoryClickListener = new NoOpListener();
        else
            categoryClickListener = listener;
    }

    public void setOnCubeClickListener(CubeGridSection.GridSelectListener listener) {
        if (listener == null)
            cubeClickListener = new NoOpListener();
        else
            cubeClickListener = listener;
    }

    public void setRows(List<Grid.Row> rows) {
        // Null keeps the current rows. Otherwise the elements are copied into the adapter's own
        // list and every row is redrawn.
        if (rows == null)
            return;
        else {
            this.rows.clear();
            this.rows.addAll(rows);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public class RowViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView cubesRecycler;
        private ImageView moreButton;
        private CubeGridsController cubeRow;
        private TextView titleView;

        public RowViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            moreButton = itemView.findViewById(R.id.more);

            cubesRecycler = itemView.findViewById(R.id.cubes);
            // The nested row scrolls only horizontally, never vertically
            cubesRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });

            cubesRecycler.addItemDecoration(new SpacingDecoration(
                    5,
                    0,
                    5,
                    0
            ));

            // Created once per holder and reused across binds. setGrids on this controller changes
            // which cubes the strip shows.
            cubeRow = new CubeGridsController(itemView.getContext(), cubesRecycler, false);
        }

    }
}
