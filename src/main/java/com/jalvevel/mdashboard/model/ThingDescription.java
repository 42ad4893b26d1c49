/*
 * Maps a thing description: its @context list, a single @type string, a name and the list of
 * interactions, all Serializable.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ThingDescription implements Serializable{
    @SerializedName("@context")
    @Expose
    public List<String> context;
    @SerializedName("@type")
    @Expose
    public String type;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("interactions")
    @Expose
    public List<Interaction> interactions;
}
