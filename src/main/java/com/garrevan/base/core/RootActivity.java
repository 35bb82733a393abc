/*
 * Base activity whose onCreate does the same steps in a fixed order: it applies optional
 * full-screen window flags, records itself as the current context and registers its handler. It
 * then builds the view in order: layout, optional immersion bar, ButterKnife binding, view lookup,
 * listeners and finally processLogic. Subclasses fill in the empty hook methods and handleRootMsg
 * rather than reordering onCreate. The shared handler closes the progress dialog and finishes the
 * activity for certain message codes, and passes other codes to handleRootMsg. onDestroy undoes
 * the registration and releases the immersion bar.
 */
package com.garrevan.base.core;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import butterknife.ButterKnife;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.R;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.tools.Errors;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;

import org.json.JSONObject;

/**
 * Activity基类
 */
public class RootActivity extends Activity {
    /**
     * Static, so every subclass shares this single value unless it reassigns it.
     */
    protected static String TAG = RootActivity.class.getSimpleName();
    public LayoutInflater inflater;
    protected Bundle savedInstanceState;
    protected CloudDialog dialog = null;
    protected CloudDialog infoDialog = null;
    /**
     * Static, so it holds whichever instance ran onCreate most recently, across all subclasses.
     */
    protected static Context context;

    /**
     * Codes 1001 and 1021 always close the dialog and finish. Code 9009 does so only when the
     * payload's sender equals Global.curDid; otherwise it falls through to handleRootMsg. Code
     * 2078 is handled here in every case. Every message returns true.
     */
    protected BaseHandler handler = new BaseHandler(new Handler.Callback() {

        public boolean handleMessage(android.os.Message msg) {
            if (msg.what == 1001 || msg.what == 1021) {
                closeDialog();
                exit();
                return true;
            } else if (msg.what == 9009) {
                com.garrevan.base.message.Message message = (com.garrevan.base.message.Message) msg.obj;
                if (message != null && Global.curDid != null && Global.curDid.equals(message.getFrom())) {
                    closeDialog();
                    exit();
                    return true;
                }
            } else if (msg.what == 2078) {
                // 批量删除定时提醒（有设备被移除后）
                if (!IRDeviceGlobal.sIsRemoveTimerTaskTipShown) {
                    // The flag is set before the payload is checked, so a null or non-String
                    // payload still uses up the one-time toast without showing anything.
                    IRDeviceGlobal.sIsRemoveTimerTaskTipShown = true;
                    if (msg.obj instanceof String) {
                        String devName = (String) msg.obj;
                        if (devName != null) {
                            Util.showToast(Util.getString(R.string.ir_tip_remove_timer_tasks, devName));
                        }
                    }
                }
                return true;
            }
            // Reached by every code not handled above, including 9009 from another sender.
            handleRootMsg(msg);
            return true;
        }
    });

    /**
     * Empty hook for subclasses to handle codes the base handler does not handle itself.
     */
    protected void handleRootMsg(Message msg) {

    }

    private void initView() {
        loadViewLayout();
        if (isSupportImmersion()) {
            initImmersionBar();
        }
        // ButterKnife needs the content view to be set already, so subclasses should set it in
        // loadViewLayout, which runs first.
        ButterKnife.bind(this);
        findViewById();
        setListener();

        // Exceptions from processLogic are logged and swallowed, so onCreate still completes when
        // the subclass logic fails.
        try {
            processLogic();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "processLogic()出现了异常 " + e.getMessage());
        }
    }

    protected void loadViewLayout() {

    }

    protected void findViewById() {

    }

    protected void setListener() {

    }

    protected void processLogic() throws Exception {

    }


    /**
     * Each call creates a new dialog and overwrites the field, so closeDialog acts only on the
     * most recent one.
     */
    public void showDialog(String info) {
        dialog = DialogUtil.getpProcessDialog(this);
        dialog.setTitle(info);
        dialog.show();
    }

    public void showDialog(String info, int time, boolean cancelable) {
        dialog = DialogUtil.getpProcessDialog(this);
        dialog.setTitle(info);
        dialog.setShowTime(time);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    public void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Called by the handler on the exit codes; overriding it changes what those codes do.
     */
    public void exit() {
        this.finish();
    }

    protected void addSelf() {
        handler.addSelf(handler);
    }

    protected void removeSelf() {
        // A null token removes all pending callbacks and messages before the handler is
        // unregistered.
        handler.removeCallbacksAndMessages(null);
        handler.removeSelf(handler);
    }

    /**
     * A String is shown as is. A JSONObject is shown through its "code" looked up in Errors, and a
     * missing code passes null to that lookup. Other types, or a null lookup result, show nothing,
     * and any exception is printed and ignored.
     */
    protected void showErrorMsg(Object msg) {
        if (msg == null) {
            return;
        }
        try {
            String info = null;
            if (msg instanceof String) {
                info = (String) msg;
            } else if (msg instanceof JSONObject) {
                JSONObject jbErr = (JSONObject) msg;
                String code = jbErr.optString("code", null);
                info = Errors.instance().getError(code);
            }
            if (info != null) {
                Log.i(TAG, "showErrorMsg");
                Util.showToast(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CloudDialog getDialog() {
        return dialog;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides only while an input method is active and the focused view is attached to a window.
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /*set immersionBar*/
    protected ImmersionBar mImmersionBar;

    protected boolean isSupportImmersion() {
        return AppConfig.sSupportImmersion;
    }

    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before the content view is set, which happens later in
        // initView.
        if (Global.needHideNav) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    ;
            getWindow().setAttributes(lp);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Translucent status is only available from API 19 (KitKat).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }

        this.savedInstanceState = savedInstanceState;
        context = this;
        Global.context = this;
        this.inflater = LayoutInflater.from(this);
        addSelf();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores this activity as the global context, since another activity's onCreate or
        // onResume may have replaced it.
        Global.context = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy, and the handler is cleared and
        // unregistered after it.
        closeDialog();
        super.onDestroy();
        removeSelf();
        if (mImmersionBar != null) {
            //must call destroy()
            mImmersionBar.destroy();
        }
    }

}
