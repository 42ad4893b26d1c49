/*
 * Holds the small and big image strings of a device, project or series, kept Serializable.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Image implements Serializable{
    @SerializedName("small")
    @Expose
    public String small;
    @SerializedName("big")
    @Expose
    public String big;

}
