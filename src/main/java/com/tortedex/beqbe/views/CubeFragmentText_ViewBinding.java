/*
 * Connects CubeFragmentText to its inflated layout. It looks up the title, body and footer views
 * and stores them in the fragment's fields. It also attaches debounced click listeners that route
 * the save and cancel buttons to createIngText and closeActivity. unbind reverses all of this and
 * may run only once.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.green.R;

public class CubeFragmentText_ViewBinding implements Unbinder {
    private CubeFragmentText target;

    /**
     * The two button views are kept so unbind can detach their listeners.
     */
    private View saveTextBtnView;

    private View cancelTextBtnView;

    public CubeFragmentText_ViewBinding( final CubeFragmentText target, View source) {
        this.target = target;

        // Throws with a message naming the field if the id is missing from the layout or the view
        // has another type.
        target.ingTitle = Utils.findRequiredViewAsType( source, R.id.ingTextTitle,
                "field 'ingTitle'", TextView.class );
        target.ingText = Utils.findRequiredViewAsType( source, R.id.ingTextCont,
                "field 'ingText'", TextView.class );
        target.footerParent = Utils.findRequiredViewAsType( source, R.id.footer_parent,
                "field 'footerParent'", LinearLayout.class );
        View view;
        view = Utils.findRequiredView( source, R.id.saveTextBtn, "method 'createIngText'" );
        saveTextBtnView = view;
        // The debouncing listener suppresses rapid repeat clicks, so one double tap does not save
        // the text twice.
        view.setOnClickListener( new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                target.createIngText();
            }
        } );
        view = Utils.findRequiredView( source, R.id.cancelTextBtn, "method 'closeActivity'" );
        cancelTextBtnView = view;
        view.setOnClickListener( new DebouncingOnClickListener() {
            @Override public void doClick( View v) {
                target.closeActivity();
            }
        } );
    }

    @Override public void unbind() {
        final CubeFragmentText target = this.target;
        // Nulling target below marks the binding as spent, so a second unbind ends here with an
        // exception.
        if ( target == null) {
            throw new IllegalStateException( "Bindings already cleared." );
        }
        this.target = null;

        target.ingTitle = null;
        target.ingText = null;
        target.footerParent = null;

        saveTextBtnView.setOnClickListener( null );
        saveTextBtnView = null;
        cancelTextBtnView.setOnClickListener( null );
        cancelTextBtnView = null;
    }
}
