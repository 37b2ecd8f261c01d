/*
 * Fills FriendsFragment's view fields: the constructor looks up the recycler view and the swipe
 * layout by id in the inflated layout and assigns them, and unbind clears them again.
 */
package com.tortedex.beqbe.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tortedex.beqbe.green.R;

public class FriendsFragment_ViewBinding implements Unbinder {
  private FriendsFragment target;

  public FriendsFragment_ViewBinding(FriendsFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.alertsRecyclerView, "field \'recyclerView\'", RecyclerView.class);
    target.mySwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.alertsSwipe, "field \'mySwipeRefreshLayout\'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    FriendsFragment target = this.target;
    // target is nulled on the first call, so a second unbind throws instead of clearing fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.mySwipeRefreshLayout = null;
  }
}
