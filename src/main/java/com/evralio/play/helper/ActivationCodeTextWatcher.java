/*
 * Keeps an EditText showing the activation code as dash-separated groups of four digits while the
 * user types. After each edit, afterTextChanged passes the text through
 * ActivationCodeHelper.formatWithDashes and writes it back only when the result differs. The
 * formatting flag is set before the rewrite and cleared in a posted runnable after the cursor
 * moves to the end, which blocks reentrant formatting for that whole span.
 */
package com.evralio.play.helper;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

public class ActivationCodeTextWatcher implements TextWatcher {

    private final EditText editText;
    private boolean formatting;

    public ActivationCodeTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) return;
        if (s == null) return;

        String current = s.toString();
        String digits  = ActivationCodeHelper.formatWithDashes(current);

        // Returning here ends the cycle: the rewritten text formats to itself, so the next pass
        // changes nothing.
        if (digits.equals(current)) {
            // Já está no formato desejado
            return;
        }

        formatting = true;

        // Evita chamar este mesmo listener enquanto alteramos o texto
        editText.removeTextChangedListener(this);

        // Guarda filtros antigos (maxLength) e remove temporariamente
        InputFilter[] oldFilters = editText.getFilters();
        // Filters are cleared so a length filter cannot cut the dashed text, which is 14
        // characters for 12 digits; restoring them afterwards keeps their limits on later typing.
        editText.setFilters(new InputFilter[0]);

        editText.setText(digits);

        // Reaplica filtros e listener
        editText.setFilters(oldFilters);
        editText.addTextChangedListener(this);

        // Posiciona o cursor no final depois da atualização
        final int targetSel = digits.length();
        // The selection is set on a later message-queue pass, and formatting stays true until
        // then, so edits that arrive before it are not reformatted.
        editText.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Editable ed = editText.getText();
                    if (ed != null) {
                        int len = ed.length();
                        // Clamping keeps the cursor in range if the text got shorter before the
                        // runnable ran.
                        int safe = Math.min(targetSel, len);
                        if (safe >= 0) {
                            editText.setSelection(safe);
                        }
                    }
                } catch (Exception ignored) { }
                formatting = false;
            }
        });
    }
}
