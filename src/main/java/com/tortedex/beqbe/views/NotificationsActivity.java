/*
 * Lets the user turn topic notifications on or off, and hosts the shared toolbar, bottom
 * navigation and cube menu. onCreate builds those helpers and sets the switch from the stored
 * preference before attaching its listener. Every later toggle goes through
 * applyNotificationSetting. It writes the same enableNotifications key that MainCubesActivity
 * reads before subscribing at launch.
 */
package com.tortedex.beqbe.views;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.controllers.CubeMenuType;
import com.tortedex.beqbe.dialogs.NoticeDialog;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.utils.ActivityHolder;
import com.tortedex.beqbe.utils.MediaTypes;

/**
 * Settings screen with one switch. It saves enableNotifications and subscribes to or unsubscribes
 * from the MediaTypes.privateGroup topic.
 */
public class NotificationsActivity extends ProgressDialogActivity implements NoticeDialog.NoticeDialogListener,
                                                                                    CubeGridSection.CategorySelectListener,
                                                                                    CubeMenuHost {

    private SwitchCompat notificationSwitch;
    private CubeMenuController menuController;
    private MainNavigationListener bottomNavController;

    private void setSwitchChecked(boolean value) {
        notificationSwitch.setChecked(value);
    }

    private void loadNotificationPreference() {
        SharedPreferences prefs = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
        // Defaults to true, so with nothing saved the switch shows on, matching
        // MainCubesActivity's default.
        boolean isEnabled = prefs.getBoolean("enableNotifications", true);
        if (isEnabled) {
            setSwitchChecked(true);
        } else {
            setSwitchChecked(false);
        }
    }

    private void applyNotificationSetting(boolean enabled) {
        SharedPreferences sharedPreferences = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("enableNotifications", enabled);
        // The open app (no group) has no topic: Firebase refuses an empty topic name.
        boolean hasTopic = !TextUtils.isEmpty(MediaTypes.privateGroup);
        // With an empty group only the preference is saved, and no Firebase call is made.
        if (enabled && hasTopic) {
            // The log line runs when the task completes, whether it succeeded or failed.
            FirebaseMessaging.getInstance().subscribeToTopic(MediaTypes.privateGroup).addOnCompleteListener(task -> Log.d("Notifications", "Subscribed to topic: " + MediaTypes.privateGroup));
        } else if (hasTopic) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(MediaTypes.privateGroup).addOnCompleteListener(task -> Log.d("Notifications", "Unsubscribed to topic: " + MediaTypes.privateGroup));
        }
        // The preference is saved whatever the Firebase task's outcome. apply writes it in the
        // background.
        editor.apply();
        // Setting the value the switch already holds does not fire its change listener again, so
        // this call does not recurse.
        setSwitchChecked(enabled);
    }

    @Override
    public void onOk() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }

    public ActivityHolder getActivityTracker() {
        return ActivityHolder.getInstance();
    }

    public void setMenuController(CubeMenuController menuController) {
        this.menuController = menuController;
    }

    @Override
    public void onIconClick(int category) {
        // The panel is collapsed before the category screen opens, as on the home screen.
        bottomNavController.hideCategories();
        Category clickedCategory = CategoryStore.getInstance(this).getCategory(category);
        Intent intent = new Intent(this, CategoriesActivity.class);
        intent.putExtra("com.tortedex.beqbe.CATEGORY", clickedCategory);
        startActivity(intent);
    }

    public CubeMenuController getMenuController() {
        return menuController;
    }

    @Override
    public void onBackPressed() {
        if (bottomNavController.isCategoriesExpanded()) {
            bottomNavController.hideCategories();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityTracker().setActivity(this);
        setContentView(R.layout.activity_notificaciones);

        // Inicializar CubeMenuController
        View contentRoot = findViewById(R.id.notificationParent);
        ViewGroup contentParent = (ViewGroup) contentRoot.getParent();
        // Uses the USER_PROFILE menu type, attached to the parent of notificationParent.
        setMenuController(new CubeMenuController(this, contentParent, CubeMenuType.USER_PROFILE));

        bottomNavController = new MainNavigationListener(this, findViewById(R.id.bottom_navigation_bar), findViewById(R.id.main_categories));
        bottomNavController.setCategorySelectListener(this);

        ToolbarHelper actionBarController = new ToolbarHelper(this, findViewById(R.id.action_bar));
        actionBarController.setListener(id -> {
            if (id == R.id.left_icon) {
                // With CLEAR_TOP, an existing MainCubesActivity in the task is brought forward and
                // the screens above it are cleared. This screen also finishes.
                Intent intent = new Intent(NotificationsActivity.this, MainCubesActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        actionBarController.showLeftIcon(R.drawable.ic_logo_beqbe_short);
        actionBarController.setTitle(R.string.notification_config);

        // Establecer estado inicial del switch
        notificationSwitch = findViewById(R.id.switchNotifications);
        // Runs before the listener is attached below, so showing the saved state neither re-saves
        // it nor resubscribes.
        loadNotificationPreference();

        notificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            applyNotificationSetting(isChecked);
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any progress dialog left open when the screen loses focus.
        dismissProgress();

        // The menu position is saved here and restored in onResume.
        if (menuController != null) {
            menuController.savePosition();
            menuController.setOpen(false); // cerrar menú en pausa
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restaurar posición guardada del botón de menú
        menuController.restoreSavedPosition();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
