/*
 * Posts message 2033 with the current device's id through BaseHandler and always returns true.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.view.container.XmlContainer;

public class ShowMessageAction extends BaseAction {
	@Override
	public boolean perform(XmlContainer container,Context context, Object... args) {
		String devId = container.getDevice().getId();
		BaseHandler.sendMsg(2033, devId);
		return true;
	}
}
