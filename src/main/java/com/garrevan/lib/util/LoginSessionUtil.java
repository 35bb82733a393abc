package com.garrevan.lib.util;

import android.content.Context;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.Log;
import com.garrevan.lib.AppResource;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.service.UserSession;

/**
 * 登录会话: 退出登录、被踢下线、设备局域网状态刷新
 */
public class LoginSessionUtil {
    private static final String TAG = "LoginSessionUtil";

    /** 退出登录: 通知服务器, 清除密码和设备, 断开云服务, 发送 1001 关闭页面 */
    public static void logout(Object reason) {
        // Order matters: the password is cleared and the cloud service disconnected before 1001 is
        // sent, so handlers of 1001 see the logged-out state.
        RequestSender.requestLogout();
        UserSession.updatePassword("");
        CloudWindowApp.cloudServiceClient.disconnect();
        DeviceManager.getInstance().clearDevices();
        BaseHandler.sendMsg(1001, reason);
    }

    /** 账号在其他终端登录, 被踢下线: 记下原密码以便重新登录, 由主界面(1009)清除会话并打开登录页, 登录页提示用户 */
    public static void logoutDeleted(EnumData.ClientType clientType) {
        Log.i(TAG, "账号在其他终端登录:" + clientType);
        // Both flags are set before 1009 is sent, so the login page finds them when it opens.
        AppState.showTips = true;
        AppState.getInstance().setClientType(clientType);
        AppState.serverUrl = UserSession.loginUser.getPassword();
        BaseHandler.sendMsg(1009);
    }

    /**
     * 被踢下线提示, 可用原密码重新登录
     * @param password 被踢下线前的密码
     */
    public static void showKickOutDialog(EnumData.ClientType clientType, Context context, final String password) {
        CloudDialog dialog = DialogUtil.createDialog(context, 1);
        dialog.setTitle(context.getString(AppResource.string.kick_out_title));
        // clientType.value() is 1-based: value 1 picks the first client_types entry, and a value
        // outside 1..array length throws.
        dialog.setContent(context.getString(AppResource.string.kick_out_tip,
                context.getResources().getStringArray(AppResource.array.client_types)[clientType.value() - 1]));
        dialog.setPositiveButton(AppResource.string.kick_out_relogin, new CloudDialog.DialogCallback() {
            @Override
            public void perform() {
                // The saved password is restored first, because login reads it from
                // UserSession.loginUser.
                UserSession.updatePassword(password);
                CloudWindowApp.cloudServiceClient.login(UserSession.loginUser, 10001);
            }
        });
        dialog.setNegativeButton(AppResource.string.cancel, null);
        dialog.show();
    }

    /** 设备在线状态变化后刷新页面(9001) */
    public static void refreshDeviceLanStatus(String deviceId) {
        BaseHandler.sendMsg(9001, deviceId);
    }
}
