/*
 * Swaps a new movies or series fragment into the main_active_fragment container of the given
 * activity, and ignores a null activity. The transaction is not added to the back stack, and
 * commit schedules it rather than running it at once. Each call creates a fresh fragment instance,
 * so no list state carries over from an earlier one.
 */
package com.evralio.play.menu;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evralio.play.R;
import com.evralio.play.vod.SeriesFragment;
import com.evralio.play.vod.VodFragment;

/**
 * Helper simple para abrir Películas y Series desde el menú principal.
 */
public final class MainNavigation {

    private MainNavigation() {
    }

    public static void openMovies(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.main_active_fragment, new VodFragment());
        transaction.commit();
    }

    public static void openSeries(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.main_active_fragment, new SeriesFragment());
        transaction.commit();
    }
}
