/*
 * Shows a brand logo whose URL is stored in the "LoginPrefs" preferences and reloads it when that
 * entry changes. The view registers for preference changes in init and on attach and unregisters
 * on detach. refresh reads and trims the URL and hands it to Picasso, scaled to fit inside the
 * view. A missing or blank URL leaves the view exactly as it was.
 */
package com.evralio.play.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class PanelLogoView extends ImageView implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Null when built without a context, which turns refresh into a no-op.
     */
    private SharedPreferences prefs;

    public PanelLogoView(Context context) {
        super(context);
        init(context);
    }

    public PanelLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PanelLogoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // FIT_CENTER keeps the whole logo visible inside the view's bounds without cropping it.
        setScaleType(ScaleType.FIT_CENTER);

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
        // A null key also passes, so a change that names no key still triggers a reload.
        if (key != null && !"appinfo_brand_logo".equals(key)) return;
        // Deferred through post so the reload runs later from the view's message queue.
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
            String url = prefs.getString("appinfo_brand_logo", "");
            if (url != null) url = url.trim();
            // Returns without touching visibility or the current drawable, so a previously loaded
            // logo stays on screen.
            if (url == null || url.length() == 0) return;
            setVisibility(View.VISIBLE);
            // centerInside after fit scales the image to the measured bounds without cropping, in
            // line with FIT_CENTER.
            Picasso.get().load(url).fit().centerInside().into(this);
        } catch (Throwable ignored) {
            // ignore
        }
    }
}
