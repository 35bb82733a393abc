/*
 * Updates only the app's cached state. With dvid and value both set, the value is evaluated with
 * no decimals and round mode "round". It is stored in the device status under dvid and copied into
 * the matching dvid info when one exists; otherwise false is returned.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.util.Log;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.util.ViewUtil;

/**
 * 只更新一个APP缓存值
 *
 */
public class UpdateAction extends BaseAction {

	private static final String TAG = UpdateAction.class.getSimpleName();
	private String dvid;

	@Override
	public boolean perform(XmlContainer container, Context context, Object... args) {
		if(dvid == null || value == null){
			Log.e(TAG, "dvid["+dvid+"] or value is empty, can not update");
			return false;
		}
		
		String dstVal = getRealValue(container, value, "0", "round",args);
		container.getDevice().updateStatus(dvid, dstVal);
		
		DvidInfo dvidInfo = ViewUtil.getDvid(container, dvid);
		if (dvidInfo != null) {
			dvidInfo.setValue(dstVal);
		}
		return true;
	}
}
