/*
 * Loads a profile's followers page by page through MyIntentService and shows them in a grid.
 * Answers come back as local broadcasts, received only while the activity is resumed. The profile
 * comes from ProfileBaseActivity; when it is not known yet, the GET_PROFILE answer supplies it and
 * starts page 1. page and lastPage drive paging: scrolling to the end asks for page + 1, a pull to
 * refresh restarts at 1, and a missing list sets lastPage. Subclasses change only the hooks
 * getSubtitle, getListAction, createAdapter, requestList and addPage.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tortedex.beqbe.adapters.FollowersAdapter;
import com.tortedex.beqbe.controllers.FollowerStore;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Followers;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.MediaUtils;

/**
 * A profile's followers in a three-column grid, paged: the next page is asked for when the last
 * row shows, until the server answers an empty page. A tap opens that user's profile. The user's
 * own list starts from FollowerStore. ProfileActivityFollowed shows the followed users the same
 * way through the list hooks below.
 */
public class ProfileActivityFollowers extends ProfileBaseActivity {

    /**
     * The adapter's backing list; addPage fills it in place, so the adapter always reads the
     * current entries.
     */
    private final Followers followers = new Followers();
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView.Adapter<?> adapter;
    private BroadcastReceiver receiver;
    /**
     * The last page asked for; 0 until the profile is known.
     */
    private int page = 0;
    /**
     * Set when an answer carries no list. It stops the scroll listener from asking again until a
     * refresh clears it.
     */
    private boolean lastPage = false;

    protected int getSubtitle() {
        return R.string.seguidores;
    }

    protected String getListAction() {
        return "com.tortedex.beqbe.services.action.GET_FOLLOWERS";
    }

    /**
     * Called once, from onCreate. For the user's own profile the list starts with the stored
     * followers, so the grid shows something while page 1 loads.
     */
    protected RecyclerView.Adapter<?> createAdapter(int itemSize) {
        if (isMine) {
            Followers stored = FollowerStore.getInstance(this).getFollowers();
            if (stored != null) followers.addAll(stored);
        }
        return new FollowersAdapter(followers, itemSize);
    }

    /**
     * Lists are asked for by the profile's cube id, which the service matches against PROFILE_ID
     * for the user's own list.
     */
    protected void requestList(int page) {
        MyIntentService.startGetFollowers(this, profile.id, page);
    }

    /**
     * Adds one page of the result, the first page replacing the list. Returns false when the
     * page is empty.
     */
    protected boolean addPage(Intent result, boolean first) {
        // Only a missing list returns false. A list with no entries is added and returns true, so
        // it does not end paging by itself.
        Followers received = (Followers) result.getSerializableExtra("com.tortedex.beqbe.FOLLOWERS");
        if (received == null) return false;
        if (first) followers.clear();
        followers.addAll(received);
        return true;
    }

    /**
     * Records the page before asking, so the answer's handler can tell page 1 from later pages.
     * The spinner it turns on also blocks further scroll requests until the answer turns it off.
     */
    private void requestPage(int page) {
        this.page = page;
        swipeRefresh.setRefreshing(true);
        requestList(page);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // profile may be null when the launch gave none; the header is then bound when the
        // GET_PROFILE broadcast arrives.
        if (profile != null)
            bindProfileViews();
        initCubeMenu((ViewGroup) findViewById(R.id.app_bar).getParent());

        ((TextView) findViewById(R.id.textViewSubtitle)).setText(getSubtitle());
        findViewById(R.id.shareProfileBtn).setVisibility(View.GONE);
        findViewById(R.id.editProfileBtn).setVisibility(View.GONE);

        // Each item is a third of the screen width less a margin converted from dp, one item per
        // column of the three below. For example, a 1080 px screen with a 15 px margin gives 345
        // px cells.
        adapter = createAdapter(cubeMenuController.screenWidth / 3 - MediaUtils.dpToPx(7.5));
        final GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 3);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Asks for the next page only when all of these hold: a first page was requested,
                // paging is not over, no request is pending, and the last item is on screen. For
                // example, with 12 items and position 11 visible, page + 1 is requested.
                if (page > 0 && !lastPage && !swipeRefresh.isRefreshing()
                        && layoutManager.findLastVisibleItemPosition() + 1 == adapter.getItemCount())
                    requestPage(page + 1);
            }
        });

        // requestPage and the scroll listener use swipeRefresh, so it must be set before the
        // requestPage(1) at the end of onCreate.
        swipeRefresh = findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reopens paging that an earlier missing list closed.
                lastPage = false;
                requestPage(1);
            }
        });

        // One receiver handles both GET_PROFILE and the list action that onResume registers; any
        // action other than GET_PROFILE is taken as a list answer.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.tortedex.beqbe.services.action.GET_PROFILE".equals(intent.getAction())) {
                    dismissProgress();
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_obtener_perfil, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Profile loaded = (Profile) intent.getSerializableExtra("com.tortedex.beqbe.PROFILE");
                    // A successful answer without a profile keeps the current one and requests
                    // nothing.
                    if (loaded == null) return;
                    profile = loaded;
                    bindProfileViews();
                    // Without a profile in the extras the list waits for this answer.
                    if (page == 0) requestPage(1);
                } else {
                    // The spinner goes off first, whatever the outcome, so scrolling may ask
                    // again.
                    swipeRefresh.setRefreshing(false);
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_obtener_perfil, Toast.LENGTH_SHORT).show();
                    } else if (addPage(intent, page == 1)) {
                        adapter.notifyDataSetChanged();
                    } else {
                        lastPage = true;
                    }
                }
            }
        };

        // Otherwise page stays 0, and the scroll listener asks for nothing until GET_PROFILE
        // arrives.
        if (profile != null)
            requestPage(1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is gone until onResume, so a pending answer could not turn the spinner off.
        // Clearing it here keeps scroll paging from staying blocked.
        swipeRefresh.setRefreshing(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered with the subclass's list action, so the followed screen never receives
        // followers answers.
        IntentFilter filter = new IntentFilter(getListAction());
        filter.addAction("com.tortedex.beqbe.services.action.GET_PROFILE");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }
}
