/*
 * Runs a PIN-change dialog that lives inside the host activity's own layout rather than in a
 * separate window. `show` checks whether a PIN is stored. If one is, it asks for that PIN first.
 * If none is, it goes straight to entering a new one. A correct old PIN switches the same dialog
 * into new-PIN mode. Two matching entries of at least 4 characters are saved through
 * `PreferenceHelper`, followed by a toast, and the dialog hides. Views are looked up once in
 * `bind`, and `show` retries that lookup if it found nothing before.
 */
package com.evralio.play.parental;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evralio.play.R;
import com.evralio.play.helper.PreferenceHelper;

public class ModalPinReset {

    private final Activity activity;
    private final PreferenceHelper prefs;

    /**
     * Root of the modal found in the activity's view tree. While it is null, `show`, `hide`,
     * `isShowing` and `handleBack` do nothing visible.
     */
    private View modalRoot;

    private TextView txtMsg;
    private TextView btnProceed;
    private View btnCancel;

    private EditText edt1; // old/new
    private EditText edt2; // repeat new

    private enum Mode { VERIFY_OLD, CREATE_NEW }
    /**
     * Only a starting value, since `show` always resets it from the stored PIN state and
     * `onProceed` branches on it.
     */
    private Mode mode = Mode.CREATE_NEW;

    public ModalPinReset(Activity activity) {
        this.activity = activity;
        this.prefs = new PreferenceHelper(activity);
        bind();
    }

    /**
     * Finds the modal views by id under the activity's content. A missing view is left null, and
     * every later use checks for null. The modal starts hidden, so it appears only after `show`.
     */
    private void bind() {
        if (activity == null) return;

        modalRoot = activity.findViewById(R.id.include);
        if (modalRoot == null) return;

        txtMsg     = modalRoot.findViewById(R.id.textView41);
        btnProceed = modalRoot.findViewById(R.id.textView42);
        btnCancel  = modalRoot.findViewById(R.id.btn_cancel_modal_adult_enter);

        edt1 = modalRoot.findViewById(R.id.editTextText2);
        edt2 = modalRoot.findViewById(R.id.editTextText3);

        modalRoot.setVisibility(View.GONE);

        if (btnCancel != null) btnCancel.setOnClickListener(v -> hide());
        if (btnProceed != null) btnProceed.setOnClickListener(v -> onProceed());

        // These listeners never consume a key, so typing and navigation keep the field's default
        // handling.
        if (edt1 != null) edt1.setOnKeyListener((v, keyCode, event) -> false);
        if (edt2 != null) edt2.setOnKeyListener((v, keyCode, event) -> false);
    }

    public boolean isShowing() {
        return modalRoot != null && modalRoot.getVisibility() == View.VISIBLE;
    }

    public void show() {
        // Retries the lookup in case the constructor ran before the included layout was present.
        if (modalRoot == null) bind();
        if (modalRoot == null) return;

        boolean hasPin = false;
        try {
            // A failure reading preferences counts as no PIN, which leads to the create-new
            // screen.
            hasPin = (prefs != null && prefs.hasParentalPin());
        } catch (Throwable t) {}

        if (hasPin) {
            mode = Mode.VERIFY_OLD;
            setupVerifyOldUi();
        } else {
            mode = Mode.CREATE_NEW;
            setupCreateNewUi(true);
        }

        modalRoot.setVisibility(View.VISIBLE);
        // Raises the modal above its siblings in the same parent so it is drawn over them.
        modalRoot.bringToFront();
        requestFocusSafe();
    }

    public void hide() {
        if (modalRoot != null) modalRoot.setVisibility(View.GONE);
        clearInputs();
    }

    /**
     * Verify step shows only the first field, and the second field stays hidden until the old PIN
     * matches.
     */
    private void setupVerifyOldUi() {
        setMsg("Digite o PIN atual para alterar");
        clearInputs();

        if (edt1 != null) {
            edt1.setHint(activity.getString(R.string.access_code));
            edt1.setVisibility(View.VISIBLE);
        }
        if (edt2 != null) edt2.setVisibility(View.GONE);

        if (btnProceed != null) btnProceed.setText(activity.getString(R.string.proceed));
    }

