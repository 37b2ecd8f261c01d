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

import com.tortedex.beqbe.adapters.FriendsAdapter;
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

    private FriendsAdapter adapter;
    private Friends friends;
    private int currentPage = 1;
    private boolean refreshing = true;
    private boolean hasMorePages = false;
    private boolean loadingMore;

    private void appendFriends(Friends newFriends) {
        int start = friends.size();
        int end = friends.size() + newFriends.size() - 1;
        friends.addAll(newFriends);
        if (start == end) {
            adapter.l(start);
        } else {
            adapter.o(start, newFriends.size());
        }
    }

    private void prependNewFriends(Friends newFriends) {
        if (friends.size() == 0) {
            friends.addAll(newFriends);
            adapter.o(0, newFriends.size());
            return;
        }
        int start = friends.size();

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
        adapter.o(start, newList.size());
    }
    /**
     * Returns a new instance of this fragment.
     */
    public static FriendsFragment newInstance() {
        return new FriendsFragment();
    }

    @Override
    public void B0(Context context) {
        super.B0(context);
    }

    @Override
    public void E0(Bundle savedInstanceState) {
        super.E0(savedInstanceState);
        this.friends = FriendStore.getInstance(O()).getFriends();
        if (friends == null)
            friends = new Friends();

        this.adapter = new FriendsAdapter(friends);
        MyIntentService.startGetFriends(O(), 1);
    }

    @Override
    public View I0(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.conversations_fragment, container, false);
        ButterKnife.b(this, rootView);
        return rootView;
    }


    @Override
    public void M0() {
        super.M0();
    }

    @Override
    public void U0() {
        super.U0();
        mySwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void d1(View view, Bundle savedInstanceState) {
        if (friends.isEmpty()) {
            refreshing = true;
            mySwipeRefreshLayout.setRefreshing(true);

        }
        mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.j() {
            @Override
            public void a() {
                currentPage = 1;
                refreshing = true;
                MyIntentService.startGetFriends(O(), currentPage);
            }
        });


        setupRecyclerView();

    }

    public void setupRecyclerView() {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(O());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.t() {
            @Override
            public void b(RecyclerView recyclerView, int dx, int dy) {
                super.b(recyclerView, dx, dy);

                if (dy < 0) {
                    return;
                }

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItemPosition = layoutManager.N();
                int itemCount = layoutManager.c0();
                if (layoutManager.g2() + firstVisibleItemPosition >= itemCount && !refreshing) {
                    refreshing = true;
                    if (hasMorePages && !loadingMore) {
                        // Loading more
                        loadingMore = true;
                        mySwipeRefreshLayout.setRefreshing(true);
                        currentPage++;
                        MyIntentService.startGetFriends(O(), currentPage);
                    }
                } else {
                    refreshing = false;
                }

            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(O(), recyclerView, new ItemClickCallback() {
            @Override
            public void onItemClick(int p) {
                Friend friend = friends.get(p);
                Intent i = new Intent(O(), ConversationActivity.class);
                i.putExtra("friend", friend);
                T1(i);
            }

        }));
    }


    public void onFriendsLoaded(Friends newFriends) {
        mySwipeRefreshLayout.setRefreshing(false);
        if (newFriends != null && !newFriends.isEmpty()) {

            if (currentPage == 1) {
                prependNewFriends(newFriends);

            }
            else {
                appendFriends(newFriends);

            }
            FriendStore.getInstance(O()).saveFriends(friends);

            if (friends.size() > 0) currentPage = friends.size() / 20;
            else currentPage = 1;
            hasMorePages = (friends.size() % 20 == 0);
        }
    }

}
