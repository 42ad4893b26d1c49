/*
 * Maps a property: its name, value type, a nullable writable flag and the hrefs it is reached at.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Property implements Serializable{
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("valueType")
    @Expose
    public ValueType valueType;
    /**
     * A Boolean, so unlike Interaction's primitive flag it can be null when absent.
     */
    @SerializedName("writable")
    @Expose
    public Boolean writable;
    @SerializedName("hrefs")
    @Expose
    public List<String> hrefs = new ArrayList<String>();

}
