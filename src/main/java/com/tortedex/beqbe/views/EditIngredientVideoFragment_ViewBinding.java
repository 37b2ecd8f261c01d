/*
 * Binds EditIngredientVideoFragment's views. The constructor looks up the trimmer and title field
 * by id and routes clicks on the delete view to deleteAction; unbind undoes each of these.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.videotrimmer.K4LVideoTrimmer;

public class EditIngredientVideoFragment_ViewBinding implements Unbinder {
  private EditIngredientVideoFragment target;

  private View deleteView;

  public EditIngredientVideoFragment_ViewBinding(final EditIngredientVideoFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing or the view has another type, naming
    // the field in the message.
    target.mVideoTrimmer = Utils.findRequiredViewAsType(source, R.id.timeLine, "field 'mVideoTrimmer'", K4LVideoTrimmer.class);
    target.ingTitleEdit = Utils.findRequiredViewAsType(source, R.id.ingTitleEdit, "field 'ingTitleEdit'", EditText.class);
    view = Utils.findRequiredView(source, R.id.delIngredient, "method 'deleteAction'");
    deleteView = view;
    // DebouncingOnClickListener ignores clicks that follow one another too closely.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.deleteAction();
      }
    });
  }

  @Override
  public void unbind() {
    EditIngredientVideoFragment target = this.target;
    // target is cleared first, so a second unbind throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mVideoTrimmer = null;
    target.ingTitleEdit = null;

    deleteView.setOnClickListener(null);
    deleteView = null;
  }
}
