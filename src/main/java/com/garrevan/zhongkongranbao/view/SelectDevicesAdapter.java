/*
 * Backs a checkbox list of every device held by DeviceManager and pre-ticks those whose id is in
 * the chosen group's id set. Ticks live in a static SparseBooleanArray keyed by list position.
 * Each new adapter replaces the previous one's state, and other code can read the ticks without
 * holding the instance. setChecked writes that state and getView draws it. Positions are indices
 * into DeviceManager's device list, so a change in that list's order would attach ticks to other
 * devices.
 */
package com.garrevan.zhongkongranbao.view;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.Group;
import com.garrevan.base.manager.GroupManager;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.util.DeviceUtil;
import com.garrevan.zhongkongranbao.R;

import java.util.HashSet;

public class SelectDevicesAdapter extends BaseAdapter {
	
	public class DeviceViewHolder {
		public CheckBox checkBox;
		public TextView deviceName;
		public ImageView deviceIcon;
	}
	
	private Activity context;
	// 设备选择记录
	public static SparseBooleanArray checkedStates;
	
	public SelectDevicesAdapter(Activity context, int groupId) {
		this.context = context;
		checkedStates = new SparseBooleanArray();
		checkedStates.clear();
		
		Group group = GroupManager.instance().getGroupById(groupId);
		HashSet<String> dids = null;
		if (group != null) {
			dids = group.getDids();
		}
		// Every position starts false and becomes true when the group's id set holds that device's
		// id. For example, ids {"a"} with devices [a, b] give {0:true, 1:false}. An unknown group
		// leaves all positions false.
		for (int i = 0; i < DeviceManager.getInstance().getDevices().size(); i++) {
			checkedStates.put(i, false);
			if (dids != null && dids.contains(DeviceManager.getInstance().getDevices().get(i).getId())) {
				checkedStates.put(i, true);
			}
		}
	}
	
	public Device getDevice(int pos) {
		return DeviceManager.getInstance().getDevices().get(pos);
	}
	
	public void setChecked(int pos, boolean checked) {
		// SparseBooleanArray.get returns false for a missing key, so a position never stored
		// compares as unchecked.
		if (checkedStates.get(pos) != checked) {
			checkedStates.put(pos, checked);
		}
	}

	@Override
	public int getCount() {
		return DeviceManager.getInstance().getDevices().size();
	}

	@Override
	public Object getItem(int pos) {
		return getDevice(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		DeviceViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.select_devices_item, null);
			holder = new DeviceViewHolder();
			holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkbox);
			holder.deviceName = (TextView)convertView.findViewById(R.id.device_name);
			holder.deviceIcon = (ImageView)convertView.findViewById(R.id.device_icon);
			convertView.setTag(holder);
		} else {
			holder = (DeviceViewHolder)convertView.getTag();
		}
		Device dev = getDevice(pos);
		holder.deviceName.setText(dev.getName());
		holder.deviceIcon.setImageDrawable(DeviceUtil.getDrawable(dev.getModelId(), true));
		// Set on every bind, because a recycled row still carries the tick of the device it showed
		// before.
		holder.checkBox.setChecked(checkedStates.get(pos));
		return convertView;
	}

}
