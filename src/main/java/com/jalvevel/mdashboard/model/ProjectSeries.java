/*
 * Pairs one Series with the full Project objects listed under projects.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProjectSeries {

    @SerializedName("series")
    @Expose
    public Series series;
    @SerializedName("projects")
    @Expose
    public List<Project> objects;
}
