/*
 * Base for HTTP requests. Subclasses set method, url and flags in their constructors and override
 * the onSuccess, onFail and onTimeout hooks. The response body is then passed to handle, which
 * parses it as JSON. A body with neither "code" nor "success" counts as success. Otherwise code
 * "0" or success 1 succeeds, and anything else gets a message from Errors and goes to onFail.
 * getUrl prefixes the relative url with the app server base.
 */
package com.garrevan.base.request;

import android.text.TextUtils;

import com.garrevan.base.R;
import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.Server;
import com.garrevan.base.tools.Errors;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRequest {
    protected static final String TAG = BaseRequest.class.getSimpleName();
    public static final int SAVE_IN_SDCARD = 0;// 下载文件保存在外存
    public static final int SAVE_IN_FLASH = 1;// 下载文件保存内存

    public static final String TIMEOUT = "timeout";
    protected String method = "GET";
    protected String url = null;

    protected boolean needResend = false;

    protected int sendCount = 1;

    protected boolean needLogin = true;

    protected boolean exsitNoDown = false;

    protected String code;

    protected String error;

    protected int save = SAVE_IN_SDCARD;
    protected String fileName;// 下载文件名
    protected String path;

    /**
     * Stored and exposed through getCallCode only; nothing in this class assigns it.
     */
    protected int callCode;// 调用标识

    protected int serial = 0;// 追加编号

    protected boolean isLocale = false;

    public BaseRequest() {
        super();
    }

    /**
     * The message is stored before the hook runs, so onFail overrides can read it from error.
     */
    public void fail(String error) {
        this.error = error;
        this.onFail();
    }

    public int getCallCode() {
        return callCode;
    }

    public String getContent() {
        return null;
    }

    public String getError() {
        return error;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public int getSave() {
        return save;
    }

    public int getSerial() {
        return serial;
    }

    public String getUrl() {
    	// For example, url "/error/7/md5" becomes Server.httpServer_V20 + "/app/error/7/md5".
    	// Requests with absolute URLs override this method.
    	return Server.httpServer_V20 + "/app" + url;
    }

    public boolean handle(String content) throws JSONException {
        if (TextUtils.isEmpty(content)) {
            Log.e(TAG, "HTTP请求返回的数据为空.");
            return false;
        }
        JSONObject response = new JSONObject(content);
        // With neither field present, the whole object is treated as the success payload.
        if (!response.has("code") && !response.has("success")) {
            onSuccess(response);
            return true;
        }
        this.code = response.optString("code");
        int success = response.optInt("success", -1);

        // Either signal is enough: {"code":"5","success":1} still succeeds.
        if ("0".equals(this.code) || success == 1) {

            onSuccess(response);

            return true;
        } else {
            // When "code" is missing or empty, "errorcode" is used before the message lookup.
            if (TextUtils.isEmpty(this.code)) {
                this.code = response.optString("errorcode");
            }
            this.error = Errors.instance().getError(this.code);

            onFail(response);

            return false;
        }
    }

    public boolean isExsitNoDown() {
        return exsitNoDown;
    }

    public boolean isLocale() {
        return isLocale;
    }

    public boolean isNeedLogin() {
        return this.needLogin;
    }

    protected void onFail() {
    }

    /**
     * Delegates to the no-argument hook, so a subclass can override just that one.
     */
    protected void onFail(JSONObject response) {
        onFail();
    }

    public void onProgress(int progress) {
    }

    protected void onSuccess(JSONObject response) throws JSONException {
    }

    protected void onTimeout() {
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setNeedLogin(boolean needLogin) {
        this.needLogin = needLogin;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSerial(int serial) {
        this.serial = serial;
    }

    public void timeout() {
        // Sets a fixed server-unreachable message before calling the subclass hook.
        this.error = Util.getString(R.string.tip_server_unconnect);
        this.onTimeout();
    }

    protected void timeout(int timeoutCode) {
        // Posts message 2012 with the localized cancel text to BaseHandler.
        BaseHandler.sendMsg(2012, Util.getString(R.string.cancel));
    }

}
