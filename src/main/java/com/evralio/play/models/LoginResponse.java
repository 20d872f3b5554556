/*
 * The authentication reply, split into user and server parts; either part is null when its key is
 * absent.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {
    @SerializedName("user_info")
    private UserInfo userInfo;

    @SerializedName("server_info")
    private ServerInfo serverInfo;

    public UserInfo getUserInfo() { return userInfo; }
    public ServerInfo getServerInfo() { return serverInfo; }
}
