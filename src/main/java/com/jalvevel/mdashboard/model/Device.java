/*
 * Maps one device from JSON: its name, image, share mode, tokens, theme, ThingDescription, network
 * addresses, owner and timestamps. The type is Serializable, and so are its nested Image,
 * ShareControl and ThingDescription.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Device implements Serializable {

    /**
     * These constants are static, so Gson neither reads nor writes them; they name the values 1, 2
     * and 3 that share is compared with.
     */
    public static int SHARE_PRIVATE = 1;
    public static int SHARE_TOKEN = 2;
    public static int SHARE_PUBLIC = 3;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("desc")
    @Expose
    public String desc;
    @SerializedName("secureToken")
    @Expose
    public String secureToken;
    @SerializedName("image")
    @Expose
    public Image image;
    @SerializedName("status")
    @Expose
    public Integer status;
    /**
     * Holds the raw share number from JSON, such as 3 for SHARE_PUBLIC.
     */
    @SerializedName("share")
    @Expose
    public Integer share;
    @SerializedName("subToken")
    @Expose
    public String subToken;
    @SerializedName("shareControl")
    @Expose
    public ShareControl shareControl;
    /**
     * Gson fills List<Object> with its generic types, such as strings, doubles, maps and lists,
     * not with model classes.
     */
    @SerializedName("tags")
    @Expose
    public List<Object> tags = new ArrayList<Object>();
    @SerializedName("deviceType")
    @Expose
    public Integer deviceType;
    @SerializedName("liveInterval")
    @Expose
    public Integer liveInterval;
    @SerializedName("favCounts")
    @Expose
    public Integer favCounts;
    @SerializedName("widgetsTheme")
    @Expose
    public String widgetsTheme;
    @SerializedName("thingDescription")
    @Expose
    public ThingDescription thingDescription;
    /**
     * Timestamps and addresses are kept as the strings the server sends, with no parsing.
     */
    @SerializedName("heartbeatAt")
    @Expose
    public String heartbeatAt;
    @SerializedName("deviceIp")
    @Expose
    public String deviceIp;
    @SerializedName("deviceMac")
    @Expose
    public String deviceMac;
    @SerializedName("_id")
    @Expose
    public String id;
    @SerializedName("projectId")
    @Expose
    public String projectId;
    @SerializedName("ownerId")
    @Expose
    public String ownerId;
    @SerializedName("ownerName")
    @Expose
    public String ownerName;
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
