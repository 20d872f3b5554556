/*
 * Gates an adult category behind a 4-digit PIN typed on an on-screen keyboard, next to a list of
 * categories. `onCreateView` reads the pending category id. It picks verify or create mode from
 * whether a PIN is stored. It fills the list with a favorites row followed by the stored live
 * categories. It then attaches a shared handler to the keyboard's views. Digits collect in
 * `pinBuffer` and are mirrored into a read-only field. Enter either checks the stored PIN or runs
 * a two-entry creation. On success the pending id goes to the `Callback` and the fragment pops
 * itself off the back stack. Picking a category reports it through `onCategoryPicked` and also
 * pops the fragment.
 */
package com.evralio.play.parental;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.widget.VerticalGridView;

import com.evralio.play.R;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.models.CategoryModel;
import com.evralio.play.tv.CategoryAdapter;

import java.util.ArrayList;
import java.util.List;

public class ParentalPinFragment extends Fragment {

    /**
     * Argument key under which `newInstance` stores the category id that `onPinSuccess` later
     * reports.
     */
    private static final String ARG_PENDING_CAT_ID = "pending_cat_id";

    // ✅ sentinela de favoritos
    private static final String FAV_CATEGORY_ID = "__FAV__";


    /**
     * Host contract resolved in `onAttach`. Only `onPinSuccess` must be implemented, and the other
     * two default to doing nothing.
     */
    public interface Callback {
        // Quando o PIN é validado (ou criado), o Activity/TV decide para onde ir.
        void onPinSuccess(String pendingCategoryId);

        // Se usuário cancelar o PIN
        default void onPinCancelled() {}

        // ✅ categoria escolhida na lista
        default void onCategoryPicked(String categoryId) {}
    }

    private PreferenceHelper prefs;
    private Callback cb;

    /**
     * Set from the arguments through `safe`, so it is trimmed and never null. It is passed back
     * unchanged on success.
     */
    private String pendingCategoryId = "";
    private TextView txtMsg;

    public static ParentalPinFragment newInstance(String pendingCategoryIdOrEmpty) {
        ParentalPinFragment f = new ParentalPinFragment();
        Bundle b = new Bundle();
        b.putString(ARG_PENDING_CAT_ID, pendingCategoryIdOrEmpty);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The target fragment wins over the host context. If neither implements `Callback`, `cb`
        // stays null, and success or a pick only closes the fragment.
        prefs = new PreferenceHelper(context);

        // Se for usado como TargetFragment, tenta pegar o getTargetFragment primeiro
        Fragment t = getTargetFragment();
        if (t instanceof Callback) cb = (Callback) t;
        else if (context instanceof Callback) cb = (Callback) context;
    }

    // ====== UI do novo layout ======
    private EditText edtPin;

    private View includeCategories;
    private VerticalGridView listCategories;
    private CategoryAdapter categoryAdapter;

    private View keyboardInclude;

    // ====== estado do PIN ======
    private enum Mode { VERIFY, CREATE_1, CREATE_2 }
    /**
     * Steers only the creation flow. Once a PIN is stored, `onEnterPressed` re-reads that state on
     * each press and does not rely on this value.
     */
    private Mode mode = Mode.VERIFY;

