/*
 * Lets the user choose contacts from the stored can-invite list and send invitations to their
 * email addresses. Contacts load only once READ_CONTACTS is granted, either from onResume or from
 * the permission result. Loading builds the adapter and a tap listener over the shared invites
 * list. Selection lives in each item's selected flag and in selectedCount and allSelected, which
 * both the select-all button and row taps update. Sending keeps the unselected rest in the list
 * and in EmailResponseStore, then starts MyIntentService. A local SEND_INVITES broadcast ends the
 * progress dialog and shows either a toast or a confirmation whose OK closes the screen.
 */
package com.tortedex.beqbe.views;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tortedex.beqbe.adapters.InvitesAdapter;
import com.tortedex.beqbe.controllers.EmailResponseStore;
import com.tortedex.beqbe.dialogs.NoticeDialog;
import com.tortedex.beqbe.listeners.ItemClickCallback;
import com.tortedex.beqbe.listeners.RecyclerTouchListener;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.EmailsResponse;
import com.tortedex.beqbe.services.MyIntentService;

import java.util.ArrayList;
import java.util.List;

public class InviteContactsActivity extends ProgressDialogActivity implements NoticeDialog.NoticeDialogListener {

	@BindView(R.id.contacts_recycler)
	RecyclerView recyclerView;

	@BindView(R.id.btnSelect)
	AppCompatButton btnSelect;

	@BindView(R.id.sendInvites)
	AppCompatImageButton sendInvites;

	@BindView(R.id.no_users_found)
	TextView noUsersFound;

