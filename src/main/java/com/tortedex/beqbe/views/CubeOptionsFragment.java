/*
 * Edits one Cube's options: its categories, tags, public check, title, subtitle and cover image.
 * The Cube arrives serialized in the arguments. onCreate marks which loaded categories the Cube
 * already has, and onCreateView fills the views from the Cube. Tags are kept in a working list
 * that mirrors the TagView. The image comes from ChoseCubeImageActivity and is copied into the
 * cache and shown with Glide. Save writes the selections back into the same Cube object and passes
 * it to the host, which must implement CubeOptionsListener.
 */
package com.tortedex.beqbe.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tortedex.beqbe.adapters.CategorySelectAdapter;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Asset;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import me.kaede.tagview.OnTagDeleteListener;
import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;

public class CubeOptionsFragment extends Fragment {

    @BindView( R.id.recycler_view) RecyclerView recyclerView;
    @BindView( R.id.tagview) TagView tagView;
    @BindView( R.id.categoryCheck) CheckedTextView categoryCheck;
    @BindView( R.id.cubeImage) AppCompatImageView cubeImage;
    @BindView( R.id.cardCubeTitle) CardView cardCubeTitle;
    @BindView( R.id.cardDeleteCube) CardView cardDeleteCube;
    @BindView( R.id.cubeTitle) TextView cubeTitle;
    @BindView( R.id.cubeTitleEdit) EditText cubeTitleEdit;
    @BindView( R.id.cubeSubTitle) TextView cubeSubtitle;
    @BindView( R.id.cubeSubTitleEdit) EditText cubeSubtitleEdit;
    @BindView( R.id.cubeTagsEdit) EditText cubeTagsEdit;

    private CategorySelectAdapter categoryAdapter;
    private Categories categories;
    private RequestOptions imageOptions;
    /**
     * Replaced by the argument Cube in onCreate. All edits and the save callback work on this one
     * object.
     */
    private Cube cube = new Cube();
    /**
     * Working tag texts, kept in step with the TagView. They are copied into the Cube only on
     * save.
     */
    private ArrayList<String> tags = new ArrayList<>();
    private CubeOptionsListener listener;
    private Unbinder unbinder;
    /**
     * These flags record which of the title, subtitle or tag field last gained focus. When a field
     * loses focus while it is the marked one, the keyboard is hidden. Otherwise the field marks
     * itself.
     */
    private boolean titleFocused = false;
    private boolean subtitleFocused = false;
    private boolean tagsFocused = false;


    /**
     * Copies the picked content into a new cache file named with a random UUID plus the extension
     * MediaUtils derives from the URI. Any IOException from opening, creating or copying reaches
     * the caller.
     */
    private File copyUriToCacheFile( Uri uri)  throws IOException {
        InputStream input = getContext().getContentResolver().openInputStream( uri);
        File coverFile = new File( getContext().getCacheDir(),
                                   UUID.randomUUID().toString() + "."
                                           + MediaUtils.getFileExtension( getContext(), uri ) );
        coverFile.createNewFile();
        MediaUtils.copyStreamToFile( input, coverFile);

        return coverFile;
    }

    /**
     * Every call adds a styled, deletable chip, but the text enters tags only once. So a duplicate
     * text shows two chips while tags holds it once.
     */
    private void addTag( String tagText) {
        Tag tag = new Tag( tagText );
        tag.isDeletable = true;
        tag.tagTextColor = Color.parseColor( "#FFFFFF" );
        tag.layoutColor = Color.parseColor( "#1faee5" );
        tag.radius = 0.0f;
        tag.tagTextSize = 16.0f;

        tagView.addTag( tag );
        if ( ! tags.contains( tagText)) {
            tags.add( tagText );
        }
    }

    /**
     * Does nothing once the fragment is detached. The keyboard is hidden through the given view's
     * window token.
     */
    private void hideKeyboard( View view) {
        Activity activity = getActivity();
        if ( activity == null) {
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE );
        if ( imm != null) {
            imm.hideSoftInputFromWindow( view.getWindowToken(), 0);
        }
    }

