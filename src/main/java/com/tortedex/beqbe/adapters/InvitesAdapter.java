/*
 * Lists contacts that can be invited, shown by email address, and picks the selected or the plain
 * contact layout from each entry's selected flag. The list is held by reference, so changes to it,
 * or to a selected flag, show only after the caller notifies the adapter.
 */
package com.tortedex.beqbe.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.EmailsResponse;

import java.util.List;

public class InvitesAdapter extends RecyclerView.Adapter<InvitesAdapter.InviteViewHolder> {
    private final List<EmailsResponse.CanInvite> invites;

    public InvitesAdapter(List<EmailsResponse.CanInvite> invites) {
        // Not copied and not null-checked, so a null list fails at the first getItemCount.
        this.invites = invites;
    }

    @Override
    public void onBindViewHolder(InviteViewHolder holder, int position) {
        EmailsResponse.CanInvite invite = invites.get(position);
        holder.emailView.setText(invite.email);
    }

    @Override
    public InviteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // viewType comes from getItemViewType: 1 for a selected entry and 0 otherwise. Both
        // layouts must contain contactEmail, because the holder looks it up in either one.
        if (viewType == 1)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invite_contacts_selected_item, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invite_contacts_item, parent, false);

        return new InviteViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return invites.size();
    }

    @Override
    public int getItemViewType(int position) {
        return invites.get(position).selected ? 1 : 0;
    }

    public class InviteViewHolder extends RecyclerView.ViewHolder {
        final TextView emailView;

        public InviteViewHolder(View itemView) {
            super(itemView);
            emailView = itemView.findViewById(R.id.contactEmail);
        }
    }
}
