package com.evralio.play.network;

/**
 * Chave usada para validar o app no server
 */
public final class PanelSecurity {

    private PanelSecurity() {}

    public static final String APP_KEY = "YOUR_APP_KEY";
}
