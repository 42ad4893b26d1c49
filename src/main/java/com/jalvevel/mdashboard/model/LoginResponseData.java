/*
 * Maps a login reply: the user, a token, a message and a numeric status.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginResponseData {
    /**
     * Static, so Gson ignores it when reading or writing.
     */
    public static int STATUS_OK;

    @SerializedName("user")
    @Expose
    public User user;
    @SerializedName("token")
    @Expose
    public String token;
    @SerializedName("message")
    @Expose
    public String message;
    @SerializedName("status")
    @Expose
    public int status;

    /**
     * Gson builds replies through this no-argument constructor.
     */
    public LoginResponseData() {
    }

    public LoginResponseData(int status, int code, String message, String token) {

    }
}
