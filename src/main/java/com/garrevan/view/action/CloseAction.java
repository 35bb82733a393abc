/*
 * Closes the view named by name or, when no such view exists, clears the action with that name; it
 * returns true even when neither is found.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.BaseView;

public class CloseAction extends BaseAction {
	@Override
	public boolean perform(XmlContainer container, Context context,Object... args) {
		BaseView baseView = container.getView(name);
		if(baseView != null){
			baseView.close();
		}else {
			BaseAction baseAction = container.findAction(name);
			if(baseAction != null){
				baseAction.clear();
			}
		}
		return true;
	}
}
