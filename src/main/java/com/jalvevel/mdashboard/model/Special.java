/*
 * Holds widget settings read from JSON: an LED blink flag, slider range, step and start value, on
 * and off labels, options, an image URL, a mode and a value. toString joins them into one line.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Special implements Serializable{

    //led
    @SerializedName("ledBlink")
    @Expose
    public Boolean ledBlink;
    //滑动条
    @SerializedName("min")
    @Expose
    public Integer min;
    /**
     * Integers, so any limit missing from the JSON reads as null.
     */
    @SerializedName("max")
    @Expose
    public Integer max;
    @SerializedName("step")
    @Expose
    public Integer step;
    @SerializedName("initValue")
    @Expose
    public Integer initValue;
    @SerializedName("labelOn")
    @Expose
    public String labelOn;
    @SerializedName("labelOff")
    @Expose
    public String labelOff;
    //选项
    @SerializedName("options")
    @Expose
    public String options;
    //图片
    @SerializedName("imageURL")
    @Expose
    public String imageURL;
    //控件模式
    @SerializedName("mode")
    @Expose
    public String mode;
    //控件的值
    @SerializedName("value")
    @Expose
    public String value;

    @Override
    public String toString() {
        // Joins fields with "=" and labels. ledBlink comes first with no label, and mode is left
        // out. Unset fields print as null: with only min 0 and max 10 set, the text starts
        // null=最小min：0=最大max：10=step:null.
        return ledBlink
                + "="+"最小min："+min
                +"="+"最大max："+max+"="
                +"step:"+step+"="
                +"initValue:"+initValue+"="
                +"value:"+value+"="
                +"lableOn:"+labelOn+"="
                +"lableOff:"+labelOff+"="
                 +"options:"+options+"="
                 +"imageURL:"+imageURL;
    }
}
