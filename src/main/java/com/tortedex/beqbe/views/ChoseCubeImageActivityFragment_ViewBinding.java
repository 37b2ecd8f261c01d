/*
 * Connects ChoseCubeImageActivityFragment to its layout for ButterKnife. The crop view and
 * thumbnail list fields are filled from the inflated view. The rotate left, rotate right, cancel
 * and save buttons get debouncing click listeners that call the fragment's matching methods, with
 * save calling cropImage. unbind reverses all of this and can run only once.
 */
package com.tortedex.beqbe.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.green.R;
import com.theartofdev.edmodo.cropper.CropImageView;

public class ChoseCubeImageActivityFragment_ViewBinding implements Unbinder {
  private ChoseCubeImageActivityFragment target;

  private View rotateLeftView;
  private View rotateRightView;
  private View cancelView;
  private View saveView;

  /**
   * findRequired lookups fail with the named field or method when a view id is missing from the
   * layout. The listeners call back through the final target captured here.
   */
  public ChoseCubeImageActivityFragment_ViewBinding(final ChoseCubeImageActivityFragment target,
      View source) {
    this.target = target;

    View view;
    target.mCropView = Utils.findRequiredViewAsType(source, R.id.cropImageView, "field 'mCropView'", CropImageView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.imagesFiltered, "field 'recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.rotateLeft, "method 'rotateLeft'");
    rotateLeftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.rotateLeft();
      }
    });
    view = Utils.findRequiredView(source, R.id.rotateRight, "method 'rotateRight'");
    rotateRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.rotateRight();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancelTextBtn, "method 'cancelEdition'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.cancelEdition();
      }
    });
    view = Utils.findRequiredView(source, R.id.saveTextBtn, "method 'cropImage'");
    saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.cropImage();
      }
    });
  }

  @Override
  public void unbind() {
    ChoseCubeImageActivityFragment target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears the fragment's view fields and click listeners, so neither the fragment nor this
    // binding keeps the destroyed views.
    target.mCropView = null;
    target.recyclerView = null;

    rotateLeftView.setOnClickListener(null);
    rotateLeftView = null;
    rotateRightView.setOnClickListener(null);
    rotateRightView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
    saveView.setOnClickListener(null);
    saveView = null;
  }
}
