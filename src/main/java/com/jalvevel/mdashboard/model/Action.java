/*
 * Describes a named action for Gson: the hrefs it can be reached at and the input it takes, with
 * InputData also Serializable.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Action implements Serializable{
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("hrefs")
    @Expose
    public List<String> hrefs = new ArrayList<String>();
    @SerializedName("inputData")
    @Expose
    public InputData inputData;

}
