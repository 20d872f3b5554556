/*
 * Shows the category list for the move option. It inflates the category settings layout and
 * overwrites its title. It then builds the rows from stored preferences through
 * CategorySettingsListBuilder and hands them to a MoveCategoryAdapter on the RecyclerView. After
 * the adapter is set, focus is pushed onto the first row, so a remote or gamepad can start
 * navigating without a touch.
 */
package com.evralio.play.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;
import com.evralio.play.helper.PreferenceHelper;

import java.util.List;

/**
 * Pantalla para mostrar categorías en un menú de "mover".
 */
public class MoveCategoryFragment extends Fragment {

    public static MoveCategoryFragment newInstance() {
        return new MoveCategoryFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_category_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cambia el título del panel
        TextView title = view.findViewById(R.id.txt_settings_title);
        // Replaces whatever text the inflated layout holds in its title view.
        title.setText("Mover categoria");

        // Helper de preferencias para construir la lista.
        PreferenceHelper pref = new PreferenceHelper(requireContext());

        // Lista de categorías
        List<CategorySettingItem> categories =
                CategorySettingsListBuilder.buildMoveList(pref, requireContext());

        // Adaptador para mostrar las categorías.
        final RecyclerView rv = view.findViewById(R.id.rv_category_settings);

        MoveCategoryAdapter rowAdapter =
                new MoveCategoryAdapter(requireContext(), categories);
        rv.setAdapter(rowAdapter);

        // Intentar enfocar el primer item para navegación por D-pad / mando.
        rv.post(new Runnable() {
            @Override
            public void run() {
                // This runs from a posted Runnable, after the RecyclerView has had a chance to
                // attach its rows. With an empty list there is no child, and nothing is focused.
                if (rv.getChildCount() > 0) {
                    View first = rv.getChildAt(0);
                    first.requestFocus();
                }
            }
        });
    }
}
