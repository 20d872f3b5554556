/*
 * Shows a confirmation modal that, when confirmed, wipes the app's stored data and restarts at
 * LoadingActivity. While visible, the modal takes focus and blocks focus on three underlying
 * views. It saves their focus settings in per-view fields and restores them on hide, so D-pad
 * navigation stays on the two buttons. Its key listener handles Back, left/right, up/down and
 * Enter itself. Confirming disables the confirm button; a background thread then clears
 * preferences and deletes the cache, files and shared_prefs directories. The UI thread then hides
 * the modal, launches LoadingActivity in a cleared task and finishes the activity.
 */
package com.evralio.play.modal;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evralio.play.R;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.loading.LoadingActivity;

import java.io.File;

public class ModalClean {

    private static final String TAG = "ModalClean";

    private final Activity activity;
    private final PreferenceHelper prefs;

    private View root;
    private View btnCancelar;
    private View btnSim;

    // Underlays para bloquear foco atrás do modal
    private View includeMenu;
    private View mainActiveFragment;
    private View topBar;

    /**
     * Own visibility flag; isShowing also checks the view's real visibility, so both must agree.
     */
    private boolean showing = false;

    // bloqueio/restauração
    private boolean prevFocusableMenu, prevFitmMenu;
    /**
     * Saved focusable and focusable-in-touch-mode values, one pair per underlay (menu is slot 1,
     * main fragment 2, top bar 3 in tryBlock). They are false until a first block captures them.
     */
    private boolean prevFocusableMain, prevFitmMain;
    private boolean prevFocusableTop, prevFitmTop;

    /**
     * -1 marks a descendant-focusability value not yet captured; restoring then falls back to
     * FOCUS_AFTER_DESCENDANTS.
     */
    private int prevDescMenu = -1;
    private int prevDescMain = -1;
    private int prevDescTop = -1;

    public ModalClean(Activity activity) {
        this.activity = activity;
        this.prefs = new PreferenceHelper(activity);
        bind();
    }

