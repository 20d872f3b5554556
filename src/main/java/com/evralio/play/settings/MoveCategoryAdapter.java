/*
 * RecyclerView adapter for the move-category screen, with the same expand and collapse behaviour
 * as the hide adapter. Each category row has up and down buttons, and both a click and a D-pad
 * center or Enter key press call moveItem. moveItem rewrites the saved order through
 * CategoryPrefsHelper.moveCategory, then swaps the two affected rows in allItems so the list
 * matches without rereading preferences.
 */
package com.evralio.play.settings;

import android.content.Context;
import android.view.KeyEvent;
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

public class MoveCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VT_HEADER = 0;
    private static final int VT_ITEM = 1;

    private final Context ctx;
    /**
     * Held by reference and mutated in place by reorderInAllItems, so the caller's list changes
     * too.
     */
    private final List<CategorySettingItem> allItems;
    private final List<CategorySettingItem> visibleItems = new ArrayList<>();
    private final Set<String> expandedTypes = new HashSet<>();

    public MoveCategoryAdapter(Context context, List<CategorySettingItem> allItems) {
        this.ctx = context.getApplicationContext();
        this.allItems = allItems;
        rebuildVisible();
    }

    private void rebuildVisible() {
        visibleItems.clear();
        visibleItems.addAll(CategorySettingsListBuilder.filterExpanded(allItems, expandedTypes));
    }

    @Override
    public int getItemViewType(int position) {
        return visibleItems.get(position).isHeader() ? VT_HEADER : VT_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        if (vt == VT_HEADER) {
            return new HeaderVH(inf.inflate(R.layout.item_settings_section_header, parent, false));
        }
        return new ItemVH(inf.inflate(R.layout.item_category_move, parent, false));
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
            // The actions capture the holder, not a position, so the current adapter position is
            // looked up at click time.
            View.OnClickListener upAction = v -> moveItem(ih, true);
            View.OnClickListener downAction = v -> moveItem(ih, false);
            ih.btnUp.setOnClickListener(upAction);
            ih.btnDown.setOnClickListener(downAction);
            // The same actions are attached as key listeners, so a D-pad center or Enter press on
            // a button moves the row.
            ih.btnUp.setOnKeyListener(dpadActivate(upAction));
            ih.btnDown.setOnKeyListener(dpadActivate(downAction));
        }
    }

    private View.OnKeyListener dpadActivate(View.OnClickListener action) {
        return (v, keyCode, event) -> {
            // Only key-down events act; key-up and every other key return false, so default
            // handling such as focus navigation continues.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                action.onClick(v);
                return true;
            }
            return false;
        };
    }

    private void moveItem(ItemVH vh, boolean moveUp) {
        // getAdapterPosition can return NO_POSITION (-1) while the adapter is updating, which the
        // range check rejects.
        int position = vh.getAdapterPosition();
        if (position < 0 || position >= visibleItems.size()) {
            return;
        }
        CategorySettingItem item = visibleItems.get(position);
        if (item.isHeader()) {
            return;
        }

        // This repeats the checks inside moveCategory to learn the neighbour's id before the
        // write. Example: order [1,2,3], moving 3 up gives idx 2, swap 1 and swappedId 2; the
        // saved order becomes [1,3,2] and rows 2 and 3 trade places.
        List<String> order = CategoryPrefsHelper.getOrderIds(ctx, item.type);
        int idx = order.indexOf(item.categoryId);
        // A category missing from the saved order, such as one added after the order was seeded,
        // cannot be moved.
        if (idx < 0) {
            return;
        }
        int swap = moveUp ? idx - 1 : idx + 1;
        if (swap < 0 || swap >= order.size()) {
            return;
        }

        String swappedId = order.get(swap);
        CategoryPrefsHelper.moveCategory(ctx, item.type, item.categoryId, moveUp);

        // Swapping two rows matches the stored change because moveCategory moves an id by exactly
        // one slot, which exchanges it with its neighbour.
        reorderInAllItems(item.type, item.categoryId, swappedId);
        rebuildVisible();
        notifyDataSetChanged();
    }

    /**
     * Finds both rows by id within the given type, skipping headers, and exchanges them; if either
     * id is not found nothing changes, and with repeated ids the last match wins.
     */
    private void reorderInAllItems(String type, String movedId, String swappedId) {
        int fromIdx = -1;
        int toIdx = -1;
        for (int i = 0; i < allItems.size(); i++) {
            CategorySettingItem it = allItems.get(i);
            // type must be non-null because equals is called on it.
            if (it.isHeader() || !type.equals(it.type)) {
                continue;
            }
            if (movedId.equals(it.categoryId)) {
                fromIdx = i;
            }
            if (swappedId.equals(it.categoryId)) {
                toIdx = i;
            }
        }
        if (fromIdx < 0 || toIdx < 0) {
            return;
        }
        // The rows are exchanged by index, so this works even when other rows lie between them.
        CategorySettingItem tmp = allItems.get(fromIdx);
        allItems.set(fromIdx, allItems.get(toIdx));
        allItems.set(toIdx, tmp);
    }

    @Override
    public int getItemCount() {
        // Counts only rows that survive filtering, as in the hide adapter.
        return visibleItems.size();
    }

    static class HeaderVH extends RecyclerView.ViewHolder {
        final TextView title, count, arrow;

        HeaderVH(@NonNull View v) {
            super(v);
            title = v.findViewById(R.id.txt_section_type);
            count = v.findViewById(R.id.txt_section_count);
            arrow = v.findViewById(R.id.txt_section_arrow);
        }
    }

    static class ItemVH extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView btnUp;
        final TextView btnDown;

        ItemVH(@NonNull View v) {
            super(v);
            name = v.findViewById(R.id.txt_category);
            btnUp = v.findViewById(R.id.btn_move_up);
            btnDown = v.findViewById(R.id.btn_move_down);
        }
    }
}
