/*
 * Wraps a list of devices: counts fills count and devices fills objects.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceList {
    @SerializedName("counts")
    @Expose
    public int count;
    @SerializedName("devices")
    @Expose
    public List<Device> objects;
}
