/*
 * Binds ConversationsFragment's list and its swipe-refresh layout by id from the inflated view;
 * unbind sets both fields back to null, and a second unbind throws IllegalStateException.
 */
package com.tortedex.beqbe.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.tortedex.beqbe.green.R;

public class ConversationsFragment_ViewBinding implements Unbinder {
  private ConversationsFragment target;

  public ConversationsFragment_ViewBinding(ConversationsFragment target, View source) {
    this.target = target;

    // Each lookup fails at bind time if the view is absent or of another type.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.alertsRecyclerView, "field 'recyclerView'", RecyclerView.class);
    target.mySwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.alertsSwipe, "field 'mySwipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    ConversationsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first is what lets a repeated unbind be detected.
    this.target = null;

    target.recyclerView = null;
    target.mySwipeRefreshLayout = null;
  }
}
