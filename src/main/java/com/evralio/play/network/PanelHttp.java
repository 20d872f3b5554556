/*
 * Sends form POSTs to the panel's api.php through one shared OkHttpClient, either to register the
 * device's public key or to fetch app info. fetchAppInfo reads the body as text, passes it through
 * PanelCrypto.decryptHybridResponse and parses the resulting JSON into AppInfoModel with Gson, so
 * encrypted replies need the key pair PanelCrypto created. Both calls block until the reply
 * arrives, so Android requires them to run off the main thread.
 */
package com.evralio.play.network;

import android.util.Log;

import com.google.gson.Gson;
import com.evralio.play.models.AppInfoModel;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class PanelHttp {

    private static final String TAG = "PanelHttp";

    /**
     * One client is reused by every call so connections and threads are shared.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .build();

    private static final Gson gson = new Gson();

    private PanelHttp() {}

    /**
     * Trims the URL and adds a trailing slash so "api.php" can be appended: "  base " becomes
     * "base/". Null or blank input gives "", which both callers turn into an IOException.
     */
    private static String normBase(String baseUrl) {
        String b = baseUrl == null ? "" : baseUrl.trim();
        if (b.length() == 0) return "";
        if (!b.endsWith("/")) b = b + "/";
        return b;
    }

    /**
     * Chama o api.php?action=register_device e envia a Public Key (Base64).
     */
    public static boolean registerDevice(String baseUrl, String deviceId, String publicKeyB64, String appKey) throws IOException {
        String base = normBase(baseUrl);
        if (base.length() == 0) throw new IOException("baseUrl vazia");

        String url = base + "api.php";

        // Null arguments are sent as empty values rather than omitted, so every form field is
        // always present.
        FormBody body = new FormBody.Builder()
                .add("action", "register_device")
                .add("device", deviceId == null ? "" : deviceId)
                .add("pub", publicKeyB64 == null ? "" : publicKeyB64)
                .add("app_key", appKey == null ? "" : appKey)
                .build();

        Request req = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        Log.d(TAG, "[PANEL] register_device POST " + url);

        // try-with-resources para fechar o Response automaticamente
        try (Response resp = client.newCall(req).execute()) {
            // Any 2xx status counts as success and the body is not read; network failures throw
            // IOException from execute instead of returning false.
            int http = (resp != null) ? resp.code() : -1;
            Log.d(TAG, "[PANEL] register_device HTTP=" + http);
            return http >= 200 && http < 300;
        }
    }

    /**
     * Faz o POST via Form e decodifica a resposta JSON.
     * Aqui nós:
     * 1. Fazemos o POST;
     * 2. Lemos JSON bruto (string);
     * 3. Chamamos PanelCrypto.decryptHybridResponse(raw) (se houver envelope);
     * 4. Convertimos o JSON claro em AppInfoModel.
     */
    public static AppInfoModel fetchAppInfo(
            String baseUrl,
            String action,
            String packageName,
            int versionCode,
            String versionName,
            String deviceId,
            String appKey
    ) throws IOException {

        String base = normBase(baseUrl);
        if (base.length() == 0) throw new IOException("baseUrl vazia");

        String url = base + "api.php";

        FormBody body = new FormBody.Builder()
                .add("action", action == null ? "" : action)
                .add("pkg", packageName == null ? "" : packageName)
                .add("ver_code", String.valueOf(versionCode))
                .add("ver_name", versionName == null ? "" : versionName)
                .add("device", deviceId == null ? "" : deviceId)
                .add("app_key", appKey == null ? "" : appKey)
                .build();

        Request req = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        Log.d(TAG, "[PANEL] POST " + url);

        // 1) Executa a chamada
        Response resp = client.newCall(req).execute();
        // The body is read before the status check so its length is logged for error replies too.
        int http = (resp != null) ? resp.code() : -1;

        String raw = "";
        if (resp != null && resp.body() != null) {
            // string() consumes the body, so it can be read only once.
            raw = resp.body().string();
        }

        Log.d(TAG, "[PANEL] HTTP=" + http + " raw.len=" + (raw != null ? raw.length() : -1));

        // A status outside 200–299 throws with its code, for example "HTTP 404", before any
        // decryption.
        if (http < 200 || http >= 300) {
            throw new IOException("HTTP " + http);
        }

        // 2) Descriptografa se vier envelope (enc:true). Se não for envelope, retorna raw.
        try {
            String finalJson = PanelCrypto.decryptHybridResponse(raw);
            // decryptHybridResponse returns its input unchanged for non-envelopes, so a different
            // string means decryption happened.
            if (!finalJson.equals(raw)) {
                Log.d(TAG, "[PANEL] JSON Descriptografado com sucesso! len=" + finalJson.length());
            }
            return gson.fromJson(finalJson, AppInfoModel.class);
        } catch (Exception e) {
            Log.e(TAG, "[PANEL] Erro decrypt/parse JSON", e);
            // Decryption and parse failures, such as a missing envelope field or a tag mismatch,
            // are rethrown as IOException so callers handle a single exception type.
            throw new IOException("JSON error: " + e.getMessage());
        }
    }
}
