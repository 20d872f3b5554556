package com.evralio.play;

import android.app.Application;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class LtvApp extends Application {
    // Base URL do painel usada para ativação por código.
    private static String PANEL_BASE_URL = "https://panel.example/express/api/";

    @Override
    public void onCreate() {
        super.onCreate();

        // Inicializa o Realm
        Realm.init(this);

        // Configuração do Banco de Dados
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name("binstream.realm") // Nome do arquivo
                .schemaVersion(1)        // Versão do schema
                .deleteRealmIfMigrationNeeded() // Apaga o DB se mudar o Model
                .allowWritesOnUiThread(true)    // Permite salvar dados na Main Thread
                .build();

        // Every later Realm.getDefaultInstance() call uses this file name and schema version.
        Realm.setDefaultConfiguration(config);
    }

    /**
     * Never returns null, and surrounding spaces are trimmed.
     */
    public static String getPanelBaseUrl() {
        return PANEL_BASE_URL == null ? "" : PANEL_BASE_URL.trim();
    }

    /**
     * Null or blank input keeps the current URL. Otherwise a trailing slash is added so callers
     * can append a path, e.g. "api" becomes "api/".
     */
    public static void setPanelBaseUrl(String baseUrl) {
        if (baseUrl == null) return;
        String v = baseUrl.trim();
        if (v.isEmpty()) return;
        PANEL_BASE_URL = v;
        if (!PANEL_BASE_URL.endsWith("/")) {
            PANEL_BASE_URL = PANEL_BASE_URL + "/";
        }
    }
}
