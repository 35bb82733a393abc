/*
 * Fetches the error-code file for an app id from the app server without requiring login. When the
 * response names a fileName, the error table is reloaded through Errors.readErrors. Failures and
 * timeouts are only logged.
 */
package com.garrevan.base.request;

import com.garrevan.base.tools.Errors;
import com.garrevan.base.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCodeFileRequest extends BaseRequest {
    public static final String TAG = ErrorCodeFileRequest.class.getSimpleName();

    public ErrorCodeFileRequest(String appId) {
        this.method = "GET";
        this.url = "/error/"+appId+"/file";
        this.needLogin = false;
        this.isLocale = true;
    }

    @Override
    protected void onFail() {
        Log.e(TAG, "错误码文件下载失败 - " + error);
    }

    @Override
    protected void onSuccess(JSONObject response) throws JSONException {
        // Without fileName, the table is not reloaded, and the entries loaded earlier stay in use.
        if(!response.has("fileName")) {
            Log.e(TAG, "请求错误码文件返回结果异常.");
            return;
        }
        Log.i(TAG, "错误码文件下载成功.");
        Errors.instance().readErrors();
    }

    @Override
    protected void onTimeout() {
        Log.e(TAG, "错误码文件下载失败 - " + error);
    }
}
