/*
 * Shows every category as a checkbox labelled in one language and tracks which are checked in
 * selectedCategories, seeded in the constructor from each category's selected flag. Each checkbox
 * listener writes the new state back into the category, then adds the category to
 * selectedCategories or removes it. It may instead refuse the change with a toast and flip the box
 * back. getSelectedIds turns the current selection into a list of ids on demand.
 */
package com.tortedex.beqbe.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.utils.MediaTypes;
import com.tortedex.beqbe.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class CategorySelectAdapter extends RecyclerView.Adapter<CategorySelectAdapter.CategoryViewHolder> {


    private final Context context;
    private final String language;
    private final int limit;
    /**
     * Held by reference, not copied, so the listener writes each category's selected field
     * straight into the caller's objects.
     */
    private List<Category> categories = new ArrayList<>();
    /**
     * Kept in step with the checkboxes; its size drives both limit rules in onBindViewHolder.
     */
    private List<Category> selectedCategories = new ArrayList<>();
    // array of selected ids
    private final ArrayList<Integer> selectedIds = new ArrayList<>();

    public CategorySelectAdapter(Context context, List<Category> categories, int limit ){
        // MediaTypes.contentLanguage is used as the label language when it is non-empty. Otherwise the
        // language comes from MediaUtils.
        this.language = MediaTypes.contentLanguage.isEmpty() ? MediaUtils.getSupportedLanguage(context) : MediaTypes.contentLanguage;
        this.categories = categories;
        for (Category category : categories) {
            if (category.selected) {
                selectedCategories.add(category);
            }
        }

        this.limit = limit;
        this.context = context;
    }

    /**
     * Rebuilds selectedIds from selectedCategories on each call and returns the adapter's own
     * list, so a caller holding on to it sees it rewritten by the next call.
     */
    public ArrayList<Integer> getSelectedIds() {
        selectedIds.clear();
        for (Category cat : selectedCategories) {
            selectedIds.add(cat.id);
        }
        return selectedIds;
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder{
        final CheckBox checkBox;

        CategoryViewHolder(View itemView){
            super(itemView);
            checkBox = itemView.findViewById(R.id.categoryCheck);
        }
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        final Category category = categories.get(position);
        String translation = category.translations.get(language);
        holder.checkBox.setText(translation);
        // Detaching the old listener first keeps setChecked on a recycled holder from firing the
        // previous item's listener and changing that item's selection.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(category.selected);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Looks the item up by the holder's position at click time. cat.selected is set
                // before the limit checks, and a refused change is undone by the setChecked call
                // below re-entering this listener.
                Category cat = categories.get(holder.getAdapterPosition());
                cat.selected = b;
                if (b){
                    // With any positive limit, checking a box while three are selected is refused.
                    // setChecked(false) re-enters with b false, which resets cat.selected and
                    // finds nothing to remove.
                    if (limit>0 && selectedCategories.size() == 3) {
                        Toast.makeText(context, R.string.limite_maximo_categorias, Toast.LENGTH_SHORT).show();
                        compoundButton.setChecked(false);
                    } else {
                        boolean exists = false;
                        for (Category cat2 : selectedCategories) {
                            if (cat2.equals(cat)) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            selectedCategories.add(cat);
                        }
                    }
                } else {
                    // With limit 0, unchecking the last selected category is refused.
                    // setChecked(true) re-enters with b true, restores cat.selected, and the
                    // equals scan stops a duplicate add. A negative limit meets neither rule.
                    if (limit==0 && selectedCategories.size() == 1){
                        Toast.makeText(context, R.string.limite_minimo_categorias, Toast.LENGTH_SHORT).show();
                        compoundButton.setChecked(true);
                    } else {
                        boolean exists = false;
                        for (Category cat2 : selectedCategories) {
                            if (cat2.equals(cat)) {
                                exists = true;
                                break;
                            }
                        }
                        if (exists) {
                            selectedCategories.remove(cat);
                        }
                    }
                }
            }
        });
    }

    @Override
    public CategorySelectAdapter.CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.categoria_select_item, viewGroup, false);
        return new CategorySelectAdapter.CategoryViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // One view type for all rows.
        return 0;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
