/*
 * Binds an Alerts list to RecyclerView rows inflated from element_alert. Each bind looks up the
 * alert by position, fills in its text and date, loads the attached cube's cropped thumbnail
 * through Glide, and sends the row's click to the listener given at construction. The list is held
 * by reference, so the owner must call the adapter's notify methods after changing it.
 */
package com.tortedex.beqbe.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Alert;
import com.tortedex.beqbe.model.Alerts;

/**
 * One row per alert: its cube's thumbnail, its text (bold while unread) and its date. A tap
 * reports the alert.
 */
public class AlertsAdapter extends RecyclerView.Adapter<AlertsAdapter.AlertViewHolder> {

    /**
     * Receives the Alert bound to the tapped row; it is called from the row's click handler on the
     * UI thread.
     */
    public interface OnAlertClickListener {
        void onAlertClick(Alert alert);
    }

    private final Alerts alerts;
    private final OnAlertClickListener listener;
    /**
     * Shared by every row. It turns off the disk cache, and the default picture shows both while
     * loading and when the load fails.
     */
    private final RequestOptions imageOptions = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .placeholder(R.drawable.default_picture)
            .error(R.drawable.default_picture);

    public AlertsAdapter(Alerts alerts, OnAlertClickListener listener) {
        this.alerts = alerts;
        this.listener = listener;
    }

    @Override
    public AlertViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.element_alert, parent, false);
        return new AlertViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AlertViewHolder holder, int position) {
        Alert alert = alerts.get(position);
        holder.text.setText(alert.text);
        holder.text.setTypeface(null, alert.unread ? Typeface.BOLD : Typeface.NORMAL);
        holder.date.setText(alert.dateParsed);
        if (alert.attached_qube != null && alert.attached_qube.thumbnail != null) {
            Glide.with(holder.image.getContext())
                    .load(alert.attached_qube.thumbnail.getThumbUrlCrop())
                    .apply(imageOptions)
                    .into(holder.image);
        } else {
            // Cancels any earlier load on this recycled view first, so a late thumbnail from a
            // previous alert cannot overwrite the default picture.
            Glide.with(holder.image.getContext()).clear(holder.image);
            holder.image.setImageResource(R.drawable.default_picture);
        }
        // A new listener is set on every bind so that it captures this position's alert, because
        // the holder is reused for other rows.
        holder.itemView.setOnClickListener(v -> listener.onAlertClick(alert));
    }

    @Override
    public int getItemCount() {
        return alerts.size();
    }

    static class AlertViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextView text;
        private final TextView date;

        AlertViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.alert_image);
            text = itemView.findViewById(R.id.alert_text);
            date = itemView.findViewById(R.id.alert_date);
        }
    }
}
