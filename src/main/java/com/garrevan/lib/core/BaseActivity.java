/*
 * Gives app pages a handleMessage hook for messages from the root bus, plus a back handler for the
 * title bar.
 */
package com.garrevan.lib.core;

import android.os.Message;
import android.view.View;

import com.garrevan.base.core.RootActivity;

/**
 * 应用页面基类: 总线消息交给 handleMessage 处理
 */
public class BaseActivity extends RootActivity {

    protected String tag = getClass().getSimpleName();

    @Override
    protected void handleRootMsg(Message msg) {
        // Forwards every root message unchanged; subclasses override handleMessage, and the
        // default does nothing.
        handleMessage(msg);
    }

    protected void handleMessage(Message msg) {
    }

    /** 标题栏返回按钮 */
    public void back(View v) {
        finish();
    }
}
