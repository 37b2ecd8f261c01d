/*
 * Shows one cube as an HTML page in a WebView, with a collapsing app bar holding a backdrop image
 * and the creator's avatar, a bottom navigation bar and a floating menu whose actions depend on
 * whether the signed-in user owns the cube. The cube comes first from the launch extras in
 * readIntentExtras and is then refreshed through MyIntentService. Results come back as local
 * broadcasts to a receiver registered in onResume and removed in onPause; it replaces the cube
 * field, rebuilds the page and images, and sets isMine and the menu type. Links tapped in the page
 * are caught by CubeWebViewClient and become activity starts or service lookups. Page script calls
 * back through JsBridge for comments, scrolling and keyboard margins, and FullscreenChromeClient
 * swaps the page for a full-screen video view and back.
 */
package com.tortedex.beqbe.views;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.JsonObject;
import com.tortedex.beqbe.AnalyticsApplication;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.controllers.CubeHtmlBuilder;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.controllers.CubeMenuType;
import com.tortedex.beqbe.controllers.CubeStore;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.customviews.CircleImageView;
import com.tortedex.beqbe.dialogs.NoticeDialog;
import com.tortedex.beqbe.dialogs.ShareDialogFragment;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.Creation;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.retrofit.ApiFactory;
import com.tortedex.beqbe.retrofit.BeqbeClient;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.ActivityHolder;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is its own listener for view clicks, the share sheet, the login notice dialog, app
 * bar offsets, category icons and menu actions, and it hosts the menu controller through
 * CubeMenuHost.
 */
