/*
 * Switches screens: a named page is shown through ActionUtil, otherwise an activity is started for
 * the configured intent action string.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.content.Intent;

import com.garrevan.base.define.AppConfig;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.util.ActionUtil;

/**
 * 功能描述：界面跳转
 * 
 */
public class PageAction extends BaseAction {
    private String action;

    @Override
    public boolean perform(XmlContainer container, Context context,
            Object... args) {
        // The inherited name takes precedence over action; with neither set nothing happens, yet
        // true is still returned.
        if(name != null){
            ActionUtil.showPage(container, name);
        }else if (action != null){
            Intent intent = new Intent(action);
            // With this category added, only activities that declare AppConfig.CATEGORY_APP can
            // receive the intent.
            intent.addCategory(AppConfig.CATEGORY_APP);
            context.startActivity(intent);
        }
        return true;
    }
}
