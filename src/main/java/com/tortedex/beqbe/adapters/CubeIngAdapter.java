/*
 * Lists a cube's ingredients in swipeable rows whose layout and holder depend on each ingredient's
 * type. Taps on the image go to an OnIngClickListener, and a revealed delete area removes the row.
 * The ingredient list is shared with the caller: delete buttons and onItemMove change it here,
 * while the show, remove, update and refresh methods only tell RecyclerView about changes the
 * caller already made. Each bind registers the row's swipe layout with a SwipeStateHelper under a
 * key taken from the ingredient, then lets the holder subclass load its thumbnail.
 */
package com.tortedex.beqbe.adapters;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tortedex.beqbe.customviews.SquareImageView;
import com.tortedex.beqbe.customviews.SwipeRevealLayout;
import com.tortedex.beqbe.customviews.SwipeStateHelper;
import com.tortedex.beqbe.listeners.ReorderListener;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.CubeViewIng;
import com.tortedex.beqbe.model.CubeViewIngs;

import java.io.File;
import java.util.Collections;

public class CubeIngAdapter extends RecyclerView.Adapter<CubeIngAdapter.IngViewHolder> implements ReorderListener {

    /**
     * One helper for all rows; onBindViewHolder registers each row's swipe layout with it.
     */
    private final SwipeStateHelper swipeHelper = new SwipeStateHelper();
    private final OnIngClickListener listener;
    private final CubeViewIngs ings;
    private final RequestOptions glideOptions;
    /**
     * Side length set on every holder's image at creation.
     */
    private final int thumbSize;