    /**
     * The Cube travels in the arguments, so it must be Serializable.
     */
    public static CubeOptionsFragment newInstance( Cube cube) {
        CubeOptionsFragment fragment = new CubeOptionsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable( "cube", cube );
        fragment.setArguments( bundle );
        return fragment;
    }

    @Override
    public void onAttach( Context context) {
        super.onAttach( context );
        // Fails as soon as the fragment is attached, so the cast below cannot fail later.
        if ( ! ( context instanceof CubeOptionsFragment.CubeOptionsListener)) {
            throw new RuntimeException( context.toString() + " must implement " +
                                                "OnFragmentInteractionListener" );
        }
        listener = (CubeOptionsFragment.CubeOptionsListener) context;
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        // Both branches put every loaded category in this list. The loop only flags membership.
        // Example: categories 1, 2 and 3 with cube ids [2] give all three, with only category 2
        // marked selected.
        ArrayList<Category> selected = new Categories();
        categories = CategoryStore.getInstance(getContext() ).loadCategories();

        if ( getArguments() != null) {
            cube = (Cube) getArguments().getSerializable( "cube" );
        }

        // Mark the categories the cube already belongs to
        ArrayList<Integer> cubeCategories = cube.category_ids;
        if ( cubeCategories != null && ! cubeCategories.isEmpty()) {
            for ( Category category : categories) {
                for ( Integer id : cubeCategories) {
                    if ( category.id == id) {
                        category.selected = true;
                        break;
                    }
                }
                selected.add( category );
            }
        } else {
            selected.addAll( categories );
        }
        categoryAdapter = new CategorySelectAdapter(getContext(), selected, 1 );
        // DiskCacheStrategy.NONE stops Glide writing the cover to its disk cache. The default
        // picture shows while loading and on error.
        imageOptions = new RequestOptions()
                .diskCacheStrategy( DiskCacheStrategy.NONE )
                .placeholder( R.drawable.default_picture )
                .error( R.drawable.default_picture );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState)
    {
        View view = inflater.inflate( R.layout.fragment_cube_options, container, false );
        unbinder = ButterKnife.bind( this, view );

        // Pressing Done with at least two characters, counted before trimming, adds a tag and
        // clears the field. Example: " a" passes the check and is added as "a". Shorter input
        // shows a toast. Returning true marks Done as handled either way.
        cubeTagsEdit.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ( actionId == EditorInfo.IME_ACTION_DONE) {
                    if ( v.getText().length() >= 2) {
                        String tagText = v.getText().toString().trim();
                        addTag( tagText );
                        v.setText( "" );
                    } else {
                        Toast.makeText(
                            getContext(), R.string.error_etiqueta_corta, Toast.LENGTH_SHORT
                        ).show();
                    }
                    return true;
                }
                return false;
            }
        } );

        cubeTagsEdit.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View view, boolean hasFocus) {
                if ( hasFocus || ! tagsFocused) {
                    titleFocused = false;
                    subtitleFocused = false;
                    tagsFocused = true;
                } else {
                    hideKeyboard( view );
                }
            }
        } );
        // ArrayList.remove drops only the first matching text, so with duplicate chips one entry
        // goes.
        tagView.setOnTagDeleteListener( new OnTagDeleteListener() {
            @Override
            public void onTagDeleted( int position, Tag tag) {
                tags.remove( tag.text );
            }
        } );

        GridLayoutManager layoutManager = new GridLayoutManager( getContext(), 2 );
        recyclerView.setLayoutManager( layoutManager );
        recyclerView.setItemAnimator( new DefaultItemAnimator() );
        recyclerView.setAdapter( categoryAdapter );

        // A Cube with id 0 is new and cannot be deleted. Zeroing the height removes the space that
        // INVISIBLE alone would keep.
        if (cube.id == 0 ) {
            cardDeleteCube.setVisibility( View.INVISIBLE);
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) cardDeleteCube.getLayoutParams();
            params.height = 0;
        }

        // Here the title card is hidden and no title or subtitle focus listeners are set. The
        // title that save requires must then come from cube.name, filled in below.
        if ( getActivity() instanceof AddIngredientActivity) {
            cardCubeTitle.setVisibility( View.GONE );
        } else {
            cubeTitleEdit.setOnFocusChangeListener( new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange( View view, boolean hasFocus) {
                    if ( hasFocus || ! titleFocused) {
                        titleFocused = true;
                        subtitleFocused = false;
                        tagsFocused = false;
                    } else {
                        hideKeyboard( view );
                    }
                }
            } );
            cubeSubtitleEdit.setOnFocusChangeListener( new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange( View view, boolean hasFocus) {
                    if ( hasFocus || ! subtitleFocused) {
                        titleFocused = false;
                        subtitleFocused = true;
                        tagsFocused = false;
                    } else {
                        hideKeyboard( view );
                    }
                }
            } );
        }

        // Existing tags go through addTag so they land in both the TagView and tags.
        if ( cube.tag_list != null && ! cube.tag_list.isEmpty()) {
            for ( String tag : cube.tag_list) {
                addTag( tag );
            }
        }

        // Checked means privacy_level 0. A new Cube starts unchecked whatever its level.
        categoryCheck.setChecked( cube.id != 0 && cube.privacy_level == 0 );
        // Empty names and descriptions leave the layout's default texts in place.
        if ( ! TextUtils.isEmpty( cube.name)) {
            cubeTitle.setText( cube.name );
            cubeTitleEdit.setText( cube.name );
        }
        if ( ! TextUtils.isEmpty( cube.description)) {
            cubeSubtitle.setText( cube.description );
            cubeSubtitleEdit.setText( cube.description );
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Clicking the body background hides the keyboard using the clicked view's window token.
     */
    @OnClick void closeKyBoardInput( View v) {
        hideKeyboard( v );
    }

    @OnClick void onCancelOptionsButtonClicked() {
        if ( listener != null) {
            listener.onCancelOptions();
        }
    }

    /**
     * The click handler flips the check itself. Checked becomes privacy 3 and unchecked, and
     * unchecked becomes privacy 0 and checked. Save recomputes the level from the check state
     * anyway.
     */
    @OnClick void onCheckedChanged() {
        if ( categoryCheck.isChecked()) {
            cube.privacy_level = 3;
            categoryCheck.setChecked( false);
        } else {
            cube.privacy_level = 0;
            categoryCheck.setChecked( true);
        }
    }

    /**
     * Commits a non-empty title edit into its label and switches the title back to label mode. It
     * then opens the subtitle editor, focuses it and forces the keyboard up.
     */
    @OnClick void onCubeSubtitleClicked() {
        if ( ! TextUtils.isEmpty( cubeTitleEdit.getText())) {
            cubeTitle.setText( cubeTitleEdit.getText() );
        }
        if ( cubeTitleEdit.isShown()) {
            cubeTitleEdit.setVisibility( View.GONE);
            cubeTitle.setVisibility( View.VISIBLE);
        }

        cubeSubtitle.setVisibility( View.GONE);
        cubeSubtitleEdit.setVisibility( View.VISIBLE);
        cubeSubtitleEdit.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
        if ( imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Mirror of onCubeSubtitleClicked: commits the subtitle, closes its editor, then opens and
     * focuses the title editor.
     */
    @OnClick void onCubeTitleClicked() {
        if ( ! TextUtils.isEmpty( cubeSubtitleEdit.getText())) {
            cubeSubtitle.setText( cubeSubtitleEdit.getText() );
        }
        if ( cubeSubtitleEdit.isShown()) {
            cubeSubtitleEdit.setVisibility( View.GONE);
            cubeSubtitle.setVisibility( View.VISIBLE);
        }

        cubeTitle.setVisibility( View.GONE);
        cubeTitleEdit.setVisibility( View.VISIBLE);
        cubeTitleEdit.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE);
        if ( imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    @OnClick void onDeleteCubeClicked() {
        if ( listener != null) {
            listener.onDeleteCube();
        }
    }

    /**
     * The Cube's category_ids and tag_list must be non-null. They, and privacy_level, are
     * overwritten before the title is checked. So a rejected save leaves them changed on the Cube
     * without calling the listener.
     */
    @OnClick void onSaveOptionsButtonClicked() {
        cube.category_ids.clear();
        cube.category_ids.addAll( categoryAdapter.getSelectedIds() );

        cube.tag_list.clear();
        cube.tag_list.addAll( tags );

        if ( categoryCheck.isChecked()) {
            cube.privacy_level = 0;
        } else {
            cube.privacy_level = 3;
        }

        Editable titleEdit = cubeTitleEdit.getText();
        // A null or whitespace-only title blocks saving. Example: "  " trims to "" and shows the
        // toast.
        if ( titleEdit == null) {
            Toast.makeText( getContext(), R.string.error_titulo_vacio, Toast.LENGTH_LONG).show();
            return;
        }
        String cubeTitle = titleEdit.toString().trim();
        if ( TextUtils.isEmpty( cubeTitle)) {
            Toast.makeText( getContext(), R.string.error_titulo_vacio, Toast.LENGTH_LONG).show();
            return;
        } else {
            Activity activity = getActivity();
            if ( activity != null) {
                View view = activity.getCurrentFocus();
                if ( view != null) {
                    hideKeyboard( view );
                }
            }
        }
        if ( ! cubeTitle.equals( cube.name)) {
            cube.name = cubeTitle;
        }

        // An empty subtitle keeps the existing description, so it cannot be cleared from this
        // screen.
        String subtitle = cubeSubtitleEdit.getText().toString();
        if ( ! TextUtils.isEmpty( subtitle)) {
            cube.description = subtitle;
        }
        if ( listener != null) {
            listener.onSaveOptions( cube );
        }
    }

    @OnClick void onSelectCubeImageClicked() {
        Intent intent = new Intent(getActivity(), ChoseCubeImageActivity.class);
        // The picked image comes back through onActivityResult.
        startActivityForResult( intent, 7777);
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data) {
        // The result carries either a content URI or an "image_path" extra. A URI is copied into
        // the cache, and if copying fails its path is used instead.
        if ( resultCode == Activity.RESULT_OK) {
            String filePath = null;
            Uri uri = data.getData();

            if ( uri != null) {
                try {
                    File coverFile = copyUriToCacheFile( uri );
                    filePath = coverFile.getPath();
                } catch (IOException err) {
                    err.printStackTrace();
                    filePath = uri.getPath();
                }
            } else {
                filePath = data.getStringExtra( "image_path" );
            }

            // A fresh Asset with only filePath set replaces any previous thumbnail.
            Asset asset = new Asset();
            asset.filePath = filePath;
            cube.thumbnail = asset;

            com.bumptech.glide.RequestBuilder<Drawable> fRequest =
                    com.bumptech.glide.Glide.with( this )
                                .load(new File( cube.thumbnail.filePath ) );
            fRequest.apply( imageOptions );
            fRequest.into(cubeImage);
            // With no title entered yet, the title editor is opened and focused after an image is
            // picked.
            if ( TextUtils.isEmpty( cubeTitleEdit.getText())) {
                cubeTitle.setVisibility( View.GONE);
                cubeTitleEdit.setVisibility( View.VISIBLE);
                cubeTitleEdit.requestFocus();
            }
        }
    }

    /**
     * onSaveOptions receives the same Cube instance this fragment edited.
     */
    public interface CubeOptionsListener {
        void onSaveOptions( Cube cube);
        void onCancelOptions();
        void onDeleteCube();
    }
}
