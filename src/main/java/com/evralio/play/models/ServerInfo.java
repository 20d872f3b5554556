/*
 * Server url and port from the login reply, with the port kept as text; either may be null.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

public class ServerInfo {
    @SerializedName("url")
    private String url;

    @SerializedName("port")
    private String port;

    public String getUrl() { return url; }
    public String getPort() { return port; }
}
