/*
 * Once the parent change succeeds, switches the target view, which must be a TabsView, to the tab
 * index parsed from position; a null position skips this, and true is returned either way.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.util.Log;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.TabsView;

public class TabChangeAction extends ChangeAction {

	private String position;

	@Override
	public boolean perform(XmlContainer container, Context context, Object... args) {
		if (super.perform(container,context,args)) {
			Log.i("TabChangeAction", "position="+position);
			if(position!=null){
				((TabsView)targetView).changTab(Integer.valueOf(position));
			}
			
		}
		return true;
	}
}
