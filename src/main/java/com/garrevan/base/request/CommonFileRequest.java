/*
 * Downloads a file from an absolute URL without requiring login and reports the outcome to the
 * supplied Handler. Success sends DWONLOAD_SUCCESS with the response's fileName. Failure or
 * timeout sends DWONLOAD_FAIL with the error text.
 */
package com.garrevan.base.request;

import android.os.Handler;
import android.os.Message;

import com.garrevan.base.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonFileRequest extends BaseRequest {
    public static final String TAG = CommonFileRequest.class.getSimpleName();
    public static final int DWONLOAD_FAIL = 0;
    public static final int DWONLOAD_SUCCESS = 1;

    private Handler handler;

    public CommonFileRequest(String url, Handler handler) {
        this.method = "GET";
        this.needLogin = false;
        this.url = url;
        this.handler = handler;
    }

    @Override
    public String getUrl() {
        // Returns url unchanged, skipping the server prefix that BaseRequest adds.
        return this.url;
    }

    @Override
    protected void onFail() {
        Log.e(TAG, "文件下载失败 - " + error);
        // Message.obtain takes a message from the platform's pool instead of allocating one.
        Message msg = Message.obtain();
        msg.what = DWONLOAD_FAIL;
        msg.obj = error;
        handler.sendMessage(msg);
    }

    @Override
    protected void onSuccess(JSONObject response) throws JSONException {
        // A response without fileName is only logged, and the handler receives no message at all.
        if(!response.has("fileName")) {
            Log.e(TAG, "请求错误码文件返回结果异常.");
            return;
        }
        Message msg = Message.obtain();
        msg.what = DWONLOAD_SUCCESS;
        msg.obj = response.getString("fileName");
        handler.sendMessage(msg);
    }

    @Override
    protected void onTimeout() {
        Log.e(TAG, "文件下载失败 - " + error);
        Message msg = Message.obtain();
        msg.what = DWONLOAD_FAIL;
        msg.obj = error;
        handler.sendMessage(msg);
    }
}
