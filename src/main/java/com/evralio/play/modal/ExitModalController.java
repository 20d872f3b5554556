/*
 * Turns the Back key into a two-press exit confirmation built on an exit modal from the activity's
 * layout. The constructor binds the modal and its two buttons, hides the modal and wires the
 * clicks. onBackPressed then runs a small state machine made of the modal's visibility and the
 * awaitingSecondBack flag, which a main-looper Handler clears when the time window ends. Exiting
 * hides the modal and finishes the activity, whether it comes from the yes button or a second
 * Back.
 */
package com.evralio.play.modal;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.evralio.play.R;

public class ExitModalController {

    /**
     * Window, in milliseconds, in which a second Back exits instead of only arming the exit.
     */
    private static final long BACK_WINDOW_MS = 2000;

    private final Activity activity;
    private final View modalRoot;
    private final View btnYes;
    private final View btnNo;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once a Back press has armed the exit; cleared by resetBack when the window ends, or by
     * the no button.
     */
    private boolean awaitingSecondBack = false;

    private final Runnable resetBack = new Runnable() {
        @Override
        public void run() {
            awaitingSecondBack = false;
        }
    };

    public ExitModalController(Activity activity) {
        this.activity = activity;
        this.modalRoot = activity.findViewById(R.id.modal_exit);
        this.btnYes = activity.findViewById(R.id.btn_yes);
        this.btnNo = activity.findViewById(R.id.textView43);

        if (modalRoot != null) {
            modalRoot.setVisibility(View.GONE);
        }

        setupClicks();
    }

    private void setupClicks() {
        if (btnYes != null) {
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitNow();
                }
            });
        }

        if (btnNo != null) {
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the armed state and its pending reset, so reopening the modal later
                    // starts a fresh window.
                    hide();
                    awaitingSecondBack = false;
                    handler.removeCallbacks(resetBack);
                }
            });
        }
    }

    public boolean isShowing() {
        return modalRoot != null && modalRoot.getVisibility() == View.VISIBLE;
    }

    public void show() {
        if (modalRoot == null) return;

        modalRoot.setVisibility(View.VISIBLE);

        if (btnNo != null) {
            btnNo.requestFocus();
        }
    }

    public void hide() {
        if (modalRoot == null) return;
        modalRoot.setVisibility(View.GONE);
    }

    /**
     * Comportamento do BACK:
     * - 1 BACK: abre o modal
     * - no modal, esperando 2º BACK em até 2s: sai
     */
    public void onBackPressed() {
        // Example: a first Back with the modal hidden shows it and arms it; a second Back within
        // 2000 ms finds it showing and armed, and exits. If 2000 ms pass first, resetBack disarms
        // it, so the next Back only re-arms.
        if (isShowing()) {
            if (awaitingSecondBack) {
                exitNow();
            } else {
                awaitingSecondBack = true;
                // Removing before posting restarts the window rather than leaving an earlier reset
                // pending.
                handler.removeCallbacks(resetBack);
                handler.postDelayed(resetBack, BACK_WINDOW_MS);
            }
            return;
        }

        show();
        awaitingSecondBack = true;
        handler.removeCallbacks(resetBack);
        handler.postDelayed(resetBack, BACK_WINDOW_MS);
    }

    private void exitNow() {
        hide();
        try {
            activity.finish();
        } catch (Throwable ignored) {
        }
    }
}
