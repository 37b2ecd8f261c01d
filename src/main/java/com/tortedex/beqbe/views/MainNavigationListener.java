/*
 * Handles bottom navigation taps. Home and search start their activities unless that screen is
 * already showing. Categories opens a bottom sheet filled from CategoryStore. Profile opens the
 * user's own profile, or shows a login notice when no login data is found. setup creates the
 * CategoriesSheet from the root view and registers this object on the navigation view.
 */
package com.tortedex.beqbe.views;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.dialogs.NoticeDialog;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Categories;

public class MainNavigationListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    private CategoriesSheet categoriesSheet;
    private AppCompatActivity activity;

    public MainNavigationListener(AppCompatActivity activity, BottomNavigationView navigation, View rootView) {
        setup(activity, navigation, rootView);
    }

    private void setup(AppCompatActivity activity, BottomNavigationView navigation, View rootView) {
        this.activity = activity;
        this.categoriesSheet = new CategoriesSheet(rootView);

        navigation.setOnNavigationItemSelectedListener(this);
    }

    private boolean isLoggedIn() {
        // Login is judged only from the private "MyApp_Settings" preferences.
        SharedPreferences sharedPref = activity.getSharedPreferences("MyApp_Settings", activity.MODE_PRIVATE);

        int userId = sharedPref.getInt("com.tortedex.beqbe.USER_ID", 0);
        String token = sharedPref.getString("auth_token", null);

        // Either a nonzero user id or a non-empty token counts as logged in; e.g. id 0 with a null
        // token counts as logged out.
        return userId != 0 || !TextUtils.isEmpty(token);
    }

    private void showCategories() {
        // The loaded Categories is passed straight to setCategories, which takes a List of
        // Category.
        Categories categories = CategoryStore.getInstance(activity).loadCategories();
        categoriesSheet.setCategories(categories);
        categoriesSheet.expand();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.navigation_home:
                // Returning early avoids stacking a second copy of the activity already on screen.
                if (activity instanceof MainCubesActivity) return false;
                Intent mainIntent = new Intent(activity, MainCubesActivity.class);
                activity.startActivity(mainIntent);
                break;
            case R.id.navigation_search:
                if (activity instanceof SearchActivity) return false;
                Intent searchIntent = new Intent(activity, SearchActivity.class);
                activity.startActivity(searchIntent);
                break;
            case R.id.navigation_categories:
                showCategories();
                break;
            case R.id.navigation_profile:
                if (isLoggedIn()) {
                    Intent profileIntent = new Intent(activity, ProfileActivityMain.class);
                    // IS_MINE marks that the profile to show belongs to the current user.
                    profileIntent.putExtra("com.tortedex.beqbe.IS_MINE", true);
                    activity.startActivity(profileIntent);
                } else {
                    NoticeDialog.newInstance(R.string.need_login_title, R.string.need_login_msg)
                            .show(activity.getSupportFragmentManager(), "log in");
                }
                break;
        }
        // Every branch ends here with false, which tells the navigation view not to mark the
        // tapped item as selected.
        return false;
    }

    public void hideCategories() {
        categoriesSheet.hide();
    }

    public boolean isCategoriesExpanded() {
        return this.categoriesSheet.isExpanded();
    }

    public void setCategorySelectListener(CubeGridSection.CategorySelectListener listener) {
        this.categoriesSheet.setCategorySelectListener(listener);
    }
}
