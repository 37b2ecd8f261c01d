/*
 * Lists the given years as text rows, one per array entry, in array order, and getYear turns a
 * position back into its year.
 */
package com.tortedex.beqbe.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.green.R;

public class YearsAdapter extends RecyclerView.Adapter<YearsAdapter.YearViewHolder> {
    private int[] years;

    public YearsAdapter(int[] years) {
        // The array is kept by reference, so a changed entry shows only after the caller notifies
        // the adapter.
        this.years = years;
    }

    public int getYear(int position) {
        return years[position];
    }

    @Override
    public void onBindViewHolder(YearViewHolder holder, int position) {
        int year = this.years[position];
        // String.valueOf turns the year into text, for example 1998 becomes "1998". Passing the
        // int straight to setText would make it look up a string resource id instead.
        holder.yearView.setText(String.valueOf(year));
    }

    @Override
    public YearViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_year, parent, false);
        return new YearViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.years.length;
    }

    class YearViewHolder extends RecyclerView.ViewHolder {
        private final TextView yearView;

        YearViewHolder(View itemView) {
            super(itemView);
            yearView = itemView.findViewById(R.id.year);
        }
    }
}