public class CubeActivityWebView extends ProgressDialogActivity implements
        View.OnClickListener, ShareDialogFragment.ShareListener,
        NoticeDialog.NoticeDialogListener,
        AppBarLayout.OnOffsetChangedListener,
        CubeMenuHost, CubeGridSection.CategorySelectListener, CubeMenuController.OnMenuActionListener {
    AppBarLayout appBar;
    Toolbar toolbar;
    private WebView webView;
    private SharedPreferences prefs;
    /**
     * Starts as an empty Cube so code running before any load still has an object to read;
     * readIntentExtras swaps a cube missing from the store for a new Cube, so that method does not
     * leave this field null.
     */
    private Cube cube = new Cube();
    private BroadcastReceiver receiver;
    /**
     * Height passed to the share sheet when it is opened; it is set once in onCreate and not
     * recomputed.
     */
    private int shareSheetHeight = 0;
    /**
     * Ownership flag that picks the menu type, the avatar source, edit versus save on the left
     * menu button, and which broadcast actions onResume registers for, so a change only affects
     * the receiver's filter at the next resume.
     */
    private boolean isMine = false;
    /**
     * Set only when the top menu button opens the sheet; onShareSelected dismisses it, so that
     * callback relies on the sheet having been opened first.
     */
    private ShareDialogFragment shareSheet;
    /**
     * True once a broadcast has been handled; further lookup results are dropped until it is reset.
     */
    private boolean loaded = false;
    private TextView titleView;
    /**
     * Read once in onCreate and sent with comment posts; loadCubeHtml reads the token again from
     * preferences instead of using this field.
     */
    private String authToken;
    private MainNavigationListener bottomNav;
    /**
     * Handed over by the chrome client when full-screen video starts and told when that view is
     * hidden.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FullscreenChromeClient chromeClient;
    /**
     * Non-null exactly while a full-screen view from the page is attached; isCustomViewShowing is
     * based on this.
     */
    private View customView;
    private FrameLayout customViewContainer;
    private AppCompatImageView backdrop;
    /**
     * Shared Glide options for the backdrop and the avatar: no disk cache, and the default picture
     * both while loading and on error.
     */
    private RequestOptions imageOptions;
    private CircleImageView avatar;
    private CircleImageView homeButton;
    private Tracker tracker;
    private Categories categories;
    private NestedScrollView webViewParent;
    /**
     * Set by the JsBridge keyboard methods and cleared by onBackPressed, which resets the bottom
     * margin of the page's scroll parent only while this is true.
     */
    private boolean keyboardVisible = false;
    private ShareDialog shareDialog;
    private CubeMenuController menuController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the ActivityHolder singleton.
        getActivityTracker().setActivity(this);
        setContentView(R.layout.activity_cube_webview);
        tracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
        appBar = findViewById(R.id.app_bar);
        // The app bar's parent is the view the menu controller attaches its menu to.
        ViewGroup contentView = (ViewGroup) appBar.getParent();
        if (savedInstanceState != null) {
            if (webView != null) {
                webView.restoreState(savedInstanceState);
            }
        }
        // The keyboard starts hidden and the window pans instead of resizing; keyboard room is
        // made by changing the page parent's bottom margin from JsBridge.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // The menu starts as the home type and the receiver switches it to the user-cube or
        // other-cube type once a fetched cube arrives.
        menuController = new CubeMenuController(this, contentView, CubeMenuType.HOME);
        menuController.setMenuActionListener(this);
        imageOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
        // Categories are loaded once and used both to build the HTML and to look up a category
        // name when a category link is tapped.
        categories = CategoryStore.getInstance(this).loadCategories();
        //Sacamos el callbackmanager
        CallbackManager callbackManager = CallbackManager.Factory.create();
        //Creamos nuestro objeto ShareDialog
        shareDialog = new ShareDialog(this);
        //Registro de Callbacks
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                //Compartido correctamente
            }

            @Override
            public void onCancel() {
                //No ha compartido
            }

            @Override
            public void onError(FacebookException error) {
                //Error al compartir
            }
        });

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        backdrop = findViewById(R.id.main_backdrop);
        // The app bar gets a new behavior whose drag callback always refuses, so the bar cannot be
        // dragged on its own and moves only through scrolling or setExpanded calls.
        if (appBar.getLayoutParams() != null) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBar.getLayoutParams();
            AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
            behavior.setDragCallback(
                    new AppBarLayout.Behavior.DragCallback() {
                        @Override
                        public boolean canDrag(AppBarLayout appBarLayout) {
                            return false;
                        }
                    });
            layoutParams.setBehavior(behavior);
        }
        webViewParent = findViewById(R.id.webViewParent);
        customViewContainer = findViewById(R.id.customViewContainer);
        webView = findViewById(R.id.web_view);
        // Kept in a field so hideCustomView can call onHideCustomView directly.
        chromeClient = new FullscreenChromeClient();
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new CubeWebViewClient());
        // JavaScript must stay on for the page script and for the JsBridge calls.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Cached resources are used even when stale, and the network is used only for what is not
        // cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setUserAgentString("Mozilla/4.0 (compatible; MSIE 5.01; Windows NT 5.0)");
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // Page script reaches the JsBridge methods through the name ok, for example
        // ok.scrollToBottom().
        webView.addJavascriptInterface(new JsBridge(), "ok");
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WebView.HitTestResult hr;
                // Acts only when the finger lifts; returning false below leaves the touch to the
                // WebView, so scrolling and link taps still work.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // if the function was called because of the "up" action
                    hr = ((WebView) v).getHitTestResult();
                    if (WebView.HitTestResult.IMAGE_TYPE == hr.getType()) {
                        //call intent event and pass the current image
                        final String url = hr.getExtra();
                        // Only images with an http or https address are opened in an external
                        // image viewer; a start failure, such as no app handling the type, is
                        // logged and ignored.
                        if (url != null && url.startsWith("http")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(url), "image/*");
                                startActivity(intent);

                            } catch (Exception e) {
                                Log.e("StartActivityError", e.getLocalizedMessage());
                            }
                        }
                    }
                }
                return false;
            }
        });
        // Share sheet height is the pixel value MediaUtils gives for 240 dp, less the status bar
        // height.
        shareSheetHeight = MediaUtils.dpToPx(240.0) - MediaUtils.getStatusBarHeight(this);
        avatar = findViewById(R.id.user_avatar);
        // Holds the signed-in user and profile ids and the auth token that ownership checks, save
        // toggling and comments read.
        prefs = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
        authToken = prefs.getString("auth_token", null);

        // Every path that returns early skips the final loaded = true, so a null or missing result
        // leaves later lookups still accepted.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                dismissProgress();
                // Once a broadcast has been handled, later lookup results are ignored until loaded
                // goes back to false, which happens only before a slug or webinar lookup from a page
                // link. Save, unsave and upload results are always handled. dismissProgress runs
                // first, so the spinner closes even for an ignored broadcast.
                String action = intent.getAction();
                if (loaded && !"com.tortedex.beqbe.services.action.SAVE_CUBE".equals(action)
                        && !"com.tortedex.beqbe.services.action.UNSAVE_CUBE".equals(action)
                        && !"com.tortedex.beqbe.services.action.ING_UPLOADED".equals(action)) return;
                // A cube found by slug is stored here and also opened in a new instance of this
                // activity; the offset listener is removed first because this instance is about to
                // be covered.
                if ("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG".equals(intent.getAction())) {
                    Cube cube = (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                    if (cube == null) return;
                    CubeActivityWebView.this.cube = cube;
                    Intent i = new Intent(CubeActivityWebView.this, CubeActivityWebView.class);
                    i.putExtra("com.tortedex.beqbe.CUBE", CubeActivityWebView.this.cube);
                    appBar.removeOnOffsetChangedListener(CubeActivityWebView.this);
                    startActivity(i);
                } else if ("com.tortedex.beqbe.services.action.GET_CUBE".equals(intent.getAction())) {
                    // On a fetch error only a toast is shown and the cube on screen stays as it
                    // was; the menu type below is still set from the current isMine.
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_obtener_cubo, Toast.LENGTH_SHORT).show();


                    } else {
                        Cube cb = (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                        if (cb == null) return;
                        // Ownership is checked in order: creator_user_id against the user id, then
                        // creator_profile_id against the user id, then creator.id against the
                        // profile id. With creator_user_id 0, creator_profile_id 57 and a stored
                        // user id of 57, isMine becomes true; if none of the three is set, isMine
                        // keeps its previous value.
                        cube = cb;

                        if (cube.creator_user_id != 0) {
                            isMine = cube.creator_user_id == prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
                        } else if (cube.creator_profile_id != 0) {
                            isMine = cube.creator_profile_id == prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
                        } else if (cube.creator != null) {
                            isMine = cube.creator.id == prefs.getInt("com.tortedex.beqbe.PROFILE_ID", -2);
                        }
                        titleView.setText(cube.name);

                        if (isMine) {
                            for (Ingredient ing : cube.ingredients) {
                                if ("header".equals(ing.kind) ||
                                        ("title".equals(ing.kind) ||
                                                "subtitle".equals(ing.kind))) continue;

                                if (!ing.uploaded) {
                                    break;
                                }
                            }
                        }
                        // Ingredients are sorted by their own natural order before the HTML is
                        // built, so the page follows that order.
                        Collections.sort(cube.ingredients);
                        loadCubeHtml(cube);
                        loadThumbnails();
                        if (isMine) {
                            // Only an owned cube is written back to the local store, keeping its
                            // stored copy equal to the server's.
                            CubeStore.getInstance(CubeActivityWebView.this).updateCube(cb);
                        }
                    }
                    if (isMine)
                        menuController.setMenuType(CubeMenuType.USER_CUBE);
                    else menuController.setMenuType(CubeMenuType.OTHER_CUBE);
                } else if ("com.tortedex.beqbe.services.action.SAVE_CUBE".equals(intent.getAction())) {
                    // A failed save may carry a server message under cube_exists, which is shown
                    // for longer than the generic error.
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        if (intent.hasExtra("cube_exists")) {
                            Toast.makeText(context, intent.getStringExtra("cube_exists"), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, R.string.error_guardar_cubo, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Confirms the flag that toggleSavedState already set when the request was
                        // sent.
                        cube.saved_by_user = true;
                    }

                } else if ("com.tortedex.beqbe.services.action.UNSAVE_CUBE".equals(intent.getAction())) {
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_guardar_cubo, Toast.LENGTH_SHORT).show();
                    } else {
                        cube.saved_by_user = false;
                    }
                } else if ("com.tortedex.beqbe.services.action.ING_UPLOADED".equals(intent.getAction())) {
                    // A successful upload result replaces both the shown cube and the stored copy,
                    // then rebuilds the page.
                    if (!intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Cube cb = (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                        if (cb != null) {
                            cube = cb;
                            CubeStore.getInstance(CubeActivityWebView.this).updateCube(cb);
                            for (Ingredient ing : cube.ingredients) {
                                if ("header".equals(ing.kind) ||
                                        ("title".equals(ing.kind) ||
                                                "subtitle".equals(ing.kind))) continue;

                                if (!ing.uploaded) {
                                    break;
                                }
                            }
                            loadCubeHtml(cube);
                        }
                    }
                } else if ("com.tortedex.beqbe.services.action.GET_PROFILE_BYSLUG".equals(intent.getAction())) {
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_obtener_perfil, Toast.LENGTH_SHORT).show();
                    } else {
                        // A user id of 0 means no usable result, and nothing opens.
                        int userId = intent.getIntExtra("com.tortedex.beqbe.USER_ID", 0);
                        if (userId == 0) return;
                        SharedPreferences prefs = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);

                        boolean isMe = userId == prefs.getInt("com.tortedex.beqbe.USER_ID", 0);

                        Intent i;
                        // Another user's profile gets the user id in the intent, while the
                        // signed-in user's own profile opens the main profile screen without one.
                        if (!isMe) {
                            i = new Intent(CubeActivityWebView.this, OtherProfileActivity.class);
                            i.putExtra("com.tortedex.beqbe.USER_ID", userId);
                        } else {
                            i = new Intent(CubeActivityWebView.this, ProfileActivityMain.class);

                        }
                        i.putExtra("com.tortedex.beqbe.IS_MINE", isMe);
                        startActivity(i);
                        // Unlike a profile link handled by CubeWebViewClient, a slug lookup
                        // finishes this cube screen after opening the profile.
                        finish();
                    }
                } else if ("com.tortedex.beqbe.services.action.GO_TO_WEBINAR_URL".equals(intent.getAction())) {
                    // On success the webinar URL returned by the service opens in whatever app
                    // handles ACTION_VIEW for it.
                    if (!intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false))
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("GoToWebinarUrl"))));
                }
                // Reached only when no branch returned early, after which lookup results are
                // ignored until a link handler resets the flag.
                loaded = true;
            }
        };

        avatar.setOnClickListener(this);
        // The bottom bar and the categories panel are handed to one navigation listener, which
        // also reports category taps back here.
        bottomNav = new MainNavigationListener(this,
                findViewById(R.id.bottom_navigation_bar),
                findViewById(R.id.main_categories));
        bottomNav.setCategorySelectListener(this);
        homeButton = findViewById(R.id.home);
        homeButton.setOnClickListener(this);
        titleView = findViewById(R.id.action_bar_title);
        // Extras are read only after the receiver, views and listeners exist, because
        // readIntentExtras can start a fetch, show progress and render the page at once.
        readIntentExtras();
        loadThumbnails();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's own history and state go into the bundle alongside the activity state.
        webView.saveState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // The LOADED flag is written only by this overload; onRestoreInstanceState reads it with
        // false as the default.
        outState.putBoolean("LOADED", loaded);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        loaded = savedInstanceState.getBoolean("LOADED", false);
    }

    /**
     * Passes both the id and the whole cube, so the editor has the current data without fetching
     * it first.
     */
    private void openEditCube() {
        Intent iAddIngredients = new Intent(this, EditCubeActivity.class);
        iAddIngredients.putExtra("com.tortedex.beqbe.CUBE_ID", cube.id);
        iAddIngredients.putExtra("com.tortedex.beqbe.CUBE", cube);
        startActivity(iAddIngredients);
    }

    /**
     * Saving needs a non-zero user id and a non-empty token; otherwise the login notice is shown
     * and nothing is sent.
     */
    private void toggleSavedState() {
        if (prefs.getInt("com.tortedex.beqbe.USER_ID", 0) == 0 ||
                TextUtils.isEmpty(prefs.getString("auth_token", null))) {
            NoticeDialog.newInstance(R.string.need_login_title, R.string.need_login_msg).show(getSupportFragmentManager(), "log in");
        } else {
            // The flag is flipped and the success toast shown as soon as the request is sent; the
            // SAVE_CUBE or UNSAVE_CUBE broadcast later confirms it or shows an error toast.
            if (!cube.saved_by_user) {
                MyIntentService.startActionSaveCube(CubeActivityWebView.this, cube.id);
                Toast.makeText(getApplicationContext(), R.string.exito_guardar_cubo, Toast.LENGTH_SHORT).show();
                cube.saved_by_user = true;
            } else {
                MyIntentService.startActionUnsaveCube(CubeActivityWebView.this, cube.id);
                Toast.makeText(getApplicationContext(), R.string.exito_borrar_de_libreria, Toast.LENGTH_SHORT).show();
                cube.saved_by_user = false;
            }
        }
    }

    /**
     * The category is taken from the store by id and passed whole to the categories screen.
     */
    private void openCategory(int id) {
        Category cat = CategoryStore.getInstance(CubeActivityWebView.this).getCategory(id);
        Intent in = new Intent(this, CategoriesActivity.class);
        in.putExtra("com.tortedex.beqbe.CATEGORY", cat);
        startActivity(in);
    }

    @Override
    public void onResume() {
        super.onResume();

        webView.onResume();
        appBar.addOnOffsetChangedListener(this);
        menuController.onResume();
        // The filter is rebuilt on every resume. Owners listen for ingredient upload results,
        // while others listen for save and unsave results, matching what the left menu button does
        // for each.
        IntentFilter iFil = new IntentFilter("com.tortedex.beqbe.services.action.GET_CUBE");
        iFil.addAction("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG");
        iFil.addAction("com.tortedex.beqbe.services.action.GET_PROFILE_BYSLUG");
        iFil.addAction("com.tortedex.beqbe.services.action.GO_TO_WEBINAR_URL");
        if (isMine)
            iFil.addAction("com.tortedex.beqbe.services.action.ING_UPLOADED");
        else {
            iFil.addAction("com.tortedex.beqbe.services.action.SAVE_CUBE");
            iFil.addAction("com.tortedex.beqbe.services.action.UNSAVE_CUBE");
        }
        // Registered here and unregistered in onPause, so results that arrive while the screen is
        // paused are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, iFil);
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        if (menuController != null) {
            menuController.onPause();
            // Menu animation is turned off when leaving the screen.
            menuController.setAnimated(false);
        }
        // Any open progress dialog is closed, since the receiver that would close it is
        // unregistered just below.
        dismissProgress();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        appBar.removeOnOffsetChangedListener(this);

    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is detached from its parent before being destroyed, and super.onDestroy
            // runs last.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) parent.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends full-screen video first, which also restores the normal layout
        // and portrait orientation.
        if (isCustomViewShowing()) hideCustomView();
        webView.stopLoading();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        if (bottomNav.isCategoriesExpanded()) appBar.setExpanded(false, false);
    }

    @Override
    public void onOk() {
        Intent intent = new Intent(CubeActivityWebView.this, HomeActivity.class);
        startActivity(intent);
    }

    class JsBridge {

        @JavascriptInterface
        public void removeWebViewParentMargin() {
            // The layout params are read and changed on the calling thread but applied on the UI
            // thread, which also clears keyboardVisible.
            final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) webViewParent.getLayoutParams();
            params.bottomMargin = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    keyboardVisible = false;
                    webViewParent.setLayoutParams(params);
                }
            });
        }

        @JavascriptInterface
        public void resizeWebView() {
            final View decorView = getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect rect = new Rect();
                    decorView.getWindowVisibleDisplayFrame(rect);
                    // Keyboard height is the controller's screenHeight less the bottom of the
                    // visible frame; for example 1920 minus 1200 gives a 720 px bottom margin, so
                    // the page sits above the keyboard.
                    int keypadHeight = menuController.screenHeight - rect.bottom;
                    final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) webViewParent.getLayoutParams();
                    // A height of 0 still counts as shown, so a closed keyboard gives a 0 margin
                    // and keeps the listener; only a negative height removes it.
                    boolean show = keypadHeight >= 0;
                    if (show) {
                        params.bottomMargin = keypadHeight;
                    } else {
                        params.bottomMargin = 0;
                        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    // Final copy so the posted runnable can read the result; keyboardVisible is
                    // set to true in both cases.
                    final boolean keyboardShown = show;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            keyboardVisible = true;
                            webViewParent.setLayoutParams(params);
                            if (!keyboardShown) return;
                            // The scroll is posted so it runs after the new margin has been laid
                            // out and reaches the real bottom.
                            webViewParent.post(new Runnable() {
                                @Override
                                public void run() {
                                    webViewParent.fullScroll(View.FOCUS_DOWN);

                                }
                            });
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void scrollToBottom() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webViewParent.post(new Runnable() {
                        @Override
                        public void run() {
                            webViewParent.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            });

        }

        @JavascriptInterface
        public void sendCommentToServer(final String text) {

            // The request body is {"comment":{"text": text}}, sent for the current cube id with
            // the token read in onCreate.
            JsonObject comment = new JsonObject();
            comment.addProperty("text", text);
            JsonObject main = new JsonObject();
            main.add("comment", comment);
            // A new 10 MiB (10 * 1024 * 1024 = 10,485,760 bytes) HTTP cache in the app cache
            // directory and a new client are built for every comment.
            okhttp3.Cache cache = new okhttp3.Cache(getCacheDir(),
                    10 * 1024 * 1024);
            BeqbeClient beqbeClient = ApiFactory.create(BeqbeClient.class, cache);
            Call<Void> call = beqbeClient.sendComment(
                    cube.id, main, authToken);
            call.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // Retrofit calls onResponse for any HTTP status, so a refused comment shows
                    // the error here and is not added to the page.
                    if (!response.isSuccessful()) {
                        Toast.makeText(CubeActivityWebView.this,
                                R.string.error_posting_comment, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // After the server accepts the comment, the page's addMessageTolist function
                    // is called through a javascript: URL, posted to the WebView's thread.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:addMessageTolist()");
                        }
                    });
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    Toast.makeText(CubeActivityWebView.this,
                            R.string.error_posting_comment, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void showLoginDialog() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NoticeDialog.newInstance(R.string.need_login_title, R.string.need_login_msg)
                            .show(getSupportFragmentManager(), "log in");
                }
            });
        }

    }

    private void loadCubeHtml(Cube cube) {
        // The token is read fresh from preferences here, so a sign-in since onCreate is reflected
        // in the page.
        SharedPreferences prefs = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
        String authToken = prefs.getString("auth_token", null);
        String html = new CubeHtmlBuilder(this, cube, categories, authToken, true).getHtml();
        // The site URL is the base, so relative links resolve against it, and tapped site links
        // reach the site branch of CubeWebViewClient instead of loading.
        webView.loadDataWithBaseURL("https://www.sample-site.example",
                html, "text/html", "UTF-8", null);
    }

    private void loadThumbnails() {
        // The backdrop comes from a local file when the thumbnail has a file path, and from its
        // largest URL otherwise; with no thumbnail the backdrop is left unchanged.
        if (cube.thumbnail != null) {
            if (cube.thumbnail.filePath != null) {
                RequestBuilder<Drawable> requestBuilder =
                        Glide
                                .with(this)
                                .load(new File(cube.thumbnail.filePath));
                requestBuilder.apply(imageOptions);
                requestBuilder.into(backdrop);
            } else {
                RequestBuilder<Drawable> requestBuilder =
                        Glide
                                .with(this)
                                .load(cube.thumbnail.getMaxUrl());
                requestBuilder.apply(imageOptions);
                requestBuilder.into(backdrop);
            }
        }

        // The avatar shows the signed-in user's profile picture for an owned cube, or the
        // creator's cropped thumbnail otherwise; with neither available it is left as it was.
        if (isMine) {
            Profile profile = ProfileController.getInstance(this).getProfile();
            if (profile != null) {
                RequestBuilder<Drawable> requestBuilder = Glide
                        .with(this)
                        .load(profile.thumbnail);
                requestBuilder.apply(imageOptions);
                requestBuilder.into(avatar);
            }
        } else {
            if (cube.creator != null) {
                RequestBuilder<Drawable> requestBuilder = Glide
                        .with(this)
                        .load(cube.creator.thumbnail.getThumbUrlCrop());
                requestBuilder.apply(imageOptions);
                requestBuilder.into(avatar);
            }
        }

    }

    @Override
    public void onShareSelected(int id) {
        // The share link is made by putting the cube slug into the cube_preurl string resource,
        // and a signed-in user's name plus a space is put before the text.
        String url = String.format(getString(R.string.cube_preurl), cube.slug);
        String name = "";
        Profile profile = ProfileController.getInstance(this).getProfile();
        if (profile != null) {
            name = profile.name + " ";
        }
        String shareType = "";
        // The sheet is closed before any target app starts; every case sets shareType, which is
        // reported after the switch.
        shareSheet.dismiss();

        switch (id) {
            case R.id.share_face:
                String shareText = String.format(
                        getString(R.string.share_cube_text),
                        name, Uri.parse(url).toString());
                // The link dialog opens only when the Facebook SDK can show link content, but
                // shareType is set to facebook either way.
                if (ShareDialog.canShow(ShareLinkContent.class)) {

                    //Creando el Content
                    ShareLinkContent.Builder ll = new ShareLinkContent.Builder();
                    ll.setQuote(shareText);
                    ll.setContentUrl(Uri.parse(url));
                    ShareLinkContent shareLinkContent = ll
                            .build();
                    shareDialog.show(shareLinkContent);

                }
                shareType = "facebook";
                break;
            case R.id.share_linkedin:
                String st = String.format(
                        getString(R.string.share_cube_text),
                        name, Uri.parse(url).toString());

                // With the LinkedIn app installed the text goes straight to it; otherwise the web
                // share page opens with the link and text added to its query.
                if (MediaUtils.isPackageInstalled(this, "com.linkedin.android")) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setPackage("com.linkedin.android");
                    sendIntent.setType("text/*");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, st);
                    startActivityForResult(sendIntent, 0);
                } else {
                    Uri uri = Uri.parse(new StringBuilder()
                            .append("https://www.linkedin.com/shareArticle?mini=true&url=").append(url)
                            .append("&title=").append(st).toString());

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);

                    startActivity(intent);
                }
                shareType = "linkedin";
                break;
            case R.id.share_twitter:

                st = String.format(
                        getString(R.string.share_cube_text),
                        name, Uri.parse(url).toString());

                // Same pattern as LinkedIn: a direct send to the Twitter app when it is installed,
                // or the web tweet page with the text as a query value.
                if (MediaUtils.isPackageInstalled(this, "com.twitter.android")) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/*");
                    sendIntent.setPackage("com.twitter.android");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, st);
                    startActivity(sendIntent);
                } else {
                    Uri uri = Uri.parse(new StringBuilder()
                            .append("https://twitter.com/intent/tweet?text=")
                            .append(st).toString());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                }
                shareType = "twitter";
                break;
            case R.id.share_whatsapp:

                st = String.format(
                        getString(R.string.share_cube_text),
                        name, url);
                // WhatsApp has no web fallback; without the app only a toast is shown, though the
                // share is still reported.
                if (MediaUtils.isPackageInstalled(this, "com.whatsapp")) {
                    Intent sendIntent = new Intent();
                    sendIntent.setPackage("com.whatsapp");
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, st);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                } else {
                    Toast.makeText(this, "No tienes Whatasapp instalado", Toast.LENGTH_SHORT).show();
                }
                shareType = "whatsapp";
                break;
            case R.id.share_email:
            case R.id.share_beqbe: {
                // Email and the share_beqbe option both send a mail; the anchor goes through
                // Html.fromHtml, and formatting the result with %s puts its visible text, the URL,
                // into the message.
                st = String.format(
                        getString(R.string.share_cube_text),
                        name, Html.fromHtml("<a href=\"" + url + "\">" + url + "</a>"));
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.cube_mail_subject), cube.name));
                intent.putExtra(Intent.EXTRA_TEXT, st);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                shareType = "mail";
                break;
            }
        }
        // Reported for every selection, with an empty type if the id matched no case.
        MyIntentService.startSendShare(this, cube.id, shareType);
    }

    private void readIntentExtras() {
        // With no extras the activity finishes, though the rest of this method still runs against
        // the empty cube.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // IS_MINE from the caller is only a starting value; the creator fields below override
            // it whenever one of them is set.
            isMine = extras.getBoolean("com.tortedex.beqbe.IS_MINE", false);
            boolean justCreated = extras.getBoolean("is_just_created", false);
            Serializable extra = extras.getSerializable("com.tortedex.beqbe.CUBE");
            int cubeId = extras.getInt("com.tortedex.beqbe.CUBE_ID", 0);
            if (extra != null) {
                // A Creation extra is resolved to the stored cube with the same id; if the store
                // has none, the else branch below fetches that id instead.
                if (extra instanceof Creation) {
                    Creation cr = (Creation) extra;
                    cubeId = cr.id;
                    cube = CubeStore.getInstance(CubeActivityWebView.this).findCube(cr.id);
                } else cube = (Cube) extra;
                if (cube != null) {
                    int creatorUserId = cube.creator_user_id;
                    if (creatorUserId != 0) {
                        isMine = cube.creator_user_id == prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
                    } else if (cube.creator_profile_id != 0) {
                        isMine = cube.creator_profile_id == prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
                    } else if (cube.creator != null) {
                        // Same ownership order as in the receiver, but the fallback profile id
                        // here is -11.
                        isMine = cube.creator.id == prefs.getInt("com.tortedex.beqbe.PROFILE_ID", -11);
                    }
                    // A cube with an id is shown at once from the extras and refreshed from the
                    // server, unless it was just created.
                    if (cube.id != 0 && !justCreated) {
                        showProgress(getString(R.string.cargando_cubo));
                        MyIntentService.startActionGetCube(this, cube.id);
                    }
                    Collections.sort(cube.ingredients);
                    loadCubeHtml(cube);
                    loadThumbnails();
                } else {
                    cube = new Cube();
                    // Launched with only CUBE_ID 42, for example, this shows progress and asks the
                    // service for cube 42; the page stays empty until GET_CUBE arrives.
                    if (cubeId != 0 && !justCreated) {
                        showProgress(getString(R.string.cargando_cubo));
                        MyIntentService.startActionGetCube(this, cubeId);
                    }
                }
            } else {
                if (cubeId != 0 && !justCreated) {
                    showProgress(getString(R.string.cargando_cubo));
                    MyIntentService.startActionGetCube(this, cubeId);
                }
            }
        } else finish();
        if (isMine) {
            for (Ingredient ing : cube.ingredients) {
                if ("header".equals(ing.kind) ||
                        ("title".equals(ing.kind) ||
                                "subtitle".equals(ing.kind))) continue;

                if (!ing.uploaded) {
                    break;
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the stored intent is replaced, so later getIntent calls return it; the cube on
        // screen does not change here.
        intent.getBooleanExtra("reset_cube", false);
        setIntent(intent);
    }

    private class FullscreenChromeClient extends WebChromeClient {

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Portrait is restored even when no custom view is showing.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (customView == null)
                return;
            // The page views and the menu come back before the custom view is removed, and the
            // callback is told last, after the field is cleared.
            menuController.showMenu();
            findViewById(R.id.app_bar).setVisibility(View.VISIBLE);
            webViewParent.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);

            // Hide the custom view.
            customView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            customViewContainer.removeView(customView);
            customView = null;
            customViewCallback.onCustomViewHidden();

        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The requested orientation is ignored; both overloads share one path.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);

            // Only one custom view is kept; a second request while one is showing is refused by
            // telling its callback at once that it is hidden.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            findViewById(R.id.app_bar).setVisibility(View.INVISIBLE);
            webViewParent.setVisibility(View.INVISIBLE);
            menuController.hideMenu();
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(customView, new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            customViewCallback = callback;
            // Rotation is left to the user while the custom view is shown; onHideCustomView locks
            // portrait again.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

    }

    private class CubeWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("intent://")) {
                Intent intent;
                try {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        view.stopLoading();
                        PackageManager packageManager = getPackageManager();
                        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (info != null) {
                            startActivity(intent);
                        }
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("custom:///gotoqube") || url.startsWith("custom:///gotoprofile")) {
                String[] parts = url.split("-");
                int id;
                try {
                    id = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return true;
                }
                Intent intent;
                if (url.startsWith("custom:///gotoqube")) {
                    // A cube link opens a new cube screen with only the id, which then fetches the
                    // cube itself.
                    intent = new Intent(CubeActivityWebView.this, CubeActivityWebView.class);
                    intent.putExtra("com.tortedex.beqbe.CUBE_ID", id);
                } else {
                    SharedPreferences prefs = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
                    // A profile link is treated like the slug result in the receiver, but this
                    // screen stays open behind the profile.
                    boolean isMe = id == prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
                    if (!isMe) {
                        intent = new Intent(CubeActivityWebView.this, OtherProfileActivity.class);
                        intent.putExtra("com.tortedex.beqbe.USER_ID", id);
                    } else {
                        intent = new Intent(CubeActivityWebView.this, ProfileActivityMain.class);
                    }
                    intent.putExtra("com.tortedex.beqbe.IS_MINE", isMe);
                }
                startActivity(intent);
                return true;
            } else if (url.startsWith("custom:///category")) {
                String[] parts = url.split("-");
                int id;
                try {
                    id = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return true;
                }
                String name = null;
                // The name is looked up only for the analytics label; for id 7 named Art the label
                // is "7Art", and an unknown id gives "7null".
                for (Category category : categories) {
                    if (category.id == id) {
                        name = category.name;
                        break;
                    }
                }
                com.google.android.gms.analytics.HitBuilders.EventBuilder eventBuilder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                eventBuilder.setCategory("Action");
                eventBuilder.setAction("Pulsar Categoria");
                eventBuilder.setLabel(id + name);
                tracker.send(eventBuilder.build());
                openCategory(id);
                return true;
            } else if (url.startsWith("custom:///etiqueta")) {

                String[] parts = url.split("-");
                if (parts.length > 1 && !TextUtils.isEmpty(parts[1])) {
                    Intent intent = new Intent(CubeActivityWebView.this, SearchActivity.class);
                    intent.putExtra("com.tortedex.beqbe.STRING_TO_SEARCH", parts[1].replace(" ", "+"));
                    startActivity(intent);
                }
                return true;

            } else if (url.startsWith("https://www.sample-site.example")
                    && !Uri.parse(url).getPathSegments().isEmpty()) {

                // On a site link, a first path segment of "p" means a profile slug in the second
                // segment (when there is one), and "help" is swallowed. Anything else is treated as a cube slug, whose
                // result comes back as GET_CUBE_BYSLUG. The site's root opens as any other URL.
                Uri uri = Uri.parse(url);
                String firstSegment = uri.getPathSegments().get(0);
                if ("p".equals(firstSegment) && uri.getPathSegments().size() > 1) {
                    String slug = uri.getPathSegments().get(1);
                    // Cleared so the receiver accepts the GET_PROFILE_BYSLUG result; this branch
                    // then reaches the final return true.
                    loaded = false;
                    MyIntentService.startActionGetProfileBySlug(CubeActivityWebView.this, slug);

                } else {
                    if ("help".equals(firstSegment)) return true;
                    // Reset so the receiver accepts the slug lookup result, as in the profile
                    // branch above.
                    loaded = false;
                    MyIntentService.startActionGetCubeBySlug(CubeActivityWebView.this, firstSegment);
                    return true;
                }
            } else if (url.startsWith("custom:///gotowebinar")) {
                // The server gives the webinar's join URL, which the receiver opens.
                loaded = false;
                // The part after the first "-" is sent to the service as a string IngredientId.
                startService(new Intent(CubeActivityWebView.this, MyIntentService.class)
                        .setAction("com.tortedex.beqbe.services.action.GO_TO_WEBINAR_URL")
                        .putExtra("IngredientId", url.split("-")[1]));
            } else {
                // Every branch returns true, so the WebView never navigates on its own. Any other
                // URL is handed to an external ACTION_VIEW handler, if an app handles it.
                try {
                    if (url.startsWith("http")) {
                        Intent i = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse(url));
                        startActivity(i);
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse(url)));
                    }
                } catch (ActivityNotFoundException e) {
                    Log.e("StartActivityError", e.getLocalizedMessage());
                }
            }
            return true;
        }

    }

    /**
     * Returns the shared ActivityHolder that onCreate registers this activity with.
     */
    public ActivityHolder getActivityTracker() {
        return ActivityHolder.getInstance();
    }

    public void hideCustomView() {
        // Calls the chrome client directly, so the same teardown runs whether the WebView or this
        // activity ends the full-screen view.
        chromeClient.onHideCustomView();
    }

    public boolean isCustomViewShowing() {
        return customView != null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first leaves full-screen video; only when none is showing does it reach the normal
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && isCustomViewShowing()) {
            hideCustomView();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home:
                Intent intent = new Intent(this, MainCubesActivity.class);
                // Home clears the activities above the main cubes screen when it is already in the
                // task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.user_name:
            case R.id.user_avatar:
                // The creator id tries creator_user_id, then creator_profile_id, then creator.id,
                // and can stay 0 if none is set; an owned cube opens the main profile screen
                // instead.
                int id = 0;
                if (!isMine) {
                    id = cube.creator_user_id;
                    if (id == 0) {
                        id = cube.creator_profile_id;
                        if (id == 0 && cube.creator != null) {
                            id = cube.creator.id;
                        }
                    }
                    intent = new Intent(CubeActivityWebView.this, OtherProfileActivity.class);
                    intent.putExtra("com.tortedex.beqbe.IS_MINE", false);
                    intent.putExtra("com.tortedex.beqbe.USER_ID", id);
                } else {
                    intent = new Intent(CubeActivityWebView.this, ProfileActivityMain.class);
                    intent.putExtra("com.tortedex.beqbe.IS_MINE", true);
                }
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onIconClick(int id) {
        bottomNav.hideCategories();
        openCategory(id);
    }

    @Override
    public CubeMenuController getMenuController() {
        return menuController;
    }

    @Override
    public void onMenuActionSelected(int idMenu) {
        // The top button opens a new share sheet each time and keeps it so onShareSelected can
        // close it.
        if (idMenu == R.id.btn_top) {
            shareSheet = ShareDialogFragment.newInstance(shareSheetHeight);
            shareSheet.show(getSupportFragmentManager(), "share");
        } else if (idMenu == R.id.btn_left) {
            // The left button edits an owned cube and saves or unsaves anyone else's.
            if (isMine) {
                openEditCube();
            } else {
                toggleSavedState();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open categories panel and does nothing else.
        if (bottomNav.isCategoriesExpanded()) {
            bottomNav.hideCategories();
        } else {
            // Otherwise a keyboard margin left by JsBridge is cleared before normal back handling,
            // unless full-screen video is showing.
            if (keyboardVisible && !isCustomViewShowing()) {
                final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) webViewParent.getLayoutParams();
                params.bottomMargin = 0;
                webViewParent.setLayoutParams(params);
                keyboardVisible = false;
            }
            super.onBackPressed();
        }
    }
}
