/*
 * Backs a TV category list. submit replaces the rows, and one selected position is drawn by
 * marking its row both selected and activated. A tap, or releasing center/Enter on a row, selects
 * that row and passes its CategoryModel to OnCategoryClick. Stable ids derive from the category
 * id, and setSelectedByCategoryId finds a row by that id after a new submit.
 */
package com.evralio.play.tv;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;
import com.evralio.play.models.CategoryModel;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.VH> {
    public interface OnCategoryClick { void onClick(CategoryModel category); }
    static class VH extends RecyclerView.ViewHolder {
        TextView title;
        VH(View v){ super(v); title = v.findViewById(R.id.txt_category); }
    }
    private final List<CategoryModel> items = new ArrayList<>();
    private final OnCategoryClick cb;
    private int selectedPos = RecyclerView.NO_POSITION;
    public CategoryAdapter(OnCategoryClick cb){ this.cb = cb; setHasStableIds(true); }
    /**
     * A numeric category id becomes the item id itself, so " 42 " trims to "42" and gives 42. A
     * non-numeric id such as "news" falls back to stableHash64. A null model, a null or blank id,
     * or an index out of range gives NO_ID.
     */
    @Override public long getItemId(int position){
        if (position < 0 || position >= items.size()) return RecyclerView.NO_ID;
        CategoryModel m = items.get(position);
        String id = (m != null) ? safe(m.getCategoryId()) : "";
        if (id.length() == 0) return RecyclerView.NO_ID;
        try { return Long.parseLong(id); } catch (Throwable ignored) { return stableHash64(id); }
    }
    public void submit(List<CategoryModel> data){
        items.clear();
        if (data != null) items.addAll(data);
        notifyDataSetChanged();
        // Clears a selection that now points past the end, for example position 5 after only three
        // rows arrive. An in-range selection stays on its index, even if another category now sits
        // there.
        if (selectedPos != RecyclerView.NO_POSITION && selectedPos >= items.size()) selectedPos = RecyclerView.NO_POSITION;
    }
    public void setSelectedByCategoryId(String categoryId){
        // Item ids are trimmed but the wanted id is not, so " 7" matches nothing. A null argument
        // becomes "" and matches the first row with a null or blank id. When nothing matches, the
        // selection is cleared.
        String want = (categoryId != null) ? categoryId : "";
        int found = RecyclerView.NO_POSITION;
        for (int i = 0; i < items.size(); i++){
            CategoryModel m = items.get(i);
            if (m == null) continue;
            String id = safe(m.getCategoryId());
            if (want.equals(id)){ found = i; break; }
        }
        setSelectedPosition(found);
    }
    public void setSelectedPosition(int pos){
        int prev = selectedPos;
        selectedPos = pos;
        // Rebinds only the old and new rows, so the highlight moves without a full refresh.
        if (prev != RecyclerView.NO_POSITION) notifyItemChanged(prev);
        if (selectedPos != RecyclerView.NO_POSITION) notifyItemChanged(selectedPos);
    }
    public int getSelectedPosition(){ return selectedPos; }
    @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt){
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_tv, parent, false);
        v.setFocusable(true); v.setFocusableInTouchMode(true);
        return new VH(v);
    }
    @Override public void onBindViewHolder(@NonNull VH h, int pos){
        CategoryModel m = items.get(pos);
        h.title.setText(m != null ? safe(m.getCategoryName()) : "");
        boolean isSelected = (pos == selectedPos);
        h.itemView.setSelected(isSelected);
        h.itemView.setActivated(isSelected);
        h.itemView.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                // Reads the live position at click time, since the bound pos can be stale; the
                // model reported is the one captured at bind.
                int p = h.getAdapterPosition();
                if (p == RecyclerView.NO_POSITION) return;
                setSelectedPosition(p);
                if (cb != null) cb.onClick(m);
            }
        });
        h.itemView.setOnKeyListener(new View.OnKeyListener(){
            @Override public boolean onKey(View v, int k, KeyEvent e){
                boolean isCenter = (k == KeyEvent.KEYCODE_DPAD_CENTER) || (k == KeyEvent.KEYCODE_ENTER) || (k == KeyEvent.KEYCODE_NUMPAD_ENTER);
                if (!isCenter) return false;
                // Acts only on release. The press and its repeats also return true, so the key
                // never falls through to the view's default click.
                if (e.getAction() == KeyEvent.ACTION_UP){
                    int p = h.getAdapterPosition();
                    if (p == RecyclerView.NO_POSITION) return true;
                    setSelectedPosition(p);
                    if (cb != null) cb.onClick(m);
                    return true;
                }
                return true;
            }
        });
    }
    @Override public int getItemCount(){ return items.size(); }
    private String safe(String s){ return (s == null) ? "" : s.trim(); }
    private long stableHash64(String s){ long h = 1125899906842597L; for (int i = 0; i < s.length(); i++) h = 31 * h + s.charAt(i); return h; }
}
