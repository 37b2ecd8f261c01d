/*
 * Lists the suggested users that can be followed, lets the user select some, sends one follow
 * request per selected user and then moves on to the invite screen. The list starts from the
 * can-follow data cached in EmailResponseStore. Once contact permission is granted,
 * MyIntentService looks up the phone's contacts, and its broadcast adds new suggestions to the
 * front of the list. Follow results come back as one broadcast each, and the screen waits for all
 * of them before it saves the unfollowed remainder and shows a notice dialog. The single friends
 * list backs the adapter, so every change is followed by a matching notify call. The receiver is
 * registered in onResume and removed in onPause, so results are only handled while the screen is
 * in the foreground.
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tortedex.beqbe.adapters.FriendsAdapter2;
import com.tortedex.beqbe.controllers.ContactStore;
import com.tortedex.beqbe.controllers.EmailResponseStore;
import com.tortedex.beqbe.dialogs.NoticeDialog;
import com.tortedex.beqbe.listeners.ItemClickCallback;
import com.tortedex.beqbe.listeners.RecyclerTouchListener;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.EmailsResponse;
import com.tortedex.beqbe.model.Friend;
import com.tortedex.beqbe.model.Friends;
import com.tortedex.beqbe.services.MyIntentService;

import java.util.Locale;

public class ContactsActivity extends ProgressDialogActivity implements NoticeDialog
        .NoticeDialogListener {

    private BroadcastReceiver followReceiver;
    private FriendsAdapter2 friendsAdapter;
    /**
     * The same instance is handed to FriendsAdapter2, so it is changed in place and never
     * reassigned after onCreate.
     */
    private Friends friends;

    @BindView(R.id.contacts_recycler)
    RecyclerView recyclerView;

    @BindView(R.id.btnSelect)
    AppCompatButton btnSelect;

    @BindView(R.id.sendInvites)
    AppCompatImageButton sendInvites;

    @BindView(R.id.no_users_found)
    TextView noUsersFound;

    private boolean allSelected = false;
    /**
     * Counts the follow requests started; the receiver compares responsesReceived against it to
     * detect the last response.
     */
    private int pendingFollowCount = 0;
    private int responsesReceived = 0;
    /**
     * Kept in step by row taps and selectAll; allSelected is true exactly when it equals the list
     * size.
     */
    private int selectedCount = 0;

    /**
     * Toggles between selecting every row and clearing every row. For example, with 5 rows of
     * which 2 are selected and allSelected false, one press selects all 5 and sets the count to 5,
     * and the next press clears them all.
     */
    @OnClick
    void selectAll() {

        if(friends == null || friends.isEmpty())
            return;

        allSelected = !allSelected;

        Friends aux = new Friends(friends);

        for(Friend f : aux)
        {
            int pos = friends.indexOf(f);
            Friend friend = friends.get(pos);
            friend.selected = allSelected;
        }

        if(allSelected)
            selectedCount = friends.size();
        else
            selectedCount = 0;

        // Refreshes every row so each checkbox shows its new state.
        friendsAdapter.notifyItemRangeChanged(0, friends.size());
    }

    @OnClick
    void skipAddingFriends() {
        openInviteContacts();
    }

    /**
     * Only entries with a nonzero id that are selected get a request, and each one raises
     * pendingFollowCount. The FOLLOW_USER broadcasts are counted against that total.
     */
    @OnClick
    void startFollowingUsers() {

        showProgress(getString(R.string.siguiendo_usuarios));

        for(Friend f : friends) {

            if(f.id != 0 && f.selected) {
                pendingFollowCount++;
                MyIntentService.startFollowUser(this, f.id);
            }
        }

        // When no request was sent, no broadcast will arrive to end the wait, so the progress is
        // closed and the flow moves on at once.
        if(pendingFollowCount == 0) {
            dismissProgress();
            openInviteContacts();
        }
    }

    /**
     * Merges the can_follow list from the contacts lookup. Null or empty input changes nothing,
     * including the visibility of the views. Entries are matched by id against the current list
     * only, so ids repeated within newFriends are all added. Example: with current ids [3,5] and
     * new ids [5,7,9], aux is [7,9], the list becomes [7,9,3,5], and two insertions at the top are
     * reported.
     */
    private void addNewFriends(Friends newFriends)
    {
        if(newFriends != null && !newFriends.isEmpty()) {

            // The list now has rows, so the send button is shown and the empty-state text is
            // hidden.
            sendInvites.setVisibility(View.VISIBLE);
            noUsersFound.setVisibility(View.INVISIBLE);

            //Agregar amigos que no estén en la lista de seguidores sugeridos - ya existentes
            if (friends.size() == 0) {
                friends.addAll(newFriends);
                friendsAdapter.notifyItemRangeInserted(0, newFriends.size());
            } else {

                Friends aux = new Friends();

                for (Friend f : newFriends) {

                    //Buscar usuario por id.
                    boolean exists = false;
                    for (Friend u2 : friends) {
                        if (f.id == u2.id) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists)
                        aux.add(f);
                }

                friends.addAll(0, aux);
                friendsAdapter.notifyItemRangeInserted(0, aux.size());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contacts);

        ButterKnife.bind(this);

        EmailResponseStore responseStore = EmailResponseStore.getInstance(this);

        //Obtener amigos que se pueden seguir
        friends = responseStore.getCanFollow();

        // A missing cache becomes an empty list, so the adapter and the loops always have a list
        // to work with.
        if(friends == null)
            friends = new Friends();

        // With nothing cached, a progress indicator with no message stays up until the contacts
        // lookup broadcast arrives.
        if(friends.isEmpty()) {
            showProgress("");
            sendInvites.setVisibility(View.INVISIBLE);
            noUsersFound.setVisibility(View.VISIBLE);
        }

        // The label includes the number of suggestions and is formatted again after new friends
        // are merged.
        btnSelect.setText(String.format(getString(R.string.seleccionar_todos), friends.size()));

        //Lista de sugeridos
        friendsAdapter = new FriendsAdapter2(friends);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(friendsAdapter);

        // Tapping a row flips its selection and adjusts the counter. For example, with 3 rows,
        // tapping each unselected row brings the count to 3, so allSelected turns true and the
        // next Select All clears them all.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new ItemClickCallback() {
            @Override
            public void onItemClick(int position) {

                Friend f = friends.get(position);

                boolean checked = !f.selected;
                f.selected = checked;

                if(!checked)
                    selectedCount--;

                else
                    selectedCount++;

                allSelected = (selectedCount == friends.size());

                friendsAdapter.notifyItemChanged(position);
            }
        }));

        followReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // This is the result of the phone-contacts lookup started from the permission
                // callback.
                if ("com.tortedex.beqbe.services.action.GET_BEQBE_CONTACTS_FROM_PHONE".equals(intent.getAction())) {

                    // The follow progress, by contrast, stays up until the last follow response.
                    dismissProgress();

                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_obtener_contactos, Toast.LENGTH_SHORT).show();
                    } else {
                        EmailsResponse response = (EmailsResponse) intent.getSerializableExtra("emails_response");
                        addNewFriends(response.can_follow);

                        btnSelect.setText(String.format(getString(R.string.seleccionar_todos), friends.size()));
                    }
                }

                else if("com.tortedex.beqbe.services.action.FOLLOW_USER".equals(intent.getAction())) {

                    // Each FOLLOW_USER broadcast stands for one request. numSuccess and numErrors
                    // describe only this response, as 0 or 1, and are not running totals.
                    boolean realError = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);

                    int numSuccess = (realError) ? 0 : 1;
                    int numErrors = (realError) ? 1 : 0;

                    responsesReceived++;

                    // Equality marks the last outstanding response. Until then, only the progress
                    // text is updated.
                    if (responsesReceived == pendingFollowCount) {

                        dismissProgress();

                        Friends newFriends = new Friends();
                        // The old size is taken before clearing, so the removal notice covers
                        // every row that was on screen.
                        int removedCount = friends.size();

                        //Remover de la lista de sugerencias aquellos que fueron seguidos.
                        //Trasladar los no seguidos para almacenar en EmailResponseStore
                        for(Friend f : friends) {
                            if(!f.selected) {
                                newFriends.add(f);
                            }
                        }

                        friends.clear();

                        if(!newFriends.isEmpty()) {
                            //Notificar y agregar restantes no seguidos para mostrarlos en lista de sugeridos
                            friends.addAll(newFriends);
                        }

                        // The list was rebuilt, so all old rows are reported removed and then the
                        // survivors are reported inserted from position 0.
                        friendsAdapter.notifyItemRangeRemoved(0, removedCount);

                        if(!newFriends.isEmpty()) {
                            friendsAdapter.notifyItemRangeInserted(0, newFriends.size());
                        }

                        //Guardar usuarios pendientes de seguir
                        EmailResponseStore.getInstance(ContactsActivity.this).setCanFollow(friends);

                        DialogFragment dialog = NoticeDialog.newInstanceWithNegButton(R
                                .string.following_requests_sended_title, R.string
                                .following_requests_sended_msg, false);

                        // Not cancelable, so the user has to answer; onOk opens the invite
                        // screen.
                        dialog.setCancelable(false);
                        dialog.show(getSupportFragmentManager(), "CONFIRM_DIALOG");

                    } else {
                        // For example, after the 2nd of 5 responses, where that response was an
                        // error, the arguments are 2, 5, 0 and 1.
                        setProgressMessage(String.format(Locale.getDefault(),
                                getString(R.string.sended_following_requests),
                                responsesReceived, pendingFollowCount, numSuccess, numErrors));
                    }
                }
            }
        };

        // Request code 77 is shared with the re-request in the rationale dialog and checked in
        // onRequestPermissionsResult.
        requestContactsPermission(Manifest.permission.READ_CONTACTS, 77);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The receiver is detached here, so broadcasts sent while paused are not delivered to this
        // screen.
        dismissProgress();

        //Desregistrar
        LocalBroadcastManager.getInstance(this).unregisterReceiver(followReceiver);
    }

    /**
     * One listener serves both buttons. It tells them apart by the button constant it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, onClickListener);
        builder.setNegativeButton(R.string.cancel, onClickListener);

        AlertDialog confirmation = builder.create();

        confirmation.show();
    }
    /**
     * Positive asks for READ_CONTACTS again on API 23 and above. Negative closes the screen.
     */
    private void showPermissionRationale() {

        String message = getString(R.string.explicacion_permiso_camara);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if(Build.VERSION.SDK_INT >= 23)
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 77);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;
                }

            }
        });
    }

    /**
     * Only request 77 with at least one result is handled. A denial leads to the rationale dialog
     * if the system allows one; otherwise a toast is shown and the screen closes. A grant starts
     * the contacts lookup using the emails from ContactStore, and its result arrives as the
     * GET_BEQBE_CONTACTS_FROM_PHONE broadcast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == 77 && grantResults.length > 0) {

            if(Build.VERSION.SDK_INT >= 23 && !isPermissionGranted(grantResults[0])) {

                if(shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                    showPermissionRationale();
                }
                else {
                    Toast.makeText(this, R.string.read_contacts_permission_denied, Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            if(isPermissionGranted(grantResults[0])) {
                MyIntentService.startGetContactsFromPhone(this, ContactStore.getInstance(this).getEmails());
            }
        }
    }

    protected boolean isPermissionGranted(int checkResult) {
        return checkResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When the permission is already held, the result callback is called directly with the granted
     * code, so one path starts the lookup. Below API 23, no request is made when the permission is
     * not held.
     */
    protected void requestContactsPermission(String permission, int request_code) {

        int granted = ContextCompat.checkSelfPermission(getApplicationContext(), permission);

        if (isPermissionGranted(granted)) {
            onRequestPermissionsResult(request_code, new String[]{permission}, new int[]{granted});

        } else if(Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{permission}, request_code);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Registrar para recibir resultados
        IntentFilter filter = new IntentFilter("com.tortedex.beqbe.services.action.GET_BEQBE_CONTACTS_FROM_PHONE");
        filter.addAction("com.tortedex.beqbe.services.action.FOLLOW_USER");

        // Paired with the unregister in onPause. Both follow results and contact results go
        // through this one receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(followReceiver, filter);
    }

    private void openInviteContacts() {
        Intent intent = new Intent(ContactsActivity.this, InviteContactsActivity.class);
        // FLAG_ACTIVITY_NO_HISTORY keeps the invite screen out of the back stack once the user
        // leaves it, and finish removes this screen as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        finish();
    }

    /**
     * Called by NoticeDialog when its OK button is pressed after the follow requests finish.
     */
    @Override
    public void onOk() {
        openInviteContacts();
    }
}
