/*
 * Shows a modal with the stored username and expiry date, plus a support QR page loaded into a
 * WebView from the panel base URL. bind finds the modal and its views, wires the close button and
 * the Back key to hide, and starts hidden. show binds again if needed, fills the text from
 * PreferenceHelper, loads the WebView, then makes the root visible and focused. isShowing requires
 * both the showing flag and the view's visibility.
 */
package com.evralio.play.modal;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evralio.play.LtvApp;
import com.evralio.play.R;
import com.evralio.play.helper.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ModalVip {

    private static final String TAG = "ModalVip";

    private final Activity activity;
    private final PreferenceHelper prefs;

    private View root;
    private TextView txtUsername;
    private TextView txtExpiryDate;
    private ImageButton btnClose;

    private boolean showing = false;

    public ModalVip(Activity activity) {
        this.activity = activity;
        this.prefs = new PreferenceHelper(activity);
        bind();
    }

    private void bind() {
        try {
            root = activity.findViewById(R.id.include_modal_remember_vip);
            if (root == null) {
                Log.w(TAG, "include_modal_remember_vip nao encontrado no layout.");
                return;
            }

            txtUsername = root.findViewById(R.id.txt_username);
            txtExpiryDate = root.findViewById(R.id.txt_expiry_date);
            btnClose = root.findViewById(R.id.btn_close);

            if (btnClose != null) {
                btnClose.setOnClickListener(v -> hide());
            }

            // BACK fecha
            root.setFocusable(true);
            root.setFocusableInTouchMode(true);
            // Back is acted on at ACTION_UP; its down event returns false and passes on.
            root.setOnKeyListener((v, keyCode, event) -> {
                if (!showing) return false;
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    hide();
                    return true;
                }
                return false;
            });

            root.setVisibility(View.GONE);
        } catch (Throwable t) {
            Log.e(TAG, "Erro bind()", t);
        }
    }

    public boolean isShowing() {
        return showing && root != null && root.getVisibility() == View.VISIBLE;
    }

    public void show() {
        // Retries binding in case the views were not found at construction.
        if (root == null) bind();
        if (root == null) return;

        fillUserData();
        // WebView setup errors are swallowed, so the modal still opens without the QR page.
        try {
            WebView qr = root.findViewById(R.id.support_qr_webview);
            if (qr != null) {
                WebSettings ws = qr.getSettings();
                ws.setJavaScriptEnabled(true);
                ws.setDomStorageEnabled(true);
                qr.setBackgroundColor(Color.TRANSPARENT);
                // Not focusable, so D-pad focus stays on the modal's controls instead of entering
                // the page.
                qr.setFocusable(false);
                // Se layout manteve WebView, carrega QR do painel
                String base = LtvApp.getPanelBaseUrl();
                // Nothing loads when the base URL is null or empty; otherwise the path is appended
                // directly to the base.
                if (!TextUtils.isEmpty(base)) {
                    qr.loadUrl(base + "support_qr.php?embed=1");
                }
            }
        } catch (Throwable ignored) {
        }
        root.setVisibility(View.VISIBLE);
        root.bringToFront();
        root.requestFocus();
        showing = true;
    }

    public void hide() {
        if (root == null) return;
        root.setVisibility(View.GONE);
        showing = false;
    }

    private void fillUserData() {
        try {
            String user = prefs.getUsername();
            String exp = prefs.getExpDate();
            if (txtUsername != null) {
                // Shows a fixed label when no username is stored.
                txtUsername.setText(TextUtils.isEmpty(user) ? "Usuário" : user);
            }
            if (txtExpiryDate != null) {
                txtExpiryDate.setText(formatExpDate(exp));
            }
        } catch (Throwable t) {
            Log.e(TAG, "Erro fillUserData()", t);
        }
    }

    /**
     * Empty input gives a placeholder. Digit-only strings are read as epoch time and formatted as
     * dd/MM/yyyy with a pt-BR locale in the default time zone; any other text is returned trimmed.
     */
    private String formatExpDate(String expDateRaw) {
        if (TextUtils.isEmpty(expDateRaw)) return "--/--/----";
        String s = expDateRaw.trim();
        if (isOnlyDigits(s)) {
            try {
                long v = Long.parseLong(s);
                // valores pequenos são segundos; converte para milissegundos
                if (v < 100000000000L) v = v * 1000L;
                Date d = new Date(v);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));
                return sdf.format(d);
            } catch (Throwable ignored) {
                return s;
            }
        }
        return s;
    }

    /**
     * Accepts only ASCII 0–9, so a sign, space or decimal point sends the input down the
     * plain-text path.
     */
    private boolean isOnlyDigits(String s) {
        if (TextUtils.isEmpty(s)) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }
}
