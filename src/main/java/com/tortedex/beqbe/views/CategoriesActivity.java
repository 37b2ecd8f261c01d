/*
 * Shows a three-column grid of cubes for either a chosen category or the agenda, with a category
 * header, a toolbar and a bottom navigation bar. Each load shows a progress dialog and asks
 * MyIntentService for data. The answer comes back as a local broadcast, which gridReceiver turns
 * into grid contents. The receiver is only registered between onResume and onPause. Category
 * choices from the header, the bottom bar and the cube menu all go through loadCategory, which
 * records the selected category that the receiver later shows in the header.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.controllers.CubeMenuType;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.decorations.SpacingDecoration;
import com.tortedex.beqbe.dialogs.NoticeDialog;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.model.CubesGrid;
import com.tortedex.beqbe.model.Grid;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.ActivityHolder;
import com.tortedex.beqbe.utils.MediaTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the listener for its own header, grid, bottom bar, notice dialog and cube menu, so every
 * user choice lands back in this activity.
 */
public class CategoriesActivity extends ProgressDialogActivity implements CubeGridSection.CategorySelectListener, CubeGridSection.GridSelectListener, NoticeDialog.NoticeDialogListener, CubeMenuHost, CubeMenuController.OnMenuActionListener {
    private ToolbarHelper actionBar;
    private CategoryDetailView categoryHeader;
    private MainNavigationListener bottomBar;
    private CubeGridsController cubesAdapter;
    private CubeMenuController cubeMenu;

    /**
     * Request number sent with each grid request. handleIntent and onIconClick pass the current
     * value and then increment it, while onMenuActionSelected resets it to 1 and passes 1.
     */
    private AtomicInteger requestId = new AtomicInteger(1);
    /**
     * Set to false when a grid or agenda answer comes back empty or null.
     */
    private AtomicBoolean hasMore = new AtomicBoolean(true);
    private AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Set by loadCategory before the request is sent, so the receiver can show this category in
     * the header when the grid arrives.
     */
    private Category selectedCategory = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity as the current one in the shared ActivityHolder, which
        // getActivityTracker later returns.
        ActivityHolder.getInstance().setActivity(this);
        setContentView(R.layout.activity_categories);

