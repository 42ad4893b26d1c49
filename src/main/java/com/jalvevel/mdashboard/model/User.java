/*
 * Maps the user in a login reply: profile, username, e-mails, login token, id and timestamps.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class User {
    /**
     * Declared as Object, so Gson fills it with generic values such as maps, strings or numbers.
     */
    @SerializedName("heartbeat")
    @Expose
    public Object heartbeat;
    @SerializedName("profile")
    @Expose
    public Profile profile;
    @SerializedName("username")
    @Expose
    public String username;
    /**
     * Starts empty, so a missing emails key gives an empty list.
     */
    @SerializedName("emails")
    @Expose
    public List<Email> emails = new ArrayList<Email>();
    @SerializedName("synced")
    @Expose
    public String synced;
    @SerializedName("updatedAt")
    @Expose
    public String updatedAt;
    @SerializedName("userCenterLoginToken")
    @Expose
    public String userCenterLoginToken;
    @SerializedName("_id")
    @Expose
    public String id;
    @SerializedName("createdAt")
    @Expose
    public String createdAt;
}
