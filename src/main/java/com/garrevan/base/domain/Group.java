/*
 * Plain bean holding a group name, a numeric group id and a set of strings in dids. The set is
 * stored and returned as the same object, so changes made by a caller show in the group.
 */
package com.garrevan.base.domain;

import java.util.HashSet;

public class Group {
    private String name;

    private HashSet<String> dids;
    private int groupId;

    public HashSet<String> getDids() {
        return dids;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }


    public void setDids(HashSet<String> dids) {
        this.dids = dids;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setName(String name) {
        this.name = name;
    }

}
