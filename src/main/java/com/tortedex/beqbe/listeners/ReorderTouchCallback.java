/*
 * Lets ItemTouchHelper reorder RecyclerView rows by long-press dragging them up or down, and
 * passes the source and target adapter positions of each step to a ReorderListener. Swiping is
 * reported as enabled, but the movement flags give no swipe directions and onSwiped does nothing.
 */
package com.tortedex.beqbe.listeners;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ReorderTouchCallback extends ItemTouchHelper.Callback {

    private final ReorderListener itemMover;

    public ReorderTouchCallback(ReorderListener itemMover) {
        this.itemMover = itemMover;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = 0;
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        itemMover.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move happened, so the listener is expected to
        // have moved the item in its adapter, and dragging then continues from the target
        // position.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) { }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }
}
