/*
 * Connects CubeFragmentAudio's annotated view fields to views in the inflated layout and routes
 * the record, play, save and cancel buttons to toggleRecording, togglePlaying, selectAudio and
 * closeActivity. The constructor performs every lookup and listener registration at once, and
 * unbind undoes all of it. unbind may run only once per binding.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.green.R;

public class CubeFragmentAudio_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, and used as the marker that the bindings are cleared.
   */
  private CubeFragmentAudio target;

  /**
   * The clickable views are kept so unbind can detach their listeners after the fragment's fields
   * are nulled.
   */
  private View viewPlay;

  private View viewRecord;

  private View viewCancelBtn;

  private View viewSaveBtn;

  public CubeFragmentAudio_ViewBinding(final CubeFragmentAudio target, View source) {
    this.target = target;

    View view;
    // Throws if the id is missing or the view has the wrong type; the quoted text names the field
    // in that error.
    target.timerView = Utils.findRequiredViewAsType(source, R.id.timer, "field 'timerView'", TextView.class);
    target.contentLayout = Utils.findRequiredViewAsType(source, R.id.content, "field 'contentLayout'", RelativeLayout.class);
    // Looks up the record button once, then uses it both as the recordView field and as the click
    // source.
    view = Utils.findRequiredView(source, R.id.record, "field 'recordView' and method 'toggleRecording'");
    target.recordView = Utils.castView(view, R.id.record, "field 'recordView'", AppCompatImageButton.class);
    viewRecord = view;
    // The debouncing listener ignores a second click arriving before it re-enables, so a quick
    // double tap does not toggle twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toggleRecording();
      }
    });
    view = Utils.findRequiredView(source, R.id.play, "field 'playView' and method 'togglePlaying'");
    target.playView = Utils.castView(view, R.id.play, "field 'playView'", AppCompatImageButton.class);
    viewPlay = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.togglePlaying();
      }
    });
    view = Utils.findRequiredView(source, R.id.saveBtn, "field 'saveBtn' and method 'selectAudio'");
    target.saveBtn = Utils.castView(view, R.id.saveBtn, "field 'saveBtn'", AppCompatImageButton.class);
    viewSaveBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.selectAudio();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancelBtn, "field 'cancelBtn' and method 'closeActivity'");
    target.cancelBtn = Utils.castView(view, R.id.cancelBtn, "field 'cancelBtn'", AppCompatImageButton.class);
    viewCancelBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.closeActivity();
      }
    });
    // footerParent is bound without a listener; onCreateView may collapse its height.
    target.footerParent = Utils.findRequiredViewAsType(source, R.id.footer_parent, "field 'footerParent'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    CubeFragmentAudio target = this.target;
    // A second unbind call fails here instead of dereferencing views that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.timerView = null;
    target.contentLayout = null;
    target.recordView = null;
    target.playView = null;
    target.saveBtn = null;
    target.cancelBtn = null;
    target.footerParent = null;

    // Removing listeners stops further clicks from reaching a fragment whose bound views are now
    // null.
    viewRecord.setOnClickListener(null);
    viewRecord = null;
    viewPlay.setOnClickListener(null);
    viewPlay = null;
    viewSaveBtn.setOnClickListener(null);
    viewSaveBtn = null;
    viewCancelBtn.setOnClickListener(null);
    viewCancelBtn = null;

    this.target = null;
  }
}
