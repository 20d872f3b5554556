/*
 * Backs a TV live-channel list in which each row shows a stream's name, logo and favorite marker,
 * and one selected row is tracked by position. A tap, or a short press and release of
 * center/Enter, selects the row and reports its LiveStream to OnChannelClick. A touch long press,
 * or a center key held past the system long-press timeout, instead toggles the stream's favorite
 * in PreferenceHelper and rebinds the row. Gaining focus reports the stream to the optional
 * OnChannelFocus listener. Each holder keeps its own long-press timer and a flag that swallows the
 * click that follows a long press.
 */
package com.evralio.play.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.models.LiveStream;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.VH> {
    public interface OnChannelClick { void onClick(LiveStream ch); }
    public interface OnChannelFocus { void onFocus(LiveStream ch); }
    /**
     * Declared as an inner class, not static, so holders can call the adapter's
     * setSelectedPosition, notifyItemChanged and click callback.
     */
    class VH extends RecyclerView.ViewHolder {
        ImageView logo, fav; TextView title;
        PreferenceHelper prefs;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private Runnable longPressRunnable;
        /**
         * Set once a long press has toggled the favorite. The next key release or click checks it
         * and is swallowed instead of selecting the channel.
         */
        boolean blockNextClick = false;
        VH(View v){ super(v); logo = v.findViewById(R.id.img_channel_logo); title = v.findViewById(R.id.txt_channel); fav = v.findViewById(R.id.imageView30); Context ctx = v.getContext(); prefs = new PreferenceHelper(ctx); }
        /**
         * Makes the row unclickable for 250 ms after a long-press toggle, so the release that ends
         * the press isn't taken as a click.
         */
        void temporarilyDisableClick(){ try{ itemView.setPressed(false); itemView.setClickable(false); handler.postDelayed(new Runnable(){ @Override public void run(){ try{ itemView.setClickable(true); } catch (Throwable ignored){} } }, 250); } catch (Throwable ignored){} }
        /**
         * Cancels a pending long-press toggle and resets the flag. It is called on recycle, so a
         * timer started for one stream cannot fire against a reused holder.
         */
        void clearLongPress(){ try{ if (longPressRunnable != null) handler.removeCallbacks(longPressRunnable); } catch (Throwable ignored){} longPressRunnable = null; blockNextClick = false; }
        /**
         * Each first ACTION_DOWN restarts the long-press timer and clears the block flag; the
         * repeats a held key sends are consumed and change nothing. Holding past
         * the system long-press timeout toggles the favorite. Releasing earlier cancels the timer
         * and acts as a click.
         */
        void bindKeyHandler(LiveStream m){ itemView.setOnKeyListener(new View.OnKeyListener(){ @Override public boolean onKey(View v, int k, KeyEvent e){ boolean isCenter = (k == KeyEvent.KEYCODE_DPAD_CENTER) || (k == KeyEvent.KEYCODE_ENTER) || (k == KeyEvent.KEYCODE_NUMPAD_ENTER); if (!isCenter) return false; if (e.getAction() == KeyEvent.ACTION_DOWN){ if (e.getRepeatCount() > 0) return true; blockNextClick = false; if (longPressRunnable != null) handler.removeCallbacks(longPressRunnable); final int streamId = (m != null) ? m.getStreamId() : 0; longPressRunnable = new Runnable(){ @Override public void run(){ if (prefs == null || streamId <= 0) return; blockNextClick = true; temporarilyDisableClick(); if (prefs.isFavoriteLive(streamId)) prefs.removeFavoriteLive(streamId); else prefs.addFavoriteLive(streamId); int p = getAdapterPosition(); if (p != RecyclerView.NO_POSITION) notifyItemChanged(p); } }; handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout()); return true; } if (e.getAction() == KeyEvent.ACTION_UP){ if (longPressRunnable != null) handler.removeCallbacks(longPressRunnable); if (blockNextClick){ longPressRunnable = null; return true; } int p = getAdapterPosition(); if (p != RecyclerView.NO_POSITION) setSelectedPosition(p); if (cb != null) cb.onClick(m); longPressRunnable = null; return true; } return false; } }); } }
    private final List<LiveStream> items = new ArrayList<>();
    private final OnChannelClick cb;
    private OnChannelFocus focusCb;
    private int selectedPos = RecyclerView.NO_POSITION;
    public ChannelAdapter(OnChannelClick cb){ this.cb = cb; setHasStableIds(true); }
    /**
     * The stream id serves as the stable id, so rows need distinct ids for RecyclerView to tell
     * them apart. A null row or an index out of range gives NO_ID.
     */
    @Override public long getItemId(int position){ if (position < 0 || position >= items.size()) return RecyclerView.NO_ID; LiveStream s = items.get(position); if (s == null) return RecyclerView.NO_ID; try { return s.getStreamId(); } catch (Throwable t) { String n = safe(s.getName()); return stableHash64(n); } }
    public void setOnChannelFocusListener(OnChannelFocus cb){ this.focusCb = cb; }
    /**
     * Replaces all rows. A selection past the new end is cleared, while one still in range stays
     * on that index.
     */
    public void submit(List<LiveStream> data){ items.clear(); if (data != null) items.addAll(data); notifyDataSetChanged(); if (selectedPos != RecyclerView.NO_POSITION && selectedPos >= items.size()) selectedPos = RecyclerView.NO_POSITION; }
    /**
     * Matches on the decimal text of the int id, so "105" finds stream 105, but " 105" or "0105"
     * finds nothing. When nothing matches, the selection is cleared.
     */
    public void setSelectedByStreamId(String streamId){ String want = (streamId != null) ? streamId : ""; int found = RecyclerView.NO_POSITION; for (int i = 0; i < items.size(); i++){ LiveStream s = items.get(i); if (s == null) continue; String sid = String.valueOf(s.getStreamId()); if (want.equals(sid)){ found = i; break; } } setSelectedPosition(found); }
    public void setSelectedPosition(int pos){ int prev = selectedPos; selectedPos = pos; if (prev != RecyclerView.NO_POSITION) notifyItemChanged(prev); if (selectedPos != RecyclerView.NO_POSITION) notifyItemChanged(selectedPos); }
    public int getSelectedPosition(){ return selectedPos; }
    /**
     * Rows are made focusable, in touch mode too, so D-pad navigation can land on them.
     */
    @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int vt){ View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel_tv, parent, false); v.setFocusable(true); v.setFocusableInTouchMode(true); return new VH(v); }
    /**
     * Icons load through Picasso, with the default drawable as placeholder and on error. For an
     * empty icon, any pending request on the recycled ImageView is cancelled first, so an old load
     * cannot overwrite the default. The marker is fully opaque when the stream is a favorite and
     * at 0.35 otherwise, and a stream id of 0 or below never toggles. Listeners capture this
     * bind's model and id but read the live position when they fire.
     */
    @Override public void onBindViewHolder(@NonNull VH h, int pos){ final LiveStream m = items.get(pos); h.title.setText(m != null ? safe(m.getName()) : ""); boolean isSelected = (pos == selectedPos); h.itemView.setSelected(isSelected); h.itemView.setActivated(isSelected); String icon = (m != null) ? safe(m.getStreamIcon()) : ""; if (!TextUtils.isEmpty(icon)){ try { Picasso.get().load(icon).placeholder(R.drawable.default_channel_svg).error(R.drawable.default_channel_svg).into(h.logo); } catch (Throwable t) { h.logo.setImageResource(R.drawable.default_channel_svg); } } else { Picasso.get().cancelRequest(h.logo); h.logo.setImageResource(R.drawable.default_channel_svg); } final int streamId = (m != null) ? m.getStreamId() : 0; final PreferenceHelper prefs = h.prefs; boolean isFav = (prefs != null && streamId > 0) && prefs.isFavoriteLive(streamId); if (h.fav != null){ h.fav.setAlpha(isFav ? 1.0f : 0.35f); h.fav.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ if (prefs == null || streamId <= 0) return; if (prefs.isFavoriteLive(streamId)) prefs.removeFavoriteLive(streamId); else prefs.addFavoriteLive(streamId); int p = h.getAdapterPosition(); if (p != RecyclerView.NO_POSITION) notifyItemChanged(p); } }); } h.itemView.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v){ if (h.blockNextClick){ h.blockNextClick = false; return; } int p = h.getAdapterPosition(); if (p != RecyclerView.NO_POSITION) setSelectedPosition(p); if (cb != null) cb.onClick(m); } }); h.itemView.setLongClickable(true); h.itemView.setOnLongClickListener(new View.OnLongClickListener(){ @Override public boolean onLongClick(View v){ if (prefs == null || streamId <= 0) return false; h.blockNextClick = true; h.temporarilyDisableClick(); if (prefs.isFavoriteLive(streamId)) prefs.removeFavoriteLive(streamId); else prefs.addFavoriteLive(streamId); int p = h.getAdapterPosition(); if (p != RecyclerView.NO_POSITION) notifyItemChanged(p); return true; } }); h.bindKeyHandler(m); h.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener(){ @Override public void onFocusChange(View v, boolean hasFocus){ if (!hasFocus) return; if (focusCb != null) focusCb.onFocus(m); } }); }
    /**
     * Stops a pending long-press timer from toggling a favorite after the holder is detached for
     * reuse.
     */
    @Override public void onViewRecycled(@NonNull VH holder){ super.onViewRecycled(holder); try { holder.clearLongPress(); } catch (Throwable ignored){} }
    @Override public int getItemCount(){ return items.size(); }
    private String safe(String s){ return (s == null) ? "" : s.trim(); }
    /**
     * Starts from a fixed seed and folds in each char as 31 * h + c, letting the long wrap on
     * overflow. The same string always yields the same id.
     */
    private long stableHash64(String s){ long h = 1125899906842597L; for (int i = 0; i < s.length(); i++) h = 31 * h + s.charAt(i); return h; }
}
