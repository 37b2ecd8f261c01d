/*
 * Connects CubeFragmentCamera's view fields (the CameraView, its buttons, layout containers and
 * duration text) to views in the inflated layout. It routes seven buttons to capturePhoto,
 * captureVideo, stopRecording, toggleFlash, openGallery, closeActivity and toggleCamera. The
 * constructor does every lookup and registration, and unbind reverses them: it nulls all fourteen
 * fields and detaches the seven listeners. unbind may run only once per binding.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.flurgle.camerakit.CameraView;
import com.tortedex.beqbe.green.R;

public class CubeFragmentCamera_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, and used as the marker that the bindings are cleared.
   */
  private CubeFragmentCamera target;

  /**
   * One field per clickable view, kept only so unbind can detach its listener.
   */
  private View viewCapturePhoto;

  private View viewCaptureVideo;

  private View viewStopRecording;

  private View viewToggleFlash;

  private View viewOpenGallery;

  private View viewCloseCamera;

  private View viewToggleCamera;

  public CubeFragmentCamera_ViewBinding(final CubeFragmentCamera target, View source) {
    this.target = target;

    View view;
    // Each button is looked up once and serves as both the field value and the click source; a
    // missing id or wrong type throws with the quoted field name.
    view = Utils.findRequiredView(source, R.id.capturePhoto, "field 'capturePhoto' and method 'capturePhoto'");
    target.capturePhoto = Utils.castView(view, R.id.capturePhoto, "field 'capturePhoto'", AppCompatImageButton.class);
    viewCapturePhoto = view;
    // Debounced, so a rapid second tap is ignored rather than starting a second capture.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.capturePhoto();
      }
    });
    view = Utils.findRequiredView(source, R.id.captureVideo, "field 'captureVideo' and method 'captureVideo'");
    target.captureVideo = Utils.castView(view, R.id.captureVideo, "field 'captureVideo'", AppCompatImageButton.class);
    viewCaptureVideo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.captureVideo();
      }
    });
    // The stopRecording id is bound to the field named stopVideo, and its clicks call
    // stopRecording.
    view = Utils.findRequiredView(source, R.id.stopRecording, "field 'stopVideo' and method 'stopRecording'");
    target.stopVideo = Utils.castView(view, R.id.stopRecording, "field 'stopVideo'", AppCompatImageButton.class);
    viewStopRecording = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.stopRecording();
      }
    });
    view = Utils.findRequiredView(source, R.id.toggleFlash, "field 'flashButton' and method 'toggleFlash'");
    target.flashButton = Utils.castView(view, R.id.toggleFlash, "field 'flashButton'", AppCompatImageButton.class);
    viewToggleFlash = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toggleFlash();
      }
    });
    // The camera preview is bound as a field only, with no click handling.
    target.camera = Utils.findRequiredViewAsType(source, R.id.camera, "field 'camera'", CameraView.class);
    view = Utils.findRequiredView(source, R.id.openGallery, "field 'openGallery' and method 'openGallery'");
    target.openGallery = Utils.castView(view, R.id.openGallery, "field 'openGallery'", AppCompatImageButton.class);
    viewOpenGallery = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openGallery();
      }
    });
    // The containers and duration text are bound as plain fields with no listeners.
    target.galleryParent = Utils.findRequiredViewAsType(source, R.id.galleryParent, "field 'galleryParent'", RelativeLayout.class);
    target.buttonsParent = Utils.findRequiredViewAsType(source, R.id.btns_parent, "field 'buttonsParent'", LinearLayout.class);
    target.cameraParent = Utils.findRequiredViewAsType(source, R.id.cameraParent, "field 'cameraParent'", FrameLayout.class);
    target.footerParent = Utils.findRequiredViewAsType(source, R.id.footer_parent, "field 'footerParent'", LinearLayout.class);
    target.recordTextParent = Utils.findRequiredViewAsType(source, R.id.record_duration_text_parent, "field 'recordTextParent'", LinearLayout.class);
    // Clicks on closeCamera reach the fragment's closeActivity.
    view = Utils.findRequiredView(source, R.id.closeCamera, "field 'closeCamera' and method 'closeActivity'");
    target.closeCamera = Utils.castView(view, R.id.closeCamera, "field 'closeCamera'", AppCompatImageButton.class);
    viewCloseCamera = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.closeActivity();
      }
    });
    view = Utils.findRequiredView(source, R.id.toggleCamera, "field 'toggleCamera' and method 'toggleCamera'");
    target.toggleCamera = Utils.castView(view, R.id.toggleCamera, "field 'toggleCamera'", AppCompatImageButton.class);
    viewToggleCamera = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toggleCamera();
      }
    });
    // recordDurationText is bound last, after all listeners are registered; it has no listener of
    // its own.
    target.recordDurationText = Utils.findRequiredViewAsType(source, R.id.record_duration_text, "field 'recordDurationText'", TextView.class);
  }

  @Override
  public void unbind() {
    CubeFragmentCamera target = this.target;
    // A second unbind call fails here instead of touching views that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // All fourteen bound fields are cleared, including those bound without listeners.
    target.capturePhoto = null;
    target.captureVideo = null;
    target.stopVideo = null;
    target.flashButton = null;
    target.camera = null;
    target.openGallery = null;
    target.galleryParent = null;
    target.buttonsParent = null;
    target.cameraParent = null;
    target.footerParent = null;
    target.recordTextParent = null;
    target.closeCamera = null;
    target.toggleCamera = null;
    target.recordDurationText = null;

    // Each of the seven listeners is removed before its view reference is dropped.
    viewCapturePhoto.setOnClickListener(null);
    viewCapturePhoto = null;
    viewCaptureVideo.setOnClickListener(null);
    viewCaptureVideo = null;
    viewStopRecording.setOnClickListener(null);
    viewStopRecording = null;
    viewToggleFlash.setOnClickListener(null);
    viewToggleFlash = null;
    viewOpenGallery.setOnClickListener(null);
    viewOpenGallery = null;
    viewCloseCamera.setOnClickListener(null);
    viewCloseCamera = null;
    viewToggleCamera.setOnClickListener(null);
    viewToggleCamera = null;

    // Clearing target makes any later unbind throw.
    this.target = null;
  }
}
