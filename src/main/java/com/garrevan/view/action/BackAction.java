/*
 * Closes the current page through ActionUtil and returns true. If there is no current page, it
 * does nothing and still returns true. When autoClose is "true", only a PageView is closed; any
 * other current page makes it return false.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.util.ViewGlobal;
import com.garrevan.view.widget.PageView;

/**
 * 页面返回类
 */
public class BackAction extends BaseAction {
    private String autoClose;

    @Override
    public boolean perform(XmlContainer xmlContainer, Context context, Object... objects) {
        Context curPage = ViewGlobal.currentPage;
        if (null != curPage) {
            // Only the exact string "true" enables this check; null or any other value closes any
            // kind of page.
            if ("true".equals(autoClose) && !(curPage instanceof PageView)) {
                return false;
            }
            ActionUtil.closePage();
        }
        return true;
    }
}
