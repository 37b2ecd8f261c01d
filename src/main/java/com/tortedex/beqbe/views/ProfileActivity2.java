/*
 * Shows a profile's boxes in a two-column grid and lets the viewer share or follow that profile.
 * onCreate fills the boxes list from BoxStore when the profile is the viewer's own, builds the
 * adapter over that same list, and asks MyIntentService for fresh boxes. Results come back as
 * local broadcasts to one receiver, which is registered only between onResume and onPause. The
 * cube menu sends its top button to the share sheet, whose choice arrives in onShareSelected, and
 * its left button to follow or unfollow. The profile field can be null until a GET_PROFILE
 * broadcast fills it, so the share and follow paths check it first.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.tortedex.beqbe.adapters.BoxesAdapter;
import com.tortedex.beqbe.controllers.BoxStore;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.dialogs.NoticeDialog;
import com.tortedex.beqbe.dialogs.ShareDialogFragment;
import com.tortedex.beqbe.listeners.RecyclerItemTouchListener;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.BoxNew;
import com.tortedex.beqbe.model.BoxesNew;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.MediaUtils;

/**
 * Implements both callbacks so the cube menu and the share sheet report their choices back to this
 * activity.
 */
public class ProfileActivity2 extends ProfileBaseActivity
                              implements ShareDialogFragment.ShareListener, CubeMenuController.OnMenuActionListener {

    /**
     * Its spinner is switched on before the first box request and switched off by any broadcast
     * the receiver gets, or by onPause.
     */
    private SwipeRefreshLayout swipeRefresh;

    /**
     * A new instance is created on each top-button press, and onShareSelected dismisses it, so
     * onShareSelected expects a sheet to have been shown first.
     */
    private ShareDialogFragment shareDialogFragment;

    /**
     * The adapter holds this same instance, so every update clears and refills it in place instead
     * of assigning a new list.
     */
    private BoxesNew boxes = new BoxesNew();
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it only hears
     * broadcasts while the screen is resumed.
     */
    private BroadcastReceiver receiver;

    // Facebook
    private ShareDialog shareDialog;
    /**
     * The share dialog's outcome is delivered through this manager via the callback registered in
     * onCreate.
     */
    private CallbackManager callbackManager;

    /**
     * Set in onCreate to 240dp minus the action bar height, and passed to each new share sheet.
     */
    private int popupHeight = 0;

    /**
     * Builds the public profile link from the profile_preurl format and profile.url, formats a
     * message for the chosen target and launches it, then reports the target name through
     * startSendShare. For example, choosing WhatsApp with the app installed sends a plain-text
     * ACTION_SEND to com.whatsapp and reports "whatsapp".
     */
    @Override
public void onShareSelected(int which) {
    // Until the profile has arrived there is nothing to share, so the sheet only closes.
    if (profile == null) {
        shareDialogFragment.dismiss();
        return;
    }

    // Sharing
    String url = String.format(getString(R.string.profile_preurl), profile.url);

    // Holds the name followed by a space, or stays empty.
    String profName = "";
    if ( this.profile != null )
        profName = this.profile.name + " ";

    // Close Dialog
    shareDialogFragment.dismiss();

    // If `which` matches no case, this stays empty and startSendShare is still called with "".
    String track = "";
    String msg;
    switch ( which ) {
        case R.id.share_twitter:
            msg = String.format(getString(R.string.share_profile_text), profName, Uri.parse(url).toString());

            // When the Twitter app is installed, the text goes straight to it. Otherwise the web
            // tweet page opens in a browser with the message as its text parameter.
            if (MediaUtils.isPackageInstalled(this, "com.twitter.android")) {
                Intent tweetIntent = new Intent(Intent.ACTION_SEND);
                tweetIntent.setType("text/*");
                tweetIntent.setPackage("com.twitter.android");
                tweetIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(tweetIntent);
            } else {
                Uri uri = Uri.parse("https://twitter.com/intent/tweet?text=" + msg);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

            track = "twitter";
            break;

        // The email option and the app's own option share this mail path, and both are reported as
        // "mail".
        case R.id.share_email:
        case R.id.share_beqbe:
            msg = String.format(getString(R.string.share_profile_text), profName, Html.fromHtml("<a href=\"" + url + "\">" + url + "</a>"));

            // ACTION_SENDTO with a bare mailto: URI offers only mail handlers and leaves the
            // recipient empty; the subject is built from the profile name.
            Intent email = new Intent(Intent.ACTION_SENDTO);
            email.setData(Uri.parse("mailto:"));
            email.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.profile__mail_subject), profile.name));
            email.putExtra(Intent.EXTRA_TEXT, msg);
            email.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(email);
            track = "mail";
            break;

        case R.id.share_linkedin:
            msg = String.format(getString(R.string.share_cube_text), profName, Uri.parse(url).toString());

            // The LinkedIn app is started for a result with request code 0. Without the app, the
            // web shareArticle page opens with the link as url and the message as title.
            if ( MediaUtils.isPackageInstalled(this, "com.linkedin.android")){
                Intent linkedIn = new Intent(Intent.ACTION_SEND);
                linkedIn.setPackage("com.linkedin.android");
                linkedIn.setType("text/*");
                linkedIn.putExtra(Intent.EXTRA_TEXT, msg);
                startActivityForResult(linkedIn, 0);
            } else {
                String linkedInUrl = "https://www.linkedin.com/shareArticle" +
                        "?mini=true" +
                        "&url=" + url +
                        "&title=" + msg;
                Uri uri = Uri.parse(linkedInUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }

            track = "linkedin";
            break;

        case R.id.share_whatsapp:
            msg = String.format(getString(R.string.share_profile_text), profName, url);

            // There is no web route here: without WhatsApp only a toast appears, but "whatsapp" is
            // still reported.
            if ( MediaUtils.isPackageInstalled(this, "com.whatsapp")){
                Intent waIntent = new Intent();
                waIntent.setPackage("com.whatsapp");
                waIntent.setAction(Intent.ACTION_SEND);
                waIntent.putExtra(Intent.EXTRA_TEXT, msg);
                waIntent.setType("text/plain");
                startActivity(waIntent);
            } else {
                Toast.makeText(this, R.string.no_whatsapp, Toast.LENGTH_SHORT).show();
            }

            track = "whatsapp";
            break;

        case R.id.share_face:
            msg = String.format(getString(R.string.share_profile_text), profName, Uri.parse(url).toString());

            // The link content is shown only if the SDK says a ShareDialog can display it;
            // otherwise nothing opens, yet "facebook" is still reported.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                builder.setQuote(msg);
                builder.setContentUrl(Uri.parse(url));
                ShareLinkContent content = builder.build();
                // Mostrar el FacebookDialog
                this.shareDialog.show(content);
            }
            track = "facebook";
            break;
    }

    // Runs after every case, so each choice made while a profile is loaded sends one share report.
    MyIntentService.startSendShare(this, profile.id, track);
}

    /**
     * The top button opens the share sheet sized by popupHeight, and the left button toggles
     * following; any other id is ignored.
     */
    @Override
    public void onMenuActionSelected(int which) {
        if ( which == R.id.btn_top ) {
            shareDialogFragment = ShareDialogFragment.newInstance(popupHeight);
            shareDialogFragment.show(getSupportFragmentManager(), "share");
        } else if ( which == R.id.btn_left ) {
            // Logged in means a non-zero user id and a non-empty auth token are stored under these
            // keys; otherwise a login notice appears instead.
            SharedPreferences mPrefs = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
            // USER LOGGED IN!
            if (mPrefs.getInt("com.tortedex.beqbe.USER_ID", 0) != 0
                && !TextUtils.isEmpty(mPrefs.getString("auth_token", null))) {
                // Nothing to follow until the profile has arrived.
                if (profile == null)
                    return;
                // The progress shown here is cleared when the follow result arrives, or in
                // onPause.
                showProgress("");
                // followed_by_profile picks follow or unfollow. The result returns as a
                // FOLLOW_USER or UNFOLLOW_USER broadcast, which the receiver hands to
                // onFollowResult.
                if (!profile.followed_by_profile)
                    MyIntentService.startFollowUser(this, profile.id);
                else
                    MyIntentService.startUnfollowUser(this, profile.id);
            } else
                // The user needs to log in ...
                NoticeDialog.newInstance(R.string.need_login_title, R.string.need_login_msg).show(getSupportFragmentManager(), "log in");
        }
    }

    /**
     * Sets the layout, binds the profile if one is already present, wires the cube menu and the
     * grid, starts the first box request, builds the receiver, then prepares the Facebook share
     * dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (profile != null )
            this.bindProfileViews();

        // The cube menu is attached to the app bar's parent view.
        initCubeMenu((ViewGroup)(findViewById(R.id.app_bar)).getParent());
        cubeMenuController.setMenuActionListener(this);

        CategoryDetailView.applyStatusBarStyle(this);

        // SUBTITULO
        TextView suheader = findViewById(R.id.textViewSubtitle);
        suheader.setText(R.string.colecciones);

        final RecyclerView recyclerView = findViewById(R.id.recycler_view);

        // Get the user's global boxes
        if ( isMine ) {
            // For the viewer's own profile, cached boxes show at once, before the network result
            // arrives.
            BoxesNew uBoxes = BoxStore.getInstance(this).getBoxes();
            if (uBoxes != null) {
                boxes.clear();
                boxes.addAll(uBoxes);
            }
        }

        // The header share and edit buttons are hidden; sharing goes through the cube menu
        // instead.
        final View shareBtn = findViewById(R.id.shareProfileBtn);
        shareBtn.setVisibility(View.GONE);

        final View editBtn= findViewById(R.id.editProfileBtn);
        editBtn.setVisibility(View.GONE);

        // The adapter wraps the boxes field itself, which is why updates mutate that list and then
        // notify.
        final BoxesAdapter adapter = new BoxesAdapter(boxes);
        recyclerView.setLayoutManager(new GridLayoutManager(this.getApplicationContext(), 2));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(this, new RecyclerItemTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position indexes boxes directly, so it relies on the adapter showing boxes
                // in the same order.
                BoxNew box = boxes.get(position);

                // Opens the creations screen for the tapped box, passing the ownership flag, the
                // profile (which may still be null), and the box id and name.
                // ProfileActivityCreations reads these extras.
                Intent threadIntent = new Intent(ProfileActivity2.this, ProfileActivityCreations.class);
                threadIntent.putExtra("com.tortedex.beqbe.IS_MINE", isMine);
                threadIntent.putExtra("com.tortedex.beqbe.PROFILE", profile);
                threadIntent.putExtra("com.tortedex.beqbe.BOX_ID", box.id); // caja
                threadIntent.putExtra("box_name", box.name); // caja

                startActivity(threadIntent);
            }
        }));


        swipeRefresh = findViewById(R.id.swiperefresh);
        // The spinner shows until the first broadcast arrives.
        swipeRefresh.setRefreshing(true);
        MyIntentService.startGetBoxes(this, profileId);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull repeats the same request for this profile's boxes.
                MyIntentService.startGetBoxes(ProfileActivity2.this, profileId);
            }
        });

        /*
         * RECEIVER
         */
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {

                // Every broadcast the receiver gets clears the spinner, including profile and
                // follow results.
                swipeRefresh.setRefreshing(false);

                if ("com.tortedex.beqbe.services.action.GET_BOXES".equals(intent.getAction())) {
                    boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                    if (!error) {
                        // The list is replaced only when the new boxes differ, which avoids a
                        // needless redraw; the same list instance is kept, so the adapter stays
                        // attached to it.
                        BoxesNew new_boxes = (BoxesNew) intent.getSerializableExtra("boxes");
                        if (!boxes.equals(new_boxes)) {
                            // Solo se actualiza si hay cambios
                            boxes.clear();
                            boxes.addAll(new_boxes);
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if ( "com.tortedex.beqbe.services.action.GET_PROFILE".equals(intent.getAction()) ) {
                    // Clears any progress shown for the profile request.
                    dismissProgress();

                    boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                    if (error) {
                        Toast.makeText(context, R.string.error_obtener_perfil, Toast.LENGTH_SHORT).show();
                    } else {
                        profile = (Profile)intent.getSerializableExtra("com.tortedex.beqbe.PROFILE");
                        if ( profile != null )
                            ProfileActivity2.this.bindProfileViews();
                    }
                } else if (intent.getAction().endsWith("FOLLOW_USER")) {
                    // FOLLOW_USER and UNFOLLOW_USER both end with this suffix, so this one branch
                    // handles both.
                    onFollowResult(context, intent);
                }
            }
        };

        // Share height
        popupHeight = MediaUtils.dpToPx(240) - MediaUtils.getActionBarHeight(this);

        // FACEBOOK
        callbackManager = CallbackManager.Factory.create();
        // FACEBOOK
        shareDialog = new ShareDialog(this);

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
            }
            @Override
            public void onCancel() {
            }
            @Override
            public void onError(FacebookException error) {
            }
        });
    }

    /**
     * Clears progress and the spinner and stops listening, so broadcasts sent while paused never
     * reach this screen.
     */
    @Override
    protected void onPause () {
        super.onPause();
        dismissProgress();
        swipeRefresh.setRefreshing(false);

        LocalBroadcastManager mLBM = LocalBroadcastManager.getInstance(this);
        mLBM.unregisterReceiver(receiver);
    }

    /**
     * Registration pairs with the unregister in onPause and listens for boxes, profile and
     * follow results.
     */
    @Override
    public void onResume () {
        super.onResume();
        IntentFilter intentFil = new IntentFilter("com.tortedex.beqbe.services.action.GET_BOXES");
        intentFil.addAction("com.tortedex.beqbe.services.action.GET_PROFILE");
        intentFil.addAction("com.tortedex.beqbe.services.action.FOLLOW_USER");
        intentFil.addAction("com.tortedex.beqbe.services.action.UNFOLLOW_USER");
        LocalBroadcastManager mLBM = LocalBroadcastManager.getInstance(this);
        mLBM.registerReceiver(receiver, intentFil);
    }
}
