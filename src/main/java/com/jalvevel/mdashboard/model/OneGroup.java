/*
 * Pairs a group name with its list of strings.
 */
package com.jalvevel.mdashboard.model;

import java.util.ArrayList;

public class OneGroup {
    public String groupName;
    public ArrayList<String> list;


    public OneGroup(String groupName, ArrayList<String> list) {
        this.groupName = groupName;
        // A null list is replaced by a new empty one, so the field starts non-null; a given list
        // is kept by reference.
        if (list == null) {
            this.list = new ArrayList<String>();
        } else {
            this.list = list;
        }
    }
}
