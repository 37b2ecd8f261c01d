/*
 * Connects InviteContactsActivity's view fields and click handlers to a source view, and later
 * disconnects them. The constructor looks up each required view, casts it into the target's field,
 * and installs debouncing click listeners that call selectAll, startSendingInvites and
 * skipAddingFriends. The views that carry listeners are kept so unbind can detach them. unbind can
 * succeed only once: it clears the target reference first, then nulls the target's fields and
 * removes the listeners.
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

public class InviteContactsActivity_ViewBinding implements Unbinder {

	private InviteContactsActivity target;

	/**
	 * Held only so unbind can remove their click listeners.
	 */
	private View selectAllView;
	private View sendInvitesView;
	private View skipView;

	public InviteContactsActivity_ViewBinding(InviteContactsActivity target, View source) {

		this.target = target;

		target.recyclerView = Utils.findRequiredViewAsType(source, R.id.contacts_recycler, "field 'recyclerView'", RecyclerView.class);

		// One lookup serves both the field and the click handler. The description string appears
		// in the error raised if the view is missing.
		View view = Utils.findRequiredView(source, R.id.btnSelect, "field 'btnSelect' and method 'selectAll'");
		target.btnSelect = Utils.castView(view, R.id.btnSelect, "field 'btnSelect'", AppCompatButton.class);
		selectAllView = view;
		selectAllView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.selectAll();
			}
		});

		view = Utils.findRequiredView(source, R.id.sendInvites, "field 'sendInvites' and method 'startSendingInvites'");
		target.sendInvites = Utils.castView(view, R.id.sendInvites, "field 'sendInvites'", AppCompatImageButton.class);
		sendInvitesView = view;
		sendInvitesView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.startSendingInvites();
			}
		});

		target.noUsersFound = Utils.findRequiredViewAsType(source, R.id.no_users_found, "field 'noUsersFound'", TextView.class);

		// This view gets a click handler but no field on the target.
		skipView = Utils.findRequiredView(source, R.id.btnSaltar, "method 'skipAddingFriends'");
		skipView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.skipAddingFriends();
			}
		});
	}

	@Override
	public void unbind() {

		InviteContactsActivity target = this.target;

		// A second call throws, because the first call already cleared target.
		if(target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}

		this.target = null;

		target.recyclerView = null;
		target.btnSelect = null;
		target.sendInvites = null;
		target.noUsersFound = null;

		selectAllView.setOnClickListener(null);
		selectAllView = null;

		sendInvitesView.setOnClickListener(null);
		sendInvitesView = null;

		skipView.setOnClickListener(null);
		skipView = null;
	}
}
