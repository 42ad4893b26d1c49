/*
 * Maps one board entry from JSON: display text, icon, tag fields, status and the server's
 * identifiers, kept Serializable.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Board implements Serializable{

    @SerializedName("value")
    @Expose
    public String value;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("desc")
    @Expose
    public String desc;
    @SerializedName("icon")
    @Expose
    public String icon;
    @SerializedName("boardTag")
    @Expose
    public String boardTag;
    @SerializedName("boardSub")
    @Expose
    public String boardSub;
    /**
     * An Integer rather than int, so a missing key reads as null instead of 0.
     */
    @SerializedName("status")
    @Expose
    public Integer status;
    /**
     * The server keys _id and __v land in id and v.
     */
    @SerializedName("_id")
    @Expose
    public String id;
    @SerializedName("__v")
    @Expose
    public Integer v;

}
