/*
 * Connects an EditIngredientFotoFragment to its inflated layout. The constructor fills the
 * fragment's five view fields with required, type-checked lookups and binds six buttons to its
 * handlers through debounced click listeners. The button views are kept here so unbind can detach
 * their listeners. unbind also nulls the fragment's fields and throws if it is called a second
 * time.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.green.R;
import com.theartofdev.edmodo.cropper.CropImageView;

public class EditIngredientFotoFragment_ViewBinding implements Unbinder {
    /**
     * Null after unbind; a second unbind detects this and throws.
     */
    private EditIngredientFotoFragment mTarget;

    /**
     * The View fields from here on exist only so unbind can remove their listeners; the fragment
     * never sees them.
     */
    private View mGoBackView;

    private View mDelIngredientView;

    private View mCancelView;

    private View mSaveView;

    private View mRotateLeftView;

    private View mRotateRightView;

    public EditIngredientFotoFragment_ViewBinding(final EditIngredientFotoFragment target, View source) {
        mTarget = target;

        View view;
        // Each lookup throws if the id is missing or the view has a different type, so a mismatch
        // with the layout shows up when the view is created.
        target.mCropView = Utils.findRequiredViewAsType(source, R.id.cropImageView, "field 'mCropView'", CropImageView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.imagesFiltered, "field 'recyclerView'", RecyclerView.class);
        target.ingTitleEdit = Utils.findRequiredViewAsType(source, R.id.ingTitleEdit, "field 'ingTitleEdit'", EditText.class);
        target.cardCropImageview = Utils.findRequiredViewAsType(source, R.id.cardCropImageview, "field 'cardCropImageview'", CardView.class);
        target.cropImageViewParent = Utils.findRequiredViewAsType(source, R.id.cropImageViewParent, "field 'cropImageViewParent'", RelativeLayout.class);
        // Buttons with only a handler: no fragment field is set, and each click goes through a
        // debounced listener to one method.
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
        // The save button runs cropImage, which crops asynchronously and reports the result later
        // through the listener set in loadCropImage.
        view = Utils.findRequiredView(source, R.id.saveBtn, "method 'cropImage'");
        mSaveView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.cropImage();
            }
        });
        // Both rotate buttons also swap the crop box size in the fragment before turning the
        // image.
        view = Utils.findRequiredView(source, R.id.rotateLeft, "method 'rotateLeft'");
        mRotateLeftView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.rotateLeft();
            }
        });
        view = Utils.findRequiredView(source, R.id.rotateRight, "method 'rotateRight'");
        mRotateRightView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.rotateRight();
            }
        });
    }

    @Override
    public void unbind() {
        EditIngredientFotoFragment target = mTarget;
        // The fragment is read and cleared first, so a repeated call fails before touching any
        // field.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        mTarget = null;

        // Nulling the fragment's fields lets the destroyed view hierarchy be released.
        target.mCropView = null;
        target.recyclerView = null;
        target.ingTitleEdit = null;
        target.cardCropImageview = null;
        target.cropImageViewParent = null;

        // Each listener holds the fragment, so it is removed from the view before the view
        // reference is dropped.
        mGoBackView.setOnClickListener(null);
        mGoBackView = null;
        mDelIngredientView.setOnClickListener(null);
        mDelIngredientView = null;
        mCancelView.setOnClickListener(null);
        mCancelView = null;
        mSaveView.setOnClickListener(null);
        mSaveView = null;
        mRotateLeftView.setOnClickListener(null);
        mRotateLeftView = null;
        mRotateRightView.setOnClickListener(null);
        mRotateRightView = null;
    }
}
