/*
 * Maps one project from JSON: its text, image, links, author, supported boards with their hex
 * URLs, modules, counters, ThingDescription, theme and secure token. Unlike Device, this class is
 * not Serializable, and neither is SupportedBoard.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Project {
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("desc")
    @Expose
    public String desc;
    @SerializedName("image")
    @Expose
    public Image image;
    @SerializedName("docUrl")
    @Expose
    public String docUrl;
    @SerializedName("sourceUrl")
    @Expose
    public String sourceUrl;
    @SerializedName("authorId")
    @Expose
    public String authorId;
    @SerializedName("authorName")
    @Expose
    public String authorName;
    /**
     * These lists start empty, so a missing key gives an empty list; an explicit JSON null still
     * sets null.
     */
    @SerializedName("supportedBoards")
    @Expose
    public List<SupportedBoard> supportedBoards = new ArrayList<SupportedBoard>();
    @SerializedName("usedModules")
    @Expose
    public List<String> usedModules = new ArrayList<String>();
    @SerializedName("compiledAt")
    @Expose
    public String compiledAt;
    @SerializedName("compileComments")
    @Expose
    public String compileComments;
    @SerializedName("tags")
    @Expose
    public List<Object> tags = new ArrayList<Object>();
    @SerializedName("downloadCounts")
    @Expose
    public Integer downloadCounts;
    @SerializedName("activeCounts")
    @Expose
    public Integer activeCounts;
    @SerializedName("status")
    @Expose
    public Integer status;
    @SerializedName("thingDescription")
    @Expose
    public ThingDescription thingDescription;
    @SerializedName("widgetsTheme")
    @Expose
    public String widgetsTheme;
    @SerializedName("secureToken")
    @Expose
    public String secureToken;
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

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
