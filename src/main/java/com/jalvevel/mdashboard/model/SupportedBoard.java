/*
 * Maps one supported board of a project: the board name, its hexUrl and its _id, read into id.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SupportedBoard {
    @SerializedName("board")
    @Expose
    public String board;
    @SerializedName("hexUrl")
    @Expose
    public String hexUrl;
    @SerializedName("_id")
    @Expose
    public String id;
}
