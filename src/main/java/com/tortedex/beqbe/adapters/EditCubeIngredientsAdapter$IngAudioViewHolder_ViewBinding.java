/*
 * Connects an audio ingredient row's views to its holder and routes their taps. The constructor
 * stores the swipe layout, title, waveform view and loading spinner on the holder. The title and
 * waveform get debounced listeners calling onIngImageClicked, and the delete area gets one calling
 * onIngDeleted. unbind nulls those four holder fields, detaches the three listeners, and throws
 * IllegalStateException if called again.
 */
package com.tortedex.beqbe.adapters;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.customviews.SimpleWaveformView;
import com.tortedex.beqbe.customviews.SwipeRevealLayout;
import com.tortedex.beqbe.green.R;

public class EditCubeIngredientsAdapter$IngAudioViewHolder_ViewBinding implements Unbinder {
    /**
     * Null once unbind has run; used as the repeat-call guard.
     */
    private EditCubeIngredientsAdapter.IngAudioViewHolder target;

    private View ingredientTitleView;

    private View cubeIngAudioView;

    private View deleteLayoutView;

    public EditCubeIngredientsAdapter$IngAudioViewHolder_ViewBinding(final EditCubeIngredientsAdapter.IngAudioViewHolder target,
                                                                     View source) {
        this.target = target;

        target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'swipeLayout'", SwipeRevealLayout.class);
        View view;
        // Title and waveform share onIngImageClicked, so either tap opens the same edit flow.
        view = Utils.findRequiredView(source, R.id.ingredientTitle, "field 'ingredientTitle' and method 'onIngImageClicked'");
        target.ingredientTitle = Utils.castView(view, R.id.ingredientTitle, "field 'ingredientTitle'", TextView.class);
        ingredientTitleView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onIngImageClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.cubeIngAudio, "field 'cubeIngAudio' and method 'onIngImageClicked'");
        target.cubeIngAudio = Utils.castView(view, R.id.cubeIngAudio, "field 'cubeIngAudio'", SimpleWaveformView.class);
        cubeIngAudioView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onIngImageClicked();
            }
        });
        // The spinner takes no listener; IngAudioViewHolder.bind shows it and hides it once a
        // waveform is ready.
        target.loadingAudio = Utils.findRequiredViewAsType(source, R.id.loadingAudio, "field 'loadingAudio'", ProgressBar.class);
        // The delete area is a click target, not a holder field, so its view is kept here only for
        // unbind.
        view = Utils.findRequiredView(source, R.id.delete_layout, "method 'onIngDeleted'");
        deleteLayoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onIngDeleted();
            }
        });
    }

    @Override
    public void unbind() {
        EditCubeIngredientsAdapter.IngAudioViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared first so any later call stops at the check above.
        this.target = null;

        target.swipeLayout = null;
        target.ingredientTitle = null;
        target.cubeIngAudio = null;
        target.loadingAudio = null;

        // Listeners are removed before the references drop, so the views stop calling into the
        // released holder.
        ingredientTitleView.setOnClickListener(null);
        ingredientTitleView = null;
        cubeIngAudioView.setOnClickListener(null);
        cubeIngAudioView = null;
        deleteLayoutView.setOnClickListener(null);
        deleteLayoutView = null;
    }
}
