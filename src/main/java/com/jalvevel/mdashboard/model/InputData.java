/*
 * Wraps the ValueType that describes the input an action or interaction takes.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InputData implements Serializable{
    @SerializedName("valueType")
    @Expose
    public ValueType valueType;
}
