/*
 * Describes a value type by its type string and, where given, the allowed label and value pairs.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ValueType implements Serializable{
    @SerializedName("type")
    @Expose
    public String type;
    /**
     * Starts empty, so a type with no enums gives an empty list, not null.
     */
    @SerializedName("enums")
    @Expose
    public List<Enum> enums = new ArrayList<Enum>();

}
