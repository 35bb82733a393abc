/*
 * Shows and toggles notification preferences, all stored as booleans through CacheManager: a
 * global sound switch, a global vibrate switch, and one switch per device keyed by the device id.
 * initSettings reads the stored values and the device list, sets each switch image and decides
 * between the list and the empty layout. It uses the views bound in findViewById, so it needs them
 * bound first. Each click flips the stored value and redraws the matching switch.
 */
package com.garrevan.zhongkongranbao.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.domain.Device;
import com.garrevan.base.manager.CacheManager;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.zhongkongranbao.R;

import java.util.List;

/**
 * 消息设置
 */
public class MessageSettingActivity extends BaseActivity implements View.OnClickListener {
	private ListView deviceList;
	private BaseAdapter deviceAdapter;
	private LinearLayout emptyLayout;
	private View backBtn;
	private ImageView soundSwitch;
	private ImageView vibrateSwitch;

	/**
	 * Shared with the adapter, which reads it directly for every row.
	 */
	private List<Device> devices;
	/**
	 * Mirrors the stored sound flag so onClick can flip it without reading the cache again.
	 */
	private boolean soundOn;
	private boolean vibrateOn;

	/**
	 * Rows show each device name with a switch whose image follows the cached boolean stored under
	 * that device's id.
	 */
	private class DeviceListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int i) {
			return devices.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup vg) {
			// Reuses a recycled row's holder so findViewById runs only when a row is first
			// inflated.
			ViewHolder vh = null;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = View.inflate(context, R.layout.category_msg_list_item, null);
				vh.titleView = (TextView) convertView.findViewById(R.id.category_name);
				vh.switchView = (ImageView) convertView.findViewById(R.id.switch_img);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			vh.titleView.setText(devices.get(position).getName());

			// Defaults to true, so a device with no stored entry shows as on.
			if (CacheManager.getBoolean(devices.get(position).getId(), true)) {
				vh.switchView.setImageResource(R.drawable.switch_on);
			} else {
				vh.switchView.setImageResource(R.drawable.switch_off);
			}
			// A new listener is set on every bind, so a recycled row toggles the device it shows
			// now, not the one it was first built for.
			vh.switchView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Decides from the stored value, not the image: stored true writes false, and
					// notifyDataSetChanged redraws the row with switch_off.
					if (CacheManager.getBoolean(devices.get(position).getId(), true)) {
						CacheManager.addCache(new String[] { devices.get(position).getId() }, new Boolean[] { false });
					} else {
						CacheManager.addCache(new String[] { devices.get(position).getId() }, new Boolean[] { true });
					}
					notifyDataSetChanged();
				}
			});

			return convertView;
		}

		class ViewHolder {
			public TextView titleView;
			public ImageView switchView;
		}
	}

	private void initSettings() {
		// Defaults: sound on, vibrate off until the user changes them.
		soundOn = CacheManager.getBoolean("isSoundOn", true);
		vibrateOn = CacheManager.getBoolean("isVibrateOn", false);
		if (soundOn) {
			soundSwitch.setImageResource(R.drawable.switch_on);
		} else {
			soundSwitch.setImageResource(R.drawable.switch_off);
		}
		if (vibrateOn) {
			vibrateSwitch.setImageResource(R.drawable.switch_on);
		} else {
			vibrateSwitch.setImageResource(R.drawable.switch_off);
		}

		devices = DeviceManager.getInstance().getDevices();

		// With no devices, the adapter is never created, so getCount never runs against a null
		// list.
		if (devices == null || devices.size() == 0) {
			deviceList.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			deviceList.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
			deviceAdapter = new DeviceListAdapter();
			deviceList.setAdapter(deviceAdapter);
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_message_setting);
	}

	@Override
	protected void findViewById() {
		backBtn = findViewById(R.id.back_img);
		soundSwitch = (ImageView) findViewById(R.id.sound_img);
		vibrateSwitch = (ImageView) findViewById(R.id.vibrate_img);
		deviceList = (ListView) findViewById(R.id.category_list);
		emptyLayout = (LinearLayout) findViewById(R.id.me_nodevice_layout);
	}

	@Override
	protected void processLogic() throws Exception {
		initSettings();
	}

	@Override
	protected void setListener() {
		backBtn.setOnClickListener(this);
		soundSwitch.setOnClickListener(this);
		vibrateSwitch.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_img:
			finish();
			break;
		case R.id.sound_img:
			// Image, cache and field change together, so the next click flips from the right
			// state.
			if (soundOn) {
				soundSwitch.setImageResource(R.drawable.switch_off);
				CacheManager.addCache(new String[] { "isSoundOn" }, new Boolean[] { false });
				soundOn = false;
			} else {
				soundSwitch.setImageResource(R.drawable.switch_on);
				CacheManager.addCache(new String[] { "isSoundOn" }, new Boolean[] { true });
				soundOn = true;
			}
			break;
		case R.id.vibrate_img:
			if (vibrateOn) {
				vibrateSwitch.setImageResource(R.drawable.switch_off);
				CacheManager.addCache(new String[] { "isVibrateOn" }, new Boolean[] { false });
				vibrateOn = false;
			} else {
				vibrateSwitch.setImageResource(R.drawable.switch_on);
				CacheManager.addCache(new String[] { "isVibrateOn" }, new Boolean[] { true });
				vibrateOn = true;
			}
			break;
		}
	}
}
