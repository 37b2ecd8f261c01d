/*
 * Drives the cube edit screen's ingredient list as a RecyclerView adapter. It maps each
 * Ingredient's kind to one of seven row holders, fills them with titles, HTML text, images, audio
 * waveforms or related cubes, and reports taps through IngredientListener. Row 0 holds the header.
 * onItemMove refuses to move it, and after each accepted move refreshPositions rewrites gap and
 * position values and calls onOrderChanged. The header holder copies typed text into the adapter's
 * title and subtitle fields and records the last focused EditText. Every row except the header
 * registers its swipe layout with one shared SwipeStateHelper on bind.
 */
package com.tortedex.beqbe.adapters;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.Transition;
import com.tortedex.beqbe.customviews.SimpleWaveformView;
import com.tortedex.beqbe.customviews.SwipeRevealLayout;
import com.tortedex.beqbe.customviews.SwipeStateHelper;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.listeners.ReorderListener;
import com.tortedex.beqbe.model.CheapSoundFile;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Cubes;
import com.tortedex.beqbe.model.Gallery;
import com.tortedex.beqbe.model.GalleryItem;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.model.ListingItems;
import com.tortedex.beqbe.utils.MediaTypes;
import com.tortedex.beqbe.utils.WaveformTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EditCubeIngredientsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ReorderListener {

    /**
     * One helper for the whole list; onBindViewHolder registers each swipeable row's layout with
     * it under the ingredient's hash code.
     */
    private final SwipeStateHelper swipeHelper = new SwipeStateHelper();
    /**
     * The live list behind the rows. getIngredients hands out this same object, so changes made
     * through it need a matching notify call before the RecyclerView redraws.
     */
    private ArrayList<Ingredient> ingredients = new ArrayList<>();
    /**
     * Shared by every Glide load here: no disk cache, and the default picture as both placeholder
     * and error image. The remote audio load overrides the cache setting.
     */
    private final RequestOptions requestOptions;
    private final IngredientListener listener;
    private final Cube cube;
    /**
     * Cell size handed to each nested CubeAdapter built by RelatedViewHolder.bind.
     */
    private final int thumbWidth;
    private final int thumbHeight;
    /**
     * Last header EditText to gain focus; null until one does, and unchanged when focus later
     * leaves.
     */
    private EditText focusedEditText;
    /**
     * Subtitle as last typed; null until the header's subtitle EditText changes, which includes
     * bind setting it from the ingredient's text.
     */
    private String subtitle;

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Title as last typed, set the same way as subtitle but from the header's title EditText.
     */
    private String title;

    /**
     * True only when cube.galleries has a gallery with this id holding at least one file; false
     * when galleries is null or nothing matches. IngImgViewHolder.bind uses it to decide whether a
     * local file path beats the gallery image.
     */
    private boolean hasGalleryFiles(int id) {
        if (cube.galleries == null) {
            return false;
        }
        for (GalleryItem item : cube.galleries) {
            Gallery gallery = item.gallery;
            if (gallery.id == id && gallery.file_names.size() > 0) {
                return true;
            }
        }
        return false;
    }

    public EditText getFocusedEditText() {
        return focusedEditText;
    }

    /**
     * Removes by equality but notifies the given index, so the caller must pass the index the
     * ingredient held. If equal ingredients appear twice, only the first is removed.
     */
    public void removeIngredient(Ingredient ing, int position) {
        ingredients.remove(ing);
        this.notifyItemRemoved(position);
    }

    /**
     * A null cube leaves the list empty. Otherwise the ingredient references are copied into this
     * adapter's own list, so adds, removals and moves here leave cube.ingredients in its original
     * order.
     */
    public EditCubeIngredientsAdapter(Cube cube, IngredientListener listener, int thumbWidth, int thumbHeight) {
        this.listener = listener;
        this.requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.default_picture).error(R.drawable.default_picture);
        this.thumbWidth = thumbWidth;
        this.thumbHeight = thumbHeight;
        if (cube != null) {
            ingredients.addAll(cube.ingredients);
        }
        this.cube = cube;
    }

    @Override
    public int getItemCount() {
        return ingredients.size();
    }

    /**
     * Maps kind to the view type that onCreateViewHolder switches on: header 0, text 1, video 2,
     * carousel 3, audio 4, related-qubes 5, anything else 6. Calling equals on the literal means a
     * null kind lands on 6.
     */
    @Override
    public int getItemViewType(int position) {
        Ingredient ingredient = ingredients.get(position);
        if ("header".equals(ingredient.kind)) {
            return 0;
        } else if ("text".equals(ingredient.kind)) {
            return 1;
        } else if ("video".equals(ingredient.kind)) {
            return 2;
        } else if ("carousel".equals(ingredient.kind)) {
            return 3;
        } else if ("audio".equals(ingredient.kind)) {
            return 4;
        } else if ("related-qubes".equals(ingredient.kind)) {
            return 5;
        } else {
            return 6;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The instanceof chain picks the bind path; the header is the one holder not registered
        // with swipeHelper.
        final Ingredient ingredient = ingredients.get(position);
        if (holder instanceof IngAudioViewHolder) {
            // The key is the ingredient's hash code as a string, so it follows the bound data
            // rather than the recycled holder.
            swipeHelper.register(((IngAudioViewHolder) holder).swipeLayout, String.valueOf(ingredient.hashCode()));
            ((IngAudioViewHolder) holder).bind(ingredient);
        } else if (holder instanceof EditCubeHeaderViewHolder) {
            ((EditCubeHeaderViewHolder) holder).bind(ingredient);
        } else if (holder instanceof IngTextViewHolder) {
            swipeHelper.register(((IngTextViewHolder) holder).swipeLayout, String.valueOf(ingredient.hashCode()));
            ((IngTextViewHolder) holder).bind(ingredient);
        } else if (holder instanceof IngVideoViewHolder) {
            swipeHelper.register(((IngVideoViewHolder) holder).swipeLayout, String.valueOf(ingredient.hashCode()));
            ((IngVideoViewHolder) holder).bind(ingredient);
        } else if (holder instanceof IngImgViewHolder) {
            swipeHelper.register(((IngImgViewHolder) holder).swipeLayout, String.valueOf(ingredient.hashCode()));
            ((IngImgViewHolder) holder).bind(ingredient);
        } else if (holder instanceof RelatedViewHolder) {
            swipeHelper.register(((RelatedViewHolder) holder).swipeLayout, String.valueOf(ingredient.hashCode()));
            ((RelatedViewHolder) holder).bind(ingredient);
        } else if (holder instanceof DefaultViewHolder) {
            swipeHelper.register(((DefaultViewHolder) holder).swipeLayout, String.valueOf(ingredient.hashCode()));
            ((DefaultViewHolder) holder).bind(ingredient);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false leaves attaching to the RecyclerView. Type 3 and the
        // default case inflate the same layout but get different holders, and the default holder's
        // binding tolerates a missing thumbnail.
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 0:
                View viewCubeHeader = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_cube_header, parent, false);
                holder = new EditCubeHeaderViewHolder(viewCubeHeader);
                break;
            case 1:
                View viewCubeIngText = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_cube_ingredient_text, parent, false);
                holder = new IngTextViewHolder(viewCubeIngText);
                break;
            case 2:
                View viewCubeIngVideo = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_cube_ingredient_video, parent, false);
                holder = new IngVideoViewHolder(viewCubeIngVideo);
                break;
            case 3:
                View viewCubeIngImage = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_cube_ingredient, parent, false);
                holder = new IngImgViewHolder(viewCubeIngImage);
                break;
            case 4:
                View viewCubeIngAudio = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_cube_ingredient_audio, parent, false);
                holder = new IngAudioViewHolder(viewCubeIngAudio);
                break;
            case 5:
                View viewCubeIngRelated = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_cube_ingredient_related, parent, false);
                holder = new RelatedViewHolder(viewCubeIngRelated);
                break;
            default:
                View viewdDefault = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_cube_ingredient, parent, false);
                holder = new DefaultViewHolder(viewdDefault);
        }
        return holder;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Ingredient> getIngredients() {
        return ingredients;
    }

    /**
     * Appends after every existing row and notifies that index; with 4 rows, the new one goes in
     * at index 4.
     */
    public void addIngredient(Ingredient ingredient) {
        ingredients.add(ingredient);
        this.notifyItemInserted(ingredients.size() - 1);
    }

    /**
     * Assumes row 0 is the header; the rebind makes EditCubeHeaderViewHolder.bind load this path
     * ahead of any asset.
     */
    public void setHeaderFilePath(String filePath) {
        ingredients.get(0).filePath = filePath;
        this.notifyItemChanged(0);
    }

    // Keeps the current header when the new list does not start with one
    public void replaceIngredients(List<Ingredient> ingredients) {
        // The new list must be non-empty, since its first kind is read, and when that row is not a
        // header this list must be non-empty too. Example: current [H, A, B] with new [C, D] gives
        // [H, C, D]; new [H2, C] gives [H2, C].
        Ingredient header = null;
        if (!"header".equals(ingredients.get(0).kind)) {
            header = this.ingredients.get(0);
        }
        this.ingredients.clear();
        if (header != null) {
            this.ingredients.add(header);
        }
        this.ingredients.addAll(ingredients);
        // A full refresh, since both the row count and the row contents can change.
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Refusing index 0 on either side keeps the header first; false tells the caller the move
        // was not applied.
        if (fromPosition == 0 || toPosition == 0) {
            return false;
        }
        // Adjacent swaps slide the row one step at a time and keep the others in order. Moving
        // from 1 to 3 in [H, A, B, C] gives [H, B, C, A], and moving back from 3 to 1 restores it.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(ingredients, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(ingredients, i, i - 1);
            }
        }
        this.notifyItemMoved(fromPosition, toPosition);
        // Runs after the swaps, when the moved row sits at toPosition, which refreshPositions
        // reads as the moved ingredient.
        refreshPositions(toPosition);
        return true;
    }

    // Renumbers the positions of the ingredients sharing the gap of the first ingredient after a move
    private void refreshPositions(int firstChange) {
        // nextPosition numbers rows in the general case; position numbers the rows after a drop at
        // index 1.
        int nextPosition = 0;
        int position = 0;
        // The moved row, at its new index; any allowed move leaves it after the header.
        Ingredient movedIngredient = ingredients.get(firstChange);
        // A drop at index 1, just below the header, makes the moved row the first of gap 1 with
        // position 0, and every later row in gap 1 is numbered 1, 2, 3 in list order. For example,
        // gaps 1, 3, 1 at indexes 2 to 4 get positions 1, unchanged, 2.
        if (firstChange == 1) {
            movedIngredient.gap = 1;
            movedIngredient.position = 0;
            for (int i = 2; i < ingredients.size(); i++) {
                if (ingredients.get(i).gap == 1) {
                    ingredients.get(i).position = position + 1;
                    position++;
                }
            }
        } else {
            // Otherwise the moved row takes the gap of the row just above the drop point. Every row
            // with that gap is numbered 0, 1, 2 in list order. For example, gaps 2, 2, 3, 2 at
            // indexes 1 to 4 give positions 0, 1, unchanged, 2.
            movedIngredient.gap = ingredients.get(firstChange - 1).gap;
            // Starting at 1 skips the header and includes the moved row itself.
            for (int i = 1; i < ingredients.size(); i++) {
                if (ingredients.get(i).gap == movedIngredient.gap) {
                    ingredients.get(i).position = nextPosition;
                    nextPosition++;
                }
            }
        }
        // Called after the renumbering, so the listener sees the final gap and position values; a
        // null listener skips the report.
        if (listener != null) {
            listener.onOrderChanged();
        }
    }

    /**
     * Callbacks the rows raise. The Remote variants are chosen when an ingredient is new or has a
     * non-zero id, and the Local ones otherwise. onMultipleGalleryFiles takes the place of an edit
     * call when the matching gallery holds more than one file.
     */
    public interface IngredientListener {
        void deleteLocal(Ingredient ingredient, int position);

        void deleteRemote(Ingredient ingredient, int position);

        void editLocalIngredientImage(Ingredient ingredient, Gallery gallery, int position);

        void editRemoteIngredientImage(Ingredient ingredient, int position);

        void editRemoteIngredientGallery(Ingredient remote, Gallery localGallery, int position);

        void onSelectCubeImage();

        void onOrderChanged();

        void onMultipleGalleryFiles();
    }

    /**
     * Row for text ingredients: a title and an HTML body with clickable links; its click methods
     * are wired by its binding class.
     */
    class IngTextViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.swipe_layout)
        SwipeRevealLayout swipeLayout;

        @BindView(R.id.ingredientTitle)
        TextView ingredientTitle;

        @BindView(R.id.ingredientContent)
        TextView ingredientContent;

        private IngTextViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Both views are set to empty text when the value is missing, so a recycled holder cannot
         * keep the previous row's text.
         */
        public void bind(Ingredient ingredient) {
            if (!TextUtils.isEmpty(ingredient.title)) {
                ingredientTitle.setText(ingredient.title);
            } else {
                ingredientTitle.setText("");
            }
            if (!TextUtils.isEmpty(ingredient.text)) {
                // Uses FROM_HTML_MODE_LEGACY on API 24 and above, and the one-argument form below
                // that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ingredientContent.setText(Html.fromHtml(ingredient.text, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    ingredientContent.setText(Html.fromHtml(ingredient.text));
                }
                // Makes links in the rendered HTML respond to taps.
                ingredientContent.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                ingredientContent.setText("");
            }
        }

        @OnClick
        void onIngDeleted() {
            // Reads the holder's current adapter position, so the lookup matches the row after any
            // moves. A new ingredient or one with a non-zero id goes to deleteRemote; only a
            // non-new ingredient with id 0 goes to deleteLocal.
            int position = this.getAdapterPosition();
            Ingredient ingredient = ingredients.get(position);
            if (ingredient.isNew || ingredient.id != 0) {
                listener.deleteRemote(ingredient, position);
            } else {
                listener.deleteLocal(ingredient, position);
            }
        }

        @OnClick
        void onIngImageClicked() {
            // Same remote/local split as onIngDeleted; the local path gets no gallery.
            int position = this.getAdapterPosition();
            Ingredient ingredient = ingredients.get(position);
            if (ingredient.isNew || ingredient.id != 0) {
                listener.editRemoteIngredientImage(ingredient, position);
            } else {
                listener.editLocalIngredientImage(ingredient, null, position);
            }
        }
    }

    /**
     * Header row with the cube image, title and subtitle. Each text shows as a TextView that swaps
     * to its EditText on tap, and typed text flows into the adapter's title and subtitle fields.
     */
    class EditCubeHeaderViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.cubeTitle)
        TextView cubeTitle;
        @BindView(R.id.cubeTitleEdit)
        EditText cubeTitleEdit;

        @BindView(R.id.cubeSubTitle)
        TextView cubeSubtitle;
        @BindView(R.id.cubeSubTitleEdit)
        EditText cubeSubtitleEdit;

        @BindView(R.id.cubeImage)
        AppCompatImageView cubeImage;

        private EditCubeHeaderViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // Only gaining focus updates focusedEditText; losing it leaves the field pointing at
            // this EditText.
            cubeTitleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        focusedEditText = cubeTitleEdit;
                    }
                }
            });
            cubeSubtitleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        focusedEditText = cubeSubtitleEdit;
                    }
                }
            });
            // Added in the constructor, which runs once per holder, so each EditText carries one
            // watcher. The setText calls in bind trigger it too, copying the ingredient's text
            // into title and subtitle.
            cubeTitleEdit.addTextChangedListener(new TextChangeWatcher(R.id.cubeTitleEdit));
            cubeSubtitleEdit.addTextChangedListener(new TextChangeWatcher(R.id.cubeSubTitleEdit));
        }

        public void bind(Ingredient ingredient) {
            // Image source order: the ingredient's filePath, then the asset's filePath, then
            // asset.getMaxUrl(), which is loaded only when getThumbUrl() is non-empty. With none
            // of them, the image view is left unchanged.
            if (!TextUtils.isEmpty(ingredient.filePath)) {
                Glide.with(itemView.getContext()).load(ingredient.filePath).apply(requestOptions).into(cubeImage);
            } else if (ingredient.asset != null) {
                if (!TextUtils.isEmpty(ingredient.asset.filePath)) {
                    Glide.with(itemView.getContext()).load(ingredient.asset.filePath).apply(requestOptions).into(cubeImage);
                } else if (!TextUtils.isEmpty(ingredient.asset.getThumbUrl())) {
                    Glide.with(itemView.getContext()).load(ingredient.asset.getMaxUrl()).apply(requestOptions).into(cubeImage);
                }
            }
            // An empty text or title leaves both the TextView and its EditText as they were.
            if (!TextUtils.isEmpty(ingredient.text)) {
                cubeSubtitle.setText(ingredient.text);
                cubeSubtitleEdit.setText(ingredient.text);
            }
            if (!TextUtils.isEmpty(ingredient.title)) {
                cubeTitle.setText(ingredient.title);
                cubeTitleEdit.setText(ingredient.title);
            }
        }

        @OnClick
        void onCubeSubtitleClicked() {
            // Commits any typed title to its TextView and closes the title editor first, so at
            // most one of the two editors is open. An empty title EditText leaves the TextView's
            // text as is.
            if (!TextUtils.isEmpty(cubeTitleEdit.getText())) {
                cubeTitle.setText(cubeTitleEdit.getText());
            }
            if (cubeTitleEdit.isShown()) {
                cubeTitleEdit.setVisibility(View.GONE);
                cubeTitle.setVisibility(View.VISIBLE);
            }
            cubeSubtitle.setVisibility(View.GONE);
            cubeSubtitleEdit.setVisibility(View.VISIBLE);
            cubeSubtitleEdit.requestFocus();
            // Asks for the soft keyboard once focus is requested; if the service is unavailable,
            // this step is skipped.
            InputMethodManager imm = (InputMethodManager) cubeSubtitleEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            // Posted to the view's message queue, so the cursor moves to the end of the text after
            // the current click handling finishes.
            cubeSubtitleEdit.post(new Runnable() {
                @Override
                public void run() {
                    cubeSubtitleEdit.setSelection(cubeSubtitleEdit.getText().length());
                }
            });
        }

        @OnClick
        void onCubeTitleClicked() {
            // Mirror of onCubeSubtitleClicked: commits and closes the subtitle editor before
            // opening the title editor.
            if (!TextUtils.isEmpty(cubeSubtitleEdit.getText())) {
                cubeSubtitle.setText(cubeSubtitleEdit.getText());
            }
            if (cubeSubtitleEdit.isShown()) {
                cubeSubtitleEdit.setVisibility(View.GONE);
                cubeSubtitle.setVisibility(View.VISIBLE);
            }
            cubeTitle.setVisibility(View.GONE);
            cubeTitleEdit.setVisibility(View.VISIBLE);
            cubeTitleEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) cubeTitleEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            cubeTitleEdit.post(new Runnable() {
                @Override
                public void run() {
                    cubeTitleEdit.setSelection(cubeTitleEdit.getText().length());
                }
            });
        }

        /**
         * Asks the listener to pick a new cube image; nothing happens without a listener.
         */
        @OnClick
        void onSelectCubeImageClicked() {
            if (listener != null) {
                listener.onSelectCubeImage();
            }
        }

        /**
         * One class serves both EditTexts. The id given at construction decides whether title or
         * subtitle is overwritten with the full current text on each change; any other id is
         * ignored.
         */
        private class TextChangeWatcher implements TextWatcher {
            private final int viewId;

            public TextChangeWatcher(int id) {
                viewId = id;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                switch (viewId) {
                    case R.id.cubeTitleEdit:
                        title = s.toString();
                        break;
                    case R.id.cubeSubTitleEdit:
                        subtitle = s.toString();
                        break;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        }
    }

    /**
     * Row for carousel ingredients, whose thumbnail comes from a local file or from the cube's
     * gallery whose id equals the ingredient's element_id.
     */
    class IngImgViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.swipe_layout)
        SwipeRevealLayout swipeLayout;

        @BindView(R.id.cubeIngImg)
        AppCompatImageView thumb;

        @BindView(R.id.ingredientTitle)
        TextView ingredientTitle;

        private IngImgViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(Ingredient ingredient) {
            // The title is set only when present, so an empty title keeps whatever the view
            // already held.
            if (!TextUtils.isEmpty(ingredient.title)) {
                ingredientTitle.setText(ingredient.title);
            }
            // The local file wins when updateMedia is set or when no gallery with this element_id
            // has files; otherwise the first file of the first matching non-empty gallery is
            // loaded. Example: filePath set, updateMedia false and a matching gallery with 2 files
            // gives the gallery's first file. With an empty filePath and galleries present but
            // none matching, the thumbnail is left unchanged.
            if ((!TextUtils.isEmpty(ingredient.filePath) && ingredient.updateMedia)
                    || (!TextUtils.isEmpty(ingredient.filePath) && !hasGalleryFiles(ingredient.element_id))) {
                Glide.with(itemView.getContext()).load(ingredient.filePath).apply(requestOptions).into(thumb);
            } else if (cube.galleries != null) {
                for (GalleryItem galleryItem : cube.galleries) {
                    Gallery gallery = galleryItem.gallery;
                    if (gallery.id == ingredient.element_id && gallery.file_names.size() > 0) {
                        Glide.with(itemView.getContext()).load(galleryItem.gallery.file_names.get(0).getOriginalUrl()).apply(requestOptions).into(thumb);
                        break;
                    }
                }
            } else {
                // Clearing the Glide target first stops a pending load for a previous row from
                // overwriting the default picture.
                Glide.with(itemView.getContext()).clear(thumb);
                thumb.setImageResource(R.drawable.default_picture);
            }
        }

        @OnClick
        void onIngDeleted() {
            int position = this.getAdapterPosition();
            Ingredient ingredient = ingredients.get(position);
            if (ingredient.isNew || ingredient.id != 0) {
                listener.deleteRemote(ingredient, position);
            } else {
                listener.deleteLocal(ingredient, position);
            }
        }

        @OnClick
        void onIngImageClicked() {
            // Looks for the first gallery with this element_id that has files. More than one file
            // ends the tap with onMultipleGalleryFiles and no edit call, exactly one passes that
            // gallery on, and no match passes null. The remote/local split then follows the same
            // rule as onIngDeleted.
            int position = this.getAdapterPosition();
            Ingredient ingredient = ingredients.get(position);
            Gallery localGallery = null;
            if (cube.galleries != null) {
                for (GalleryItem galleryItem : cube.galleries) {
                    Gallery gallery = galleryItem.gallery;
                    if (gallery.id == ingredient.element_id && gallery.file_names.size() > 0) {
                        if (galleryItem.gallery.file_names.size() > 1) {
                            listener.onMultipleGalleryFiles();
                            return;
                        }
                        localGallery = galleryItem.gallery;
                        break;
                    }
                }
            }
            if (ingredient.isNew || ingredient.id != 0) {
                listener.editRemoteIngredientGallery(ingredient, localGallery, position);
            } else {
                listener.editLocalIngredientImage(ingredient, localGallery, position);
            }
        }
    }

    /**
     * Row for video ingredients, showing a thumbnail and a title.
     */
    class IngVideoViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.swipe_layout)
        SwipeRevealLayout swipeLayout;

        @BindView(R.id.cubeIngImg)
        AppCompatImageView thumb;

        @BindView(R.id.ingredientTitle)
        TextView ingredientTitle;

        private IngVideoViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(Ingredient ingredient) {
            if (!TextUtils.isEmpty(ingredient.title)) {
                ingredientTitle.setText(ingredient.title);
            }
            // Thumbnail order: the local filePath, then the URL that getOriginalUrl derives from
            // text, then the default picture after clearing any pending load.
            if (!TextUtils.isEmpty(ingredient.filePath)) {
                Glide.with(itemView.getContext()).load(ingredient.filePath).apply(requestOptions).into(thumb);
            } else if (!TextUtils.isEmpty(ingredient.text)) {
                Glide.with(itemView.getContext()).load(ingredient.getOriginalUrl(ingredient.text)).apply(requestOptions).into(thumb);
            } else {
                Glide.with(itemView.getContext()).clear(thumb);
                thumb.setImageResource(R.drawable.default_picture);
            }
        }

        @OnClick
        void onIngDeleted() {
            int position = this.getAdapterPosition();
            Ingredient ingredient = ingredients.get(position);
            if (ingredient.isNew || ingredient.id != 0) {
                listener.deleteRemote(ingredient, position);
            } else {
                listener.deleteLocal(ingredient, position);
            }
        }

        @OnClick
        void onIngImageClicked() {
            int position = this.getAdapterPosition();
            Ingredient ingredient = ingredients.get(position);
            if (ingredient.isNew || ingredient.id != 0) {
                listener.editRemoteIngredientImage(ingredient, position);
            } else {
                listener.editLocalIngredientImage(ingredient, null, position);
            }
        }
    }

    /**
     * Row for related-cubes ingredients, showing the listed cubes in a nested three-column grid.
     */
    class RelatedViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.swipe_layout)
        SwipeRevealLayout swipeLayout;

        @BindView(R.id.ingredientTitle)
        TextView ingredientTitle;

        @BindView(R.id.recycler_view)
        RecyclerView recycler;

        private RelatedViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(Ingredient ingredient) {
            if (!TextUtils.isEmpty(ingredient.title)) {
                ingredientTitle.setText(ingredient.title);
            }
            // Gathers the attached cubes of the first listing whose id equals element_id, in list
            // order; with no match, the grid is empty. A new CubeAdapter and GridLayoutManager are
            // set on every bind, so a recycled row never keeps the previous row's cubes.
            Cubes cubes = new Cubes();
            for (ListingItems listing : cube.listings) {
                if (listing.listing.id != ingredient.element_id) {
                    continue;
                }
                for (int i = 0; i < listing.listing.qubes.size(); i++) {
                    cubes.add(listing.listing.qubes.get(i).attached_qube);
                }
                break;
            }
            CubeAdapter cubeAdapter = new CubeAdapter(cubes, thumbWidth, thumbHeight);
            GridLayoutManager newLayoutManager = new GridLayoutManager(recycler.getContext(), 3);
            recycler.setLayoutManager(newLayoutManager);
            recycler.setItemAnimator(new DefaultItemAnimator());
            recycler.setAdapter(cubeAdapter);
        }

        @OnClick
        void onIngDeleted() {
            int position = this.getAdapterPosition();
            Ingredient ingredient = ingredients.get(position);
            if (ingredient.isNew || ingredient.id != 0) {
                listener.deleteRemote(ingredient, position);
            } else {
                listener.deleteLocal(ingredient, position);
            }
        }
    }

    /**
     * Row for audio ingredients: a title, a waveform drawn from the audio file, and a spinner
     * while it loads.
     */
    class IngAudioViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.swipe_layout)
        SwipeRevealLayout swipeLayout;

        @BindView(R.id.ingredientTitle)
        TextView ingredientTitle;

        @BindView(R.id.cubeIngAudio)
        SimpleWaveformView cubeIngAudio;

        @BindView(R.id.loadingAudio)
        ProgressBar loadingAudio;

        private IngAudioViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Posts to the main looper so the view changes run on the UI thread, whichever thread
         * delivers the waveform.
         */
        private void showWaveform(final CheapSoundFile audioFile) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cubeIngAudio.setAudioFile(audioFile);
                    loadingAudio.setVisibility(View.GONE);
                }
            });
        }

        public void bind(Ingredient ingredient) {
            if (!TextUtils.isEmpty(ingredient.title)) {
                ingredientTitle.setText(ingredient.title);
            }
            // Shown on every bind and hidden only when a waveform arrives or there is no source at
            // all.
            loadingAudio.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(ingredient.filePath)) {
                // Local file: downloadOnly yields a File for WaveformTarget, whose
                // onWaveformLoaded callback passes the resulting CheapSoundFile to showWaveform.
                RequestBuilder<File> builder = Glide.with(itemView.getContext()).downloadOnly();
                builder.load(new File(ingredient.filePath));
                builder.apply(requestOptions).into(new WaveformTarget() {

                    @Override
                    public void onWaveformLoaded(CheapSoundFile audioFile) {
                        super.onWaveformLoaded(audioFile);
                        showWaveform(audioFile);
                    }

                    @Override
                    public void onResourceReady(File resource, Transition<? super File> transition) {
                        super.onResourceReady(resource, transition);
                    }
                });
            } else if (!TextUtils.isEmpty(ingredient.text)) {
                RequestBuilder<File> builder = Glide.with(itemView.getContext()).downloadOnly();
                builder.load(ingredient.getOriginalUrl(ingredient.text));
                // Calling diskCacheStrategy after apply overrides the NONE from requestOptions, so
                // the downloaded data for this URL is kept in Glide's disk cache.
                builder.apply(requestOptions).diskCacheStrategy(DiskCacheStrategy.DATA).into(new WaveformTarget() {
                    @Override
                    public void onWaveformLoaded(CheapSoundFile audioFile) {
                        super.onWaveformLoaded(audioFile);
                        showWaveform(audioFile);
                    }

                    @Override
                    public void onResourceReady(File resource, Transition<? super File> transition) {
                        super.onResourceReady(resource, transition);
                    }
                });
            } else {
                // With no file path and no URL there is nothing to load, so the spinner is hidden
                // at once.
                loadingAudio.setVisibility(View.GONE);
            }
        }

        @OnClick
        void onIngDeleted() {
            int position = this.getAdapterPosition();
            Ingredient ingredient = ingredients.get(position);
            if (ingredient.isNew || ingredient.id != 0) {
                listener.deleteRemote(ingredient, position);
            } else {
                listener.deleteLocal(ingredient, position);
            }
        }

        @OnClick
        void onIngImageClicked() {
            int position = this.getAdapterPosition();
            Ingredient ingredient = ingredients.get(position);
            if (ingredient.isNew || ingredient.id != 0) {
                listener.editRemoteIngredientImage(ingredient, position);
            } else {
                listener.editLocalIngredientImage(ingredient, null, position);
            }
        }
    }

    /**
     * Fallback row for kinds with no dedicated layout; it shows an icon per media type and offers
     * deletion but no editing.
     */
    class DefaultViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.swipe_layout)
        SwipeRevealLayout swipeLayout;

        @BindView(R.id.ingredientTitle)
        TextView ingredientTitle;

        @BindView(R.id.cubeIngImg)
        AppCompatImageView thumb;

        /**
         * Kept for the Context used by the toast.
         */
        View rootView;

        private DefaultViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            ButterKnife.bind(this, rootView);
        }

        public void bind(Ingredient ingredient) {
            if (!TextUtils.isEmpty(ingredient.title)) {
                ingredientTitle.setText(ingredient.title);
            }

            // thumb is null when the layout has no cubeIngImg; in that case only the title is set.
            if (thumb == null)
                return;
            // CENTER shows the kind icon unscaled. Audio and music both get the audio icon, and
            // kinds not listed below leave the view's current image in place.
            thumb.setScaleType(ImageView.ScaleType.CENTER);
            if (MediaTypes.audioType.equals(ingredient.kind)) {
                thumb.setImageResource(R.drawable.ic_audio);
            } else if (MediaTypes.musicType.equals(ingredient.kind)) {
                thumb.setImageResource(R.drawable.ic_audio);
            } else if (MediaTypes.rrssType.equals(ingredient.kind)) {
                thumb.setImageResource(R.drawable.ic_rrss);
            } else if (MediaTypes.googleMapType.equals(ingredient.kind)) {
                thumb.setImageResource(R.drawable.ic_map);
            } else if (MediaTypes.slideshareType.equals(ingredient.kind)) {
                thumb.setImageResource(R.drawable.ic_slideshare);
            }
        }

        @OnClick
        void onIngDeleted() {
            int position = this.getAdapterPosition();
            Ingredient ingredient = ingredients.get(position);
            if (ingredient.isNew || ingredient.id != 0) {
                listener.deleteRemote(ingredient, position);
            } else {
                listener.deleteLocal(ingredient, position);
            }
        }

        /**
         * Optional because the thumbnail that triggers it may be absent; it only shows an error
         * toast.
         */
        @Optional
        @OnClick
        void onIngImageClicked() {
            Toast.makeText(rootView.getContext(), R.string.error_unavailable_to_edit, Toast.LENGTH_LONG).show();
        }
    }
}
