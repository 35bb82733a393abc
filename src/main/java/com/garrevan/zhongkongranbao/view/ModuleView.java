/*
 * Shows a full-window prompt for an update described by the UpdateMessage passed in the
 * "moduleInfo" extra. loadViewLayout reads the extra and picks the dialog type. findViewById then
 * shows or hides the "later" button from that type, and processLogic fills in the text and opens
 * the preferences editor. Choosing "update now" checks the network, the server login and the
 * device state, then asks for a second confirmation before the message is sent through
 * MessageDispatcher. Choosing "later" stores the current time under "moduleCheck" in the
 * "cloudwindow" preferences.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.message.channel.UpdateMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.MessageDispatcher;
import com.garrevan.zhongkongranbao.R;

public class ModuleView extends BaseActivity implements View.OnClickListener {

	protected TextView contentText1;
	protected TextView contentText2;
	protected TextView cancelText;
	protected TextView confirmText;
	protected TextView titleText;
	/**
	 * 1 when the update can be put off (getCancel() == 1) and 2 otherwise. It stays 0 if no
	 * UpdateMessage arrived, which hides the cancel button.
	 */
	private int dialogType;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private UpdateMessage updateMessage; // 升级消息

	/**
	 * 显示确认升级对话框
	 */
	private void showConfirmDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = DialogUtil.createDialog(this, 1);
		dialog.hideTitle();
		dialog.setContent(getString(R.string.dialog_upgrade_warning));
		dialog.show();
		dialog.setPositiveButton("", new CloudDialog.DialogCallback() {

			// The network, the server login and the device state are checked again here, because
			// they can change while the confirm dialog is open.
			@Override
			public void perform() {
				int errorId = 0;
				if (NetworkUtil.isNetworkAvailable(Global.context)
						&& CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
					if (updateMessage != null) {
						Device device = DeviceManager.getInstance().findDevice(updateMessage.getFrom());
						// A device that cannot be found is treated like an online one, and the
						// message is still sent.
						if (device == null || device.isOnline()) {
							MessageDispatcher.getInstance().sendMessage(updateMessage);
						} else {
							errorId = R.string.device_offline_send_error;
						}
					}
				} else {
					if (!NetworkUtil.isNetworkAvailable(Global.context)) {
						errorId = R.string.tip_network_unavailable;
					} else if (!CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
						errorId = R.string.tip_server_unconnect;
					}
				}
				if (errorId != 0) {
					Util.showToast(errorId);
				}
				// Reached on every path, so the activity closes whether the message was sent or an
				// error toast was shown.
				finish();
			}
		});

		// Only the positive button is left, so the dialog offers no cancel of its own.
		dialog.hideNegativeButton();
	}

	@Override
	protected void findViewById() {
		titleText = (TextView) findViewById(R.id.title);
		contentText1 = (TextView) findViewById(R.id.content1);
		contentText2 = (TextView) findViewById(R.id.content2);
		cancelText = (TextView) findViewById(R.id.cancle);
		confirmText = (TextView) findViewById(R.id.confirm);
		cancelText.setText(Util.getString(R.string.update_later));
		confirmText.setText(Util.getString(R.string.update_now));

		// 非强制升级时显示取消按钮
		if (dialogType == 1) {
			// Depends on dialogType having been set by loadViewLayout. Before that it is 0, which
			// takes the GONE branch.
			cancelText.setVisibility(View.VISIBLE);
		} else {
			cancelText.setVisibility(View.GONE);
		}

	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.module_dialog);
		// Lets the prompt appear over the lock screen and wake the display.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		// The keep-screen-on flag added just above is cleared again, so only the lock-screen and
		// wake flags stay in effect.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		updateMessage = (UpdateMessage) getIntent().getSerializableExtra("moduleInfo");
		if (updateMessage == null) {
			return;
		}
		if (updateMessage.getCancel() == 1) { // 1:非强制升级
			dialogType = 1;
		} else {
			dialogType = 2;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancle:
			// prefsEditor is created in processLogic, so this needs processLogic to have run.
			// commit writes the preference before the activity finishes.
			prefsEditor.putLong("moduleCheck", System.currentTimeMillis());
			prefsEditor.commit();
			finish();
			break;
		case R.id.confirm:
			int errorId = 0;
			if (!NetworkUtil.isNetworkAvailable(this)) {
				errorId = R.string.tip_network_unavailable;
			} else if (!CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
				errorId = R.string.tip_server_unconnect;
			} else {
				// With no update message the click does nothing, and the activity stays open
				// without a toast.
				if (updateMessage == null) {
					return;
				}
				Device device = DeviceManager.getInstance().findDevice(updateMessage.getFrom());
				// An online device, or one that is not found, leads to the second confirmation
				// instead of a toast. Only an offline device falls through to the error below.
				if (device == null || device.isOnline()) {
					showConfirmDialog();
					return;
				}
				errorId = R.string.device_offline_send_error;
			}
			Util.showToast(errorId);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back is always consumed. For a non-deferrable update (type 2) it neither finishes
			// nor records a time, so the user has to pick "update now".
			if (dialogType == 1) {
				prefsEditor.putLong("moduleCheck", System.currentTimeMillis());
				prefsEditor.commit();
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void processLogic() {
		// The editor is created before the null check, so cancel and back can still use it after
		// an early finish.
		prefs = getSharedPreferences("cloudwindow", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		titleText.setText(Util.getString(R.string.module_new_upgrade));
		if (updateMessage == null) {
			finish();
			return;
		}
		String newVersion = null;
		if (!TextUtils.isEmpty(updateMessage.getNewVersion())) {
			newVersion = updateMessage.getNewVersion();
		}
		StringBuffer updateInfo = new StringBuffer();
		if (!TextUtils.isEmpty(updateMessage.getInfo())) {
			updateInfo.append(updateMessage.getInfo());
		}
		// Example: name "Gateway" and version "1.2" give "Gateway", a line break, the
		// latest-version label, then "1.2". If the update info is empty, content2 holds only the
		// label and a line break.
		String content1 = updateMessage.getName() + "\n"
				+ Util.getString(R.string.module_latest_version) + newVersion;
		String content2 = Util.getString(R.string.module_update_content)
				+ "\n" + updateInfo.toString();
		contentText1.setText(content1);
		contentText2.setText(content2);
	}

	@Override
	protected void setListener() {
		cancelText.setOnClickListener(this);
		confirmText.setOnClickListener(this);
		contentText1.setMovementMethod(ScrollingMovementMethod.getInstance());
		contentText2.setMovementMethod(ScrollingMovementMethod.getInstance());
	}
}
