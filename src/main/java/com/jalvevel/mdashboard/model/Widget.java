/*
 * Maps one widget: its component and io strings plus rows and cols, which read as null when
 * absent.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Widget implements Serializable{
    @SerializedName("component")
    @Expose
    public String component;
    @SerializedName("io")
    @Expose
    public String io;
    @SerializedName("rows")
    @Expose
    public Integer rows;
    @SerializedName("cols")
    @Expose
    public Integer cols;

}
