/*
 * Shows the details of a pending module update for one device and lets the user send the upgrade
 * request. The intent extra read in loadViewLayout is either an UpdateMessage or a device ID
 * string, and processLogic uses it to resolve the device, new version, description and date, then
 * fills the views. The update button checks network, server login and device state, then opens a
 * confirm dialog whose positive button re-checks and calls sendUpgrade. Back navigation stays
 * blocked until processLogic has finished loading.
 */
package com.garrevan.zhongkongranbao.view;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.DeviceVersion;
import com.garrevan.base.manager.VersionManager;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.message.channel.UpdateMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.MessageDispatcher;
import com.garrevan.lib.util.DeviceUtil;
import com.garrevan.zhongkongranbao.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

/**
 * 模块升级
 */
@SuppressLint({"SimpleDateFormat", "NewApi"})
public class ModuleUpdateActivity extends BaseActivity implements View.OnClickListener {
	private View backButton;
	private Button updateButton;
	private TextView nameText;
	private ImageView labelImage;
	private TextView versionText;
	private TextView timeText;
	private TextView contentText;
	private TextView titleText;
	// Set in loadViewLayout; processLogic and sendUpgrade branch on its runtime type
	// (UpdateMessage or String).
	private Object moduleInfo; // 升级消息或设备ID
	private int countdownSeconds = 10;
	private Timer timer;
	// Zero until processLogic finishes; while zero, both the back image and the back key are
	// ignored.
	private int loaded;
	private boolean active = true;
	private CloudDialog dialog;
	private Device device;
	private boolean forceExit = false; // 是否强制退出页面
	private String newVersion = null;

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case 9009:
			finish();
			break;
		}
	}

	private void showUpgradeDialog() {
		// Dismisses any earlier dialog so repeated taps do not stack dialogs.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = DialogUtil.createDialog(this, 1);
		dialog.hideTitle();
		dialog.setContent(getString(R.string.dialog_upgrade_warning));
		dialog.show();
		dialog.setPositiveButton("", new CloudDialog.DialogCallback() {

			@Override
			public void perform() {
				// Conditions are checked again here because network, login or device state may
				// change while the dialog is open.
				int errorId = 0;
				if (NetworkUtil.isNetworkAvailable(Global.context)
						&& CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
					// A null device (not found by ID) is treated as reachable, so the upgrade is
					// still sent.
					if (device == null || device.isOnline()) {
						sendUpgrade();
						return;
					}
					errorId = R.string.device_offline_send_error;
				} else {
					if (!NetworkUtil.isNetworkAvailable(Global.context)) {
						errorId = R.string.tip_network_unavailable;
					} else if (!CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
						errorId = R.string.tip_server_unconnect;
					} else {
						return;
					}
				}
				Util.showToast(errorId);
			}
		});

		dialog.hideNegativeButton();
	}

	/**
	 * 发送升级
	 */
	private void sendUpgrade() {
		UpdateMessage message = null;
		// A received update message is forwarded unchanged.
		if (moduleInfo instanceof UpdateMessage) {
			message = (UpdateMessage) moduleInfo;
		} else {
			if (device != null) {
				message = new UpdateMessage();
				message.setFrom(device.getId());
				DeviceVersion version = VersionManager.instance().getVersion(device.getId());
				// OTA type is 1 when a cached version record with a device version exists,
				// otherwise 0.
				message.setOtaType(version != null && version.getDeviceVer() != null ? 1 : 0);
				message.setNewVersion(newVersion);
			}
		}
		// Nothing is sent when moduleInfo is an ID whose device could not be found.
		if (message != null) {
			MessageDispatcher.getInstance().sendMessage(message);
		}
	}

	@Override
	protected void findViewById() {
		backButton = findViewById(R.id.back_img);
		updateButton = (Button) findViewById(R.id.update_btn);
		nameText = (TextView) findViewById(R.id.name_txt);
		labelImage = (ImageView) findViewById(R.id.lable_img);
		versionText = (TextView) findViewById(R.id.version_txt);
		timeText = (TextView) findViewById(R.id.time_txt);
		contentText = (TextView) findViewById(R.id.content_txt);
		titleText = (TextView) findViewById(R.id.title_txt);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_module_upgrade);
		moduleInfo = getIntent().getSerializableExtra("moduleInfo");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			// 信息未加载且未允许退出时，不退出页面
			if (loaded == 0 && !forceExit) {
				return;
			}
			finish();
			break;
		case R.id.update_btn:
			int errorId = 0;
			// Network is checked first, so an offline phone shows the network toast and never the
			// login or device-offline one.
			if (!NetworkUtil.isNetworkAvailable(this)) {
				Util.showToast(R.string.tip_network_unavailable);
				return;
			}
			if (CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
				// Same reachability rule as the dialog callback: a missing device does not block
				// the upgrade.
				if (device == null || device.isOnline()) {
					showUpgradeDialog();
					return;
				}
				errorId = R.string.device_offline_send_error;
			} else {
				if (!NetworkUtil.isNetworkAvailable(Global.context)) {
					Util.showToast(R.string.tip_network_unavailable);
					return;
				}
				errorId = R.string.tip_server_unconnect;
			}
			Util.showToast(errorId);
			break;
		}
	}

	@Override
	protected void setListener() {
		backButton.setOnClickListener(this);
		updateButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// Cancelling and clearing the timer stops its tasks from touching a destroyed activity.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// 信息未加载且未允许退出时，不退出页面
			if (loaded == 0 && !forceExit) {
				// Returning true consumes the back key, so the page cannot be left before loading
				// completes.
				return true;
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void processLogic() throws Exception {
		// With no extra, the method returns before setting loaded, so back navigation stays
		// blocked.
		if (moduleInfo == null) {
			return;
		}
		String info = null;
		// Defaults to the current time when no version record gives one.
		long time = System.currentTimeMillis();
		if (moduleInfo instanceof UpdateMessage) {
			UpdateMessage message = (UpdateMessage) moduleInfo;
			device = DeviceManager.getInstance().findDevice(message.getFrom());
			newVersion = message.getNewVersion();
			info = message.getInfo();
			// The message time is in seconds and is converted to milliseconds for Date, e.g. 60
			// becomes 60000.
			time = message.getTime() * 1000;
		} else {
			DeviceVersion version = VersionManager.instance().getVersion((String) moduleInfo);
			if (version != null) {
				newVersion = version.getNewVersion();
				info = version.getInfo();
				// The version record time is used as milliseconds without scaling.
				time = version.getTime();
			}
			device = DeviceManager.getInstance().findDevice((String) moduleInfo);
		}

		if (device != null) {
			Drawable drawable = DeviceUtil.getDrawable(device.getModelId(), true);
			if (drawable != null) {
				labelImage.setImageDrawable(drawable);
			}
			nameText.setText(device.getName());
		}
		versionText.setText(newVersion);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String timeStr = sdf.format(new Date(time));
		timeText.setText(timeStr);
		StringBuilder content = new StringBuilder();
		// A null or empty description leaves the content text empty.
		if (!TextUtils.isEmpty(info)) {
			content.append(info);
		}
		contentText.setText(content.toString());
		// Marks loading as done and reveals the back button, enabling exit through onClick and
		// onKeyDown.
		loaded = 1;
		backButton.setVisibility(View.VISIBLE);
	}
}
