/*
 * Opens the phone dialer with value filled in as a tel: number, without placing the call, and only
 * when value is numeric; it returns true in every case.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrevan.base.util.Util;
import com.garrevan.view.container.XmlContainer;

public class DialAction extends BaseAction {

	@Override
	public boolean perform(XmlContainer container, Context context,Object... args) {
		if(value != null && Util.isNumeric(value)){
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + value));
			context.startActivity(intent);
		}
		return true;
	}
}
