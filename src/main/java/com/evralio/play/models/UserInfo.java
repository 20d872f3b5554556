/*
 * Account record filled by Gson. It keeps username, password, status and exp_date as strings
 * exactly as received; getters return them unchanged, or null when a key is absent.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

public class UserInfo {
    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    @SerializedName("status")
    private String status;

    @SerializedName("exp_date")
    private String expDate;

    public String getUsername() { return username; }
    public String getPassword() { return password; }
    public String getStatus() { return status; }
    public String getExpDate() { return expDate; }
}
