/*
 * Renders smart scene rules from a JSONArray of objects carrying name, id, enable, fromData
 * (conditions) and toData (actions). For each row, only the first condition entry and the first
 * action entry are looked up in DeviceManager to supply a device name and icon. When that device
 * is gone, a stored record from DataUtil names it as deleted or unknown and the texts turn gray.
 * The info strings of all entries are joined one per line. The switch shows on only when the scene
 * is enabled and both first devices exist; tapping it asks RequestSender to flip the rule.
 * setScenes swaps the array and redraws.
 */
package com.garrevan.zhongkongranbao.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.base.domain.Device;
import com.garrevan.base.util.DataUtil;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.ProductCatalog;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.service.UserSession;
import com.garrevan.zhongkongranbao.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartSceneAdapter extends BaseAdapter {
	
	private static final String TAG = "b";

	class SceneViewHolder {
		public TextView sceneName;
		public TextView actionDevice;
		public TextView conditionDevice;
		public TextView conditionText;
		public TextView actionText;
		public TextView conditionLabel;
		public ImageView conditionIcon;
		public TextView actionLabel;
		public ImageView actionIcon;
		public ImageView switchView;
	}
	
	private Activity context;
	private JSONArray scenes;
	
	public SmartSceneAdapter(Activity context, JSONArray scenes) {
		this.context = context;
		this.scenes = scenes;
	}
	
	/**
	 * Clears the icon first, so a recycled row shows no icon rather than the previous device's
	 * when the catalog has no bitmap. Otherwise it passes the bitmap, 0xff666666 and the
	 * relation_icon colour to Util.changeImgColor and shows the result sized to 24dp.
	 */
	private void loadDeviceIcon(ImageView iconView, Device dev) {
		Bitmap bm = ProductCatalog.getInstance().getBitmap(dev.getModelId(), true);
		iconView.setImageDrawable(null);
		if (bm != null) {
			Bitmap newbm = Util.changeImgColor(bm, 0xff666666, context.getResources().getColor(R.color.relation_icon));
			BitmapDrawable bmpDraw = new BitmapDrawable(context.getResources(), newbm);
			bmpDraw.setBounds(0, 0,  Util.dp2px(context, 24), Util.dp2px(context, 24));
			iconView.setImageDrawable(bmpDraw);
		}
	}
	
	public void setScenes(JSONArray scenes) {
		this.scenes = scenes;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return scenes.length();
	}

	/**
	 * Returns null when JSONArray.get throws, for example for a position past the end after
	 * setScenes swapped in a shorter array.
	 */
	@Override
	public Object getItem(int pos) {
		try {
			return scenes.get(pos);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		SceneViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.smart_scene_list_item, null);
			holder = new SceneViewHolder();
			holder.conditionText = (TextView)convertView.findViewById(R.id.txt_condition);
			holder.actionText = (TextView)convertView.findViewById(R.id.txt_action);
			holder.sceneName = (TextView)convertView.findViewById(R.id.scene_name);
			holder.conditionDevice = (TextView)convertView.findViewById(R.id.txt_condition_dev);
			holder.actionDevice = (TextView)convertView.findViewById(R.id.txt_action_dev);
			holder.conditionLabel = (TextView)convertView.findViewById(R.id.label_condition);
			holder.conditionIcon = (ImageView)convertView.findViewById(R.id.label_condition_img);
			holder.actionLabel = (TextView)convertView.findViewById(R.id.label_action);
			holder.actionIcon = (ImageView)convertView.findViewById(R.id.label_action_img);
			holder.switchView = (ImageView)convertView.findViewById(R.id.scene_switch);
			convertView.setTag(holder);
		} else {
			holder = (SceneViewHolder)convertView.getTag();
		}
		// A JSONException from a missing name, id, fromData, toData or did stops the binding at
		// that point. Fields not yet reached keep the values of the row previously shown in this
		// view.
		try {
			JSONObject obj = scenes.getJSONObject(pos);
			holder.sceneName.setText(obj.getString("name"));
			// optInt yields 0 when enable is absent, so such a scene counts as off.
			final int enable = obj.optInt("enable");
			final String id = obj.getString("id");
			JSONArray fromArr = obj.getJSONArray("fromData");
			JSONArray toArr = obj.getJSONArray("toData");
			int grayColor = context.getResources().getColor(R.color.cc);
			int whiteColor = context.getResources().getColor(R.color.c9);
			int redColor = context.getResources().getColor(R.color.theme_color_red);
			StringBuffer buffer = new StringBuffer();
			Device conditionDev = null;
			for (int i = 0; i < fromArr.length(); i++) {
				JSONObject fromObj = fromArr.getJSONObject(i);
				// 只取第一个触发设备图标使用
				if (i == 0) {
					String did = fromObj.getString("did");
					conditionDev = DeviceManager.getInstance().findDevice(did);
					if (conditionDev != null) {
						holder.conditionDevice.setTextColor(redColor);
						holder.conditionLabel.setTextColor(whiteColor);
						holder.conditionText.setTextColor(whiteColor);
						holder.conditionDevice.setText(conditionDev.getName());
						loadDeviceIcon(holder.conditionIcon, conditionDev);
					} else {
						holder.conditionDevice.setTextColor(grayColor);
						holder.conditionLabel.setTextColor(grayColor);
						holder.conditionText.setTextColor(grayColor);
						Device dummyDev = DataUtil.getDeviceByDid(did, UserSession.loginUser.getUid());
						if (dummyDev == null) {
							holder.conditionDevice.setText(context.getResources().getString(R.string.label_unknown_device));
						} else {
							holder.conditionDevice.setText(context.getResources().getString(R.string.label_del_device, dummyDev.getName()));
						}
						Log.e(TAG, "该设备不存在，id:" + did + "  智能场景列表条件将使用默认图标");
					}
				}
				// optString gives an empty string for a missing info, which still adds a line
				// break.
				buffer.append(fromObj.optString("info"));
				buffer.append("\n");
			}
			// Drops the trailing newline: infos "A" and "B" build "A\nB\n" and show "A\nB". With
			// an empty fromData nothing is set, so a recycled row keeps its old condition text.
			if (buffer.length() > 0) {
				buffer.delete(buffer.length() - 1, buffer.length());
				holder.conditionText.setText(buffer.toString());
			}
			// Reuses the same buffer for the actions, so it must be emptied here.
			buffer.setLength(0);
			Device actionDev = null;
			for (int i = 0; i < toArr.length(); i++) {
				JSONObject actionObj = toArr.getJSONObject(i);
				// 只取第一个目标设备图标使用
				if (i == 0) {
					String did = actionObj.getString("did");
					actionDev = DeviceManager.getInstance().findDevice(did);
					if (actionDev != null) {
						holder.actionDevice.setTextColor(redColor);
						holder.actionLabel.setTextColor(whiteColor);
						holder.actionText.setTextColor(whiteColor);
						holder.actionDevice.setText(actionDev.getName());
						loadDeviceIcon(holder.actionIcon, actionDev);
					} else {
						holder.actionDevice.setTextColor(grayColor);
						holder.actionLabel.setTextColor(grayColor);
						holder.actionText.setTextColor(grayColor);
						Device dummyDev = DataUtil.getDeviceByDid(did, UserSession.loginUser.getUid());
						if (dummyDev == null) {
							holder.actionDevice.setText(context.getResources().getString(R.string.label_unknown_device));
						} else {
							holder.actionDevice.setText(context.getResources().getString(R.string.label_del_device, dummyDev.getName()));
						}
					}
				}
				buffer.append(actionObj.optString("info"));
				buffer.append("\n");
			}
			if (buffer.length() > 0) {
				buffer.delete(buffer.length() - 1, buffer.length());
				holder.actionText.setText(buffer.toString());
			}
			// 设备存在才可用
			final boolean canToggle = conditionDev != null && actionDev != null;
			if (enable == 1 && canToggle) {
				holder.switchView.setImageResource(R.drawable.switch_on);
			} else {
				holder.switchView.setImageResource(R.drawable.switch_off);
			}
			if (canToggle) {
				holder.sceneName.setTextColor(context.getResources().getColor(R.color.c3));
			} else {
				holder.sceneName.setTextColor(grayColor);
			}
			// Replaced on every bind, so the captured id, pos and enable always belong to the row
			// currently shown. An enabled scene is sent 0 and any other value is sent 1.
			holder.switchView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (canToggle) {
						if (enable == 1) {
							RequestSender.requestRuleEnable(id, pos, 0);
						} else {
							RequestSender.requestRuleEnable(id, pos, 1);
						}
					} else {
						Util.showToast(R.string.tip_smart_scene_cannot_open);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
