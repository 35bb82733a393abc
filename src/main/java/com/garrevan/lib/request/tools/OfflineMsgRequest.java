package com.garrevan.lib.request.tools;

import android.content.ComponentName;
import android.content.Intent;

import com.garrevan.base.define.AppConfig;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.service.UserSession;
import com.garrevan.view.util.ActionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches pending offline messages in pages of up to 50 and rebroadcasts each one to the app's
 * message receiver.
 */
public class OfflineMsgRequest extends BaseRequest
{
    private final int count = 50;
    
    public OfflineMsgRequest()
    {
        method = "POST";
        url = "/offMsgs";
    }
    
    @Override
    public String getContent()
    {
        String[] keys = { "count" };
        Object[] values = { count };
        return Util.getJsonString(keys, values);
    }

    @Override
    protected void onFail()
    {
    }

    @Override
    protected void onSuccess(JSONObject result) throws JSONException
    {
        if (!result.has("data")) {
            Log.e(TAG, "离线消息格式错误.");
            return;
        }
        JSONArray array = result.getJSONArray("data");
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            // Entries without a "cmd" are skipped. If there is no context, every entry is skipped,
            // since broadcasting needs one.
            if (!obj.has("cmd") || Global.context == null) {
                continue;
            }
            String cmd = obj.getString("cmd");
            // Only these four commands are forwarded. Any other cmd leaves action null and the
            // entry is dropped.
            String action = null;
            if ("alarm".equals(cmd)) {
                action = "msgAlarm";
            } else if ("message".equals(cmd)) {
                action = "msgOfficial";
            } else if ("notify".equals(cmd)) {
                action = "msgNotify";
            } else if ("fault".equals(cmd)) {
                action = "msgFault";
            }
            if (action == null) {
                continue;
            }
            
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(Global.context.getPackageName(), AppConfig.MSG_RECEIVER_NAME));
            // The receiver gets the whole raw entry as a JSON string, plus the current user id and
            // an offline flag.
            intent.putExtra("msgDetailInfo", obj.toString());
            intent.putExtra("userId", UserSession.loginUser.getUid());
            intent.putExtra("isOfflineMsg", true);
            intent.setAction(action);
            // Only receivers holding PERMISSION_SEND_MSG can get this broadcast.
            Global.context.sendBroadcast(intent, AppConfig.PERMISSION_SEND_MSG);
        }
        // A positive "rest" means more messages are waiting on the server, so another page is
        // requested. A missing "rest" counts as 0 and ends the chain.
        if (result.optInt("rest") > 0) {
            RequestSender.requestOfflineMessages();
        }
    }

    @Override
    protected void onTimeout()
    {
    	//网络异常时，关闭对话框
    	ActionUtil.closeDialog();
    }
}
