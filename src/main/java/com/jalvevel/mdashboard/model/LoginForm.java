/*
 * Collects the fields sent with a login request. Fields left unset stay null, and Gson's default
 * settings leave them out of the written JSON.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginForm {
    @SerializedName("platform")
    @Expose
    public String platform;
    @SerializedName("openId")
    @Expose
    public String openId;
    @SerializedName("nickname")
    @Expose
    public String nickname;
    @SerializedName("login")
    @Expose
    public String login;
    @SerializedName("type")
    @Expose
    public String type;
    @SerializedName("password")
    @Expose
    public String password;
    @SerializedName("token")
    @Expose
    public String token;
}
