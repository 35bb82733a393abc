/*
 * Locks the container's root view. It turns the string attributes into flags, an exclude list and
 * a scaled vertical band. ActionUtil then adds a mask and disables the view with these.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.widget.BaseView;

/**
 * 功能描述：锁屏操作
 * 
 */
public class LockAction extends BaseAction {
    private String exclude = null;
    private String enable = null;
    private String mask = null;
    private boolean enabled = false;
    private boolean masked = false;
    private String[] array = null;
    private String startY = null;
    private String endY = null;

    @Override
    public boolean perform(XmlContainer container, Context context,
            Object... args) {
        // Only a non-blank exclude value replaces array, which is passed to disableView as the
        // comma-separated list of exclusions.
        if (exclude != null && !exclude.trim().equals("")) {
            array = exclude.split(",");
        }
        // Any value other than null or exactly "false" counts as true, so "FALSE" or "no" still
        // enable; mask is read the same way.
        if (enable != null && !enable.equals("false")) {
            enabled = true;
        } else {
            enabled = false;
        }
        if (mask != null && !mask.equals("false")) {
            masked = true;
        } else {
            masked = false;
        }
        // Without a root view nothing is masked or disabled and the action reports failure.
        BaseView view = container.getRootView();
        if( view== null){
            return false;
        }

        // When startY or endY is absent, -1 is what reaches addMask for that bound.
        float startYFloat = -1, endYFloat = -1;
        if(startY != null){
            // The Y value is scaled with scaleWidth and then multiplied by one plus the expend
            // scale; for example, a scaled 100 with expend scale 0.5 gives 150.
            startYFloat = container.scaleWidth(startY)
                    * (container.getExpendScale() + 1.0f);
        }
        if(endY != null){
            endYFloat = container.scaleWidth(endY)
                    * (container.getExpendScale() + 1.0f);
        }
        // The mask is added before the view is disabled.
        ActionUtil.addMask(container, masked, startYFloat, endYFloat);
        ActionUtil.disableView(container.getDevice(), view, enabled, array, masked);
        return true;
    }
}
