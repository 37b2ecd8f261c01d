package com.tortedex.beqbe.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.c.c_2;

import com.tortedex.beqbe.green.R;

public class FriendsFragment_ViewBinding implements Unbinder {
  private FriendsFragment target;

  public FriendsFragment_ViewBinding(FriendsFragment target, View source) {
    this.target = target;

    target.recyclerView = c_2.d(source, R.id.alertsRecyclerView, "field \'recyclerView\'", RecyclerView.class);
    target.mySwipeRefreshLayout = c_2.d(source, R.id.alertsSwipe, "field \'mySwipeRefreshLayout\'", SwipeRefreshLayout.class);
  }

  @Override
  public void a() {
    FriendsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.mySwipeRefreshLayout = null;
  }
}
