/*
 * Hosts the messages screen, whose container shows either the conversations list or the friends
 * list, switched by the bottom navigation bar, under a toolbar and a cube menu. Service results
 * arrive as local broadcasts through the receiver built in onCreate, which is registered in
 * onResume and unregistered in onPause, so results reach the screen only while it is in the
 * foreground. Each result goes to the fragment found by its tag, so the tags used when adding or
 * replacing fragments must match the ones the receiver looks up. The cube menu controller saves
 * its position on pause and restores it on resume.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.controllers.CubeMenuType;
import com.tortedex.beqbe.controllers.FriendStore;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Conversations;
import com.tortedex.beqbe.model.Friends;
import com.tortedex.beqbe.model.Message;
import com.tortedex.beqbe.utils.ActivityHolder;

import java.util.Objects;

public class ConversationsActivity extends ProgressDialogActivity
        implements CubeMenuHost {

    private CubeMenuController cubeMenuController;
    private BroadcastReceiver messageReceiver;
    private BottomNavigationView bottomNavigation;

    /**
     * Shows a short error toast for a failed conversations or contacts request; an error for any
     * other action, such as a new message, shows nothing.
     */
    private void showActionError(String action) {
        if ("com.tortedex.beqbe.services.action.GET_CONVERSATIONS".equals(action)) {
            Toast.makeText(this, R.string.error_obtener_alertas, Toast.LENGTH_SHORT).show();
        } else if ("com.tortedex.beqbe.services.action.GET_BEQBE_CONTACTS".equals(action)) {
            Toast.makeText(this, R.string.error_obtener_alertas, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the shared ActivityHolder instance, and onCreate records this activity in it.
     */
    public ActivityHolder getActivityTracker() {
        return ActivityHolder.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityTracker().setActivity(this);
        setContentView(R.layout.activity_conversations);

        ButterKnife.bind(this);

        // The cube menu is attached to the view that contains the fragment container, not to the
        // container itself.
        ViewGroup parent = (ViewGroup) findViewById(R.id.convs_frag).getParent();
        setCubeMenuController(new CubeMenuController(this, parent, CubeMenuType.HOME));

        // A restored instance already has its fragment; only the first creation adds it.
        if (findViewById(R.id.convs_frag) != null && savedInstanceState == null) {
            ConversationsFragment convsList = ConversationsFragment.newInstance();
            FragmentTransaction ft;
            ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.convs_frag, convsList, "CONVERSATIONS_FRAGMENT");
            ft.commit();
        }

        // Results carry an ERROR boolean extra; when it is set, no payload is read and only the
        // error toast is shown.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                    showActionError(intent.getAction());
                } else {
                    if ("com.tortedex.beqbe.services.action.GET_CONVERSATIONS".equals(intent.getAction())) {
                        Conversations convs = (Conversations) intent.getSerializableExtra("conversations");
                        // While the contacts tab is showing, no fragment has this tag, so the
                        // conversation page is dropped.
                        ConversationsFragment frag =
                                (ConversationsFragment) getSupportFragmentManager()
                                        .findFragmentByTag("CONVERSATIONS_FRAGMENT");
                        if (frag != null) {
                            frag.showConversations(convs);
                        }
                    } else if ("com.tortedex.beqbe.services.action.GET_BEQBE_CONTACTS".equals(intent.getAction())) {
                        Friends friends = (Friends) intent.getSerializableExtra("friends");

                        // friends may be null; in that case nothing is stored, but the friends
                        // fragment is still called, with null.
                        if (friends != null)
                            FriendStore.getInstance(ConversationsActivity.this).saveFriends(friends);

                        FriendsFragment frag =
                                (FriendsFragment) getSupportFragmentManager().findFragmentByTag("FRIENDS_FRAGMENT");
                        if (frag != null) {
                            frag.onFriendsLoaded(friends);
                        }

                    } else if ("com.tortedex.beqbe.services.action.NEW_MESSAGE_RECEIVED".equals(intent.getAction())) {
                        Message msg = (Message) intent.getSerializableExtra("message");

                        ConversationsFragment frag =
                                (ConversationsFragment) getSupportFragmentManager()
                                        .findFragmentByTag("CONVERSATIONS_FRAGMENT");
                        // The message is applied only when the conversations list is on screen;
                        // otherwise it is dropped here.
                        if (msg != null && frag != null) {
                            frag.applyIncomingMessage(msg);
                        }
                    }
                }
            }
        };

        ToolbarHelper toolbarHelper = new ToolbarHelper(this, findViewById(R.id.action_bar));

        toolbarHelper.setListener(viewId -> {
            // The left logo icon returns to MainCubesActivity; CLEAR_TOP brings an existing
            // instance forward and removes the activities above it, and finish closes this screen
            // as well.
            if (viewId == R.id.left_icon) {
                Intent i = new Intent(ConversationsActivity.this, MainCubesActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });

        toolbarHelper.showLeftIcon(R.drawable.ic_logo_beqbe_short);
        toolbarHelper.setTitle(R.string.messages);

        // Bottom navigation.
        bottomNavigation = findViewById(R.id.conversations_navigation_bar);
        // The listener is a field initialized at construction, so it already exists when onCreate
        // uses it here.
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (cubeMenuController != null) {
            cubeMenuController.savePosition();
            cubeMenuController.setOpen(false);
        }
        // Undoes the registration made in onResume, so each resume registers the receiver anew.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        cubeMenuController.restoreSavedPosition();

        // The filter covers exactly the three actions the receiver handles.
        IntentFilter filter = new IntentFilter("com.tortedex.beqbe.services.action.GET_CONVERSATIONS");
        filter.addAction("com.tortedex.beqbe.services.action.GET_BEQBE_CONTACTS");
        filter.addAction("com.tortedex.beqbe.services.action.NEW_MESSAGE_RECEIVED");
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, filter);
    }

    public void setCubeMenuController(CubeMenuController c) {
        this.cubeMenuController = c;
    }

    @Override
    public CubeMenuController getMenuController() {
        return cubeMenuController;
    }

    /**
     * Each tab press builds a new fragment and replaces the container's content with it, under the
     * tag the receiver uses; a new ConversationsFragment starts its own page-1 request in
     * onCreate. Only the messages and contacts items are handled: for any other id, f stays null
     * and requireNonNull throws.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {

                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    Fragment f = null;
                    String tag = "";
                    switch (item.getItemId()) {
                        case R.id.navigation_messages:
                            f = ConversationsFragment.newInstance();
                            tag = "CONVERSATIONS_FRAGMENT";
                            break;

                        case R.id.navigation_contacts:
                            f = FriendsFragment.newInstance();
                            tag = "FRIENDS_FRAGMENT";
                            break;
                    }

                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.convs_frag, Objects.requireNonNull(f), tag)
                            .commit();

                    // Returning true marks the pressed item as selected.
                    return true;
                }
            };
}
