/*
 * Base screen for showing a profile. On creation it works out which profile to show from the
 * launch extras. When the IS_MINE flag is set, it falls back to the signed-in user's cached
 * profile and stored id. It then shows a progress dialog and asks MyIntentService to fetch that
 * profile, or finishes if no id can be found. The profile and profileId fields are shared state
 * read by bindProfileViews, onFollowResult and the saved-state methods. initCubeMenu must run
 * before the first onResume, which uses the menu controller without a null check.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.controllers.CubeMenuType;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.customviews.CircleImageView;
import com.tortedex.beqbe.dialogs.NoticeDialog;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.ActivityHolder;

import java.io.Serializable;

public class ProfileBaseActivity extends ProgressDialogActivity implements NoticeDialog.NoticeDialogListener, CubeMenuHost{

    /**
     * Profile being shown. It is set from the launch extras, the ProfileController cache or saved
     * state, and may stay null.
     */
    protected Profile profile;
    /**
     * Id of the user whose profile is fetched. 0 means unknown, and onCreate finishes the screen
     * when it stays 0.
     */
    protected int profileId = 0;
    /**
     * True when the profile is the signed-in user's own. It picks the menu type and allows falling
     * back to stored data in onCreate.
     */
    protected boolean isMine = false;
    protected CubeMenuController cubeMenuController;

    public ActivityHolder getActivityTracker() {
        return ActivityHolder.getInstance();
    }

    /**
     * NoticeDialogListener callback: opens HomeActivity on top of this screen without finishing
     * it.
     */
    @Override
    public void onOk() {
        final Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }

    public void setCubeMenuController(CubeMenuController cubeMenuController) {
        this.cubeMenuController = cubeMenuController;
    }

    /**
     * Fills the header only when profile is present: the name only if non-empty, and the avatar
     * and backdrop only if a thumbnail URL exists; otherwise the views keep their layout contents.
     */
    protected void bindProfileViews() {

        final ImageView toolbarBackground = findViewById(R.id.main_backdrop);
        final TextView userName = findViewById(R.id.user_name);

        if (profile != null && !TextUtils.isEmpty(profile.name)) {
            userName.setText(profile.name);
        }
        final CircleImageView userAvatar = findViewById(R.id.user_avatar);

        if (profile != null && !TextUtils.isEmpty(profile.thumbnail)) {

            // No disk caching, and the default picture shows while loading and if loading fails.
            // Both the avatar and the backdrop requests use these options.
            final RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.default_picture)
                    .error(R.drawable.default_picture);

            final RequestBuilder<Drawable> avatarRequest = Glide.with(this)
                    .load(profile.thumbnail);
            avatarRequest.apply(options);
            avatarRequest.into(userAvatar);

            // Larger variant of the thumbnail for the backdrop
            final String backgroundImage = profile.thumbnail.replace("crop", "max")
                    .replace("220", "800");
            // backgroundImage replaces every "crop" with "max" and every "220" with "800" anywhere
            // in the thumbnail URL, e.g. .../crop/220/a.jpg becomes .../max/800/a.jpg.
            final RequestBuilder<Drawable> backgroundRequest = Glide.with(this)
                    .load(backgroundImage);
            backgroundRequest.apply(options);
            backgroundRequest.into(toolbarBackground);
        }
    }

    /**
     * Attaches the menu to menuParent, with the USER_PROFILE type for the user's own profile and
     * OTHER_PROFILE otherwise. isMine must already be set, as onCreate does from the extras.
     */
    protected void initCubeMenu(ViewGroup menuParent) {
        if (isMine) {
            setCubeMenuController(new CubeMenuController(this, menuParent, CubeMenuType.USER_PROFILE));
        } else {
            setCubeMenuController(new CubeMenuController(this, menuParent, CubeMenuType.OTHER_PROFILE));
        }
    }

    @Override
    public CubeMenuController getMenuController() {
        return cubeMenuController;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records this screen as the current activity in the shared ActivityHolder.
        getActivityTracker().setActivity(this);

        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isMine = bundle.getBoolean("com.tortedex.beqbe.IS_MINE", false);
            final Serializable pfserializable = bundle.getSerializable("com.tortedex.beqbe.PROFILE");
            if (pfserializable != null) {
                profile = (Profile) pfserializable;
                // A passed profile supplies the id through its creator_user_id.
                profileId = profile.creator_user_id;
            }
            // The USER_ID extra is used only when no non-zero id came from a passed profile.
            if (profileId == 0 && bundle.getInt("com.tortedex.beqbe.USER_ID", 0) != 0) {
                profileId = bundle.getInt("com.tortedex.beqbe.USER_ID", 0);
            }
        }

        // Own-profile fallback: e.g. IS_MINE true with no profile in the extras takes the cached
        // profile from ProfileController, and, if there is still no id, the USER_ID stored in the
        // MyApp_Settings preferences.
        if ((profile == null || profileId == 0) && isMine) {
            final ProfileController controller = ProfileController.getInstance(this);
            profile = controller.getProfile();
            if (profileId == 0) {
                profileId = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE)
                        .getInt("com.tortedex.beqbe.USER_ID", 0);
            }
        }

        // With an id, the profile is fetched in the background behind a progress dialog; with
        // none, the screen closes.
        if (profileId != 0) {
            showProgress(null);
            MyIntentService.startGetProfile(this, profileId, isMine);
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgress();
        // The controller is null until initCubeMenu runs. Saving the position here lets onResume
        // restore it, and the menu is closed while paused.
        if (cubeMenuController != null) {
            cubeMenuController.savePosition();
            cubeMenuController.setOpen(false);
        }
    }

    /**
     * A FOLLOW_USER or UNFOLLOW_USER result of the menu's left button, handled as
     * OtherProfileActivity does: the progress closes, a toast tells the outcome, and on success
     * the profile's followed flag flips, so the next tap sends the opposite request.
     */
    protected void onFollowResult(Context context, Intent intent) {
        dismissProgress();
        boolean follow = "com.tortedex.beqbe.services.action.FOLLOW_USER".equals(intent.getAction());
        if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
            Toast.makeText(context, follow ? R.string.error_following_user : R.string.error_unfollowing_user, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, follow ? R.string.following_user : R.string.unfollowing_user, Toast.LENGTH_LONG).show();
            // Reaching here needs profile to be non-null.
            profile.followed_by_profile = follow;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so a saved profile or id replaces whatever onCreate derived from
        // the extras; the fetch started in onCreate already used the earlier id.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("com.tortedex.beqbe.PROFILE")) {
                profile = (Profile) savedInstanceState.getSerializable("com.tortedex.beqbe.PROFILE");
            }
            if (savedInstanceState.containsKey("com.tortedex.beqbe.PROFILE_ID")) {
                profileId = savedInstanceState.getInt("com.tortedex.beqbe.PROFILE_ID", 0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Needs cubeMenuController to be set, as initCubeMenu does.
        cubeMenuController.restoreSavedPosition();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only set values are saved, so on restore any missing key keeps onCreate's value.
        if (profile != null) {
            outState.putSerializable("com.tortedex.beqbe.PROFILE", profile);
        }
        if (profileId != 0) {
            outState.putInt("com.tortedex.beqbe.PROFILE_ID", profileId);
        }
    }
}
