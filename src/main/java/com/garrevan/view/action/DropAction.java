/*
 * Starts a drag-and-drop between two views of the container, from the view named by from to the
 * view named by name. Both must exist, otherwise it returns false, and the drop itself is done by
 * ActionUtil.showDrop using the names.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.widget.BaseView;

/**
 * 拖拽动作
 */
public class DropAction extends BaseAction{
   /* <drop from="" name="room" decimal="0" round="down"/>*/
	private String from;
    @Override
    public boolean perform(XmlContainer container, Context context, Object... args) {
        BaseView toView = container.getView(name);
        BaseView fromView = container.getView(from);
        if(toView == null || fromView == null){
            return false;
        }
        ActionUtil.showDrop(container, name, from);
        return true;
    }

}
