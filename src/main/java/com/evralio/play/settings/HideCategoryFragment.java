/*
 * Hosts the hide-category screen: it inflates the shared settings layout, sets its title and
 * builds rows from the cached live categories. It then attaches a HideCategoryAdapter and moves
 * focus to the first row once the list has laid out.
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

public class HideCategoryFragment extends Fragment {

    public static HideCategoryFragment newInstance() {
        return new HideCategoryFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_category_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.txt_settings_title)).setText("Ocultar categoria");
        // A new PreferenceHelper is created each time the view is created, so the rows reflect the
        // cache at that moment.
        PreferenceHelper prefs = new PreferenceHelper(requireContext());
        List<CategorySettingItem> items = CategorySettingsListBuilder.buildHideList(prefs);
        RecyclerView rv = view.findViewById(R.id.rv_category_settings);
        rv.setAdapter(new HideCategoryAdapter(requireContext(), items));
        // Posting defers the focus request until after the RecyclerView has laid out its children;
        // before that getChildCount is 0. The guard also covers an empty list.
        rv.post(() -> {
            if (rv.getChildCount() > 0) {
                rv.getChildAt(0).requestFocus();
            }
        });
    }
}
