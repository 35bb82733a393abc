/*
 * Activity base that passes each root message on to an overridable handleMsg hook, and can exit
 * when the held device is offline.
 */
package com.garrevan.view.widget;

import android.os.Message;

import com.garrevan.base.core.RootActivity;
import com.garrevan.base.domain.Device;

public class BaseContainer extends RootActivity {
	
	protected Device device = null;
	
	// 子类重写实现相应的处理逻辑
	protected void handleMsg(Message msg) {	}

	@Override
	protected void handleRootMsg(Message msg) {
		// 提供给子类进行重写消息处理操作
		handleMsg(msg);
	}
	
	protected void offline() {
		// Exits only when a device is set and both its online checks fail.
		if (device != null && !device.isOnline() && !device.isLanOnline()) {
			exit();
		}
	}

}