    /**
     * `firstTime` only picks the message: true when no PIN exists yet, false after the old PIN has
     * been verified.
     */
    private void setupCreateNewUi(boolean firstTime) {
        setMsg(firstTime ? "Crie um novo PIN para conteúdo adulto" : "Digite o novo PIN e repita");
        clearInputs();

        if (edt1 != null) {
            edt1.setHint(activity.getString(R.string.access_code));
            edt1.setVisibility(View.VISIBLE);
        }
        if (edt2 != null) {
            edt2.setHint(activity.getString(R.string.repeat_code));
            edt2.setVisibility(View.VISIBLE);
        }

        if (btnProceed != null) btnProceed.setText(activity.getString(R.string.proceed));
    }

    /**
     * Two-stage flow. In `VERIFY_OLD` a match only switches modes and saves nothing. In
     * `CREATE_NEW` both fields must agree before anything is saved.
     */
    private void onProceed() {
        if (prefs == null) return;

        if (mode == Mode.VERIFY_OLD) {
            String typedOld = getTextSafe(edt1);

            // Length is measured after trimming, so "12" or "  1 " shows the too-short message and
            // leaves the field as typed.
            if (typedOld.length() < 4) {
                setMsg("PIN muito curto (mínimo 4 dígitos)");
                return;
            }

            String saved = prefs.getParentalPin();
            // An empty stored PIN can never match, so the user stays on the verify step.
            if (!TextUtils.isEmpty(saved) && saved.equals(typedOld)) {
                mode = Mode.CREATE_NEW;
                setupCreateNewUi(false);
                requestFocusSafe();
            } else {
                setMsg("PIN atual incorreto. Tente novamente.");
                // Only the field is cleared on a wrong PIN, and the mode stays `VERIFY_OLD` for
                // another try.
                if (edt1 != null) edt1.setText("");
                requestFocusSafe();
            }
            return;
        }

        // CREATE_NEW
        String p1 = getTextSafe(edt1);
        String p2 = getTextSafe(edt2);

        // Only the first entry's length is checked, because the equality test below forces the
        // repeat to be the same.
        if (p1.length() < 4) {
            setMsg("PIN muito curto (mínimo 4 dígitos)");
            return;
        }
        // On a mismatch such as "1234" against "1243", both fields are cleared so the pair is
        // typed again.
        if (!p1.equals(p2)) {
            setMsg("Os PINs não conferem. Digite novamente.");
            if (edt1 != null) edt1.setText("");
            if (edt2 != null) edt2.setText("");
            requestFocusSafe();
            return;
        }

        // Saves any trimmed text of 4 or more characters; there is no digit-only rule here.
        prefs.setParentalPin(p1);
        Toast.makeText(activity, "PIN atualizado com sucesso!", Toast.LENGTH_SHORT).show();
        hide();
    }

    private void setMsg(String s) {
        if (txtMsg != null) txtMsg.setText(s == null ? "" : s);
    }

    private void clearInputs() {
        if (edt1 != null) edt1.setText("");
        if (edt2 != null) edt2.setText("");
    }

    /**
     * Trims the input, so " 1234 " becomes "1234". A null field yields "", which fails the length
     * check.
     */
    private String getTextSafe(EditText e) {
        if (e == null || e.getText() == null) return "";
        return e.getText().toString().trim();
    }

    private void requestFocusSafe() {
        try {
            if (mode == Mode.VERIFY_OLD) {
                if (edt1 != null) edt1.requestFocus();
            } else {
                if (edt1 != null) edt1.requestFocus();
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Returns true when the back press was used to close the modal, so the caller should not
     * handle it further.
     */
    public boolean handleBack() {
        if (isShowing()) { hide(); return true; }
        return false;
    }
}
