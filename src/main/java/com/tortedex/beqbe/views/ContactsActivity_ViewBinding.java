/*
 * Connects ContactsActivity to its layout. The constructor looks up each required view by id,
 * stores it in the activity's fields, and attaches click listeners that call selectAll,
 * startFollowingUsers and skipAddingFriends. The skip button gets a listener but no field. unbind
 * undoes all of this and can be called only once.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.green.R;

public class ContactsActivity_ViewBinding implements Unbinder {
    private ContactsActivity target;

    /**
     * These views are kept only so that unbind can detach their click listeners.
     */
    private View selectAllView;
    private View sendInvitesView;
    private View skipView;

    /**
     * Each lookup fails with an exception naming the field or method when the id is not in the
     * source view, so a layout without one of these ids cannot be bound.
     */
    public ContactsActivity_ViewBinding(ContactsActivity target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.contacts_recycler, "field 'recyclerView'", RecyclerView.class);
        View view = Utils.findRequiredView(source, R.id.btnSelect, "field 'btnSelect' and method 'selectAll'");
        target.btnSelect = Utils.castView(view, R.id.btnSelect, "field 'btnSelect'", AppCompatButton.class);
        selectAllView = view;

        // DebouncingOnClickListener drops taps that arrive before the previous click has been
        // handled, which keeps quick double taps from firing twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.selectAll();
            }
        });

        View view2 = Utils.findRequiredView(source, R.id.sendInvites, "field 'sendInvites' and method 'startFollowingUsers'");
        target.sendInvites = Utils.castView(view2, R.id.sendInvites, "field 'sendInvites'", AppCompatImageButton.class);
        sendInvitesView = view2;

        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.startFollowingUsers();
            }
        });

        target.noUsersFound = Utils.findRequiredViewAsType(source, R.id.no_users_found, "field 'noUsersFound'", TextView.class);
        View view3 = Utils.findRequiredView(source, R.id.btnSaltar, "method 'skipAddingFriends'");
        skipView = view3;

        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.skipAddingFriends();
            }
        });
    }

    /**
     * Clears the activity's view fields and detaches every listener. Because target is cleared
     * first, a second call throws IllegalStateException.
     */
    @Override
    public void unbind() {
        ContactsActivity contactsActivity = this.target;

        if (contactsActivity == null)
            throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        contactsActivity.recyclerView = null;
        contactsActivity.btnSelect = null;
        contactsActivity.sendInvites = null;
        contactsActivity.noUsersFound = null;

        selectAllView.setOnClickListener(null);
        selectAllView = null;

        sendInvitesView.setOnClickListener(null);
        sendInvitesView = null;

        skipView.setOnClickListener(null);
        skipView = null;
    }
}
