/*
 * Shows the user's friends in a scrolling list backed by a cached list that onCreate loads from
 * FriendStore and MyIntentService refreshes. The same Friends object is shared with
 * FriendsAdapter2, so every change to it is followed by a notify call on the adapter. Page 1 is
 * requested on creation and on pull-to-refresh, and later pages when scrolling reaches the end.
 * Each non-empty batch handed to onFriendsLoaded is merged at the top (page 1) or at the end
 * (other pages), then saved back to the store.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tortedex.beqbe.adapters.FriendsAdapter2;
import com.tortedex.beqbe.controllers.FriendStore;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.listeners.ItemClickCallback;
import com.tortedex.beqbe.listeners.RecyclerTouchListener;
import com.tortedex.beqbe.model.Friend;
import com.tortedex.beqbe.model.Friends;
import com.tortedex.beqbe.services.MyIntentService;

public class FriendsFragment extends Fragment {

    @BindView(R.id.alertsRecyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.alertsSwipe)
    SwipeRefreshLayout mySwipeRefreshLayout;

    private FriendsAdapter2 adapter;
    private Friends friends;
    /**
     * Page number sent with the next request; after each load it is recomputed from the list size
     * rather than simply counted up.
     */
    private int currentPage = 1;
    /**
     * Acts as a latch for the scroll listener's end-of-list check, so one arrival at the bottom
     * sends at most one page request.
     */
    private boolean refreshing = true;
    /**
     * Stays false until a load leaves the list size at a multiple of 20, so paging never starts
     * before the first batch.
     */
    private boolean hasMorePages = false;
    private boolean loadingMore;

    /**
     * Appends a batch at the end and reports the new positions to the adapter. With 40 existing
     * and 1 new, start and end are both 40 and notifyItemInserted(40) is used; 20 new give
     * notifyItemRangeInserted(40, 20). Empty batches never get here because onFriendsLoaded
     * filters them out.
     */
    private void appendFriends(Friends newFriends) {
        int start = friends.size();
        int end = friends.size() + newFriends.size() - 1;
        friends.addAll(newFriends);
        if (start == end) {
            adapter.notifyItemInserted(start);
        } else {
            adapter.notifyItemRangeInserted(start, newFriends.size());
        }
    }

    /**
     * Merges a page-1 batch at the top. An empty list takes the whole batch. Otherwise each
     * incoming friend is compared by id with every existing one, and only the unmatched ones are
     * inserted at position 0 in batch order. Existing entries are left as they are.
     */
    private void prependNewFriends(Friends newFriends) {
        if (friends.size() == 0) {
            friends.addAll(newFriends);
            adapter.notifyItemRangeInserted(0, newFriends.size());
            return;
        }
        // Only friends that are not in the list yet are added
        Friends newList = new Friends();
        boolean found;
        for (Friend newFriend : newFriends) {
            found = false;
            for (Friend oldFriend : friends) {
                if (newFriend.id == oldFriend.id) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                newList.add(newFriend);
            }
        }
        friends.addAll(0, newList);
        adapter.notifyItemRangeInserted(0, newList.size());
    }
    /**
     * Returns a new instance of this fragment.
     */
    public static FriendsFragment newInstance() {
        return new FriendsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store may return null; an empty list takes its place so that the adapter and the
        // size checks always have a list.
        this.friends = FriendStore.getInstance(getContext()).getFriends();
        if (friends == null)
            friends = new Friends();

        // The adapter wraps this same list instance, which is why later mutations only need notify
        // calls.
        this.adapter = new FriendsAdapter2(friends);
        // Requested before the view exists; the batch is merged later through onFriendsLoaded.
        MyIntentService.startGetFriends(getContext(), 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.conversations_fragment, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        mySwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // With nothing cached, the spinner shows until the first batch arrives.
        if (friends.isEmpty()) {
            refreshing = true;
            mySwipeRefreshLayout.setRefreshing(true);

        }
        mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh resets to page 1, so its result goes through prependNewFriends
                // and only friends not already listed are added.
                currentPage = 1;
                refreshing = true;
                MyIntentService.startGetFriends(getContext(), currentPage);
            }
        });


        setupRecyclerView();

    }

    public void setupRecyclerView() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Upward scrolls never trigger paging.
                if (dy < 0) {
                    return;
                }

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int visibleItemCount = layoutManager.getChildCount();
                int itemCount = layoutManager.getItemCount();
                // True when the last item is within the visible range; for example, first visible
                // 15 plus 5 visible reaches 20 items. The latch is set on the first hit and
                // cleared once the bottom leaves the view.
                if (layoutManager.findFirstVisibleItemPosition() + visibleItemCount >= itemCount && !refreshing) {
                    refreshing = true;
                    if (hasMorePages && !loadingMore) {
                        // Loading more
                        loadingMore = true;
                        mySwipeRefreshLayout.setRefreshing(true);
                        currentPage++;
                        MyIntentService.startGetFriends(getContext(), currentPage);
                    }
                } else {
                    refreshing = false;
                }

            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new ItemClickCallback() {
            @Override
            public void onItemClick(int p) {
                // p is an adapter position in the shared list; the chosen Friend goes to
                // ConversationActivity under the "friend" extra.
                Friend friend = friends.get(p);
                Intent i = new Intent(getContext(), ConversationActivity.class);
                i.putExtra("friend", friend);
                startActivity(i);
            }

        }));
    }


    public void onFriendsLoaded(Friends newFriends) {
        mySwipeRefreshLayout.setRefreshing(false);
        loadingMore = false;
        // Null or empty batches only stop the spinner and clear loadingMore, leaving the paging
        // state unchanged.
        if (newFriends != null && !newFriends.isEmpty()) {

            if (currentPage == 1) {
                prependNewFriends(newFriends);

            }
            else {
                appendFriends(newFriends);

            }
            FriendStore.getInstance(getContext()).saveFriends(friends);

            // The page is derived from the list size in pages of 20. 40 friends give page 2 and
            // hasMorePages true, so the next end-of-list scroll requests page 3. 45 friends give
            // page 2 and hasMorePages false, which stops paging.
            if (friends.size() > 0) currentPage = friends.size() / 20;
            else currentPage = 1;
            hasMorePages = (friends.size() % 20 == 0);
        }
    }

}
