/*
 * Cube search screen: a term typed in the search field, or passed in the STRING_TO_SEARCH extra,
 * is sent to MyIntentService page by page. A local broadcast receiver, registered only while
 * resumed, puts the results into the cubes list shown in a three-column grid. Page 1 replaces the
 * grid, and later pages, requested when scrolling down reaches the last item, are appended; an
 * empty page sets hasMore false and stops further requests. The fields page, loadingMore, hasMore
 * and searchTerm are shared by the click handler, the scroll listener and the receiver. The
 * toolbar, bottom navigation and categories panel lead to other screens, with the own profile
 * offered only to a signed-in user.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tortedex.beqbe.AnalyticsApplication;
import com.tortedex.beqbe.adapters.CubeAdapter;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.controllers.CubeMenuType;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.dialogs.NoticeDialog;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.Cubes;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.ActivityHolder;
import com.tortedex.beqbe.utils.MediaUtils;

public class SearchActivity extends ProgressDialogActivity implements View.OnClickListener,
        NoticeDialog.NoticeDialogListener,
        CubeGridSection.CategorySelectListener,
        CubeMenuHost {

    private EditText searchEdit;
    private CubeMenuController cubeMenuController;
    /**
     * Backing list of the grid adapter. The receiver changes it in place and then notifies the
     * adapter.
     */
    private Cubes cubes = new Cubes();
    /**
     * Page of the last request; 1 means the next response replaces the grid instead of appending.
     */
    private int page;
    /**
     * Set while a page request is pending so the scroll listener does not send another. It is
     * cleared by the receiver and by scroll events.
     */
    private boolean loadingMore;
    private String searchTerm;
    private BroadcastReceiver searchReceiver;
    /**
     * Becomes false once a response holds no cubes, and is reset to true by a new search.
     */
    private boolean hasMore = true;
    private MainNavigationListener bottomNavController;
    private ToolbarHelper toolbarController;
    private Tracker tracker;

    /**
     * Treats the user as signed in when either a non-zero USER_ID or a non-empty auth_token is
     * stored in the MyApp_Settings preferences.
     */
    private boolean isUserLoggedIn() {
        final SharedPreferences appPrefs = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        int userId = appPrefs.getInt("com.tortedex.beqbe.USER_ID", 0);
        final String authToken = appPrefs.getString("auth_token", null);
        return userId != 0 || !TextUtils.isEmpty(authToken);
    }

    /**
     * Shows the cached profile's thumbnail as the toolbar's right image; nothing is shown when no
     * profile is cached.
     */
    private void loadUserAvatar() {
        final ProfileController controller = ProfileController.getInstance(this);
        Profile profile = controller.getProfile();
        if (profile != null) {
            toolbarController.showRightImage(profile.thumbnail);
        }
    }

    /**
     * NoticeDialogListener callback, e.g. for the sign-in notice: opens HomeActivity and keeps
     * this screen below it.
     */
    @Override
    public void onOk() {
        final Intent intent = new Intent(SearchActivity.this, HomeActivity.class);
        startActivity(intent);
    }

    public ActivityHolder getActivityTracker() {
        return ActivityHolder.getInstance();
    }

    /**
     * Collapses the categories panel first, then opens CategoriesActivity with the category that
     * CategoryStore returns for the given value.
     */
    @Override
    public void onIconClick(int category) {
        bottomNavController.hideCategories();
        final CategoryStore categoryStore = CategoryStore.getInstance(this);
        final Category clickedCategory = categoryStore.getCategory(category);
        final Intent intent = new Intent(this, CategoriesActivity.class);
        intent.putExtra("com.tortedex.beqbe.CATEGORY", clickedCategory);
        startActivity(intent);
    }

    @Override
    public CubeMenuController getMenuController() {
        return cubeMenuController;
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open categories panel, and only a second press leaves the
        // screen.
        if (bottomNavController.isCategoriesExpanded()) {
            bottomNavController.hideCategories();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.closeSearch:
                finish();
                break;
            case R.id.cubeSearchBtn:
                // The check is on the untrimmed text, so text of only spaces passes and is
                // searched as an empty term after trimming.
                if (searchEdit.getText().length() == 0) {
                    Toast.makeText(SearchActivity.this, R.string.texto_busqueda, Toast.LENGTH_SHORT).show();
                } else {
                    // A new search starts over at page 1, so the receiver replaces the grid
                    // instead of appending, and may load further pages again.
                    page = 1;
                    hasMore = true;
                    showProgress("");
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Busqueda").build());
                    searchTerm = searchEdit.getText().toString().trim();
                    MyIntentService.startSearch(this, searchTerm, page);
                    // Hides the keyboard so the results are visible. getSystemService can return
                    // null, hence the check.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityTracker().setActivity(this);
        setContentView(R.layout.activity_search);
        tracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();

        final View searchLayout = findViewById(R.id.searchParent);
        final ViewGroup menuParent = (ViewGroup) searchLayout.getParent();

        cubeMenuController = new CubeMenuController(this, menuParent, CubeMenuType.SEARCH);

        // Restores the term saved by onSaveInstanceState; page and results are not restored.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("term_to_search")) {
                searchTerm = savedInstanceState.getString("term_to_search");
            }
        }

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String termToSearch = extras.getString("com.tortedex.beqbe.STRING_TO_SEARCH", null);
            // A term from the launch extras starts page 1 at once. loadingMore is set so that the
            // scroll callback for the still empty grid, where the last visible position plus 1
            // equals the item count of 0, only clears the flag instead of asking for page 2.
            if (!TextUtils.isEmpty(termToSearch)) {
                page = 1;
                loadingMore = true;
                showProgress("");
                searchTerm = extras.getString("com.tortedex.beqbe.STRING_TO_SEARCH");
                MyIntentService.startSearch(this, searchTerm, page);
            }
        }

        // Three cells per row minus a margin: if screenWidth is 1080 and dpToPx(7.5) gives 20,
        // each image is 340 px wide.
        final int imageWidth = cubeMenuController.screenWidth / 3 - MediaUtils.dpToPx(7.5d);

        final TextView noResultText = findViewById(R.id.noResultsTxt);
        final RecyclerView recyclerView = findViewById(R.id.customGrid);
        // The stored user id, 0 when none, is passed to the adapter.
        final int userId = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).
                getInt("com.tortedex.beqbe.USER_ID", 0);
        final CubeAdapter adapter = new CubeAdapter(cubes, imageWidth, userId);
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        searchEdit = findViewById(R.id.cubeSearchEdit);
        findViewById(R.id.cubeSearchBtn).setOnClickListener(this);
        findViewById(R.id.closeSearch).setOnClickListener(this);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling up never loads more.
                if (dy < 0) {
                    return;
                }
                final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                int totalItems = layoutManager.getItemCount();
                // findLastVisibleItemPosition returns -1 when nothing is visible, making
                // visibleItems 0, which equals the count of an empty grid.
                int visibleItems = layoutManager.findLastVisibleItemPosition() + 1;

                // Load the next page once the last item is visible
                if (visibleItems != totalItems || loadingMore) {
                    // Not at the end, or a request is pending: the flag is cleared. So with
                    // loadingMore set, the first scroll event that reaches the end only clears it,
                    // and a later one sends the request.
                    loadingMore = false;
                } else {
                    // A further page is requested only while the last response was non-empty and
                    // there is a term searched for.
                    if (hasMore && searchTerm != null) {
                        // E.g. with 30 items, last visible position 29, loadingMore false and
                        // hasMore true, page goes from 1 to 2 and page 2 is requested behind the
                        // progress dialog.
                        showProgress("");
                        loadingMore = true;
                        page++;
                        MyIntentService.startSearch(SearchActivity.this, searchTerm, page);
                    }
                }
            }
        });

        searchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.tortedex.beqbe.services.action.SEARCH".equals(action)) {
                    // Any response, successful or not, closes the progress dialog and allows the
                    // next page request. On error, page keeps its advanced value and hasMore is
                    // unchanged.
                    dismissProgress();
                    loadingMore = false;
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_busqueda, Toast.LENGTH_SHORT).show();
                    } else {
                        final Cubes loadedCubes = (Cubes) intent.getSerializableExtra("com.tortedex.beqbe.CUBES");
                        // A null or empty result ends paging for this term.
                        if (loadedCubes == null || loadedCubes.isEmpty()) {
                            hasMore = false;
                        }
                        // Page 1 is a fresh search: an empty result hides the grid and shows the
                        // no-results text; otherwise the grid is shown and its contents replaced.
                        if (page == 1) {
                            if (loadedCubes == null || loadedCubes.isEmpty()) {
                                cubes.clear();
                                recyclerView.setVisibility(View.GONE);
                                noResultText.setVisibility(View.VISIBLE);
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                                noResultText.setVisibility(View.GONE);
                                // A result equal to the current list leaves the grid untouched.
                                if (!loadedCubes.equals(cubes)) {
                                    cubes.clear();
                                    cubes.addAll(loadedCubes);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            // Later pages are appended after the cubes already shown.
                            if (loadedCubes != null) {
                                cubes.addAll(loadedCubes);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        };

        toolbarController = new ToolbarHelper(this, findViewById(R.id.action_bar));
        final BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_bar);
        final View categoryLayout = findViewById(R.id.main_categories);

        bottomNavController = new MainNavigationListener(this, bottomNavigationView, categoryLayout);
        bottomNavController.setCategorySelectListener(this);

        // The left icon returns to MainCubesActivity, clearing activities above it, and closes
        // this screen. The right icon opens the user's own profile with IS_MINE set, or a sign-in
        // notice when isUserLoggedIn is false.
        toolbarController.setListener(viewId -> {
            if (viewId == R.id.left_icon) {
                final Intent intent = new Intent(this, MainCubesActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else if (viewId == R.id.right_icon) {
                if (isUserLoggedIn()) {
                    final Intent intent = new Intent(this, ProfileActivityMain.class);
                    intent.putExtra("com.tortedex.beqbe.IS_MINE", true);
                    startActivity(intent);
                } else {
                    NoticeDialog.newInstance(R.string.need_login_title, R.string.need_login_msg)
                            .show(getSupportFragmentManager(), "log in");
                }
            }
        });
        toolbarController.showLeftIcon(R.drawable.ic_logo_beqbe_short);
        toolbarController.setTitle(R.string.searcher);
        loadUserAvatar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgress();
        // Saves the menu position for onResume and closes the menu. The receiver is unregistered,
        // so results sent while paused are not delivered here.
        if (cubeMenuController != null) {
            cubeMenuController.savePosition();
            cubeMenuController.setOpen(false);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(searchReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The controller is created in onCreate, so it exists here. The receiver is registered
        // again for SEARCH responses.
        cubeMenuController.restoreSavedPosition();
        IntentFilter responseFilter = new IntentFilter("com.tortedex.beqbe.services.action.SEARCH");
        LocalBroadcastManager.getInstance(this).registerReceiver(searchReceiver, responseFilter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves searchTerm, which may be null, for onCreate to restore.
        outState.putString("term_to_search", searchTerm);
    }
}
