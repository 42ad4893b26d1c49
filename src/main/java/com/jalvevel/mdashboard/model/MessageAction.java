/*
 * Maps a message-triggered action: the target device, the hrefs to call and the input value type.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MessageAction {
    @SerializedName("deviceId")
    @Expose
    public String deviceId;
    @SerializedName("hrefs")
    @Expose
    public List<String> hrefs = new ArrayList<String>();
    /**
     * The JSON key threshold fills the field inputData.
     */
    @SerializedName("threshold")
    @Expose
    public InputData inputData;

}
