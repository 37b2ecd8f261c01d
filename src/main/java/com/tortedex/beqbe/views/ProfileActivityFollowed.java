/*
 * Reuses ProfileActivityFollowers' grid, paging and broadcast handling, and swaps in the followed
 * list by overriding its hooks: subtitle, broadcast action, adapter, page request and page merge.
 * Its followeds list is the only data it keeps. The adapter reads that list directly, so changes
 * made by addPage show once the base class calls notifyDataSetChanged.
 */
package com.tortedex.beqbe.views;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.FollowedAdapter;
import com.tortedex.beqbe.controllers.FollowedStore;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Followeds;
import com.tortedex.beqbe.services.MyIntentService;

/**
 * The users a profile follows, paged like ProfileActivityFollowers; the user's own list starts
 * from FollowedStore.
 */
public class ProfileActivityFollowed extends ProfileActivityFollowers {

    /**
     * The adapter is given this same instance; the list is filled in place and never replaced.
     */
    private final Followeds followeds = new Followeds();

    @Override
    protected int getSubtitle() {
        return R.string.seguidos;
    }

    @Override
    protected String getListAction() {
        return "com.tortedex.beqbe.services.action.GET_FOLLOWED";
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter(int itemSize) {
        // createAdapter runs in the base onCreate before any page is requested. The stored entries
        // therefore show first and are cleared when page 1 arrives.
        if (isMine) {
            Followeds stored = FollowedStore.getInstance(this).getFolloweds();
            if (stored != null) followeds.addAll(stored);
        }
        return new FollowedAdapter(followeds, itemSize);
    }

    @Override
    protected void requestList(int page) {
        MyIntentService.startGetFollowed(this, profile.id, page);
    }

    @Override
    protected boolean addPage(Intent result, boolean first) {
        // A missing extra reads as null and is treated like the end of the list, which makes the
        // base class stop paging.
        Followeds received = (Followeds) result.getSerializableExtra("com.tortedex.beqbe.FOLLOWEDS");
        if (received == null) return false;
        if (first) followeds.clear();
        followeds.addAll(received);
        return true;
    }
}
