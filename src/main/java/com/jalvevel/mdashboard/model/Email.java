/*
 * Maps one e-mail entry of a User: the address, its verified flag and the provides string.
 */
package com.jalvevel.mdashboard.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Email {

    @SerializedName("address")
    @Expose
    public String address;
    @SerializedName("verified")
    @Expose
    public Boolean verified;
    @SerializedName("provides")
    @Expose
    public String provides;

}
