/*
 * Maps one interaction of a ThingDescription: its types, name, unit, writability, links and input
 * and output value types.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Interaction implements Serializable {
    @SerializedName("@type")
    @Expose
    public List<String> type;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("unit")
    @Expose
    public String unit;
    /**
     * A primitive, so a missing key reads as false.
     */
    @SerializedName("writable")
    @Expose
    public boolean writable;
    @SerializedName("links")
    @Expose
    public List<LinkBean> links;
    @SerializedName("inputData")
    @Expose
    public InputData inputData;
    @SerializedName("outputData")
    @Expose
    public OutputData outputData;

}
