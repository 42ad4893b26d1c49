/*
 * Maps one label and value pair listed in a ValueType. In this package the simple name Enum means
 * this class, not java.lang.Enum.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Enum implements Serializable{
    @SerializedName("label")
    @Expose
    public String label;
    @SerializedName("value")
    @Expose
    public String value;
}
