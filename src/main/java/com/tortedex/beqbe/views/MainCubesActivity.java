/*
 * Home screen that shows the cube grid and lets the user open categories, cubes and their profile.
 * It also handles a notification payload at launch, which can open a cube and close this screen.
 * onCreate subscribes to the push topic, builds the toolbar, grid section, bottom navigation and
 * CubeMenuController, then shows the cached grid or a progress dialog, and always asks
 * MyIntentService for a fresh grid. The fresh grid arrives as a local GET_GRID broadcast, received
 * only between onResume and onPause; its empty rows are dropped before it goes to cubesPanel.
 * Login checks read the user id and auth token from the MyApp_Settings preferences.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortedex.beqbe.controllers.AlertStore;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.controllers.CubeMenuType;
import com.tortedex.beqbe.controllers.GridCache;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.dialogs.NoticeDialog;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Alert;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.model.CubesGrid;
import com.tortedex.beqbe.model.Grid;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.ActivityHolder;
import com.tortedex.beqbe.utils.MediaTypes;

import java.io.File;
import java.util.Iterator;

public class MainCubesActivity extends ProgressDialogActivity implements CubeGridSection.CategorySelectListener,
                                                                                CubeGridSection.GridSelectListener,
                                                                                NoticeDialog.NoticeDialogListener,
                                                                                CubeMenuHost {

    private CubeGridSection cubesPanel;
    private MainNavigationListener bottomNavController;
    private CubeMenuController menuController;
    private ToolbarHelper actionBarController;

    /**
     * Any broadcast of either action dismisses the progress dialog first, so the loading dialog
     * also closes on an error.
     */
    private BroadcastReceiver gridReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            dismissProgress();

            if ("com.tortedex.beqbe.services.action.GET_GRID".equals(intent.getAction())) {

                if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                    Toast.makeText(context, R.string.error_obtener_grid, Toast.LENGTH_SHORT).show();
                } else {

                    // The grid comes as a Serializable extra. Its empty rows are pruned before
                    // display, as with the cached grid.
                    Grid grid = (Grid) intent.getSerializableExtra("grid");
                    removeEmptyRows(grid);
                    cubesPanel.showGrid(grid);
                }

            } else if("com.tortedex.beqbe.services.action.GET_AGENDA".equals(intent.getAction())) {

                try {

                    CubesGrid agendaGrid = (CubesGrid) intent.getSerializableExtra("agenda");
                    if (agendaGrid != null && !agendaGrid.isEmpty()) {
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Mutates the given grid in place, removing through the iterator so the list can change during
     * the loop. For example, rows holding 3, 0 and 2 cubes leave two rows.
     */
    private void removeEmptyRows(Grid grid) {

        Iterator<Grid.Row> iterator = grid.getRows().iterator();
        while (iterator.hasNext()) {
            Grid.Row row = iterator.next();
            if (row.getCubes().isEmpty()) {
                iterator.remove();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this instance with the shared ActivityHolder before the layout is set.
        getActivityTracker().setActivity(this);
        setContentView(R.layout.activity_cubes);

        // This may start CubeActivityWebView and call finish. The rest of onCreate still runs
        // afterwards, because finish does not return from onCreate.
        handleNotificationExtras();

        setupViews();

        // Must follow setupViews, because it uses cubesPanel.
        loadCachedGrid();
    }

    @Override
    protected void onPause() {
        // A grid result that arrives while paused is not shown. The refresh is requested only from
        // onCreate, so resuming does not ask again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gridReceiver);
        if (menuController != null) {
            // The menu position is saved here and restored in onResume.
            menuController.savePosition();
            menuController.setOpen(false); // cerrar menú en pausa
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Volver a registrar el BroadcastReceiver
        IntentFilter filter = new IntentFilter("com.tortedex.beqbe.services.action.GET_GRID");
        filter.addAction("com.tortedex.beqbe.services.action.GET_AGENDA");
        LocalBroadcastManager.getInstance(this).registerReceiver(gridReceiver, filter);

        // Restaurar posición guardada del botón de menú
        menuController.restoreSavedPosition();
    }

    private void setupViews() {
        actionBarController = new ToolbarHelper(this, findViewById(R.id.action_bar));
        cubesPanel = new CubeGridSection(findViewById(R.id.main_cube), findViewById(R.id.categories));
        bottomNavController = new MainNavigationListener(
                this,
                findViewById(R.id.bottom_navigation_bar),
                findViewById(R.id.main_categories));

        // Recibir eventos cuando cubeGrid o bottomNav recibe clics sobre los iconos de categoría
        // la notificación es a MainCubesActivity, para que tenga conocimiento de ellos
        cubesPanel.setCategorySelectListener(this);
        cubesPanel.setGridSelectListener(this);
        bottomNavController.setCategorySelectListener(this);

        actionBarController.showCenterIcon(R.drawable.ic_logo_beqbe);
        // Only the right icon is handled; any other id is ignored.
        actionBarController.setListener(id -> {
            if (id == R.id.right_icon) {
                // A session means a non-zero stored user id or a non-empty auth token.
                if (hasUserSession()) {
                    // Usuario logueado → abrir perfil
                    Intent intent = new Intent(this, ProfileActivityMain.class);
                    intent.putExtra("com.tortedex.beqbe.IS_MINE", true);
                    startActivity(intent);
                } else {
                    // Usuario NO logueado → mostrar el dialogo de login requerido
                    NoticeDialog.newInstance(R.string.need_login_title, R.string.need_login_msg)
                            .show(getSupportFragmentManager(), "log in");
                }
            }
        });
        // The thumbnail is shown only when ProfileController already holds a profile.
        loadProfileThumbnail();


        // Inicializar CubeMenuController
        View cubesContainer = findViewById(R.id.cubes_container);
        // The menu controller is given the parent of cubes_container, not the container itself.
        ViewGroup contentParent = (ViewGroup) cubesContainer.getParent();
        setMenuController(new CubeMenuController(this, contentParent, CubeMenuType.HOME));
    }

    private void handleNotificationExtras() {
        SharedPreferences sharedPreferences = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);

        // Subscribes on every create, unless notifications were turned off in NotificationsActivity
        // (enabled when nothing is saved). The open app (no group) has no topic: Firebase refuses
        // an empty topic name.
        if (sharedPreferences.getBoolean("enableNotifications", true)
                && !TextUtils.isEmpty(MediaTypes.privateGroup)) {
            FirebaseMessaging.getInstance().subscribeToTopic(MediaTypes.privateGroup);
            Log.d("Notifications", "Subscribed to topic: " + MediaTypes.privateGroup);
        }

        // Every extra is logged. A "message" extra holds JSON that is stored as an Alert; its
        // attached_qube id is then opened as a cube.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                Log.d("Notifications", "Extras received at onCreate:  Key: " + key
                        + " Value: " + value);
            }
            if (bundle.keySet().contains("message")) {
                JsonParser parser = new JsonParser();
                try {
                    String jsonDataString = String.valueOf(bundle.get("message"));
                    JsonObject jsonObject = parser.parse(jsonDataString).getAsJsonObject();
                    Log.d("Notifications", jsonDataString);
                    Gson gson = new Gson();
                    Alert alert = gson.fromJson(jsonObject, Alert.class);
                    AlertStore.getInstance(this).addAlert(alert);

                    Intent intent = new Intent(this, CubeActivityWebView.class);
                    // The id element's JSON text is parsed as an integer, so a numeric id such as
                    // 42 works. Any failure, including a missing attached_qube, is caught and
                    // logged; the screen stays open, but the alert added above stays stored.
                    intent.putExtra(
                            "com.tortedex.beqbe.CUBE_ID",
                            Integer.valueOf(String.valueOf(jsonObject
                                    .get("attached_qube")
                                    .getAsJsonObject()
                                    .get("id"))));

                    startActivity(intent);
                    // Removes this screen from the back stack, so leaving the cube does not return
                    // here.
                    finish();

                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same rule as hasUserSession. onGridSelected uses this one, and the toolbar uses the other.
     */
    private boolean isLoggedIn() {
        SharedPreferences prefs = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        int userId = prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
        String token = prefs.getString("auth_token", null);
        return userId != 0 || !TextUtils.isEmpty(token);
    }

    private boolean hasUserSession() {
        SharedPreferences prefs = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        int userId = prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
        String token = prefs.getString("auth_token", null);
        return userId != 0 || !TextUtils.isEmpty(token);
    }

    private void loadCachedGrid() {
        // An existing cache with at least one row is shown at once. A missing or row-less cache
        // shows a loading dialog, which gridReceiver dismisses.
        File cacheFile = new File(getFilesDir(), "grid_cache.json");
        if (cacheFile.exists()) {
            Grid cached = GridCache.getInstance().load(cacheFile);
            if (cached != null && !cached.getRows().isEmpty()) {
                removeEmptyRows(cached);
                cubesPanel.showGrid(cached);
            } else {
                showProgress(getString(R.string.loading));
            }
        } else {
            showProgress(getString(R.string.loading));
        }
        requestGridRefresh(); // Siempre refrescar
    }

    private void loadProfileThumbnail() {
        ProfileController profileController = ProfileController.getInstance(this);
        Profile profile = profileController.getProfile();
        if (profile != null) {
            actionBarController.showRightImage(profile.thumbnail);
        }
    }

    private void openCategory(int categoryId) {
        // The category is looked up by id and passed whole as an extra.
        Category category = CategoryStore.getInstance(this).getCategory(categoryId);
        Intent intent = new Intent(this, CategoriesActivity.class);
        intent.putExtra("com.tortedex.beqbe.CATEGORY", category);
        startActivity(intent);
    }

    private void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }

    private void requestGridRefresh() {
        MyIntentService.startGetGrid(this, 0, 1);
    }

    @Override
    public void onOk() {
        // The only NoticeDialogs shown here are login prompts, and confirming one opens
        // HomeActivity.
        openHome();
    }

    public ActivityHolder getActivityTracker() {
        return ActivityHolder.getInstance();
    }

    @Override
    public void onIconClick(int category) {
        // Collapses the category panel before leaving, so it is closed when the user returns.
        bottomNavController.hideCategories();
        openCategory(category);
    }

    public CubeMenuController getMenuController() {
        return menuController;
    }

    public void setMenuController(CubeMenuController menuController) {
        this.menuController = menuController;
    }

    @Override
    public void onBackPressed() {
        // Back first collapses expanded categories, and leaves the screen only when they are
        // already collapsed.
        if (bottomNavController.isCategoriesExpanded()) {
            bottomNavController.hideCategories();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onGridSelected(CubeGrid grid) {
        // For example, a guest tapping a cube with privacyLevel 0 sees the prompt, while a cube
        // with level 1 opens directly.
        if (!isLoggedIn() && grid.privacyLevel <= 0) {
            // Sin sesión y con privacyLevel <= 0, se pide iniciar sesión
            NoticeDialog.newInstance(R.string.need_login_title, R.string.need_login_msg)
                    .show(getSupportFragmentManager(), "log in");
        } else {
            Intent intent = new Intent(this, CubeActivityWebView.class);
            intent.putExtra("com.tortedex.beqbe.CUBE_ID", grid.id);
            startActivity(intent);
        }
    }
}