    public CubeIngAdapter(CubeViewIngs ings, int thumbSize, OnIngClickListener listener) {
        this.listener = listener;
        this.ings = ings;
        this.thumbSize = thumbSize;
        this.glideOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);

    }
    /**
     * Base holder that only finds the swipe layout. Its bindIng does nothing, so a subclass that
     * doesn't override it binds no image.
     */
    class IngViewHolder extends RecyclerView.ViewHolder{
        final SwipeRevealLayout swipeLayout;

        IngViewHolder(View view) {
            super(view);
            swipeLayout = view.findViewById(R.id.swipe_layout);
        }

        public void bindIng(CubeViewIng ing) {

        }
    }


    /**
     * Holder for type 2 rows; its image sits in a RelativeLayout, hence a params cast different
     * from the other holders.
     */
    class VideoIngViewHolder extends IngViewHolder{
        private final FrameLayout deleteLayout;
        private final SquareImageView ingImage;

        private VideoIngViewHolder(View view){
            super(view);
            ingImage = view.findViewById(R.id.cubeIngImg);
            // The cast must match the image's parent in swipe_reveal_layout_video. Editing the
            // params object in place gives a square of thumbSize.
            RelativeLayout.LayoutParams fl1 = (RelativeLayout.LayoutParams) ingImage.getLayoutParams();
            fl1.width = thumbSize;
            fl1.height = thumbSize;

            deleteLayout = view.findViewById(R.id.delete_layout);
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // NO_POSITION means the row is being removed or not yet laid out. Ignoring the
                    // click avoids acting on a stale index, for example a second tap on delete
                    // during the removal animation.
                    if (position == RecyclerView.NO_POSITION) return;
                    // Removes from the shared list before notifying, so the item count already
                    // matches when RecyclerView reacts.
                    ings.remove(position);
                    notifyItemRemoved(position);
                }
            });
            ingImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    listener.onIngClick(ings.get(position), position);
                }
            });


        }

        @Override
        public void bindIng(CubeViewIng ing) {
            // Source order is remote thumbnail first, then local file path, else none; an
            // ingredient with both loads the thumbnail.
            if (!TextUtils.isEmpty(ing.thumbnail)){
                RequestBuilder<Drawable> fullRequestBuilder = Glide.with(itemView.getContext())
                        .load(ing.thumbnail);
                fullRequestBuilder.apply(glideOptions);
                fullRequestBuilder.into(ingImage);
            } else if (!TextUtils.isEmpty(ing.filePath)){
                RequestBuilder<Drawable> fullRequestBuilder = Glide.with(itemView.getContext())
                        .load(new File(ing.filePath).getPath());
                fullRequestBuilder.apply(glideOptions);
                fullRequestBuilder.into(ingImage);
            } else {
                // no image source: clear the view
                Glide.with(itemView.getContext())
                        .clear(ingImage);

                // Only types up to 2 get the default picture; after the clear above, any other
                // type is left with no image.
                if (ing.type<=2)
                    ingImage.setImageResource(R.drawable.default_picture);
            }

        }
    }

    /**
     * Holder for type 1 rows and, through the fallback in onCreateViewHolder, for any type not
     * matched there.
     */
    class ImageIngViewHolder extends IngViewHolder{
        private final FrameLayout deleteLayout;
        private final SquareImageView ingImage;

        private ImageIngViewHolder(View view){
            super(view);
            ingImage = view.findViewById(R.id.cubeIngImg);
            // Here the image's parent is a FrameLayout, unlike in the video layout.
            FrameLayout.LayoutParams fl1 = (FrameLayout.LayoutParams) ingImage.getLayoutParams();
            fl1.width = thumbSize;
            fl1.height = thumbSize;

            deleteLayout = view.findViewById(R.id.delete_layout);
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    ings.remove(position);
                    notifyItemRemoved(position);
                }
            });
            ingImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    listener.onIngClick(ings.get(position), position);
                }
            });
        }

        @Override
        public void bindIng(CubeViewIng ing) {
            if (!TextUtils.isEmpty(ing.thumbnail)){
                RequestBuilder<Drawable> fullRequestBuilder = Glide.with(itemView.getContext())
                        .load(ing.thumbnail);
                fullRequestBuilder.apply(glideOptions);
                fullRequestBuilder.into(ingImage);
            } else if (!TextUtils.isEmpty(ing.filePath)){
                RequestBuilder<Drawable> fullRequestBuilder = Glide.with(itemView.getContext())
                        .load(ing.filePath);

                fullRequestBuilder.apply(glideOptions);
                fullRequestBuilder.into(ingImage);
            } else {
                // no image source: clear the view
                Glide.with(itemView.getContext())
                        .clear(ingImage);

                // In this holder that covers type 1 and any unmatched type of 2 or less. An
                // unmatched type such as 5 also lands here but is left blank.
                if (ing.type<=2)
                    ingImage.setImageResource(R.drawable.default_picture);
            }

        }
    }

    /**
     * Used for types 3 and 4; its bindIng is empty, so binding leaves the image view untouched.
     */
    class TextIngViewHolder extends IngViewHolder{
        private final FrameLayout deleteLayout;
        private final SquareImageView ingImage;

        private TextIngViewHolder(View view){
            super(view);
            ingImage = view.findViewById(R.id.cubeIngImg);
            FrameLayout.LayoutParams fl1 = (FrameLayout.LayoutParams) ingImage.getLayoutParams();
            fl1.width = thumbSize;
            fl1.height = thumbSize;

            deleteLayout = view.findViewById(R.id.delete_layout);
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    ings.remove(position);
                    notifyItemRemoved(position);
                }
            });
            ingImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    listener.onIngClick(ings.get(position), position);
                }
            });


        }

        @Override
        public void bindIng(CubeViewIng ing) {

        }
    }
    @Override
    public void onBindViewHolder(IngViewHolder holder, int position) {
        CubeViewIng ing = ings.get(position);
        // Keyed by the ingredient's hashCode as a string rather than by position, so the key stays
        // with the item when it moves; two items with equal hashes share one key.
        String swipeKey = String.valueOf(ing.hashCode());
        swipeHelper.register(holder.swipeLayout, swipeKey);
        holder.bindIng(ing);
    }

    @Override
    public CubeIngAdapter.IngViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        // view types: 1 image, 2 video, 3 audio, 4 text
        switch (viewType){
            case 1:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.swipe_reveal_layout, viewGroup, false);
                return new ImageIngViewHolder(view);
            case 2:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.swipe_reveal_layout_video, viewGroup, false);
                return new VideoIngViewHolder(view);
            case 3:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.swipe_reveal_layout_audio, viewGroup, false);
                return new TextIngViewHolder(view);
            case 4:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.swipe_reveal_layout_text, viewGroup, false);
                return new TextIngViewHolder(view);

        }

        // Any other type, for example 0 or 5, falls back to the image layout and holder.
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.swipe_reveal_layout, viewGroup, false);
        return new ImageIngViewHolder(view);

    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Moves the item by adjacent swaps. For example, moving from 1 to 4 swaps (1,2), (2,3) and
        // (3,4), so the item lands at 4 and the items that were at 2 to 4 each shift up one. A
        // move toward the start swaps the other way.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(ings, i, i + 1);
            }
        } else {

            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(ings, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        // Always reports the move as accepted.
        return true;
    }

    /**
     * The list is shared with the caller, who has already changed it; these only redraw.
     */
    public void showNewIngredient(int count) {
        // count is the list size after the caller's append, so the new row is at count-1; a size
        // of 5 after adding means position 4.
        notifyItemInserted(count - 1);
    }

    public void removeIngredientAt(int position) {
        notifyItemRemoved(position);
    }

    public void updateIngredientAt(int position) {
        notifyItemChanged(position);
    }

    public void refreshIngredients() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return ings.size();
    }

    @Override
    public int getItemViewType(int position) {
        CubeViewIng ing = ings.get(position);
        // The raw type is the view type, so it selects the layout and holder in
        // onCreateViewHolder.
        return ing.type;
    }
    public interface OnIngClickListener{
        void onIngClick(CubeViewIng ing, int position);
    }
}
