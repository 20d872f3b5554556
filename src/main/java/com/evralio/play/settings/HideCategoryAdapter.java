/*
 * RecyclerView adapter for the hide-category screen. It keeps the full item list plus a visible
 * subset, which filterExpanded recomputes whenever the set of expanded types changes. Header rows
 * toggle expansion and refresh the whole list. Category rows flip the hidden flag in preferences
 * and repaint only their own state label. The hidden state is read from preferences on every bind
 * rather than cached.
 */
package com.evralio.play.settings;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HideCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VT_HEADER = 0;
    private static final int VT_ITEM = 1;

    private final Context ctx;
    /**
     * Held by reference, not copied; this adapter only reads it.
     */
    private final List<CategorySettingItem> allItems;
    private final List<CategorySettingItem> visibleItems = new ArrayList<>();
    /**
     * Types whose sections are open; it starts empty, so every section starts collapsed.
     */
    private final Set<String> expandedTypes = new HashSet<>();

    public HideCategoryAdapter(Context context, List<CategorySettingItem> allItems) {
        // Only the application context is kept, and it is used solely for preference reads and
        // writes.
        this.ctx = context.getApplicationContext();
        this.allItems = allItems;
        // visibleItems must be filled here, before the RecyclerView first asks for the item count.
        rebuildVisible();
    }

    private void rebuildVisible() {
        visibleItems.clear();
        visibleItems.addAll(CategorySettingsListBuilder.filterExpanded(allItems, expandedTypes));
    }

    @Override
    public int getItemViewType(int position) {
        // View types follow visibleItems, so positions always refer to the filtered list.
        return visibleItems.get(position).isHeader() ? VT_HEADER : VT_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        if (vt == VT_HEADER) {
            return new HeaderVH(inf.inflate(R.layout.item_settings_section_header, parent, false));
        }
        return new ItemVH(inf.inflate(R.layout.item_category_toggle, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CategorySettingItem item = visibleItems.get(position);
        if (holder instanceof HeaderVH) {
            HeaderVH h = (HeaderVH) holder;
            h.title.setText(item.categoryName);
            h.count.setText(item.childCount + " categorias");
            boolean open = expandedTypes.contains(item.type);
            h.arrow.setText(open ? "▼" : "▶");
            // The listener captures the item of this bind, and a later bind replaces it. A full
            // rebuild and notifyDataSetChanged are used because expanding or collapsing can add or
            // remove many rows at once.
            h.itemView.setOnClickListener(v -> {
                if (expandedTypes.contains(item.type)) {
                    expandedTypes.remove(item.type);
                } else {
                    expandedTypes.add(item.type);
                }
                rebuildVisible();
                notifyDataSetChanged();
            });
        } else {
            ItemVH ih = (ItemVH) holder;
            ih.name.setText(item.categoryName);
            bindVisibility(ih, item);

            ih.itemView.setOnClickListener(v -> {
                // The current stored state is read at click time instead of the bound value, so
                // the toggle stays correct if the flag changed since binding.
                boolean now = CategoryPrefsHelper.isHidden(ctx, item.type, item.categoryId);
                CategoryPrefsHelper.setHidden(ctx, item.type, item.categoryId, !now);
                // Only this row's label is repainted; no notify call is needed because the row set
                // does not change.
                bindVisibility(ih, item);
            });
        }
    }

    /**
     * Shows green "Visível" or red "Oculto" from the stored flag.
     */
    private void bindVisibility(ItemVH h, CategorySettingItem item) {
        boolean hidden = CategoryPrefsHelper.isHidden(ctx, item.type, item.categoryId);
        if (!hidden) {
            h.state.setText("Visível");
            h.state.setTextColor(Color.parseColor("#4CAF50"));
        } else {
            h.state.setText("Oculto");
            h.state.setTextColor(Color.parseColor("#F44336"));
        }
    }

    @Override
    public int getItemCount() {
        // Counts only rows that survive filtering.
        return visibleItems.size();
    }

    static class HeaderVH extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder and reused across binds.
         */
        final TextView title, count, arrow;

        HeaderVH(@NonNull View v) {
            super(v);
            title = v.findViewById(R.id.txt_section_type);
            count = v.findViewById(R.id.txt_section_count);
            arrow = v.findViewById(R.id.txt_section_arrow);
        }
    }

    static class ItemVH extends RecyclerView.ViewHolder {
        final TextView name, state;

        ItemVH(@NonNull View v) {
            super(v);
            name = v.findViewById(R.id.txt_category);
            state = v.findViewById(R.id.txt_toggle_state);
        }
    }
}
