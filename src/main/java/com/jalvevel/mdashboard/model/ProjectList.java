/*
 * Wraps a list of projects: counts fills count and projects fills objects.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProjectList {
    @SerializedName("counts")
    @Expose
    public int count;
    @SerializedName("projects")
    @Expose
    public List<Project> objects;
}
