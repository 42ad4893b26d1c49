/*
 * Holds the share expiry as the raw expireAt string.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShareControl implements Serializable{
    @SerializedName("expireAt")
    @Expose
    public String expireAt;

}
