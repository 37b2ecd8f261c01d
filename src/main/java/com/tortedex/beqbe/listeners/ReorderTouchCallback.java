package com.tortedex.beqbe.listeners;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical drag-to-reorder. Each move is forwarded unchanged to itemMover.
 */
public class ReorderTouchCallback extends ItemTouchHelper.Callback {

    private final ItemMoveListener2 itemMover;

    public ReorderTouchCallback(ItemMoveListener2 itemMover) {
        this.itemMover = itemMover;
    }

    @Override
    public boolean r() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder viewHolder) {
        // Only vertical dragging is allowed. A swipe flag of zero disables swiping entirely.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = 0;
        return ItemTouchHelper.Callback.t(dragFlags, swipeFlags);
    }

    @Override
    public boolean y(RecyclerView rv, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        itemMover.onItemMoved(source.j(), target.j());
        return true;
    }

    @Override
    public void B(RecyclerView.ViewHolder viewHolder, int direction) { }

    @Override
    public boolean q() {
        return true;
    }
}
