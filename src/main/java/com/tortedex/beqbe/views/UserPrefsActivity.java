/*
 * Category picker whose result is the ids of ticked categories. It loads categories from
 * CategoryStore, ticks those whose ids are in the user_prefs extra and shows them in a list. When
 * no categories are stored locally, it fetches them through MyIntentService behind a progress
 * dialog and fills the list from the GET_CATEGORIES broadcast. Saving reads the selected flags
 * from the categories field and returns the ids as cube_cats with RESULT_OK; discarding finishes
 * without setting a result.
 */
package com.tortedex.beqbe.views;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.CategorySelectAdapter;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.services.MyIntentService;

import java.util.ArrayList;

public class UserPrefsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * List whose selected flags are read on save. After a fetch it is the list shown in the
     * adapter.
     */
    private Categories categories = new Categories();
    private CategorySelectAdapter adapter;
    private ProgressDialog progressDialog;
    private BroadcastReceiver receiver;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.saveCube:
                // The launch intent is reused as the result, so its extras, such as user_prefs, go
                // back along with cube_cats.
                final Intent intent = getIntent();
                final ArrayList<Integer> selectedCategories = new ArrayList<>();
                for (Category category : categories) {
                    if (category.selected) {
                        selectedCategories.add(category.id);
                    }
                }
                // E.g. categories with ids 3, 5 and 8, where 3 and 8 are ticked, give [3, 8]; none
                // ticked gives an empty list.
                intent.putIntegerArrayListExtra("cube_cats", selectedCategories);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.discardCube:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_prefs);
        findViewById(R.id.discardCube).setOnClickListener(this);
        findViewById(R.id.saveCube).setOnClickListener(this);

        final RecyclerView recyclerView = findViewById(R.id.recycler_view);

        final CategoryStore categoryStore = CategoryStore.getInstance(this);
        categories = categoryStore.loadCategories();

        final Bundle bundle = getIntent().getExtras();
        final Categories userPrefsCategories = new Categories();
        // Each stored category is marked selected when its id is among prefIds. All of them,
        // ticked or not, are added to the shown list, so it holds the same objects that onClick
        // later reads.
        if (bundle.containsKey("user_prefs")) {
            final ArrayList<Integer> prefIds = bundle.getIntegerArrayList("user_prefs");
            if (prefIds != null) {
                for (Category cat : categories) {
                    for (int prefId : prefIds) {
                        if (cat.id == prefId) {
                            cat.selected = true;
                            break;
                        }
                    }
                    userPrefsCategories.add(cat);
                }
            }
        }
        // Without a user_prefs list, all stored categories are shown with their stored selected
        // flags. With none stored, a fetch is started and the list stays empty until the broadcast
        // arrives.
        if (userPrefsCategories.isEmpty()) {
            if (categories != null && !categories.isEmpty()) {
                userPrefsCategories.addAll(categories);
            } else {
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
                MyIntentService.startGetCategories(this);
            }
        }
        adapter = new CategorySelectAdapter(this, userPrefsCategories, 0);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.tortedex.beqbe.services.action.GET_CATEGORIES".equals(action)) {
                    // The dialog exists only when onCreate started a fetch.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_categorias, Toast.LENGTH_SHORT).show();
                    } else {
                        final ArrayList<Category> loadedCategories = (Categories) intent.getSerializableExtra("categs");
                        // A null or empty result leaves the shown list unchanged.
                        if (loadedCategories != null && !loadedCategories.isEmpty()) {
                            userPrefsCategories.clear();
                            userPrefsCategories.addAll(loadedCategories);
                            // Saving reads the ticks from the list now shown.
                            categories = userPrefsCategories;
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Responses sent while this screen is paused are not received.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter responseFilter = new IntentFilter("com.tortedex.beqbe.services.action.GET_CATEGORIES");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, responseFilter);
    }
}
