/*
 * Connects the header row's views to its holder and routes their taps. The constructor stores the
 * image, the title and subtitle TextViews and their EditTexts on the holder. It gives the two
 * TextViews and both image pickers debounced listeners that call onCubeTitleClicked,
 * onCubeSubtitleClicked or onSelectCubeImageClicked. The EditTexts and the image get no listener
 * here, because the holder adds its own focus and text watchers. unbind nulls the holder's fields,
 * detaches the four listeners, and throws IllegalStateException on a second call.
 */
package com.tortedex.beqbe.adapters;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.green.R;

public class EditCubeIngredientsAdapter$EditCubeHeaderViewHolder_ViewBinding
        implements Unbinder {
    /**
     * Null after unbind; that null is the repeat-call guard.
     */
    private EditCubeIngredientsAdapter.EditCubeHeaderViewHolder target;

    private View cubeSubtitleView;

    /**
     * The two image pickers are kept only so unbind can detach their listeners; the holder has no
     * fields for them.
     */
    private View selectCubeImageTitleView;

    private View cubeTitleView;

    private View selectCubeImageView;

    public EditCubeIngredientsAdapter$EditCubeHeaderViewHolder_ViewBinding(
            final EditCubeIngredientsAdapter.EditCubeHeaderViewHolder target, View source) {
        this.target = target;

        target.cubeImage = Utils.findRequiredViewAsType(source, R.id.cubeImage, "field 'cubeImage'", AppCompatImageView.class);
        View view;
        // Required, so a header layout missing cubeTitle fails here with an exception naming both
        // the field and the method.
        view = Utils.findRequiredView(source, R.id.cubeTitle, "field 'cubeTitle' and method 'onCubeTitleClicked'");
        target.cubeTitle = Utils.castView(view, R.id.cubeTitle, "field 'cubeTitle'", TextView.class);
        cubeTitleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCubeTitleClicked();
            }
        });
        target.cubeTitleEdit = Utils.findRequiredViewAsType(source, R.id.cubeTitleEdit, "field 'cubeTitleEdit'", EditText.class);
        view = Utils.findRequiredView(source, R.id.cubeSubTitle, "field 'cubeSubtitle' and method 'onCubeSubtitleClicked'");
        target.cubeSubtitle = Utils.castView(view, R.id.cubeSubTitle, "field 'cubeSubtitle'", TextView.class);
        cubeSubtitleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCubeSubtitleClicked();
            }
        });
        target.cubeSubtitleEdit = Utils.findRequiredViewAsType(source, R.id.cubeSubTitleEdit, "field 'cubeSubtitleEdit'", EditText.class);
        // The picker and its caption both call onSelectCubeImageClicked, giving two tap targets
        // for one action.
        view = Utils.findRequiredView(source, R.id.selectCubeImage, "method 'onSelectCubeImageClicked'");
        selectCubeImageView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSelectCubeImageClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.selectCubeImageTitle, "method 'onSelectCubeImageClicked'");
        selectCubeImageTitleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSelectCubeImageClicked();
            }
        });
    }

    @Override
    public void unbind() {
        EditCubeIngredientsAdapter.EditCubeHeaderViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared first so any later call stops at the check above.
        this.target = null;

        target.cubeImage = null;
        target.cubeTitle = null;
        target.cubeTitleEdit = null;
        target.cubeSubtitle = null;
        target.cubeSubtitleEdit = null;

        // Each listener is removed before its reference is dropped, so the views no longer call
        // into the released holder.
        cubeTitleView.setOnClickListener(null);
        cubeTitleView = null;
        cubeSubtitleView.setOnClickListener(null);
        cubeSubtitleView = null;
        selectCubeImageView.setOnClickListener(null);
        selectCubeImageView = null;
        selectCubeImageTitleView.setOnClickListener(null);
        selectCubeImageTitleView = null;
    }
}
