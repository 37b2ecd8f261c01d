/*
 * Runs the sign-in screen. A saved auth token skips straight to MainCubesActivity; otherwise
 * buttons open login and register dialogs whose callbacks show a spinner and start MyIntentService
 * actions. Results return as local broadcasts handled by one receiver, which is created in
 * onCreate, registered in onResume and unregistered in onPause, so replies that arrive while
 * paused go unhandled. Cubes fetched by slug or id are rendered into one lazily created WebView
 * whose client routes clicked links to further fetches, other apps or an external viewer. Google
 * sign-in results arrive through onActivityResult and are passed on as a login request.
 */
package com.tortedex.beqbe.views;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.tortedex.beqbe.controllers.CubeHtmlBuilder;
import com.tortedex.beqbe.dialogs.ForgotPasswordDialog;
import com.tortedex.beqbe.dialogs.LoginDialog;
import com.tortedex.beqbe.dialogs.RegisterDialog;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.User;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.MediaUtils;

import java.net.URISyntaxException;
import java.util.Collections;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener,
        LoginDialog.LoginDialogListener,
        RegisterDialog.RegisterDialogListener,
        GoogleApiClient.OnConnectionFailedListener, ForgotPasswordDialog.ForgotPasswordListener {

    private enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE

    }

    enum RegisterMethod {
        MAIL,
        ALREADY_REGISTERED
    }

    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * Records which button opened the current dialog; it is saved with the instance state and read
     * back on restore.
     */
    private RegisterMethod registerMethod = RegisterMethod.ALREADY_REGISTERED;
    /**
     * Holds the dialog currently shown, so that later callbacks and the login-success branch can
     * dismiss it.
     */
    private androidx.fragment.app.DialogFragment dialogFragment;
    private ProgressDialog progressDialog;

    @Override
    public void onClick(View v) {
        // loginMail opens RegisterDialog and sets MAIL, while createAccount opens LoginDialog and
        // sets ALREADY_REGISTERED; both dialogs use the tag "login".
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;
            case R.id.loginMail:
                registerMethod = RegisterMethod.MAIL;
                dialogFragment = new RegisterDialog();
                dialogFragment.show(getSupportFragmentManager(), "login");
                break;
            case R.id.createAccount:
                registerMethod = RegisterMethod.ALREADY_REGISTERED;
                dialogFragment = new LoginDialog();
                dialogFragment.show(getSupportFragmentManager(), "login");
                break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onForgotPassword() {
        // Expects dialogFragment to hold the dialog that raised this callback; that dialog is
        // dismissed before the forgot-password dialog is shown.
        dialogFragment.dismiss();
        forgotPasswordDialog = ForgotPasswordDialog.newInstance();
        forgotPasswordDialog.show(getSupportFragmentManager(), "forgot");
    }

    @Override
    public void onTermsClicked() {
        // Passes the terms URL string as the slug. The answer comes back as a by-slug broadcast,
        // which renders the cube and opens CubeActivityWebView.
        MyIntentService.startGetCubeBySlugNoToken(this, getString(R.string.termsAndConditionsUrl));
    }

    /**
     * Each request shows the spinner first; the receiver hides it when any subscribed broadcast
     * arrives.
     */
    @Override
    public void onRegister(User user) {
        // Register
        showProgress();
        MyIntentService.startRegister(this, user);
    }

    @Override
    public void onForgotPassword(String email) {
        // Recover password
        showProgress();
        MyIntentService.startRecoverPassword(this, email);
    }

    /**
     * One WebView is created once and reused by every showCubeWebView call.
     */
    private WebView webView;

    private class HomeWebViewClient extends WebViewClient {
        /**
         * The newer error callback forwards to the older signature, so a single handler covers
         * every API level.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // Redirect to deprecated method, so you can use it in all SDK versions
            onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On any load error the view stops, steps back in its history and hides;
            // onPageFinished makes it visible again.
            view.stopLoading();
            view.goBack();
            view.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.startsWith("intent://")) {
                try {
                    // The component and selector are cleared and BROWSABLE is added, so only
                    // activities that accept browser links can match. The intent starts only if
                    // one resolves; otherwise, or on a parse error, the link is dropped and true
                    // is still returned.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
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
                // The id is the second dash-separated token of the whole URL, so a URL ending in
                // "-42" yields 42.
                return openItemFromUrl(url, 1);
            } else if (url.equals("https://www.cubeapp.example/") || url.equals("http://www.cubeapp.example/")
                    || url.equals("https://www.cubeapp.example")) {
                // A link to the site root is handed to an external viewer instead of loading in
                // place.
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            } else if (url.contains("show=")) {

                // The slug comes from the "show" query parameter, or else from the text after the
                // first "show=". For "...?show=17-title" the slug is "17-title", and
                // openItemFromUrl takes 17 from it. An empty slug blocks the load.
                Uri uri = Uri.parse(url);
                String slug = uri.getQueryParameter("show");
                if (TextUtils.isEmpty(slug)) {
                    String[] split = url.split("show=");
                    if (split.length > 1) {
                        slug = split[1];
                    }
                }
                if (!TextUtils.isEmpty(slug))
                    return openItemFromUrl(slug, 0);
                return true;
            } else if (url.startsWith("https://www.cubeapp.example/") ||
                    url.startsWith("http://www.cubeapp.example/") ||
                    url.startsWith("https://www.cubeapp.example")) {
                // For site paths, "p/<slug>" uses the second segment, "help" is blocked and any
                // other first segment is the slug. The fetch starts and false is returned, so the
                // WebView also navigates.
                Uri uri = Uri.parse(url);
                String keyword = uri.getPathSegments().get(0);
                String slug;
                if ("p".equals(keyword) && uri.getPathSegments().size() > 1) {
                    slug = uri.getPathSegments().get(1);
                } else {
                   if ("help".equals(keyword)) return true;
                   slug = keyword;
                }
                MyIntentService.startGetCubeBySlugNoToken(HomeActivity.this, slug);
                return false;
            } else {
                // Any other URL follows the same slug rule, except that a pathless URL just loads.
                Uri uri = Uri.parse(url);
                // A URL without a path has no slug; the WebView loads it.
                if (uri.getPathSegments().isEmpty()) return false;
                String keyword = uri.getPathSegments().get(0);
                String slug;
                if ("p".equals(keyword) && uri.getPathSegments().size() > 1) {
                    slug = uri.getPathSegments().get(1);
                } else {
                    if ("help".equals(keyword)) return true;
                    slug = keyword;
                }
                MyIntentService.startGetCubeBySlugNoToken(HomeActivity.this, slug);
                return false;
            }

        }

        /**
         * Splits on "-" and parses the token at position as an id. A non-numeric token is logged
         * and the load blocked with true; otherwise a GET_CUBE fetch starts and false lets the
         * WebView navigate too.
         */
        private boolean openItemFromUrl(String url, int position) {
            String[] split = url.split("-");
            int idItem;
            try {
                idItem = Integer.parseInt(split[position]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return true;
            }
            MyIntentService.startActionGetCube(HomeActivity.this, idItem);
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Every finished page resets the scroll to the top and undoes the hiding done by the
            // error handler.
            view.scrollTo(0, 0);
            view.setVisibility(View.VISIBLE);
        }
    }

    private void showCubeWebView(Cube cube) {
        // A reused view is first removed from whatever parent currently holds it.
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }

        } else {
            /*
             * First time the webView was instantiated
             */
            webView = new WebView(this);
            // These settings and both clients are applied only once, when the view is first
            // created, and persist across later loads.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setUserAgentString("Mozilla/4.0 (compatible; MSIE 5.01; Windows NT 5.0)");
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new HomeWebViewClient());

        }
        // CubeHtmlBuilder renders the cube to HTML. Loading it against the site as base URL makes
        // relative links resolve to site URLs, which shouldOverrideUrlLoading then routes.
        CubeHtmlBuilder builder = new CubeHtmlBuilder(this, cube, null, null, false);
        String html = builder.getHtml();

        webView.loadDataWithBaseURL("https://www.cubeapp.example", html, "text/html", "UTF-8", null);
    }

    /**
     * Same pattern as onRegister; the reply arrives as the LOGIN broadcast.
     */
    @Override
    public void onLogin(String email, String passwd) {
        // Login
        showProgress();
        MyIntentService.startLogin(this, email, passwd);
    }


    private BroadcastReceiver receiver;
    private ForgotPasswordDialog forgotPasswordDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Builds Google sign-in options that request the email, with a client auto-managed by this
        // activity and reporting to onConnectionFailed. The built client is not stored.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestEmail();
        GoogleSignInOptions gso = builder.build();

        GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(this);
        clientBuilder.enableAutoManage(this, this);
        clientBuilder.addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso);
        clientBuilder.build();

        SharedPreferences sharedPref = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        String authToken = sharedPref.getString("auth_token", null);
        // With a saved token, a grid fetch starts and the main screen opens with CLEAR_TOP.
        // Returning here leaves the buttons and the receiver unset; because finishing inside
        // onCreate skips onResume, the unset receiver is never registered.
        if (authToken != null) {
            MyIntentService.startGetGrid(this, 0, 1);
            // Already logged in: open the main screen
            Intent i = new Intent(this, MainCubesActivity.class);
            i.putExtra("loading_grid", true);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.loginMail).setOnClickListener(this);
        findViewById(R.id.createAccount).setOnClickListener(this);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The spinner is hidden for every received action before dispatch.
                hideProgress();
                String action = intent.getAction();
                if ("com.bpmsocialmedia.services.action.LOGIN".equals(action)) {
                    // The ERROR extra defaults to true here, so a broadcast without the flag
                    // counts as failure. Text from the reply is shown long, otherwise a generic
                    // message is shown short.
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", true)) {
                        // Login error
                        if (intent.getStringExtra("text") != null) {
                            Toast.makeText(context, intent.getStringExtra("text"), Toast.LENGTH_LONG).show();
                        } else Toast.makeText(context, R.string.error_acceso, Toast.LENGTH_SHORT).show();
                    } else {
                        // Login OK! try to hide the dialog
                        if (dialogFragment != null) {
                            if (dialogFragment.isVisible()) {
                                dialogFragment.dismiss();
                                dialogFragment = null;
                            }
                        }
                        Intent i = new Intent(HomeActivity.this, MainCubesActivity.class);
                        i.putExtra("reload_cubes", true);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }
                } else if ("com.bpmsocialmedia.services.action.REGISTER".equals(action)) {
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", true)) {
                        // Register error
                        if (intent.getStringExtra("text") != null) {
                            Toast.makeText(context, intent.getStringExtra("text"), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, R.string.error_acceso, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A successful registration opens EditProfileActivity with open_grid
                        // instead of the main screen.
                        Intent i = new Intent(HomeActivity.this, EditProfileActivity.class);
                        i.putExtra("open_grid", true);
                        startActivity(i);
                        finish();
                    }
                } else if ("com.tortedex.beqbe.services.action.RECOVER_PASSWORD".equals(action)) {
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", true)) {
                        // Password recovery error
                        if (intent.getStringExtra("text") != null) {
                            Toast.makeText(context, intent.getStringExtra("text"), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, R.string.error_recovering_pass, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, R.string.email_pass_recovery_sended, Toast.LENGTH_LONG).show();
                    }
                } else if ("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN".equals(action) ||
                        "com.tortedex.beqbe.services.action.GET_CUBE".equals(action)) {

                    // Unlike the other branches, ERROR defaults to false here, so a missing flag
                    // means success; a null cube is silently ignored.
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_obtener_cubo, Toast.LENGTH_SHORT).show();

                    } else {

                        Cube cube = (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                        if (cube == null) return;

                        // Ingredients are sorted in their natural order before rendering.
                        Collections.sort(cube.ingredients);
                        showCubeWebView(cube);
                        // Only the by-slug action also opens CubeActivityWebView with the cube;
                        // GET_CUBE results only refresh the embedded WebView.
                        if ("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN".equals(action)) {
                            Intent i = new Intent(HomeActivity.this, CubeActivityWebView.class);
                            i.setAction("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN");
                            i.putExtra("com.tortedex.beqbe.CUBE", cube);
                            startActivity(i);
                        }
                    }
                }
            }
        };

    }

    private void showProgress() {
        // The dialog is created once and shown only if hidden, so repeated requests don't stack
        // spinners.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending action is saved by name and the register method as a serializable;
        // onRestoreInstanceState reads the register method back.
        outState.putString("com.example.hellofacebook:PendingAction",
                pendingAction.name());
        outState.putSerializable("com.example.hellofacebook:RegisterMethod", registerMethod);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        registerMethod = (RegisterMethod) savedInstanceState.getSerializable("com.example.hellofacebook:RegisterMethod");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The spinner is also hidden on stop and on destroy, so it never outlives the visible
        // activity.
        hideProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView is resumed and paused together with the activity.
        if (webView != null)
            webView.onResume();

        IntentFilter filter = new IntentFilter("com.bpmsocialmedia.services.action.LOGIN");
        filter.addAction("com.bpmsocialmedia.services.action.REGISTER");
        // LOGIN_FB is subscribed, but no receiver branch matches it, so its broadcast only hides
        // the spinner.
        filter.addAction("com.tortedex.beqbe.services.action.LOGIN_FB");
        filter.addAction("com.tortedex.beqbe.services.action.GET_CUBE");
        filter.addAction("com.tortedex.beqbe.services.action.RECOVER_PASSWORD");
        filter.addAction("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN");
        // Paired with the unregister call in onPause, so each resume registers the receiver
        // exactly once.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }


    @Override
    protected void onPause() {
        super.onPause();
        hideProgress();
        if (webView != null)
            webView.onPause();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

    }

    private void hideProgress() {
        if (progressDialog != null) {
            // The dialog object is kept after dismissal, so showProgress reuses it.
            progressDialog.dismiss();
            progressDialog.cancel();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Data returned under request code 9001 is parsed as a Google sign-in result.
            case 9001:
                com.google.android.gms.auth.api.signin.GoogleSignInResult result = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleGoogleSignIn(result);
                break;
        }
    }

    private void handleGoogleSignIn(com.google.android.gms.auth.api.signin.GoogleSignInResult result) {
        // A failed result or a null account does nothing and shows no spinner. On success, a User
        // is built from the account's id, name, email, supported language and photo URL if
        // present. is_google_login is stored with apply, which writes asynchronously, and then
        // startLoginFb sends the user.
        if (result.isSuccess()) {
            // Signed in successfully
            GoogleSignInAccount gUser = result.getSignInAccount();
            if (gUser != null) {
                showProgress();
                User user = new User();
                user.uid = gUser.getId();
                user.name = gUser.getDisplayName();
                user.email = gUser.getEmail();
                user.locale = MediaUtils.getSupportedLanguage(this);

                Uri uri = gUser.getPhotoUrl();
                if (uri != null) {
                    user.image = uri.toString();
                }


                SharedPreferences sharedPref = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = sharedPref.edit();
                ed.putBoolean("is_google_login", true);
                ed.apply();


                MyIntentService.startLoginFb(this, user);
            }
        }
    }

}
