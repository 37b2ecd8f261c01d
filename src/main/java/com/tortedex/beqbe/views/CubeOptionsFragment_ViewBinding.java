/*
 * Connects CubeOptionsFragment to its inflated layout. It fills eleven view fields and attaches
 * debounced click listeners to nine views. Four of those views, the check, the delete card, the
 * title and the subtitle, are also fields. Each listener forwards the click to a handler on the
 * fragment. unbind nulls every field, removes every listener and may run only once.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.green.R;

import me.kaede.tagview.TagView;

public class CubeOptionsFragment_ViewBinding implements Unbinder {
    private CubeOptionsFragment target;

    /**
     * These nine clicked views are kept so unbind can detach their listeners.
     */
    private View categoryCheckView;
    private View cardDeleteCubeView;
    private View cubeTitleView;
    private View cubeSubTitleView;
    private View bodyParentView;
    private View selectCubeImageView;
    private View selectCubeImageTitleView;
    private View cancelBtnView;
    private View saveBtnView;

    public CubeOptionsFragment_ViewBinding(final CubeOptionsFragment target, View source) {
        this.target = target;

        // Throws with a message naming the field if the id is missing from the layout or the view
        // has another type.
        target.recyclerView = Utils.findRequiredViewAsType( source, R.id.recycler_view,
                "field 'recyclerView'", RecyclerView.class );
        target.tagView = Utils.findRequiredViewAsType( source, R.id.tagview,
                "field 'tagView'", TagView.class );
        // A single lookup serves both the field and the click handler, so the error text names
        // both.
        View view = Utils.findRequiredView( source, R.id.categoryCheck, "field 'categoryCheck' and method " +
                "'onCheckedChanged'" );
        target.categoryCheck = Utils.castView( view, R.id.categoryCheck,
                "field 'categoryCheck'", CheckedTextView.class );
        categoryCheckView = view;
        // The debouncing listener suppresses rapid repeat clicks, so one double tap triggers the
        // handler once.
        view.setOnClickListener( new DebouncingOnClickListener() {
            @Override
            public void doClick( View v) {
                target.onCheckedChanged();
            }
        } );
        target.cubeImage = Utils.findRequiredViewAsType( source, R.id.cubeImage,
                "field 'cubeImage'", AppCompatImageView.class );
        target.cardCubeTitle = Utils.findRequiredViewAsType( source, R.id.cardCubeTitle,
                "field 'cardCubeTitle'", CardView.class );
        view = Utils.findRequiredView( source, R.id.cardDeleteCube, "field 'cardDeleteCube' and method " +
                "'onDeleteCubeClicked'" );
        target.cardDeleteCube = Utils.castView( view, R.id.cardDeleteCube,
                "field 'cardDeleteCube'", CardView.class );
        cardDeleteCubeView = view;
        view.setOnClickListener( new DebouncingOnClickListener() {
            @Override
            public void doClick( View v) {
                target.onDeleteCubeClicked();
            }
        } );
        view = Utils.findRequiredView( source, R.id.cubeTitle, "field 'cubeTitle' and method " +
                "'onCubeTitleClicked'" );
        target.cubeTitle = Utils.castView( view, R.id.cubeTitle,
                "field 'cubeTitle'", TextView.class );
        cubeTitleView = view;
        view.setOnClickListener( new DebouncingOnClickListener() {
            @Override
            public void doClick( View v) {
                target.onCubeTitleClicked();
            }
        } );
        target.cubeTitleEdit = Utils.findRequiredViewAsType( source, R.id.cubeTitleEdit,
                "field 'cubeTitleEdit'", EditText.class );
        view = Utils.findRequiredView( source, R.id.cubeSubTitle, "field 'cubeSubtitle' and method " +
                "'onCubeSubtitleClicked'" );
        target.cubeSubtitle = Utils.castView( view, R.id.cubeSubTitle,
                "field 'cubeSubtitle'", TextView.class );
        cubeSubTitleView = view;
        view.setOnClickListener( new DebouncingOnClickListener() {
            @Override
            public void doClick( View v) {
                target.onCubeSubtitleClicked();
            }
        } );
        target.cubeSubtitleEdit = Utils.findRequiredViewAsType( source, R.id.cubeSubTitleEdit,
                "field 'cubeSubtitleEdit'", EditText.class );
        target.cubeTagsEdit = Utils.findRequiredViewAsType( source, R.id.cubeTagsEdit,
                "field 'cubeTagsEdit'", EditText.class );
        // The clicked view is passed on so closeKyBoardInput can use its window token.
        view = Utils.findRequiredView( source, R.id.bodyParent, "method 'closeKyBoardInput'" );
        bodyParentView = view;
        view.setOnClickListener( new DebouncingOnClickListener() {
            @Override
            public void doClick( View v) {
                target.closeKyBoardInput( v );
            }
        } );
        view = Utils.findRequiredView( source, R.id.selectCubeImage, "method 'onSelectCubeImageClicked'" );
        selectCubeImageView = view;
        view.setOnClickListener( new DebouncingOnClickListener() {
            @Override
            public void doClick( View v) {
                target.onSelectCubeImageClicked();
            }
        } );
        // A second view opens the same image picker, so both the image and its caption respond.
        view = Utils.findRequiredView( source, R.id.selectCubeImageTitle, "method 'onSelectCubeImageClicked'" );
        selectCubeImageTitleView = view;
        view.setOnClickListener( new DebouncingOnClickListener() {
            @Override
            public void doClick( View v) {
                target.onSelectCubeImageClicked();
            }
        } );
        view = Utils.findRequiredView( source, R.id.cancelBtn, "method 'onCancelOptionsButtonClicked'" );
        cancelBtnView = view;
        view.setOnClickListener( new DebouncingOnClickListener() {
            @Override
            public void doClick( View v) {
                target.onCancelOptionsButtonClicked();
            }
        } );
        view = Utils.findRequiredView( source, R.id.saveBtn, "method 'onSaveOptionsButtonClicked'" );
        saveBtnView = view;
        view.setOnClickListener( new DebouncingOnClickListener() {
            @Override
            public void doClick( View v) {
                target.onSaveOptionsButtonClicked();
            }
        } );
    }

    @Override public void unbind() {
        final CubeOptionsFragment target = this.target;
        // Nulling target below marks the binding as spent, so a second unbind ends here with an
        // exception.
        if ( target == null) {
            throw new IllegalStateException( "Bindings already cleared." );
        }
        this.target = null;

        // Clearing the fields drops the fragment's references to the destroyed view tree.
        target.recyclerView = null;
        target.tagView = null;
        target.categoryCheck = null;
        target.cubeImage = null;
        target.cardCubeTitle = null;
        target.cardDeleteCube = null;
        target.cubeTitle = null;
        target.cubeTitleEdit = null;
        target.cubeSubtitle = null;
        target.cubeSubtitleEdit = null;
        target.cubeTagsEdit = null;

        // Each anonymous listener captures target, so removing it stops the views from holding the
        // fragment.
        categoryCheckView.setOnClickListener( null );
        categoryCheckView = null;
        cardDeleteCubeView.setOnClickListener( null );
        cardDeleteCubeView = null;
        cubeTitleView.setOnClickListener( null );
        cubeTitleView = null;
        cubeSubTitleView.setOnClickListener( null );
        cubeSubTitleView = null;
        bodyParentView.setOnClickListener( null );
        bodyParentView = null;
        selectCubeImageView.setOnClickListener( null );
        selectCubeImageView = null;
        selectCubeImageTitleView.setOnClickListener( null );
        selectCubeImageTitleView = null;
        cancelBtnView.setOnClickListener( null );
        cancelBtnView = null;
        saveBtnView.setOnClickListener( null );
        saveBtnView = null;
    }
}