    /**
     * First of the two creation entries. It is cleared on a mismatch, on success and when the view
     * is destroyed.
     */
    private String firstPin = "";
    /**
     * Holds the typed digits. `edtPin` only displays this buffer and is never read back.
     */
    private final StringBuilder pinBuffer = new StringBuilder();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_parental, container, false);

        if (getArguments() != null) {
            pendingCategoryId = safe(getArguments().getString(ARG_PENDING_CAT_ID));
        }

        // ====== encontra views do XML novo ======
        edtPin = v.findViewById(R.id.editTextText2);
        txtMsg = v.findViewById(R.id.textView41);

        keyboardInclude = v.findViewById(R.id.keyboard);
        includeCategories = v.findViewById(R.id.include2);

        if (includeCategories != null) {
            listCategories = includeCategories.findViewById(R.id.list_categories);
        }

        // campo do PIN não deve ter foco (não dá para digitar ali)
        if (edtPin != null) {
            // The field cannot take focus or clicks, so D-pad focus stays on the keyboard and
            // list, and its text changes only through `syncPinField`.
            edtPin.setFocusable(false);
            edtPin.setClickable(false);
            edtPin.setCursorVisible(false);
            edtPin.setLongClickable(false);
            edtPin.setText("");
        }

        // decide modo
        boolean hasPin = false;
        // A failure reading preferences falls back to create mode.
        try { hasPin = (prefs != null && prefs.hasParentalPin()); } catch (Throwable ignored) {}
        if (hasPin) {
            mode = Mode.VERIFY;
            setMsg("Digite o PIN para acessar a categoria.");
        } else {
            mode = Mode.CREATE_1;
            setMsg("Crie um PIN para conteúdo adulto.");
        }

        // carrega lista de categorias
        setupCategoriesList();

        // conecta teclado (include R.id.keyboard)
        setupKeyboardListeners(keyboardInclude);

        // D-pad: liga a lista de categorias ao teclado
        setupDpadNavigation();

        // foco inicial no teclado
        focusFirstFocusableChild(keyboardInclude);

        return v;
    }

    /**
     * Links focus by view id: right from the list goes to the keyboard include, and left from the
     * include goes back to the list.
     */
    private void setupDpadNavigation() {
        // DPAD_RIGHT da lista vai para o teclado.
        // E DPAD_LEFT do teclado volta para a lista de categorias.
        try {
            if (listCategories != null) listCategories.setNextFocusRightId(R.id.keyboard);
            if (keyboardInclude != null) keyboardInclude.setNextFocusLeftId(R.id.list_categories);
        } catch (Throwable ignored) {}
    }

    private void setupCategoriesList() {
        if (listCategories == null) return;

        categoryAdapter = new CategoryAdapter(new CategoryAdapter.OnCategoryClick() {
            @Override
            public void onClick(CategoryModel cat) {
                // Reports the trimmed category id, or "" for a null model, before the fragment is
                // popped.
                String catId = (cat != null) ? safe(cat.getCategoryId()) : "";
                if (cb != null) cb.onCategoryPicked(catId);

                // ✅ volta pelo back stack ao invés de finish()
                if (getActivity() != null) {
                    // Pops this fragment off the back stack, which leaves the host activity
                    // running.
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        listCategories.setAdapter(categoryAdapter);

        // ✅ Monta a lista já com "⭐ Favoritos" no topo
        List<CategoryModel> cats = (prefs != null) ? prefs.getLiveCategories() : null;
        List<CategoryModel> display = new ArrayList<>();

        // Built locally and added first, so the favorites row is always at position 0. If a setter
        // throws, the row is still added.
        CategoryModel fav = new CategoryModel();
        try {
            fav.setCategoryId(FAV_CATEGORY_ID);
            fav.setCategoryName("⭐ Favoritos");
        } catch (Throwable ignored) {}

        display.add(fav);
        // A null category list from preferences still leaves the single favorites row.
        if (cats != null) display.addAll(cats);

        categoryAdapter.submit(display);

        // foco base na lista
        listCategories.setFocusable(true);
        listCategories.setFocusableInTouchMode(true);
    }


    private void finishWithSuccess() {
        // The callback runs before the pop, so the host can navigate while this fragment is still
        // attached.
        if (cb != null) cb.onPinSuccess(pendingCategoryId);

        // fecha o fragment (back stack)
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    // ====== teclado helpers ======
    private void appendDigit(char d) {
        // Non-digits are dropped and a fifth digit is ignored. Together with the length check in
        // `onEnterPressed`, this means a PIN typed here is exactly 4 digits.
        if (d < '0' || d > '9') return;
        if (pinBuffer.length() >= 4) return; // PIN fixo de 4 dígitos
        pinBuffer.append(d);
        syncPinField();
    }

    private void backspace() {
        int n = pinBuffer.length();
        // Backspace on an empty buffer does nothing.
        if (n <= 0) return;
        pinBuffer.deleteCharAt(n - 1);
        syncPinField();
    }

    private void clearPin() {
        pinBuffer.setLength(0);
        syncPinField();
    }

    private void syncPinField() {
        if (edtPin == null) return;
        edtPin.setText(pinBuffer.toString());
    }

    // ====== click + D-pad (robusto para ids de views) ======
    private void setupKeyboardListeners(View root) {
        if (root == null) return;
        attachKeyboardRecursive(root);
    }

    /**
     * Walks the tree depth-first. Listeners go only on views that are visible at setup time, but
     * the walk still enters every child of a hidden view. A view shown later gets no listener.
     */
    private void attachKeyboardRecursive(View v) {
        if (v == null) return;

        if (v.getVisibility() == View.VISIBLE) {
            if (v.isClickable() || v.isFocusable()) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleKeyboardViewPressed(view);
                    }
                });
            }

            if (v.isFocusable()) {
                v.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent event) {
                        if (event == null) return false;
                        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

                        // números via D-pad/controle
                        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                            // Keycode to digit: `KEYCODE_7` minus `KEYCODE_0` is 7, and '0' + 7
                            // gives '7'. This relies on `KEYCODE_0` to `KEYCODE_9` being
                            // consecutive.
                            char d = (char) ('0' + (keyCode - KeyEvent.KEYCODE_0));
                            appendDigit(d);
                            return true;
                        }

                        // apagar
                        if (keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                            backspace();
                            return true;
                        }

                        // enter / center
                        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                            handleKeyboardViewPressed(view);
                            return true;
                        }

                        return false;
                    }
                });
            }
        }

        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                attachKeyboardRecursive(g.getChildAt(i));
            }
        }
    }

    /**
     * Resolves a key in a fixed order: the known enter and backspace ids first, then the view's
     * text label, then its tag and content description. Anything unmatched is ignored.
     */
    private void handleKeyboardViewPressed(View view) {
        if (view == null) return;

        int id = view.getId();

        // IDs comuns (se existir no seu keyboard)
        if (id == R.id.btn_enter) {
            onEnterPressed();
            return;
        }
        if (id == R.id.btn_backspace) {
            backspace();
            return;
        }

        // Se for TextView (teclas 0-9, OK, DEL)
        if (view instanceof TextView) {
            String t = ((TextView) view).getText() == null
                    ? ""
                    : ((TextView) view).getText().toString().trim();

            // Only a label that is exactly one digit after trimming types that digit.
            if (t.length() == 1 && Character.isDigit(t.charAt(0))) {
                appendDigit(t.charAt(0));
                return;
            }

            String tl = t.toLowerCase();
            // Confirm words are tested before delete words, so a label matching both acts as
            // Enter.
            if (tl.contains("ok") || tl.contains("confirm") || tl.contains("enter") || tl.contains("✓")) {
                onEnterPressed();
                return;
            }
            if (tl.contains("del") || tl.contains("back") || tl.contains("apagar") || tl.contains("delete") || tl.contains("⌫") || tl.contains("x")) {
                backspace();
                return;
            }
        }

        // Fallback por tag/contentDescription
        Object tag = view.getTag();
        String tagS = tag == null ? "" : String.valueOf(tag);

        CharSequence cd = view.getContentDescription();
        String cdS = cd == null ? "" : String.valueOf(cd);

        // Tag and description are joined with a space and lowercased, so a match in either one
        // counts.
        String k = (tagS + " " + cdS).toLowerCase();

        if (k.contains("del") || k.contains("back") || k.contains("apagar") || k.contains("delete")) {
            backspace();
            return;
        }
        if (k.contains("ok") || k.contains("confirm") || k.contains("enter") || k.contains("done")) {
            onEnterPressed();
            return;
        }

        // Se não for tecla válida, ignora
    }

    /**
     * Re-reads whether a PIN is stored on every press. A failed read counts as no PIN, which sends
     * the press into the creation branch.
     */
    private void onEnterPressed() {
        if (prefs == null) return;

        String typed = pinBuffer.toString();
        // For example, "123" shows the too-short message and keeps the buffer so typing can
        // continue.
        if (typed.length() < 4) {
            setMsg("PIN muito curto (mínimo 4 dígitos)");
            return;
        }

        boolean hasPin;
        try { hasPin = prefs.hasParentalPin(); } catch (Throwable t) { hasPin = false; }

        if (hasPin) {
            String saved = safe(prefs.getParentalPin());
            if (!TextUtils.isEmpty(saved) && saved.equals(typed)) {
                clearPin();
                setMsg("PIN correto!");
                finishWithSuccess();
            } else {
                setMsg("PIN incorreto. Tente novamente.");
                // A wrong PIN empties the buffer, and the user stays in verify mode with no limit
                // on attempts.
                clearPin();
                mode = Mode.VERIFY;
            }
            return;
        }

        // Caso não exista PIN: cria + confirma
        if (mode == Mode.CREATE_1) {
            firstPin = typed;
            clearPin();
            mode = Mode.CREATE_2;
            setMsg("Repita o PIN para confirmar.");
            return;
        }

        if (mode == Mode.CREATE_2) {
            // A mismatch drops the first entry as well, so creation starts over from `CREATE_1`.
            if (!typed.equals(firstPin)) {
                setMsg("Os PINs não conferem. Digite novamente.");
                clearPin();
                firstPin = "";
                mode = Mode.CREATE_1;
                return;
            }

            // Saved only after both entries match, and then the flow ends through the same success
            // path as a verified PIN.
            prefs.setParentalPin(typed);

            clearPin();
            firstPin = "";
            mode = Mode.VERIFY;

            setMsg("PIN criado com sucesso!");
            finishWithSuccess();
        }
    }

    /**
     * Makes the found view focusable in touch mode too, so `requestFocus` takes effect even when
     * not driven by a D-pad.
     */
    private void focusFirstFocusableChild(View root) {
        if (root == null) return;

        View first = findFirstFocusable(root);
        if (first != null) {
            first.setFocusable(true);
            first.setFocusableInTouchMode(true);
            first.requestFocus();
        }
    }

    /**
     * Pre-order search that returns the root itself when it is focusable, visible and enabled.
     * Otherwise it returns the first such descendant, or null.
     */
    private View findFirstFocusable(View v) {
        if (v == null) return null;

        if (v.isFocusable() && v.getVisibility() == View.VISIBLE && v.isEnabled()) return v;

        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View child = g.getChildAt(i);
                View found = findFirstFocusable(child);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void setMsg(String s) {
        if (txtMsg != null) txtMsg.setText(s == null ? "" : s);
    }

    /**
     * Maps null to "" and trims. Callers use it so ids and the saved PIN can be compared without
     * null checks.
     */
    private String safe(String s) {
        return s == null ? "" : s.trim();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // evita leak e dados fantasmas
        listCategories = null;
        includeCategories = null;
        keyboardInclude = null;
        edtPin = null;
        txtMsg = null;
        pinBuffer.setLength(0);
        firstPin = "";
    }
}
