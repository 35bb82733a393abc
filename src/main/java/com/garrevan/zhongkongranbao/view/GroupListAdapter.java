/*
 * A group list where row 0 is a synthetic "all devices" entry, represented by a null group, and
 * row n shows groups[n-1], so getCount is one more than the group count. The row whose group id
 * equals selectedGroupId is drawn selected, and the "all" row counts as id 0. setSelectedGroupId
 * does not refresh the list, so the caller must call notifyDataSetChanged for the highlight to
 * move.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrevan.base.domain.Group;
import com.garrevan.zhongkongranbao.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 左侧分组列表: 第 0 行为"全部设备", 其后为各分组
 */
public class GroupListAdapter extends BaseAdapter {

    private final Context context;
    private List<Group> groups = new ArrayList<Group>();
    /**
     * Defaults to 0, so the "all" row starts out selected.
     */
    private int selectedGroupId;

    /**
     * Cached in each row's tag so findViewById runs only when a row is first inflated.
     */
    public static class GroupViewHolder {
        public TextView nameView;
    }

    public GroupListAdapter(Context context, List<Group> groups) {
        this.context = context;
        setGroups(groups);
    }

    public void setGroups(List<Group> groups) {
        // Copies the list, so later changes to the caller's list do not show until setGroups is
        // called again. Null becomes an empty list, leaving just the "all" row.
        this.groups = groups == null ? new ArrayList<Group>() : new ArrayList<Group>(groups);
        notifyDataSetChanged();
    }

    /** 第 0 行(全部)返回 null */
    public Group getGroup(int position) {
        // For example, position 3 returns groups.get(2). Position 0 returns null for the "all"
        // row.
        return position == 0 ? null : groups.get(position - 1);
    }

    public int getSelectedGroupId() {
        return selectedGroupId;
    }

    public void setSelectedGroupId(int groupId) {
        this.selectedGroupId = groupId;
    }

    @Override
    public int getCount() {
        // For example, two groups give three rows.
        return groups.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return getGroup(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.group_list_item, null);
            holder = new GroupViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.group_name);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        Group group = getGroup(position);
        holder.nameView.setText(group == null ? context.getString(R.string.title_wjl) : group.getName());
        // A real group with id 0 would be highlighted together with the "all" row.
        int groupId = group == null ? 0 : group.getGroupId();
        convertView.setSelected(groupId == selectedGroupId);
        return convertView;
    }
}
