/*
 * A DialogView that can enable or disable every direct child named "confirm" at once.
 */
package com.garrevan.view.widget;

import android.content.Context;

/**
 * 通用对话框（commonDialog）：与 dialog 相同，确认按钮（name="confirm" 的子组件）可禁用
 */
public class CommonDialogView extends DialogView {

    public CommonDialogView(Context context) {
        super(context);
    }

    public void enableConfirm(boolean enable) {
        // Before children exist there is nothing to toggle, and the call is ignored.
        if (children == null) {
            return;
        }
        for (BaseView v : children) {
            if ("confirm".equals(v.getName())) {
                // The flag is passed as the string "true" or "false". Every child with the
                // matching name is changed, not just the first.
                v.setEnable(String.valueOf(enable), false);
            }
        }
    }
}
