package com.evralio.play.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evralio.play.R;

import java.util.Arrays;
import java.util.List;

/**
 * Fragmento de ajustes.
 *
 * Rol: Mostrar en el panel principal una lista simple con dos acciones:
 *  - "Ocultar categoria"
 *  - "Mover categoria"
 *
 * No conoce ni consulta base de datos ni APIs.
 *
 * Flujo:
 *  1) Al hacer click en un item, reemplaza el fragment dentro del contenedor (R.id.main_active_fragment)
 *     con el submódulo correspondiente usando FragmentManager y addToBackStack().
 *  2) Permite volver con el botón Atrás del sistema porque la transacción se agrega a la pila.
 */
public class SettingsFragment extends Fragment {

    /**
     * - Inflar el layout y devolver la vista raíz.
     * - LayoutInflater: herramienta que convierte el XML en objetos View.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // El tercer parámetro "false" indica que todavía NO conectemos esta vista al parent.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    /**
     * Se llama justo después de que la vista fue creada.
     * Aquí:
     *  - Configura el RecyclerView.
     *  - Maneja el click por posición y reemplaza el contenido del panel por un submódulo.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs on every view creation, including when Back returns to this screen. The list and
        // its listeners are rebuilt each time.
        super.onViewCreated(view, savedInstanceState);

        // 1) Referencia al RecyclerView del panel.
        final RecyclerView rv = view.findViewById(R.id.rv_settings_list);

        // 2) Opciones del menú.
        final List<String> items = Arrays.asList(
                "Ocultar categoria",
                "Mover categoria"
        );

        // 3) Callback de click del adapter.
        //    Hay que tomar en cuenta los posiciones de cada item
        SettingsMenuAdapter.OnItemClick click = new SettingsMenuAdapter.OnItemClick() {
            @Override
            public void onClick(int position) {
                // commit() runs later on the main thread. Two quick clicks can queue two
                // transactions and two back-stack entries.
                Fragment next;
                // Any position other than 0 opens the move screen, so the order of items must
                // match these branches. A third menu option would need its own branch.
                if (position == 0) {
                    next = HideCategoryFragment.newInstance();
                } else {
                    next = MoveCategoryFragment.newInstance();
                }

                // 4) Reemplazar el contenido del panel y agregar a la pila (para que Back funcione)
                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.main_active_fragment, next) // reutilizamos el mismo host del panel
                        .addToBackStack("settings_sub") // permite volver atrás
                        .commit();
            }
        };

        // 5) Asignar el adapter.
        SettingsMenuAdapter adapter = new SettingsMenuAdapter(items, click);
        rv.setAdapter(adapter);

        // 6) Enfocar el primer item automáticamente.
        rv.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after the RecyclerView lays out its first rows; before that
                // getChildCount() is 0. If the first row is not laid out yet, focus is left to the
                // system.
                if (rv.getChildCount() > 0) {
                    rv.getChildAt(0).requestFocus();
                }
            }
        });

        // Comportamiento esperado:
        // - Al hacer click en "Ocultar categoria" o "Mover categoria", el contenido del panel se reemplaza
        //   con HideCategoryFragment o MoveCategoryFragment respectivamente.
        // - El botón Atrás del sistema vuelve a la lista porque la transacción se agregó al back stack.
    }
}
