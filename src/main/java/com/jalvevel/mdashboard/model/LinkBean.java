/*
 * Holds one href string from an interaction's links.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LinkBean implements Serializable{
    @SerializedName("href")
    @Expose
    public String href;
}
