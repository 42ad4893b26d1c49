/*
 * Wraps the ValueType that describes the output an interaction produces.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OutputData implements Serializable{
    @SerializedName("valueType")
    @Expose
    public ValueType valueType;
}
