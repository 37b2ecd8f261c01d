/*
 * Shows a grid of creations, either one box's creations (when a non-zero BOX_ID extra arrives) or
 * all creations of the profile's cube, with the same share and follow menu as the boxes screen.
 * onCreate picks the mode from the intent extras, fills the creations list from CreationStore or a
 * per-box JSON file when the profile is the viewer's own, and requests fresh data from
 * MyIntentService. A receiver registered only between onResume and onPause applies GET_CREATIONS,
 * GET_PROFILE and follow results. The adapter holds the creations instance, so each update clears
 * and refills it in place.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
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
import com.tortedex.beqbe.adapters.CreationsAdapter;
import com.tortedex.beqbe.controllers.CreationStore;
import com.tortedex.beqbe.controllers.CreationsFileStore;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.dialogs.NoticeDialog;
import com.tortedex.beqbe.dialogs.ShareDialogFragment;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Creations;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;

public class ProfileActivityCreations extends ProfileBaseActivity
                                      implements ShareDialogFragment.ShareListener, CubeMenuController.OnMenuActionListener {

    private SwipeRefreshLayout swipeRefresh;

    private ShareDialogFragment shareDialogFragment;

    /**
     * 0 selects every creation of the cube; any other value selects one box. It is read from the
     * extras in onCreate.
     */
    private int boxId;
    /**
     * The adapter keeps this instance, so it is cleared and refilled in place, never reassigned.
     */
    private Creations creations = new Creations();
    /**
     * True when boxId is non-zero; the receiver then drops GET_CREATIONS results that belong to
     * other boxes.
     */
    private boolean singleBox = false;

    private BroadcastReceiver receiver;

    /**
     * Null until onCreate builds it, which is why onResume checks it before using it.
     */
    private CreationsAdapter creationsAdapter;

    // Facebook
    private ShareDialog shareDialog;
    private CallbackManager callbackManager;

    /**
     * Set in onCreate to 240dp minus the action bar height, and used to size each share sheet.
     */
    private int popupHeight = 0;

    /**
     * Shares the profile link, not the current box. Each target gets a formatted message and an
     * intent, then startSendShare reports which target was chosen, for example "linkedin" for
     * either the LinkedIn app or its web page.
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

    // An unmatched `which` leaves this empty, and the empty value is still reported.
    String track = "";
    String msg;
    switch ( which ) {
        case R.id.share_twitter:
            msg = String.format(getString(R.string.share_profile_text), profName, Uri.parse(url).toString());

            // With the Twitter app installed, the text is sent to it directly; otherwise the web
            // tweet page opens with the message as its text parameter.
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

        // Email and the app's own option both use the mail path and report "mail".
        case R.id.share_email:
        case R.id.share_beqbe:
            msg = String.format(getString(R.string.share_profile_text), profName, Html.fromHtml("<a href=\"" + url + "\">" + url + "</a>"));

            // ACTION_SENDTO with a bare mailto: URI offers only mail handlers and leaves the
            // recipient empty.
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

            // The LinkedIn app is started for a result with request code 0; otherwise the web
            // shareArticle page opens with url and title parameters.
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

            // Without WhatsApp a toast appears, but "whatsapp" is still reported below.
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

            // The link dialog opens only if the SDK can show link content; in either case
            // "facebook" is reported.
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

    // Reached from every case once a profile exists, so each choice sends one report.
    MyIntentService.startSendShare(this, profile.id, track);
}

    /**
     * The top button opens the share sheet; the left button follows or unfollows once the user is
     * logged in and the profile has loaded.
     */
    @Override
    public void onMenuActionSelected(int which) {
        if ( which == R.id.btn_top ) {
            shareDialogFragment = ShareDialogFragment.newInstance(popupHeight);
            shareDialogFragment.show(getSupportFragmentManager(), "share");
        } else if ( which == R.id.btn_left ) {
            // Logged in means a non-zero stored user id and a non-empty auth token; otherwise a
            // login notice is shown.
            SharedPreferences mPrefs = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
            // USER LOGGED IN!
            if (mPrefs.getInt("com.tortedex.beqbe.USER_ID", 0) != 0
                    && !TextUtils.isEmpty(mPrefs.getString("auth_token", null))) {
                // Nothing to follow until the profile has arrived.
                if (profile == null)
                    return;
                // The progress is cleared by onFollowResult's path through the receiver, or by
                // onPause.
                showProgress("");
                // followed_by_profile decides between follow and unfollow; both results arrive as
                // broadcasts ending in FOLLOW_USER.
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
     * Reads the box mode from the extras, fills cached creations, starts the matching request,
     * sets up a three-column grid, then builds the receiver and the Facebook share dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.bindProfileViews();

        // The cube menu is attached to the app bar's parent view.
        initCubeMenu((ViewGroup)(findViewById(R.id.app_bar)).getParent());
        cubeMenuController.setMenuActionListener(this);

        CategoryDetailView.applyStatusBarStyle(this);

        TextView subheader = findViewById(R.id.textViewSubtitle);

        String boxName = "";
        // Without extras, boxId falls to 0, which selects all-creations mode with an empty box
        // name.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            boxId = extras.getInt("com.tortedex.beqbe.BOX_ID", 0);
            boxName = extras.getString("box_name", "");
        } else
            boxId = 0;

        Creations ucreations = null;

        // Cached data is only read for the viewer's own profile: all creations come from
        // CreationStore, and one box's creations come from a file named after its id, for example
        // box 42 loads 42.json from the app's files directory.
        if ( isMine ) {
            if ( boxId == 0 )
            // ALL PROFILE CREATIONS
                ucreations = CreationStore.getInstance(this).getCreations();
            else {
                // STORE ONLY FOR BOXES
                File inputFile = new File(getFilesDir(), String.valueOf(boxId) + ".json");
                ucreations = CreationsFileStore.getInstance().loadCreations(inputFile);
            }
        }

        if (ucreations != null) {
            // Para que se mantenga la referencia del adapter a this.creations
            creations.clear();
            creations.addAll(ucreations);
        }

        // In box mode, that box's creations are requested with the ownership flag, and the
        // subtitle is formatted with the box name from the extras.
        if ( boxId != 0 ) {
            singleBox = true;
            MyIntentService.startGetCreations(this, boxId, isMine);
            subheader.setText(String.format(getString(R.string.colecciones_unica), boxName));
        }
        else {
            // Lectura de todas las creaciones del cube
            MyIntentService.startGetCreationsByCube(this, profileId);
            // For another user's profile in all-creations mode, the subtitle is hidden but still
            // keeps its layout space.
            if (!isMine)
                subheader.setVisibility(View.INVISIBLE);
        }

        // The header share and edit buttons are hidden; sharing and following go through the cube
        // menu.
        final View shareBtn= findViewById(R.id.shareProfileBtn);
        shareBtn.setVisibility(View.GONE);

        final View editBtn= findViewById(R.id.editProfileBtn);
        editBtn.setVisibility(View.GONE);

        // Cell width is a third of the screen width minus dpToPx(7.5); for example, a 1080 px wide
        // screen gives 360 px minus that pixel value.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int screen = size.x;
        int imageWidth = (screen / 3) - MediaUtils.dpToPx(7.5);

        final RecyclerView recyclerView = findViewById(R.id.recycler_view);
        creationsAdapter = new CreationsAdapter(creations, imageWidth, profileId);
        // Three columns, matching the division by 3 in the image width.
        recyclerView.setLayoutManager(new GridLayoutManager(this.getApplicationContext(), 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(creationsAdapter);

        swipeRefresh = findViewById(R.id.swiperefresh);
        // The spinner only shows when no cached creations were found.
        if (creations.isEmpty())
            swipeRefresh.setRefreshing(true);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull repeats the request for the mode chosen in onCreate: one box, or the
                // whole cube.
                if ( boxId != 0 )
                    MyIntentService.startGetCreations(ProfileActivityCreations.this, boxId, isMine);
                else
                    MyIntentService.startGetCreationsByCube(ProfileActivityCreations.this, profileId);
            }
        });

        /*
         * RECEIVER
         */
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {

                // Any broadcast clears the spinner, whatever its action.
                swipeRefresh.setRefreshing(false);

                // A profile result clears progress and either shows an error toast or stores and
                // binds the new profile.
                if ( "com.tortedex.beqbe.services.action.GET_PROFILE".equals(intent.getAction()) ) {
                    dismissProgress();

                    boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                    if (error) {
                        Toast.makeText(context, R.string.error_obtener_perfil, Toast.LENGTH_SHORT).show();
                    } else {
                        profile = (Profile)intent.getSerializableExtra("com.tortedex.beqbe.PROFILE");
                        if ( profile != null )
                            ProfileActivityCreations.this.bindProfileViews();
                    }
                } else if (intent.getAction().endsWith("FOLLOW_USER")) {
                    // FOLLOW_USER and UNFOLLOW_USER share this suffix, so both are routed to
                    // onFollowResult.
                    onFollowResult(context, intent);
                } else if ("com.tortedex.beqbe.services.action.GET_CREATIONS".equals(intent.getAction())) {

                    // In box mode, results for another box are ignored; a result without a BOX_ID
                    // extra reads as 0 and is ignored too.
                    if (singleBox && intent.getIntExtra("com.tortedex.beqbe.BOX_ID", 0) != boxId)
                        // No es el boxid
                        return;

                    boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                    if (error) {
                        Toast.makeText(context, R.string.error_obtener_creaciones, Toast.LENGTH_SHORT).show();
                    } else {

                        Creations creations_new = (Creations) intent.getSerializableExtra("com.tortedex.beqbe.CREATIONS");
                        // The list is refilled only when the content differs, which keeps the
                        // adapter's reference and avoids a redraw when nothing changed.
                        if (!creations_new.equals(creations)) {
                            creations.clear();
                            creations.addAll(creations_new);

                            creationsAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        };

        // Share height
        popupHeight = MediaUtils.dpToPx(240) - MediaUtils.getActionBarHeight(this);

        // Facebook
        callbackManager = CallbackManager.Factory.create();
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
     * Stores the new intent so later getIntent calls return it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        this.setIntent(intent);
    }

    /**
     * Clears progress and the spinner and unregisters the receiver, so results sent while paused
     * are not applied.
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
     * For the viewer's own profile in all-creations mode, reloads whatever CreationStore holds
     * each time the screen resumes, then registers the receiver.
     */
    @Override
    public void onResume () {
        super.onResume();

        if ( isMine && creationsAdapter != null && boxId == 0 ) {
            // All boxes
            Creations stored_creations = CreationStore.getInstance(this).getCreations();
            if ( stored_creations != null ) {
                creations.clear();
                creations.addAll(stored_creations);
                creationsAdapter.notifyDataSetChanged();
            }
        }

        // Listens for creations, profile and follow results only while resumed, pairing with onPause.
        IntentFilter intentFil = new IntentFilter("com.tortedex.beqbe.services.action.GET_CREATIONS");
        intentFil.addAction("com.tortedex.beqbe.services.action.GET_PROFILE");
        intentFil.addAction("com.tortedex.beqbe.services.action.FOLLOW_USER");
        intentFil.addAction("com.tortedex.beqbe.services.action.UNFOLLOW_USER");
        LocalBroadcastManager mLBM = LocalBroadcastManager.getInstance(this);
        mLBM.registerReceiver(receiver, intentFil);
    }
}
