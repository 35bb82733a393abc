/*
 * Holds one process-wide in-memory list of Group objects, reached through instance(), which a
 * holder class creates lazily. Adding, removing by object, clearing and replacing set a changed
 * flag. Callers poll that flag with isGroupListChanged and reset it with setGroupListChanged.
 * Observers run only when notifyGroupListChanged is called explicitly, never from the mutators
 * themselves. The mutating methods lock on the list itself, and getGroupList returns that backing
 * list rather than a copy.
 */
package com.garrevan.base.manager;

import com.garrevan.base.domain.Group;

import java.util.ArrayList;
import java.util.List;

public class GroupManager {
    private List<GroupListChangedObserver> groupListChangedObserverList = new ArrayList<GroupManager.GroupListChangedObserver>();
    private boolean mGroupListChanged = false;
    private final List<Group> groupList = new ArrayList<Group>();

    private GroupManager() {
    }

    public static GroupManager instance() {
        return SingleGroupManager.manager;
    }

    /**
     * Observers are kept in registration order and null is ignored. Registering the same observer
     * twice means it is notified twice.
     */
    public void addDeviceListChangedOberser(GroupListChangedObserver obs) {
        if (null != obs) {
            this.groupListChangedObserverList.add(obs);
        }
    }

    public void addGroup(Group g) {
        synchronized (groupList) {
            this.groupList.add(g);
            mGroupListChanged = true;
        }
    }

    public void clear() {
        synchronized (groupList) {
            groupList.clear();
            mGroupListChanged = true;
        }
    }

    /**
     * An index at or past the size returns null instead of throwing.
     */
    public Group getGroup(int index) {
        if (groupList.size() > index) {
            return groupList.get(index);
        }
        return null;
    }

    /**
     * Linear scan that returns the first group with a matching id, skipping null entries, or null
     * when none matches.
     */
    public Group getGroupById(int id) {
        synchronized (groupList) {
            for (int i = 0; i < groupList.size(); i++) {
                Group group = groupList.get(i);
                if (group != null && group.getGroupId() == id) {
                    return group;
                }
            }
        }
        return null;
    }

    public List<Group> getGroupList() {
        return groupList;
    }

    public int groupCount() {
        return this.groupList.size();
    }

    public boolean isGroupListChanged() {
        return mGroupListChanged;
    }

    /**
     * Exact, case-sensitive match against every group's name; a null name always gives false.
     */
    public boolean isNameExist(String name) {
        if (null == name)
            return false;
        for (Group item : groupList) {
            if (name.equals(item.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs each observer on the calling thread, in registration order.
     */
    public void notifyGroupListChanged() {
        for (GroupListChangedObserver obs : this.groupListChangedObserverList) {
            obs.onGroupListChanged();
        }
    }

    /**
     * Strips the device id from every group's id list. This does not set the changed flag.
     */
    public void removeDevice(String did) {
        synchronized (groupList) {
            for (int i = 0; i < groupList.size(); i++) {
                Group group = groupList.get(i);
                if (group != null && group.getDids() != null) {
                    group.getDids().remove(did);
                }
            }
        }

    }

    /**
     * Leaves the changed flag untouched, and throws for an index outside the list.
     */
    public Group removeGroup(int index) {
        synchronized (groupList) {
            return this.groupList.remove(index);
        }
    }

    public void removeGroup(Group g) {
        synchronized (groupList) {
            this.groupList.remove(g);
            mGroupListChanged = true;
        }
    }

    public void setGroupListChanged(boolean flag) {
        this.mGroupListChanged = flag;
    }

    /**
     * Clearing and refilling under one lock means code that synchronizes on the list never sees it
     * half replaced.
     */
    public void updateGroupList(ArrayList<Group> devices) {
        synchronized (groupList) {
            groupList.clear();
            groupList.addAll(devices);
            mGroupListChanged = true;
        }
    }

    public interface GroupListChangedObserver {
        public void onGroupListChanged();
    }

    /**
     * The JVM initialises manager the first time instance() touches this holder, which gives lazy,
     * thread-safe creation without explicit locking.
     */
    private static class SingleGroupManager {
        private static GroupManager manager = new GroupManager();
    }

}
