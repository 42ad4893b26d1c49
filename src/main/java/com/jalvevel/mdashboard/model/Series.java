/*
 * Maps a series: name, slug, image, project ids, status and the server's identifiers and
 * timestamps.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Series {
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("slug")
    @Expose
    public String slug;
    @SerializedName("image")
    @Expose
    public Image image;
    /**
     * Starts null, unlike the other lists in these models, so a missing key leaves it null.
     */
    @SerializedName("projects")
    @Expose
    public List<String> projects = null;
    @SerializedName("status")
    @Expose
    public Integer status;
    @SerializedName("_id")
    @Expose
    public String id;
    @SerializedName("createdAt")
    @Expose
    public String createdAt;
    @SerializedName("updatedAt")
    @Expose
    public String updatedAt;
    @SerializedName("__v")
    @Expose
    public Integer v;

}
