/*
 * Checks whether the local error-code file is current. It asks the server for an MD5 and hashes
 * the local file's text. If they match, it loads the local file; otherwise it sends an
 * ErrorCodeFileRequest for the same app id.
 */
package com.garrevan.base.request;

import com.garrevan.base.tools.Errors;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCodeMd5Request extends BaseRequest {
    public static final String TAG = ErrorCodeMd5Request.class.getSimpleName();

    /**
     * Kept so that a follow-up download can target the same app id.
     */
    private String appId;
    public ErrorCodeMd5Request(String appId) {
        this.method = "GET";
        this.url = "/error/"+appId+"/md5";
        this.needLogin = false;
        this.appId = appId;
        this.isLocale = true;
    }

    @Override
    protected void onFail() {
        Log.e(TAG, "错误码文件Md5请求失败 - " + error);
    }

    @Override
    protected void onSuccess(JSONObject response) throws JSONException {
        if(!response.has("md5")) {
            Log.e(TAG, "请求错误码md5返回结果异常.");
            return;
        }
        String md5 = response.getString("md5");
        // Reads Errors.ERROR_FILE_NAME from storage and hashes its text with Util.md5 at length 32
        // for comparison.
        String devcieMd5 = FileUtil.readSdcardFileContent("", Errors.ERROR_FILE_NAME);
        devcieMd5 = Util.md5(devcieMd5, 32);

        // Plain case-sensitive equality, so the server must send the hash in the same letter case
        // as Util.md5 produces.
        if(md5.equals(devcieMd5)) {
            Log.i(TAG, "本地错误码文件已经是最新版本.");
            Errors.instance().readErrors();
        }else {
            Log.i(TAG, "错误码文件有更新，需要下载.");
            ErrorCodeFileRequest fileRequest = new ErrorCodeFileRequest(appId);
            HttpHelper.send(fileRequest);
        }
    }

    @Override
    protected void onTimeout() {
        Log.e(TAG, "错误码文件Md5请求失败 - " + error);
    }
}
