/*
 * Holds one user name and whether its row is selected; MyAdapter reads both when it binds a row.
 */
package com.jalvevel.mdashboard.model;

public class AddUserItem {
    public String name;
    public boolean isChecked;

    public AddUserItem(String name,boolean isChecked){
        this.name=  name;
        this.isChecked = isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