        // setupViews must run first, because a load started by handleIntent ends in the receiver,
        // which writes into the toolbar, header and adapter that setupViews creates.
        setupViews();
        handleIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, because handleIntent reads getIntent() and would otherwise
        // act on the old one.
        setIntent(intent);
        handleIntent();
    }

    /**
     * Routes the intent: the agenda action loads the agenda, and any other intent that has extras
     * loads the serialized category. With no extras, nothing is loaded.
     */
    private void handleIntent() {
        String action = getIntent().getAction();

        if ("com.tortedex.beqbe.services.action.GET_AGENDA".equals(action)) {
            loadAgenda();
        } else {
            if(getIntent().getExtras() != null) {
                Category category = (Category) getIntent().getSerializableExtra("com.tortedex.beqbe.CATEGORY");
                // Passes the current request number and leaves the counter one higher; with the
                // initial value, the first request is 1 and the counter becomes 2.
                loadCategory(category, requestId.getAndIncrement());
            }
        }
    }

    /**
     * Empties the grid and shows the header again, so a failed or empty result shows no old
     * cubes.
     */
    private void clearCubes() {
        this.cubesAdapter.setGrids(new ArrayList<>());
        this.categoryHeader.hide();
        this.categoryHeader.expand();
    }

    private void setupViews(){
        this.actionBar = new ToolbarHelper(this, findViewById(R.id.action_bar));
        this.categoryHeader = new CategoryDetailView(this, findViewById(R.id.category_header));
        this.bottomBar = new MainNavigationListener(this, findViewById(R.id.bottom_navigation_bar), findViewById(R.id.main_categories));

        RecyclerView cubes = findViewById(R.id.cubes);

        cubes.setLayoutManager(new GridLayoutManager(this, 3));
        // Adds spacing between the grid cells.
        cubes.addItemDecoration(new SpacingDecoration(5, 0, 5, 30));
        this.cubesAdapter = new CubeGridsController(this, cubes, true);

        this.categoryHeader.setCategorySelectListener(this);
        this.cubesAdapter.setGridSelectListener(this);
        this.bottomBar.setCategorySelectListener(this);

        // The left logo icon goes back to MainCubesActivity; any other icon id opens the user's
        // own profile, or a login notice if isLoggedIn is false.
        this.actionBar.setListener(v -> {
            if (v == R.id.left_icon) {
                Intent mainCubes = new Intent(CategoriesActivity.this, MainCubesActivity.class);
                // CLEAR_TOP together with finish() removes the activities above an existing
                // MainCubesActivity as well as this one, so back does not return here.
                mainCubes.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainCubes);
                finish();
            } else {
                if (isLoggedIn()) {
                    Intent profileActivityMine = new Intent(this, ProfileActivityMain.class);
                    profileActivityMine.putExtra("com.tortedex.beqbe.IS_MINE", true);
                    this.startActivity(profileActivityMine);
                } else {
                    NoticeDialog.newInstance(R.string.need_login_title, R.string.need_login_msg).show(getSupportFragmentManager(), "log in");
                }
            }
        });
        this.actionBar.showLeftIcon(R.drawable.ic_logo_beqbe_short);
        loadUserThumbnail();

        // The cube menu is attached to the parent of the RecyclerView rather than to the list
        // itself.
        ViewGroup cubesContainer = (ViewGroup) findViewById(R.id.cubes).getParent();
        this.setCubeMenu(new CubeMenuController(this, cubesContainer, CubeMenuType.HOME));
    }

    /**
     * Counts the user as logged in if either a non-zero stored user id or a non-empty auth token
     * is present; both missing gives false.
     */
    private boolean isLoggedIn() {
        SharedPreferences prefs = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
        int storedUserId = prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
        String token = prefs.getString("auth_token", null);

        return storedUserId != 0 || !TextUtils.isEmpty(token);
    }

    private void loadAgenda() {
        this.showProgress(this.getString(R.string.loading));
        MyIntentService.startGetAgenda(this, null);
    }

    /**
     * A null category is ignored before any state changes, so the progress dialog is not shown and
     * selectedCategory keeps its old value.
     */
    private void loadCategory(Category category, int requestId) {
        if (category == null) {
            return;
        }
        this.selectedCategory = category;
        this.showProgress(this.getString(R.string.loading));
        MyIntentService.startGetGrid(this, this.selectedCategory.id, requestId);
    }

    private void loadUserThumbnail() {
        ProfileController profileController = ProfileController.getInstance(this);

        Profile profile = profileController.getProfile();
        if (profile != null) {
            this.actionBar.showRightImage(profile.thumbnail);
        }
    }

    /**
     * Handles both service answers. The grid is always cleared and the progress dialog is
     * dismissed before the extras are looked at, so an error or an empty answer leaves an empty
     * grid, never stale cubes.
     */
    private BroadcastReceiver gridReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.tortedex.beqbe.services.action.GET_GRID".equals(action)) {
                clearCubes();

                dismissProgress();
                actionBar.setTitle(R.string.categories);
                // The service reports failure with the ERROR extra; only a toast is shown and the
                // grid stays empty.
                if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                    Toast.makeText(context, R.string.error_obtener_grid, Toast.LENGTH_SHORT).show();
                    loading.set(false);
                } else {
                    try {
                        Grid grid = (Grid) intent.getSerializableExtra("grid");

                        // Only the first row of the grid is shown. A null grid or a first row with
                        // no cubes ends the handling here, with the header still hidden from
                        // clearCubes.
                        if (grid == null || grid.getRows().get(0).getCubes().isEmpty()) {
                            hasMore.set(false);
                            return;
                        }
                        categoryHeader.showCategory(selectedCategory);
                        cubesAdapter.setGrids(grid.getRows().get(0).getCubes());
                        loading.set(false);
                    } catch (Exception ex) {
                        loading.set(false);
                        cubesAdapter.setGrids(Collections.emptyList());
                    }
                }
            } else if ("com.tortedex.beqbe.services.action.GET_AGENDA".equals(action)) {
                clearCubes();

                dismissProgress();
                actionBar.setTitle(R.string.agenda);
                try {
                    // The agenda extra is a CubesGrid, assigned as an ArrayList of CubeGrid and
                    // handed straight to the adapter.
                    ArrayList<CubeGrid> agenda = (CubesGrid) intent.getSerializableExtra("agenda");

                    if (agenda == null || agenda.isEmpty()) {
                        hasMore.set(false);
                        return;
                    }
                    // The agenda has no category, so the header that clearCubes expanded is hidden
                    // again.
                    categoryHeader.hide();
                    cubesAdapter.setGrids(agenda);
                    loading.set(false);
                } catch (Exception ex) {
                    loading.set(false);
                    cubesAdapter.setGrids(Collections.<CubeGrid>emptyList());
                }
            }
        }
    };

    /**
     * Called when the login-notice dialog is confirmed; it opens HomeActivity.
     */
    @Override public void onOk() {
        Intent home = new Intent(this, HomeActivity.class);

        this.startActivity(home);
    }

    public ActivityHolder getActivityTracker() {
        return ActivityHolder.getInstance();
    }

    /**
     * Called with the id of a category icon. The counter is reset to 0 and getAndIncrement sends
     * request 0, which leaves the counter at 1. The grid is emptied at once so old cubes are not
     * shown while the request runs.
     */
    @Override
    public void onIconClick(int category) {
        this.bottomBar.hideCategories();

        Category selected = CategoryStore.getInstance(this).getCategory(category);

        this.requestId.set(0);
        this.cubesAdapter.setGrids(new ArrayList<>());
        this.selectedCategory = selected;
        this.loadCategory(selected, this.requestId.getAndIncrement());
    }

    /**
     * Registers this activity as the menu's action listener. A later call replaces the menu that
     * getMenuController returns.
     */
    public void setCubeMenu(CubeMenuController menu) {
        this.cubeMenu = menu;
        this.cubeMenu.setMenuActionListener(this);
    }

    @Override
    public void onGridSelected(CubeGrid grid) {
        Intent showCube = new Intent(this, CubeActivityWebView.class);
        showCube.putExtra("com.tortedex.beqbe.CUBE_ID", grid.id);
        startActivity(showCube);
    }

    @Override
    public CubeMenuController getMenuController() {
        return this.cubeMenu;
    }

    @Override
    public void onMenuActionSelected(int action) {
        // The categories button loads the group category from MediaTypes with request number 1.
        // The counter is not incremented, so the next handleIntent load would also send 1.
        if (action == R.id.btn_categories) {
            this.requestId.getAndSet(1);
            this.loadCategory(CategoryStore.getInstance(this).getCategory(MediaTypes.getGroupCategoryId()), this.requestId.get());
        } else if (action == R.id.btn_agenda) {
            this.loadAgenda();
        }
    }

    @Override
    protected void onPause() {
        // Unregistering here means broadcasts sent while paused are not handled by this activity.
        // The menu position is saved so onResume can restore it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gridReceiver);

        if (this.cubeMenu != null) {
            this.cubeMenu.savePosition();
            this.cubeMenu.setOpen(false);
        }
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Listens for both actions that the service sends back; this matches the two branches in
        // gridReceiver.
        IntentFilter filter = new IntentFilter("com.tortedex.beqbe.services.action.GET_GRID");
        filter.addAction("com.tortedex.beqbe.services.action.GET_AGENDA");
        LocalBroadcastManager.getInstance(this).registerReceiver(gridReceiver, filter);
        // cubeMenu is set in setupViews during onCreate, so it exists by the time onResume runs.
        this.cubeMenu.restoreSavedPosition();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the expanded category panel of the bottom bar, and only leaves the
        // activity when that panel is already closed.
        if(this.bottomBar.isCategoriesExpanded()){
            this.bottomBar.hideCategories();
        } else {
            super.onBackPressed();
        }
    }
}
