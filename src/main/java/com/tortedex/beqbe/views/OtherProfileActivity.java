/*
 * Shows another user's profile and lets the viewer share it or follow and unfollow it. The cube
 * menu's top button opens a share sheet whose choice comes back through onShareSelected, which
 * builds the profile link, sends it through email, LinkedIn, WhatsApp, Twitter or the Facebook
 * share dialog, and then reports the share to MyIntentService. The left button starts a follow or
 * unfollow request through the same service. Replies arrive as local broadcasts that
 * profileReceiver handles only while the activity is resumed, binding the views when a profile
 * arrives and flipping followed_by_profile after a successful follow change. The inherited profile
 * field is the state every one of these paths reads.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.dialogs.NoticeDialog;
import com.tortedex.beqbe.dialogs.ShareDialogFragment;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.MediaUtils;

public class OtherProfileActivity extends ProfileBaseActivity implements
    View.OnClickListener, ShareDialogFragment.ShareListener, NoticeDialog.NoticeDialogListener,
    CubeMenuController.OnMenuActionListener{

    /**
     * Height handed to the share sheet; it is computed in onCreate and stays 0 until then.
     */
    private int appBarHeight = 0;

    /**
     * Facebook share dialog and the callback manager it reports to; onActivityResult forwards
     * results to the manager so the registered callback can fire.
     */
    private ShareDialog facebookShareDialog;
    private CallbackManager facebookCallbackManager;
    /**
     * Sheet from the latest top-button tap; onShareSelected dismisses this instance, and a
     * selection can only come from a sheet that was shown, so the field is set by then.
     */
    private ShareDialogFragment shareDialog;

    /**
     * Handles profile, follow and unfollow replies; it is registered only between onResume and
     * onPause, so replies sent while paused are not seen here.
     */
    private BroadcastReceiver profileReceiver;

    @Override
    public void onOk() {
        // In this class the only notice shown is the login prompt from the left menu button, so
        // confirming it leads to the home screen.
        Intent intentOpenHome = new Intent(this, HomeActivity.class);
        startActivity(intentOpenHome);
    }

    @Override
    public void onShareSelected(int option) {
        // Until the profile has arrived there is nothing to share, so the sheet only closes.
        if (profile == null) {
            shareDialog.dismiss();
            return;
        }
        String share_text = "";
        // The profile's url fills the profile_preurl template, giving the link that every option
        // shares.
        String profile_url = String.format(getString(R.string.profile_preurl), profile.url);
        String user_name = profile != null ? profile.name + " ": "";
        String profile_name_tag = "";
        // The sheet closes before any external app is started.
        shareDialog.dismiss();
        switch (option) {
            // The beqbe option falls through to email and shares exactly the same way.
            case R.id.share_beqbe:
            case R.id.share_email:
                // Email gets the link as an HTML anchor; the other options put the plain URL into
                // the text.
                share_text = String.format(getString(R.string.share_profile_text), user_name,
                    Html.fromHtml("<a href=\"" + profile_url + "\">" + profile_url + "</a>"));
                Intent email = new Intent(Intent.ACTION_SENDTO);
                email.setData(Uri.parse("mailto:"));
                email.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.profile__mail_subject), profile.name));
                email.putExtra(Intent.EXTRA_TEXT, share_text);
                email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(email);
                profile_name_tag = "mail";
                break;
            case R.id.share_linkedin:
                share_text = String.format(getString(R.string.share_cube_text), user_name,
                    Uri.parse(profile_url).toString());
                // With the LinkedIn app installed, the text goes straight to it; otherwise the web
                // share page opens with the link and text appended as query parameters.
                if (MediaUtils.isPackageInstalled(this, "com.linkedin.android")) {
                    Intent linkedin = new Intent(Intent.ACTION_SEND);
                    linkedin.setPackage("com.linkedin.android");
                    linkedin.setType("text/*");
                    linkedin.putExtra(Intent.EXTRA_TEXT, share_text);
                    startActivityForResult(linkedin, 0);
                }
                else {
                    Uri linkedin_uri = Uri.parse(
                        "https://www.linkedin.com/shareArticle?mini=true&url=" + profile_url +
                        "&title=" + share_text);
                    Intent linkedin_intent = new Intent(Intent.ACTION_VIEW, linkedin_uri);
                    startActivity(linkedin_intent);
                }
                profile_name_tag = "linkedin";
                break;
            case R.id.share_whatsapp:
                share_text = String.format(getString(R.string.share_profile_text), user_name,
                    profile_url);
                if (MediaUtils.isPackageInstalled(this, "com.whatsapp")) {
                    Intent whatsApp = new Intent();
                    whatsApp.setPackage("com.whatsapp");
                    whatsApp.setAction(Intent.ACTION_SEND);
                    whatsApp.putExtra(Intent.EXTRA_TEXT, share_text);
                    whatsApp.setType("text/plain");
                    startActivity(whatsApp);
                }
                else {
                    // Without WhatsApp only a toast appears, yet the share is still reported after
                    // the switch.
                    Toast.makeText(this, R.string.no_whatsapp, Toast.LENGTH_SHORT).show();
                }
                profile_name_tag = "whatsapp";
                break;
            case R.id.share_twitter:
                share_text = String.format(getString(R.string.share_profile_text), user_name,
                    Uri.parse(profile_url).toString());
                if (MediaUtils.isPackageInstalled(this, "com.twitter.android")) {
                    Intent twitter = new Intent(Intent.ACTION_SEND);
                    twitter.setType("text/*");
                    twitter.setPackage("com.twitter.android");
                    twitter.putExtra(Intent.EXTRA_TEXT, share_text);
                    startActivity(twitter);
                }
                else {
                    // Without the Twitter app, the web tweet intent opens with the text as its
                    // query parameter.
                    Uri tweet_uri = Uri.parse("https://twitter.com/intent/tweet?text=" + share_text);
                    Intent tweet_intent = new Intent(Intent.ACTION_VIEW, tweet_uri);
                    startActivity(tweet_intent);
                }
                profile_name_tag = "twitter";
                break;
            case R.id.share_face:
                share_text = String.format(getString(R.string.share_profile_text), user_name,
                    Uri.parse(profile_url).toString());
                // If the Facebook dialog cannot show link content, nothing opens, but the share is
                // still reported.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                    builder.setQuote(share_text);
                    builder.setContentUrl(Uri.parse(profile_url));
                    ShareLinkContent content = builder.build();
                    facebookShareDialog.show(content);
                }
                profile_name_tag = "facebook";
                break;
        }
        // Runs after every branch with the profile id and the tag of the chosen route; an option
        // id not in the switch reports an empty tag.
        MyIntentService.startSendShare(this, profile.id, profile_name_tag);
    }

    @Override
    public void onMenuActionSelected(int id) {
        if( id == R.id.btn_top) {
            // The sheet receives appBarHeight so it can size itself below the app bar.
            shareDialog = ShareDialogFragment.newInstance(appBarHeight);
            shareDialog.show(getSupportFragmentManager(), "share");
        }
        else if (id == R.id.btn_left) {
            // Following needs a stored user id and auth token; an id of 0 or a null or empty token
            // shows the login notice instead.
            SharedPreferences profile_preferences = getSharedPreferences("MyApp_Settings",
                Context.MODE_PRIVATE);
            int user_id = profile_preferences.getInt("com.tortedex.beqbe.USER_ID", 0);
            String auth_token = profile_preferences.getString("auth_token", null);
            if (user_id == 0 || TextUtils.isEmpty(auth_token)) {
                NoticeDialog loginDialog = NoticeDialog.newInstance(R.string.need_login_title,
                    R.string.need_login_msg);
                loginDialog.show(getSupportFragmentManager(), "log in");
            }
            else if (profile != null) {
                // The progress indicator is cleared by the receiver when the reply arrives, or by
                // onPause.
                showProgress("");
                // followed_by_profile picks the request: false sends follow, true sends unfollow;
                // the receiver flips the flag only on success, so a failed request is retried the
                // same way next tap.
                if (!profile.followed_by_profile) {
                    MyIntentService.startFollowUser(this, profile.id);
                }
                else {
                    MyIntentService.startUnfollowUser(this, profile.id);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook share callback registered in onCreate would never
        // be notified.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Each tile opens a list screen for this profile with IS_MINE false; profile is passed as
        // it stands, so it may still be null before the GET_PROFILE reply.
        switch (view.getId()) {
            case R.id.collectionsRelParent:
                Intent cubes = new Intent(this, ProfileActivity2.class);
                cubes.putExtra("com.tortedex.beqbe.PROFILE", profile);
                cubes.putExtra("com.tortedex.beqbe.IS_MINE", false);
                startActivity(cubes);
                break;
            case R.id.seguidoresRelParent:
                Intent followers = new Intent(this, ProfileActivityFollowers.class);
                followers.putExtra("com.tortedex.beqbe.IS_MINE", false);
                followers.putExtra("com.tortedex.beqbe.PROFILE", profile);
                startActivity(followers);
                break;
            case R.id.seguidosRelParent:
                Intent followed = new Intent(this, ProfileActivityFollowed.class);
                followed.putExtra("com.tortedex.beqbe.IS_MINE", false);
                followed.putExtra("com.tortedex.beqbe.PROFILE", profile);
                startActivity(followed);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_user_profile_main2);
        // The cube menu is built in the app bar's parent view and must exist before its listener
        // is set on the next line.
        initCubeMenu((ViewGroup)findViewById(R.id.app_bar).getParent());
        cubeMenuController.setMenuActionListener(this);

        // Facebook callback manager for the share results
        facebookCallbackManager = CallbackManager.Factory.create();

        facebookShareDialog = new ShareDialog(this);
        // All three callbacks are empty, so share results are received but ignored.
        facebookShareDialog.registerCallback(facebookCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onError(FacebookException error) {
            }
            @Override
            public void onSuccess(Sharer.Result result) {
            }
            @Override
            public void onCancel(){
            }
        });

        // For example, if dpToPx(240.0) returns 720 and the status bar is 72 px, the sheet gets
        // 648.
        appBarHeight = MediaUtils.dpToPx(240.0) - MediaUtils.getStatusBarHeight(this);

        findViewById(R.id.collectionsRelParent).setOnClickListener(this);
        findViewById(R.id.seguidoresRelParent).setOnClickListener(this);
        findViewById(R.id.seguidosRelParent).setOnClickListener(this);

        // If a profile is already available at this point, the views bind now; otherwise they wait
        // for a GET_PROFILE broadcast.
        if (profile != null)
            bindProfileViews();

        profileReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every reply hides the progress indicator first, whatever its action or outcome.
                dismissProgress();
                if ("com.tortedex.beqbe.services.action.GET_PROFILE".equals(intent.getAction())) {
                    boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                    if (error)
                        Toast.makeText(context, R.string.error_obtener_perfil,
                            Toast.LENGTH_SHORT).show();
                    else {
                        // A successful reply replaces the whole profile object; a missing extra
                        // sets profile to null and binding is skipped.
                        profile = (Profile)intent.getSerializableExtra("com.tortedex.beqbe.PROFILE");
                        if (profile != null)
                            bindProfileViews();
                    }
                } else if ("com.tortedex.beqbe.services.action.FOLLOW_USER".equals(intent.getAction())) {
                    boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                    if (error) {
                        Toast.makeText(context, R.string.error_following_user,
                            Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(context, R.string.following_user,
                            Toast.LENGTH_LONG).show();
                        // The flag is updated locally, so the next left tap sends the opposite
                        // request without reloading the profile.
                        OtherProfileActivity.this.profile.followed_by_profile = true;
                    }
                } else if ("com.tortedex.beqbe.services.action.UNFOLLOW_USER".equals(intent.getAction())) {
                    boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                    if (error)
                        Toast.makeText(context, R.string.error_unfollowing_user,
                            Toast.LENGTH_SHORT).show();
                    else {
                        Toast.makeText(context, R.string.unfollowing_user,
                            Toast.LENGTH_LONG).show();
                        OtherProfileActivity.this.profile.followed_by_profile = false;
                    }
                }
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgress();
        // The progress indicator is dismissed here because replies arriving after unregistering
        // would not clear it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(profileReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The filter must list all three actions the receiver branches on, or those replies never
        // reach it.
        IntentFilter profilesFilter = new IntentFilter(
            "com.tortedex.beqbe.services.action.GET_PROFILE");
        profilesFilter.addAction(
            "com.tortedex.beqbe.services.action.FOLLOW_USER");
        profilesFilter.addAction(
            "com.tortedex.beqbe.services.action.UNFOLLOW_USER");
        LocalBroadcastManager.getInstance(this).registerReceiver(profileReceiver, profilesFilter);
    }

}
