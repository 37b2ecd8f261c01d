/*
 * Lists the cubes of one box, taken from the launching intent, in a three-column grid beneath the
 * profile header. onCreate asks MyIntentService for the box's creations, and swipe-to-refresh
 * repeats that request. A GET_CREATIONS broadcast reply is converted into Cube items that refill
 * the list shared with the adapter, while GET_PROFILE replies rebind the header. The receiver
 * listens only between onResume and onPause.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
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

import com.tortedex.beqbe.adapters.CubeAdapter;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Box;
import com.tortedex.beqbe.model.Creation;
import com.tortedex.beqbe.model.Creations;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Cubes;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.MediaUtils;

/*
 * Profile activity. Shows the cubes of a box in a grid.
 */
public class ProfileActivity extends ProfileBaseActivity {

    /**
     * Handles GET_CREATIONS and GET_PROFILE replies while the activity is resumed.
     */
    private BroadcastReceiver cubesReceiver;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Passed to the adapter at creation; replies clear and refill this same object instead of
     * replacing it, then notify the adapter.
     */
    private Cubes cubes = new Cubes();
    private Box box;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bindProfileViews();
        initCubeMenu((ViewGroup)findViewById(R.id.app_bar).getParent());

        Bundle extras = getIntent().getExtras();
        // box is only set when the BOX extra is present; the subtitle and every creations request
        // read it.
        if (extras != null && extras.getSerializable("com.tortedex.beqbe.BOX") != null) {
            box = (Box)extras.getSerializable("com.tortedex.beqbe.BOX");
        }

        TextView subtitleTxt = findViewById(R.id.textViewSubtitle);

        SharedPreferences preferences =
            getSharedPreferences("MyApp_Settings",
                Context.MODE_PRIVATE);
        // The stored profile_id, or 0 when absent, is handed to the adapter.
        int user_id = preferences.getInt("profile_id", 0);

        if (isMine && cubes == null)
            cubes = new Cubes();

        subtitleTxt.setText(String.format(getString(R.string.colecciones_unica),
            box.name));

        Display display = getWindowManager(). getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Each cell is a third of the screen width minus dpToPx(7.5); on a 1080 px wide screen
        // that is 360 px minus the converted gap.
        int imageWidth = size.x / 3 - MediaUtils.dpToPx (5.0 * 3 / 2);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        final CubeAdapter cubeAdapter = new CubeAdapter(cubes, imageWidth, user_id);

        View shareBtn = findViewById(R.id.shareProfileBtn);
        // The share and edit profile buttons are hidden on this screen.
        shareBtn.setVisibility(View.GONE);
        View editBtn = findViewById(R.id.editProfileBtn);
        editBtn.setVisibility(View.GONE);

        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(cubeAdapter);

        swipeRefresh = findViewById(R.id.swiperefresh);
        // The spinner started here is stopped by the box's GET_CREATIONS reply or by onPause.
        if (isMine)
            swipeRefresh.setRefreshing(true);
        else
            subtitleTxt.setVisibility(View.GONE);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh re-requests the same box with the same isMine flag; the reply
                // stops the spinner.
                MyIntentService.startGetCreations(ProfileActivity.this, box.id, isMine);
            }
        });

        cubesReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dismissProgress();
                if ("com.tortedex.beqbe.services.action.GET_PROFILE".equals(intent.getAction())) {
                    boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                    if (error)
                        Toast.makeText(context, R.string.error_obtener_perfil,
                            Toast.LENGTH_SHORT).show();
                    else {
                        profile = (Profile)intent.getSerializableExtra("com.tortedex.beqbe.PROFILE");
                        if (profile != null)
                            bindProfileViews();
                    }
                } else if ("com.tortedex.beqbe.services.action.GET_CREATIONS".equals(intent.getAction())) {
                    // The spinner stops on any GET_CREATIONS reply, error or not; on error or a
                    // missing extra the grid keeps its old items.
                    swipeRefresh.setRefreshing(false);
                    boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                    if (!error) {
                        Creations boxCreations = (Creations)intent.getSerializableExtra("com.tortedex.beqbe.CREATIONS");
                        if (boxCreations != null) {
                            cubes.clear();
                            for (Creation creation : boxCreations) {
                                Cube cube = new Cube();
                                cube.id = creation.id;
                                cube.name = creation.name;
                                cube.creator_user_id = creation.creator_user_id;
                                // is_public maps to privacy_level 3, and anything else maps to 0.
                                cube.privacy_level = creation.is_public ? 3 : 0;
                                cubes.add(cube);
                            }
                            cubeAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        };

        // This initial request fills the grid once its reply arrives.
        MyIntentService.startGetCreations(this, box.id, isMine);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgress();
        // Stops the spinner so it does not keep turning while no receiver can stop it.
        swipeRefresh.setRefreshing(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cubesReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter cubesFilter = new IntentFilter(
            "com.tortedex.beqbe.services.action.GET_CREATIONS");
        cubesFilter.addAction(
            "com.tortedex.beqbe.services.action.GET_PROFILE");
        LocalBroadcastManager.getInstance(this).registerReceiver(cubesReceiver, cubesFilter);
    }
}
