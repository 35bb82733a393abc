/*
 * Creates CloudDialog variants by type code: 3 gives a list dialog, 6 a normal dialog built with
 * the true flag, and every other code, including 1, a plain normal dialog. The wait dialog has its
 * own factory method.
 */
package com.garrevan.base.util;

import android.content.Context;

import com.garrevan.base.core.CloudDialog;

/**
 * 对话框工厂: 1 普通对话框, 3 列表对话框, 6 输入对话框
 */
public class DialogUtil {

    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_LIST = 3;
    public static final int TYPE_INPUT = 6;

    public static CloudDialog createDialog(Context context, int type) {
        switch (type) {
            case TYPE_LIST:
                return new CloudDialog.ListviewDialog(context);
            case TYPE_INPUT:
                return new CloudDialog.NormalDialog(context, true);
            // Unknown codes such as 2 fall back to this case instead of failing.
            default:
                return new CloudDialog.NormalDialog(context);
        }
    }

    /** 等待对话框 */
    public static CloudDialog getpProcessDialog(Context context) {
        return new CloudDialog.ProcessDialog(context);
    }
}
