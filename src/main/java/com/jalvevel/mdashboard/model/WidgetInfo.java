/*
 * Gson model of one dashboard widget. Each field is @Expose with a fixed SerializedName, so the
 * JSON keys do not follow the Java names. Serializable lets it travel in Intents and Bundles.
 * widget and position start as empty objects that callers can fill; every other field stays null
 * until it is set or read.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One stored dashboard widget: its type and size (widget), grid cell (position), binding
 * (source/target) and per-type settings (special).
 */
public class WidgetInfo implements Serializable {
    @SerializedName("widget")
    @Expose
    public Widget widget = new Widget();
    @SerializedName("position")
    @Expose
    public Position position = new Position();
    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("color")
    @Expose
    public String color;
    @SerializedName("source")
    @Expose
    public String source;
    @SerializedName("target")
    @Expose
    public String target;
    @SerializedName("order")
    @Expose
    public Integer order;
    /**
     * Starts null. The settings fragments and MCameraView read and write its fields directly, so
     * it must be set before they run.
     */
    @SerializedName("special")
    @Expose
    public Special special;
    @SerializedName("deviceId")
    @Expose
    public String deviceId;
    @SerializedName("backgroundURL")
    @Expose
    public String backgroundURL;
    @SerializedName("__v")
    @Expose
    public Integer v;
}
