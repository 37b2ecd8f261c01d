/*
 * Connects an EditIngredientAudioFragment to its inflated layout. The constructor finds each
 * required view by id in the source hierarchy and stores the typed ones in the fragment's fields.
 * It also attaches debounced click listeners that forward to the fragment's handler methods. Views
 * that carry a handler are also kept in this binding's own fields so unbind can later detach their
 * listeners. unbind may run once after construction: it clears the fragment's fields and the
 * listeners, and a second call throws IllegalStateException.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.customviews.MarkerView;
import com.tortedex.beqbe.customviews.WaveformView;
import com.tortedex.beqbe.green.R;

public class EditIngredientAudioFragment_ViewBinding implements Unbinder {
    /**
     * Fragment whose fields this binding fills; it is set to null by unbind, which is how a
     * repeated unbind is detected.
     */
    private EditIngredientAudioFragment mTarget;

    /**
     * This and the following View fields are held only so unbind can remove the click listener set
     * on each; the fragment's own field for the same view is cleared separately.
     */
    private View mEndMarkerView;

    private View mStartMarkerView;

    private View mPlayButtonView;

    private View mGoBackView;

    private View mDelIngredientView;

    private View mCancelView;

    private View mSaveView;

    public EditIngredientAudioFragment_ViewBinding(final EditIngredientAudioFragment target, View source) {
        mTarget = target;

        // Reused for each lookup that also needs a click listener; views without a handler go
        // through findRequiredViewAsType directly.
        View view;
        // findRequiredView throws if the id is absent from the layout; the description string
        // names the field and method so that the error message points to them.
        view = Utils.findRequiredView(source, R.id.endmarker, "field 'mEndMarker' and method 'endMarkerClicked'");
        // castView checks that the found view is a MarkerView before storing it, so a layout with
        // another type at this id fails here rather than at first use.
        target.mEndMarker = Utils.castView(view, R.id.endmarker, "field 'mEndMarker'", MarkerView.class);
        mEndMarkerView = view;
        // DebouncingOnClickListener ignores repeat clicks that arrive before the main thread has
        // re-enabled it, so a quick double tap calls endMarkerClicked once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.endMarkerClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.startmarker, "field 'mStartMarker' and method 'startMarkerClicked'");
        target.mStartMarker = Utils.castView(view, R.id.startmarker, "field 'mStartMarker'", MarkerView.class);
        mStartMarkerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.startMarkerClicked();
            }
        });
        // The waveform, text and edit views have no click handler, so only the fragment field is
        // set and nothing is kept here for unbind.
        target.mWaveformView = Utils.findRequiredViewAsType(source, R.id.waveform, "field 'mWaveformView'", WaveformView.class);
        target.mWaveformViewPlay = Utils.findRequiredViewAsType(source, R.id.waveform_play, "field 'mWaveformViewPlay'", WaveformView.class);
        target.mInfo = Utils.findRequiredViewAsType(source, R.id.textTime, "field 'mInfo'", TextView.class);
        target.textTimeSelection = Utils.findRequiredViewAsType(source, R.id.textTimeSelection, "field 'textTimeSelection'", TextView.class);
        // The play icon is both stored as an AppCompatImageView in the fragment and wired to
        // onPlayClicked.
        view = Utils.findRequiredView(source, R.id.icon_video_play, "field 'mPlayButton' and method 'onPlayClicked'");
        target.mPlayButton = Utils.castView(view, R.id.icon_video_play, "field 'mPlayButton'", AppCompatImageView.class);
        mPlayButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onPlayClicked();
            }
        });
        target.ingTitleEdit = Utils.findRequiredViewAsType(source, R.id.ingTitleEdit, "field 'ingTitleEdit'", EditText.class);
        // goBack, delIngredient, cancelBtn and saveBtn are click-only: the fragment gets no field
        // for them, only the handler call.
        view = Utils.findRequiredView(source, R.id.goBack, "method 'goBack'");
        mGoBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.goBack();
            }
        });
        view = Utils.findRequiredView(source, R.id.delIngredient, "method 'delIngredient'");
        mDelIngredientView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.delIngredient();
            }
        });
        view = Utils.findRequiredView(source, R.id.cancelBtn, "method 'cancelEdit'");
        mCancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.cancelEdit();
            }
        });
        // Here saveBtn runs saveTrimmedAudio, while the same id runs cropImage and updateIngText
        // in the photo and text bindings.
        view = Utils.findRequiredView(source, R.id.saveBtn, "method 'saveTrimmedAudio'");
        mSaveView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.saveTrimmedAudio();
            }
        });
    }

    @Override
    public void unbind() {
        // Reading mTarget into a local and nulling it before any other work makes a second unbind
        // throw instead of touching fields that are already cleared.
        EditIngredientAudioFragment target = mTarget;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        mTarget = null;

        // Clearing the fragment's view fields lets the old view hierarchy be released while the
        // fragment object lives on; the fragment must not use these fields after unbind.
        target.mEndMarker = null;
        target.mStartMarker = null;
        target.mWaveformView = null;
        target.mWaveformViewPlay = null;
        target.mInfo = null;
        target.textTimeSelection = null;
        target.mPlayButton = null;
        target.ingTitleEdit = null;

        // Each listener's closure holds target, so the listener is removed from the view before
        // this binding drops its reference to the view.
        mEndMarkerView.setOnClickListener(null);
        mEndMarkerView = null;
        mStartMarkerView.setOnClickListener(null);
        mStartMarkerView = null;
        mPlayButtonView.setOnClickListener(null);
        mPlayButtonView = null;
        mGoBackView.setOnClickListener(null);
        mGoBackView = null;
        mDelIngredientView.setOnClickListener(null);
        mDelIngredientView = null;
        mCancelView.setOnClickListener(null);
        mCancelView = null;
        mSaveView.setOnClickListener(null);
        mSaveView = null;
    }
}
