package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The widgets of a device or project board, with the device or project they belong to.
 */
public class WidgetList {
    @SerializedName("widgets")
    @Expose
    public List<WidgetInfo> widgets = new ArrayList<WidgetInfo>();
    @SerializedName("device")
    @Expose
    public Device device;
    @SerializedName("project")
    @Expose
    public Project project;
}
