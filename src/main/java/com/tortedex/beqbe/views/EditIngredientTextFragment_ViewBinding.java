/*
 * Binds EditIngredientTextFragment's two edit fields to views found in the inflated layout and
 * routes four buttons to its handlers with debounced click listeners; the save button maps to
 * updateIngText. unbind, allowed once, nulls the fields and removes each listener.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.green.R;

public class EditIngredientTextFragment_ViewBinding implements Unbinder {
    /**
     * Null after unbind, which makes a second call throw.
     */
    private EditIngredientTextFragment mTarget;

    /**
     * This and the following View fields are kept only so unbind can detach their click listeners.
     */
    private View mGoBackView;

    private View mDelIngredientView;

    private View mCancelView;

    private View mSaveView;

    public EditIngredientTextFragment_ViewBinding(final EditIngredientTextFragment target, View source) {
        mTarget = target;

        View view;
        // Required, type-checked lookups: a missing id or a view of another type throws when the
        // binding is built.
        target.ingContent = Utils.findRequiredViewAsType(source, R.id.ingContentEdit, "field 'ingContent'", EditText.class);
        target.ingTitle = Utils.findRequiredViewAsType(source, R.id.ingTitleEdit, "field 'ingTitle'", EditText.class);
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
        // Save runs updateIngText, which returns without calling the host when the content is
        // empty.
        view = Utils.findRequiredView(source, R.id.saveBtn, "method 'updateIngText'");
        mSaveView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.updateIngText();
            }
        });
    }

    @Override
    public void unbind() {
        EditIngredientTextFragment target = mTarget;
        // The check runs before any field is touched, so a repeated unbind leaves state unchanged.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        mTarget = null;

        target.ingContent = null;
        target.ingTitle = null;

        // Listeners are removed before the view references are dropped, since each one holds the
        // fragment.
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