	/**
	 * Shared with the adapter, which displays the same list object. It stays null until
	 * loadContacts runs, and onResume uses that to decide whether to load.
	 */
	private List<EmailsResponse.CanInvite> invites;
	private InvitesAdapter adapter;
	/**
	 * Flipped by selectAll and recomputed on each row tap. selectedCount counts the selected rows.
	 */
	private boolean allSelected = false;
	private int selectedCount = 0;
	private BroadcastReceiver invitesReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_invite_contacts);
		ButterKnife.bind(this);

		// Created here but registered only in onResume, once permission is granted, and
		// unregistered in onPause. A result broadcast while the screen is paused therefore never
		// reaches it.
		invitesReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if("com.tortedex.beqbe.services.action.SEND_INVITES".equals(intent.getAction())) {

					dismissProgress();

					// The service marks a failure with the ERROR extra. A missing extra counts as
					// success.
					if(intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
						Toast.makeText(context, R.string.error_sending_invites, Toast.LENGTH_SHORT).show();
					} else {
						DialogFragment dialog = NoticeDialog.newInstanceWithNegButton(R.string.invites_sended_title, R.string.invites_sended_message, false);
						// The dialog can't be cancelled, so the screen closes only through
						// onOk.
						dialog.setCancelable(false);
						dialog.show(getSupportFragmentManager(), "CONFIRM_DIALOG");
					}
				}
			}
		};
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(invitesReceiver);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// 77: código de petición del permiso de contactos
		if(requestCode == 77) {
			// An empty result array means the request was interrupted, and nothing is done.
			if(grantResults.length > 0) {

				boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if(!granted) {
					// On denial the rationale shows again only while the system still allows
					// asking. Otherwise nothing more is shown and the list stays unloaded.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
						showPermissionRationale();
					}
				} else {
					loadContacts();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// When permission is missing this call also starts the request or shows the rationale. The
		// early return skips registering the receiver until a later resume.
		boolean permReady = checkContactsPermission();

		if(!permReady) {
			return;
		}

		IntentFilter filter = new IntentFilter("com.tortedex.beqbe.services.action.SEND_INVITES");
		LocalBroadcastManager.getInstance(this).registerReceiver(invitesReceiver, filter);

		// Loaded once, here or on the permission result; a later resume keeps the list, its
		// selection and its tap listener.
		if(invites == null) {
			loadContacts();
		}
	}

	@OnClick(R.id.btnSelect)
	void selectAll() {

		if(invites == null || invites.isEmpty()) {
			return;
		}

		// Each press flips the state and applies it to every item. For example, pressing twice
		// selects every row and then clears every row.
		allSelected = !allSelected;

		// Sets each item's selected flag to the new state by finding the item in invites.
		List<EmailsResponse.CanInvite> tempList = new ArrayList<>(invites);
		for(EmailsResponse.CanInvite invite : tempList) {
			int index = invites.indexOf(invite);
			invites.get(index).selected = allSelected;
		}

		// Only the select-all direction writes selectedCount.
		if(allSelected) {
			selectedCount = invites.size();
		}

		// Rebinds every row so each row shows its new flag.
		adapter.notifyItemRangeChanged(0, invites.size());
	}

	@OnClick(R.id.sendInvites)
	void startSendingInvites() {

		// Selected addresses go into emails and unselected items into newInvitesList, so invited
		// contacts leave both the screen and the store. For example, with 5 items and 2 selected,
		// 2 addresses are sent and 3 rows remain.
		ArrayList<String> emails = new ArrayList<>();
		List<EmailsResponse.CanInvite> newInvitesList = new ArrayList<>();

		int originalInvites = invites.size();

		for(EmailsResponse.CanInvite invite : invites) {
			if(invite.selected) {
				emails.add(invite.email);
			} else {
				newInvitesList.add(invite);
			}
		}

		invites.clear();
		if(!newInvitesList.isEmpty()) {
			invites.addAll(newInvitesList);
		}

		// The whole old range is reported removed and the survivors are reported inserted at 0,
		// rather than tracking each removed position.
		adapter.notifyItemRangeRemoved(0, originalInvites);

		if(!newInvitesList.isEmpty()) {
			adapter.notifyItemRangeInserted(0, newInvitesList.size());
		}

		// Saved so the next load shows only contacts that have not been invited.
		EmailResponseStore.getInstance(this).setCanInviteList(newInvitesList);

		// With nothing selected no request is made and the screen just closes.
		if(emails.size() > 0) {

			// Dismissed by invitesReceiver when the service broadcasts its result.
			showProgress("");
			MyIntentService.startSendInvites(this, emails);

		} else {
			finish();
		}
	}

	@OnClick(R.id.btnSaltar)
	void skipAddingFriends() {
		finish();
	}

	@Override
	public void onOk() {
		finish();
	}

	private void loadContacts() {

		// The store may have no list; an empty list is used instead, so invites is non-null after
		// this.
		invites = EmailResponseStore.getInstance(this).getCanInviteList();

		if(invites == null) {
			invites = new ArrayList<>();
		}

		// The select-all label is formatted with the number of contacts.
		btnSelect.setText(String.format(
				getString(R.string.seleccionar_todos),
				invites.size()));

		// The adapter and tap listener exist only for a non-empty list. With an empty list adapter
		// stays null, and selectAll returns before touching it.
		if(invites.size() > 0) {

			sendInvites.setVisibility(View.VISIBLE);
			noUsersFound.setVisibility(View.INVISIBLE);

			adapter = new InvitesAdapter(invites);
			LinearLayoutManager layoutManager = new LinearLayoutManager(this);

			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setAdapter(adapter);

			recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new ItemClickCallback() {
				@Override
				public void onItemClick(int position) {
					// A tap toggles one item and moves the counter by one. allSelected becomes
					// true once the count equals the list size, for example 3 of 3.
					EmailsResponse.CanInvite invite = invites.get(position);
					invite.selected = !invite.selected;

					if(!invite.selected) {
						selectedCount--;
					} else {
						selectedCount++;
					}

					allSelected = selectedCount == invites.size();

					adapter.notifyItemChanged(position);
				}
			}));

		} else {

			sendInvites.setVisibility(View.INVISIBLE);
			noUsersFound.setVisibility(View.VISIBLE);
		}
	}

	private boolean checkContactsPermission() {

		// Returns true only when the permission is already granted. Otherwise it shows the
		// rationale or requests the permission, and the answer arrives in
		// onRequestPermissionsResult.
		int readContactsPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);

		if(readContactsPerm != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {

				showPermissionRationale();

			} else {

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
						77);
			}

			return false;
		}

		return true;
	}

	private void showPermissionRationale() {

		// The positive button asks again, only on API 23 and above where runtime permissions
		// exist. The negative button closes the screen.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:

						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
									77);
						}
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						finish();
						break;
				}
			}
		};

		showMessageDialog(getString(R.string.explicacion_permiso_camara), listener);
	}

	private void showMessageDialog(String message, DialogInterface.OnClickListener listener) {

		// Both buttons share one listener, which tells them apart by which.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(message);
		dialog.setPositiveButton(R.string.ok, listener);
		dialog.setNegativeButton(R.string.cancel, listener);

		dialog.create().show();
	}
}
