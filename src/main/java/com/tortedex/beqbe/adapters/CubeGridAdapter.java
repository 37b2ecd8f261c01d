/*
 * Shows CubeGrid items as square tiles with a Glide-loaded image, a title and a time line, and
 * reports taps on a tile's foreground image to a GridSelectListener. The adapter owns its list,
 * which setGrids replaces wholesale. Both the listener and the squaring mode are set from outside.
 */
package com.tortedex.beqbe.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tortedex.beqbe.customviews.SquareLayout;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.utils.NoOpListener;
import com.tortedex.beqbe.views.CubeGridSection;

import java.util.ArrayList;
import java.util.List;

public class CubeGridAdapter extends RecyclerView.Adapter<CubeGridAdapter.GridViewHolder> {

    private List<CubeGrid> grids = new ArrayList<>();
    private Context context;
    /**
     * Read only in onCreateViewHolder, so calling setSquareByWidth changes tiles created
     * afterwards, not ones already built.
     */
    private boolean squareByWidth=true;
    /**
     * Never null: it starts as a no-op and setOnGridClickListener swaps null back to a no-op, so
     * the click lambda needs no check.
     */
    private CubeGridSection.GridSelectListener onGridClickListener = new NoOpListener();
    private RequestOptions glideOptions;

    public CubeGridAdapter(Context context){
        this.context = context;
        // DATA keeps the fetched source data on disk. The fallback image covers a null thumbnail,
        // and the error image covers a failed load.
        glideOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                .fallback(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, int position) {
        final CubeGrid grid = grids.get(position);
        holder.titleText.setText(grid.name);
        RequestBuilder<Drawable> fullRequestBuilder = Glide.with(context)
                .load(grid.thumbnail);

        // Requests a copy at 0.4 of the target size to show while the full image loads.
        fullRequestBuilder.thumbnail(0.4f);

        fullRequestBuilder.apply(glideOptions);
        fullRequestBuilder.into(holder.image);

        holder.foregroundImage.setOnClickListener(
                view -> onGridClickListener.onGridSelected(grid));

        // The time text is hour, then day/monthNumber/year on a second line, and is set only when
        // month is non-empty. Otherwise hourText keeps whatever it already shows.
        if (!grid.month.isEmpty())
            holder.hourText.setText(grid.hour + "\n" + grid.dayOfMonth + "/" + grid.monthNumber + "/" + grid.year);
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SquareLayout itemsView = (SquareLayout) LayoutInflater.from(context).inflate(R.layout.element_cube, parent, false);
        itemsView.setCubeSizeByWidth(squareByWidth);
        return new GridViewHolder(itemsView);
    }

    public void setSquareByWidth(boolean squareByWidth){
        this.squareByWidth=squareByWidth;
    }


    public void setOnGridClickListener(CubeGridSection.GridSelectListener listener) {
        if(listener == null){
            onGridClickListener = new NoOpListener();
        }
        else{
            onGridClickListener = listener;
        }
    }

    /**
     * A null list is ignored and keeps the current items. Otherwise the items are copied into the
     * adapter's own list, so later changes to the caller's list don't show until setGrids runs
     * again.
     */
    public void setGrids(List<CubeGrid> grids) {
        if(grids == null){
            return;
        }
        this.grids.clear();
        this.grids.addAll(grids);
        notifyDataSetChanged();
    }

    public class GridViewHolder extends RecyclerView.ViewHolder{

        private ImageView image;
        private TextView titleText;
        private TextView hourText;
        private ImageView foregroundImage;

        public GridViewHolder(View view){
            super(view);
            image = view.findViewById(R.id.image);
            titleText = view.findViewById(R.id.title);
            hourText = view.findViewById(R.id.hour);
            foregroundImage = view.findViewById(R.id.foreground_image);
        }
    }

    @Override
    public int getItemCount() {
        return grids.size();
    }
}
