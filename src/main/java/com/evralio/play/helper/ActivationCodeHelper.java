/*
 * Turns a typed activation code into client credentials. digitsOnly strips everything except
 * digits, and formatWithDashes uses it to cap input at 12 digits and group them in fours for
 * display. resolve strips the code and posts it with the app key as form data to api.php under
 * LtvApp's panel base URL. It then reads server URL, username and password from the JSON reply.
 * The call blocks until the reply arrives, so it has to run off the main thread; on the main
 * thread Android's network check throws and the catch turns that into null. Every failure path
 * returns null instead of throwing.
 */
package com.evralio.play.helper;

import com.evralio.play.LtvApp;
import com.evralio.play.models.ClientCredentials;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class ActivationCodeHelper {

    private static final String APP_KEY = "YOUR_APP_KEY";

    private ActivationCodeHelper() {
        // Utility class, não instanciar
    }

    /**
     * Remove qualquer caractere que não seja dígito.
     * Exemplo: "1000-0001-0001" -> "100000010001"
     */
    public static String digitsOnly(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Only '0' to '9' pass, so "1000 0001-0001" yields "100000010001" and null yields "".
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Formata o código em blocos de 4 dígitos com hífens.
     * Ex: "100000010001" -> "1000-0001-0001".
     */
    public static String formatWithDashes(String raw) {
        String digits = digitsOnly(raw);
        // Extra digits are cut off rather than rejected: 14 digits keep the first 12.
        if (digits.length() > 12) {
            digits = digits.substring(0, 12);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A dash goes before indices 4 and 8 and never at the start or end: "1234567" gives
            // "1234-567".
            if (i > 0 && i % 4 == 0) {
                sb.append('-');
            }
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Envia o código de 12 dígitos para <painel>/api.php e resolve
     * as credenciais (server_url, username, password).
     * Retorna null em caso de código inválido, falha ou resposta incompleta.
     */
    public static ClientCredentials resolve(String rawCode) {
        String digits = digitsOnly(rawCode);
        // Codes with fewer or more than 12 digits are rejected before any network call.
        if (digits.length() != 12) return null;

        try {
            // setPanelBaseUrl always stores the base with a trailing slash, so plain concatenation
            // forms the endpoint path.
            String url = LtvApp.getPanelBaseUrl() + "api.php";

            FormBody formBody = new FormBody.Builder()
                    .add("action", "activate_client")
                    .add("code", digits)
                    .add("app_key", APP_KEY)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            OkHttpClient client = new OkHttpClient();
            Response response = client.newCall(request).execute();

            if (response == null) return null;
            // A non-2xx status closes the response and yields null.
            if (!response.isSuccessful()) { response.close(); return null; }

            ResponseBody body = response.body();
            if (body == null) return null;

            String json = body.string();

            JSONObject obj = new JSONObject(json);
            // The reply must carry "ok": true; if it is missing or false the result is null even
            // when credentials are present.
            if (!obj.optBoolean("ok", false)) return null; // <--- precisa ok=true

            String serverUrl = obj.optString("server_url", "");
            String username = obj.optString("username", "");
            String password = obj.optString("password", "");

            serverUrl = serverUrl.trim();
            username  = username.trim();
            password  = password.trim();

            // All three fields are required after trimming, so a value made only of whitespace
            // counts as missing.
            if (serverUrl.isEmpty() || username.isEmpty() || password.isEmpty()) return null;

            return new ClientCredentials(serverUrl, username, password);

        } catch (Exception e) {
            // Malformed JSON, I/O errors and bad URLs all end here as null, so callers cannot tell
            // one failure cause from another.
            return null;
        }
    }
}
