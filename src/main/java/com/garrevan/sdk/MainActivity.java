/*
 * A base activity that runs a fixed setup sequence. onCreate stores the state and global context,
 * then calls the empty hooks initViews, initData, initListeners and doLogic in that order for
 * subclasses to override. Only after that does it register the handler, whose messages all go to
 * handleMessage. onResume restarts the cloud session and, if a status query is pending, repeats
 * it. onStop marks the app as in the background when it is no longer in front. onDestroy dismisses
 * the loading dialog and unregisters the handler.
 */
package com.garrevan.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.service.DeviceManager;

public class MainActivity extends Activity {
    protected static String logTag = "MainActivity";
    /**
     * Static, so it holds the most recently created instance.
     */
    protected static Context appContext;
    protected CloudDialog loadingDialog = null; // 加载进度显示
    public LayoutInflater inflater;
    /**
     * Overriding dispatchMessage sends every message to handleMessage, bypassing Handler's own
     * callback dispatch.
     */
    protected BaseHandler handler = new BaseHandler() {
        @Override
        public void dispatchMessage(Message msg) {
            // 统一执行handleMessage方法
            MainActivity.this.handleMessage(msg);
        }
    };
    protected Bundle savedInstanceState;

    private void processLogic2() {
        // 初始化控件
        initViews();
        // 初始化数据
        initData();
        // 初始化监听器
        initListeners();
        // 处理业务逻辑
        try {
            // Only exceptions from doLogic are caught and logged; a failure in the earlier hooks
            // propagates out of onCreate.
            doLogic();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, "processLogic()出现了异常 " + e.getMessage());
        }
    }

    /**
     * 隐藏正在显示的进度条
     */
    public void dismissDialog() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 处理handler消息
     *
     * @param msg
     */
    protected void handleMessage(Message msg) {

    }

    /**
     * 初始化控件
     */
    protected void initViews() {

    }

    /**
     * 初始化数据
     */
    protected void initData() {

    }

    /**
     * 初始化监听器
     */
    protected void initListeners() {

    }

    /**
     * 处理业务逻辑
     */
    protected void doLogic() throws Exception {

    }

    /**
     * 注册handler
     */
    protected void addHandler() {
        // 注册Handler
        handler.addSelf(handler);
    }

    /**
     * 注销handler
     */
    protected void removeHandler() {
        // 注销Handler
        handler.removeCallbacksAndMessages(null);
        // Pending messages are removed first so none reach handleMessage after unregistering.
        handler.removeSelf(handler);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        appContext = this;
        Global.context = this;
        inflater = LayoutInflater.from(this);
        // The hooks run before addHandler, so the handler is registered only once setup finishes.
        processLogic2();
        addHandler();
    }

    @Override
    protected void onDestroy() {
        dismissDialog();
        super.onDestroy();
        removeHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting the context on resume keeps it pointing at the visible activity after
        // returning from another one.
        Global.context = this;
        CloudWindowApp.cloudServiceClient.startSession();
        if (CloudWindowApp.statusQueryPending) {
            DeviceManager.getInstance().requestOnlineDevicesStatus();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop also fires when moving between this app's own activities, so the background state
        // is set only when the app is truly not in front.
        if(!Util.isRunningForeground(this)) {
            CloudWindowApp.appInForeground = false;
            CloudWindowApp.cloudServiceClient.resumeRemote();
        }
    }
}
