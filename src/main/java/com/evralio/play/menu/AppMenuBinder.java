/*
 * Wires the main menu's movie and series views to two shared click listeners and hides the TV menu
 * button. Each view is looked up by id and skipped when the current layout lacks it. Each click
 * calls a public no-argument method of the activity by name.
 */
package com.evralio.play.menu;

import android.app.Activity;
import android.view.View;

import com.evralio.play.R;

import java.lang.reflect.Method;

/**
 * Liga los clicks de los botones visibles del menu principal actual.
 */
public final class AppMenuBinder {

    private static final int ID_TOP_SERIES = R.id.linearLayout193;

    private AppMenuBinder() {
    }

    public static void bind(final Activity activity) {
        if (activity == null) {
            return;
        }

        // The activity's method is looked up at click time. An activity without a public
        // openMoviesScreen or openSeriesScreen leaves these views doing nothing on click.
        View.OnClickListener openMovies = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invokeScreen(activity, "openMoviesScreen");
            }
        };

        View.OnClickListener openSeries = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invokeScreen(activity, "openSeriesScreen");
            }
        };

        View topMovies = activity.findViewById(com.evralio.play.R.id.linearLayout19);
        if (topMovies != null) {
            topMovies.setOnClickListener(openMovies);
        }

        View topSeries = activity.findViewById(ID_TOP_SERIES);
        if (topSeries != null) {
            topSeries.setOnClickListener(openSeries);
        }

        // The menu buttons are forced visible here, whatever visibility their layout gives them.
        View btnMoviesMenu = activity.findViewById(com.evralio.play.R.id.btn_movies_menu);
        if (btnMoviesMenu != null) {
            btnMoviesMenu.setVisibility(View.VISIBLE);
            btnMoviesMenu.setOnClickListener(openMovies);
        }

        View btnSeriesMenu = activity.findViewById(com.evralio.play.R.id.btn_series_menu);
        if (btnSeriesMenu != null) {
            btnSeriesMenu.setVisibility(View.VISIBLE);
            btnSeriesMenu.setOnClickListener(openSeries);
        }

        // GONE also removes the TV button from the layout, so it takes no space, and it gets no
        // listener.
        View btnTvMenu = activity.findViewById(com.evralio.play.R.id.btn_tv_menu);
        if (btnTvMenu != null) {
            btnTvMenu.setVisibility(View.GONE);
        }
    }

    // Llama por reflexion al metodo publico sin argumentos de la activity; los errores se ignoran.
    private static void invokeScreen(Activity activity, String methodName) {
        try {
            Method method = activity.getClass().getMethod(methodName);
            method.invoke(activity);
        } catch (Exception ignored) {
        }
    }
}
