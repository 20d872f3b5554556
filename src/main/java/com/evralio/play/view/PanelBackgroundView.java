/*
 * Shows a brand background image whose URL is stored in the "LoginPrefs" preferences and reloads
 * it when that entry changes. init sets the scale, opens the preferences, registers this view as
 * their listener and does a first load. Attach and detach add and drop the listener, so a detached
 * view stops reacting to changes. Every load goes through refresh, which hides the view when there
 * is no usable URL.
 */
package com.evralio.play.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class PanelBackgroundView extends ImageView implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Null when the constructor got a null context; refresh then returns at once.
     */
    private SharedPreferences prefs;

    public PanelBackgroundView(Context context) {
        super(context);
        init(context);
    }

    public PanelBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PanelBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.CENTER_CROP);

        if (context != null) {
            prefs = context.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
            if (prefs != null) {
                prefs.registerOnSharedPreferenceChangeListener(this);
            }
        }

        refresh();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered again after a detach; registering twice keeps one entry.
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
        // Only this key or a null key, which names no single entry, reaches the reload.
        if (key != null && !"appinfo_brand_bg".equals(key)) return;
        // Posting queues the reload on the view's message queue instead of running it inside the
        // listener call.
        post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    public void refresh() {
        try {
            if (prefs == null) return;
            String url = prefs.getString("appinfo_brand_bg", "");
            if (url != null) url = url.trim();
            // INVISIBLE rather than GONE keeps the view's layout space; a stored "   " trims to ""
            // and so hides the view.
            if (url == null || url.length() == 0) {
                setVisibility(View.INVISIBLE);
                return;
            }

            setVisibility(View.VISIBLE);
            // fit() waits until the view is measured and resizes to its bounds; centerCrop matches
            // the CENTER_CROP scale type set in init.
            Picasso.get().load(url).fit().centerCrop().into(this);
        } catch (Throwable ignored) {
            // Any throwable from the preference read or the Picasso request hides the view instead
            // of propagating.
            setVisibility(View.INVISIBLE);
        }
    }
}
