/*
 * Binds CubeFragmentActivity to its layout with ButterKnife. It fills the activity's fields for
 * the grid, its parents, the four media switches, the accept button and three separators, and
 * gives five of those views debounced click listeners that call the matching activity method. Each
 * clickable view is also kept in a private field here, so unbind can detach its listener after
 * nulling the activity's fields. unbind may run only once; a second call throws.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.green.R;

public class CubeFragmentActivity_ViewBinding implements Unbinder {
  /**
   * unbind clears this first, and its null state marks the binding as released.
   */
  private CubeFragmentActivity target;

  /**
   * References to the five clickable views, held only so unbind can remove their listeners.
   */
  private View viewSwitchToFoto;

  private View viewSwitchToVideo;

  private View viewSwitchToAudio;

  private View viewSwitchToText;

  private View viewAcceptCubeBtn;

  public CubeFragmentActivity_ViewBinding(final CubeFragmentActivity target, View source) {
    this.target = target;

    View view;
    target.gridIngsParent = Utils.findRequiredViewAsType(source, R.id.gridIngsParent, "field 'gridIngsParent'", RelativeLayout.class);
    target.footerParent = Utils.findRequiredViewAsType(source, R.id.footer_parent, "field 'footerParent'", LinearLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.gridIngs, "field 'recyclerView'", RecyclerView.class);
    // The same view serves as both a field and a click target: findRequiredView fetches it once,
    // castView checks that it is a TextView before storing it, and the listener goes on the uncast
    // view.
    view = Utils.findRequiredView(source, R.id.switchToFoto, "field 'switchToFoto' and method 'switchToFoto'");
    target.switchToFoto = Utils.castView(view, R.id.switchToFoto, "field 'switchToFoto'", TextView.class);
    viewSwitchToFoto = view;
    // DebouncingOnClickListener ignores a click that follows another too closely, so a quick
    // double tap calls switchToFoto once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.switchToFoto();
      }
    });
    view = Utils.findRequiredView(source, R.id.switchToVideo, "field 'switchToVideo' and method 'switchToVideo'");
    target.switchToVideo = Utils.castView(view, R.id.switchToVideo, "field 'switchToVideo'", TextView.class);
    viewSwitchToVideo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.switchToVideo();
      }
    });
    view = Utils.findRequiredView(source, R.id.switchToAudio, "field 'switchToAudio' and method 'switchToAudio'");
    target.switchToAudio = Utils.castView(view, R.id.switchToAudio, "field 'switchToAudio'", TextView.class);
    viewSwitchToAudio = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.switchToAudio();
      }
    });
    view = Utils.findRequiredView(source, R.id.switchToText, "field 'switchToText' and method 'switchToText'");
    target.switchToText = Utils.castView(view, R.id.switchToText, "field 'switchToText'", TextView.class);
    viewSwitchToText = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.switchToText();
      }
    });
    // The accept button is stored as an AppCompatImageButton, and a click on it opens the
    // categories fragment through openCategoriesFragment.
    view = Utils.findRequiredView(source, R.id.acceptCubeBtn, "field 'acceptCubeBtn' and method 'openCategoriesFragment'");
    target.acceptCubeBtn = Utils.castView(view, R.id.acceptCubeBtn, "field 'acceptCubeBtn'", AppCompatImageButton.class);
    viewAcceptCubeBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openCategoriesFragment();
      }
    });
    // The separators are bound as plain Views with no listener, so unbind only nulls them.
    target.firstSeparator = Utils.findRequiredView(source, R.id.first_separator, "field 'firstSeparator'");
    target.secondSeparator = Utils.findRequiredView(source, R.id.second_separator, "field 'secondSeparator'");
    target.thirdSeparator = Utils.findRequiredView(source, R.id.third_separator, "field 'thirdSeparator'");
  }

  @Override
  public void unbind() {
    CubeFragmentActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.gridIngsParent = null;
    target.footerParent = null;
    target.recyclerView = null;
    target.switchToFoto = null;
    target.switchToVideo = null;
    target.switchToAudio = null;
    target.switchToText = null;
    target.acceptCubeBtn = null;
    target.firstSeparator = null;
    target.secondSeparator = null;
    target.thirdSeparator = null;

    // Listeners are removed after the activity's fields are nulled; the views used here are the
    // ones kept at bind time, so nulling those fields does not affect them.
    viewSwitchToFoto.setOnClickListener(null);
    viewSwitchToFoto = null;
    viewSwitchToVideo.setOnClickListener(null);
    viewSwitchToVideo = null;
    viewSwitchToAudio.setOnClickListener(null);
    viewSwitchToAudio = null;
    viewSwitchToText.setOnClickListener(null);
    viewSwitchToText = null;
    viewAcceptCubeBtn.setOnClickListener(null);
    viewAcceptCubeBtn = null;
  }
}
