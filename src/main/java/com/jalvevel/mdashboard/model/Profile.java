/*
 * Maps a user's profile: nickname, language and oldUserId, which reads as null when absent.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Profile {
    @SerializedName("nickname")
    @Expose
    public String nickname;
    @SerializedName("language")
    @Expose
    public String language;
    @SerializedName("oldUserId")
    @Expose
    public Integer oldUserId;

}
