/*
 * Shows the signed-in user's profile header and sends every button to its own screen through one
 * onClick switch. The profile comes from ProfileBaseActivity at start. While the activity is
 * resumed, GET_PROFILE broadcasts replace it, and each restart rereads it from ProfileController.
 * The four list screens get the current profile and the IS_MINE flag. The create buttons open
 * CubeFragmentActivity with the flag for the chosen kind.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Profile;

/**
 * The signed-in user's own profile hub: the profile header and one button for each screen of the
 * user's own (creations, collections, followers, followed, a new cube, profile edit, contacts,
 * notification settings). With go_to_creations it goes straight on to the creations.
 */
public class ProfileActivityMain extends ProfileBaseActivity implements View.OnClickListener {

    /**
     * Registered only between onResume and onPause. An answer with the error flag leaves the
     * profile as it was. A successful answer without a profile sets profile to null and keeps the
     * old header on screen.
     */
    private BroadcastReceiver profileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every GET_PROFILE answer ends the progress indicator, success or not.
            dismissProgress();
            if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                Toast.makeText(context, R.string.error_obtener_perfil, Toast.LENGTH_SHORT).show();
            } else {
                profile = (Profile) intent.getSerializableExtra("com.tortedex.beqbe.PROFILE");
                if (profile != null)
                    bindProfileViews();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_main);

        if (profile != null)
            bindProfileViews();
        initCubeMenu((ViewGroup) findViewById(R.id.app_bar).getParent());
        CategoryDetailView.applyStatusBarStyle(this);

        // Every id must exist in activity_profile_main, since setOnClickListener is called on the
        // found view without a null check.
        int[] buttons = {R.id.creationsRelParent, R.id.collectionsRelParent, R.id.seguidoresRelParent,
                R.id.seguidosRelParent, R.id.createPhotoBtn, R.id.createVideoBtn, R.id.createAudioBtn,
                R.id.createTextBtn, R.id.editProfileBtn, R.id.contactsBtn, R.id.notificationsBtn, R.id.languageBtn};
        for (int id : buttons)
            findViewById(id).setOnClickListener(this);

        // Calls onClick directly after the listeners are set, so the creations screen opens on top
        // of this hub, which stays underneath for back.
        if (getIntent().getBooleanExtra("go_to_creations", false))
            onClick(findViewById(R.id.creationsRelParent));
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Each case only builds the Intent and one startActivity below launches it; an unknown id
        // returns without starting anything.
        switch (view.getId()) {
            case R.id.creationsRelParent:
                intent = ownProfileIntent(ProfileActivityCreations.class);
                break;
            case R.id.collectionsRelParent:
                intent = ownProfileIntent(ProfileActivity2.class);
                break;
            case R.id.seguidoresRelParent:
                intent = ownProfileIntent(ProfileActivityFollowers.class);
                break;
            case R.id.seguidosRelParent:
                intent = ownProfileIntent(ProfileActivityFollowed.class);
                break;
            case R.id.createPhotoBtn:
            // Photo and video share the camera screen and differ only in isVideo, which is true
            // for the video button.
            case R.id.createVideoBtn:
                intent = new Intent(this, CubeFragmentActivity.class);
                intent.putExtra("open_camera", true);
                intent.putExtra("isVideo", view.getId() == R.id.createVideoBtn);
                break;
            case R.id.createAudioBtn:
                intent = new Intent(this, CubeFragmentActivity.class);
                intent.putExtra("open_audio", true);
                break;
            case R.id.createTextBtn:
                intent = new Intent(this, CubeFragmentActivity.class);
                intent.putExtra("open_text", true);
                break;
            case R.id.editProfileBtn:
                intent = new Intent(this, EditProfileActivity.class);
                break;
            case R.id.contactsBtn:
                intent = new Intent(this, ContactsActivity.class);
                break;
            case R.id.notificationsBtn:
                intent = new Intent(this, NotificationsActivity.class);
                break;
            case R.id.languageBtn:
                intent = new Intent(this, SelectLanguageActivity.class);
                break;
            default:
                return;
        }
        startActivity(intent);
    }

    /**
     * The profile screens find the user by the PROFILE extra, or, being the user's own, by the
     * stored login.
     */
    private Intent ownProfileIntent(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("com.tortedex.beqbe.IS_MINE", true);
        // Passes the profile as it is now, which is null if no profile has been loaded yet.
        intent.putExtra("com.tortedex.beqbe.PROFILE", profile);
        return intent;
    }

    /** Back in front (from the profile editor, say), the hub shows the profile as stored now. */
    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only on a return from the stopped state, not at first start. A null
        // stored profile keeps the one already shown.
        Profile stored = ProfileController.getInstance(this).getProfile();
        if (stored != null) {
            profile = stored;
            bindProfileViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so the receiver is never registered twice and broadcasts sent while
        // paused are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(profileReceiver,
                new IntentFilter("com.tortedex.beqbe.services.action.GET_PROFILE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(profileReceiver);
    }
}
