/*
 * Shows the view named by name as a dialog, clearing it first if it is already showing so it is
 * shown afresh; it returns false only when the view is missing.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.BaseView;

public class DialogAction extends BaseAction {

	@Override
	public boolean perform(XmlContainer container, Context context,Object... args) {
		BaseView baseView = container.getView(name);
		if(baseView == null){
			return false;
		}
		
		if(baseView.isShowing()){
			baseView.clear();
		}
		baseView.show();
		
		return true;
	}
}
