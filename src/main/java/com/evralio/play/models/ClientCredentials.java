/*
 * Immutable holder of a server URL, username and password. They are set once through the
 * constructor and only read afterwards; nothing checks, trims or normalises the values.
 */
package com.evralio.play.models;

/**
 * Credenciais resolvidas a partir de um código de ativação.
 */
public class ClientCredentials {
    private final String serverUrl;
    private final String username;
    private final String password;

    public ClientCredentials(String serverUrl, String username, String password) {
        this.serverUrl = serverUrl;
        this.username = username;
        this.password = password;
    }

    public String getServerUrl() { return serverUrl; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
}