    /**
     * If the modal root is missing, this returns with every view field still null, so show and
     * hide do nothing; show calls bind again later.
     */
    private void bind() {
        try {
            root = activity.findViewById(R.id.include_modal_clear);
            if (root == null) {
                Log.w(TAG, "include_modal_clear nao encontrado no layout.");
                return;
            }

            btnCancelar = root.findViewById(R.id.btnCancelar);
            btnSim = root.findViewById(R.id.btnSim);

            includeMenu = activity.findViewById(R.id.include_menu);
            mainActiveFragment = activity.findViewById(R.id.main_active_fragment);
            topBar = activity.findViewById(R.id.constraintLayout11);

            // Clicks
            if (btnCancelar != null) {
                btnCancelar.setOnClickListener(v -> hide());
            }
            if (btnSim != null) {
                btnSim.setOnClickListener(v -> {
                    // Disabling stops a second tap from starting another cleanup thread while one
                    // runs; hide re-enables the button.
                    try { btnSim.setEnabled(false); } catch (Throwable ignored) {}
                    doFullClean();
                });
            }
            
            try {
                if (btnCancelar != null) { btnCancelar.setFocusable(true); btnCancelar.setFocusableInTouchMode(true); }
                if (btnSim != null) { btnSim.setFocusable(true); btnSim.setFocusableInTouchMode(true); }
                if (btnCancelar != null) {
                    // Left and right point at the other button, and up/down at the button itself,
                    // so focus can only alternate between the two.
                    btnCancelar.setNextFocusRightId(R.id.btnSim);
                    btnCancelar.setNextFocusLeftId(R.id.btnSim);
                    btnCancelar.setNextFocusUpId(R.id.btnCancelar);
                    btnCancelar.setNextFocusDownId(R.id.btnCancelar);
                }
                if (btnSim != null) {
                    btnSim.setNextFocusLeftId(R.id.btnCancelar);
                    btnSim.setNextFocusRightId(R.id.btnCancelar);
                    btnSim.setNextFocusUpId(R.id.btnSim);
                    btnSim.setNextFocusDownId(R.id.btnSim);
                }
            } catch (Throwable ignored) {}

            // D-PAD / ENTER / BACK dentro do modal
            root.setFocusable(true);
            root.setFocusableInTouchMode(true);
            root.setOnKeyListener((v, keyCode, event) -> {
                if (!isShowing()) return false;
                View current = activity.getCurrentFocus();

                // Only ACTION_DOWN is handled; the matching up events return false and pass on.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

                // BACK fecha modal
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    hide();
                    return true;
                }

                // Controla esquerda/direita sem depender só de nextFocusId
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // Left and right each move focus to the button that is not currently focused,
                    // so either key toggles between them. The key is consumed even when a button
                    // is missing.
                    if (btnCancelar != null && btnSim != null) {
                        if (current == btnSim) btnCancelar.requestFocus();
                        else btnSim.requestFocus();
                    }
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (btnCancelar != null && btnSim != null) {
                        if (current == btnCancelar) btnSim.requestFocus();
                        else btnCancelar.requestFocus();
                    }
                    return true;
                }

                // impede "subir/descer" para escapar do modal
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Consumed so vertical navigation cannot move focus out of the modal.
                    return true;
                }

                // ENTER / OK confirma no item focado
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {

                    if (current == btnSim && btnSim != null) {
                        btnSim.performClick();
                        return true;
                    }
                    if (current == btnCancelar && btnCancelar != null) {
                        btnCancelar.performClick();
                        return true;
                    }

                    // Se não tiver foco real, escolhe Cancelar por segurança
                    if (btnCancelar != null) {
                        btnCancelar.performClick();
                        return true;
                    }

                    return true;
                }

                return false;
            });

            // Starts hidden until show is called.
            root.setVisibility(View.GONE);

        } catch (Throwable t) {
            Log.e(TAG, "Erro bind()", t);
        }
    }

    public boolean isShowing() {
        return showing && root != null && root.getVisibility() == View.VISIBLE;
    }

    public void show() {
        // Binds again in case the views were not found at construction.
        if (root == null) bind();
        if (root == null) return;

        // Underlays are blocked before the modal appears, so the focus requests below can only
        // land inside the modal.
        blockUnderlayFocus(true);

        root.setVisibility(View.VISIBLE);
        // bringToFront raises the root above its siblings so it draws over them.
        root.bringToFront();
        showing = true;

        try {
            root.requestFocus();
            // Cancel gets the initial focus, so an immediate Enter does not confirm the wipe.
            if (btnCancelar != null) btnCancelar.requestFocus();
        } catch (Throwable ignored) {}
    }

    public void hide() {
        if (root == null) return;

        root.setVisibility(View.GONE);
        showing = false;

        // Puts back the underlays' saved focus settings once the modal is gone.
        blockUnderlayFocus(false);

        try {
            if (btnSim != null) btnSim.setEnabled(true);
        } catch (Throwable ignored) {}
    }

    private void blockUnderlayFocus(boolean block) {
        tryBlock(includeMenu, block, 1);
        tryBlock(mainActiveFragment, block, 2);
        tryBlock(topBar, block, 3);
    }

    /**
     * which selects the saved-state slot: 1 menu, 2 main fragment, 3 top bar. Blocking records the
     * view's descendant focusability (ViewGroups only) and both focusable flags, then turns them
     * off. Unblocking writes the recorded values back.
     */
    private void tryBlock(View v, boolean block, int which) {
        if (v == null) return;
        try {
            if (block) {
                if (v instanceof ViewGroup) {
                    int prev = ((ViewGroup) v).getDescendantFocusability();
                    if (which == 1) prevDescMenu = prev;
                    if (which == 2) prevDescMain = prev;
                    if (which == 3) prevDescTop = prev;
                    ((ViewGroup) v).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                }
                if (which == 1) { prevFocusableMenu = v.isFocusable(); prevFitmMenu = v.isFocusableInTouchMode(); }
                if (which == 2) { prevFocusableMain = v.isFocusable(); prevFitmMain = v.isFocusableInTouchMode(); }
                if (which == 3) { prevFocusableTop = v.isFocusable(); prevFitmTop = v.isFocusableInTouchMode(); }

                v.setFocusable(false);
                v.setFocusableInTouchMode(false);

            } else {
                if (v instanceof ViewGroup) {
                    // Used when nothing was captured for this slot.
                    int prev = ViewGroup.FOCUS_AFTER_DESCENDANTS;
                    if (which == 1 && prevDescMenu != -1) prev = prevDescMenu;
                    if (which == 2 && prevDescMain != -1) prev = prevDescMain;
                    if (which == 3 && prevDescTop != -1) prev = prevDescTop;
                    ((ViewGroup) v).setDescendantFocusability(prev);
                }
                if (which == 1) { v.setFocusable(prevFocusableMenu); v.setFocusableInTouchMode(prevFitmMenu); }
                if (which == 2) { v.setFocusable(prevFocusableMain); v.setFocusableInTouchMode(prevFitmMain); }
                if (which == 3) { v.setFocusable(prevFocusableTop); v.setFocusableInTouchMode(prevFitmTop); }
            }
        } catch (Throwable ignored) {}
    }

    private void doFullClean() {
        // File work runs off the UI thread; the view and activity calls are posted back with
        // runOnUiThread, because views must be touched on the UI thread.
        new Thread(() -> {
            try {
                Log.d(TAG, "Iniciando limpeza TOTAL...");

                // Each step has its own catch, so one failure does not stop the later deletions.
                try {
                    prefs.clearAll();
                } catch (Throwable t) {
                    Log.w(TAG, "prefs.clearAll falhou", t);
                }

                deleteDirSafe(activity.getCacheDir());
                deleteDirSafe(activity.getFilesDir());

                try {
                    // shared_prefs under the app data directory is where the platform keeps
                    // SharedPreferences XML files.
                    File spDir = new File(activity.getApplicationInfo().dataDir, "shared_prefs");
                    deleteDirSafe(spDir);
                } catch (Throwable ignored) {}

                Log.d(TAG, "Limpeza TOTAL concluída.");

            } catch (Throwable t) {
                Log.e(TAG, "Erro na limpeza total", t);
            }

            // Runs even when cleanup threw, since the outer catch only logs.
            activity.runOnUiThread(() -> {
                try { hide(); } catch (Throwable ignored) {}

                try {
                    Intent it = new Intent(activity, LoadingActivity.class);
                    // NEW_TASK with CLEAR_TASK starts LoadingActivity as the root of a fresh task,
                    // removing the existing activities from it.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(it);
                } catch (Throwable ignored) {}

                try { activity.finish(); } catch (Throwable ignored) {}
            });
        }).start();
    }

    /**
     * Depth-first: children are removed before their directory, because File.delete fails on a
     * non-empty directory. listFiles gives null when the directory cannot be read; only the
     * directory's own delete is then tried. Each call catches and logs its own failure, so the
     * walk goes on to sibling entries.
     */
    private void deleteDirSafe(File fileOrDir) {
        if (fileOrDir == null) return;
        try {
            if (!fileOrDir.exists()) return;

            if (fileOrDir.isDirectory()) {
                File[] children = fileOrDir.listFiles();
                if (children != null) {
                    for (File c : children) deleteDirSafe(c);
                }
            }

            boolean ok = fileOrDir.delete();
            if (!ok) {
                Log.w(TAG, "Nao consegui deletar: " + fileOrDir.getAbsolutePath());
            }
        } catch (Throwable t) {
            Log.w(TAG, "Falha deleteDirSafe: " + fileOrDir, t);
        }
    }
}
