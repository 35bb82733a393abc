/*
 * Records the outcome of a synchronous HTTP call in fields the caller reads after the send
 * returns, through isSuccess, isTimeout and getData. Each of the four callbacks sets both flags,
 * so they describe the latest outcome.
 */
package com.garrevan.base.request;

import org.json.JSONObject;

/**
 * 同步 HTTP 请求(由 HttpHelper.sendRequest 发送), 完成后读取结果
 */
public class HttpBlockRequest extends BaseRequest {

    private final String params;
    private boolean success;
    private boolean isTimeout;
    private JSONObject data;

    public HttpBlockRequest(String url, String method) {
        // Requests without a body pass null params, and getContent hands that null back as is.
        this(url, method, null);
    }

    public HttpBlockRequest(String url, String method, String params) {
        this.url = url;
        this.method = method;
        this.params = params;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getContent() {
        return params;
    }

    @Override
    protected void onSuccess(JSONObject response) {
        success = true;
        isTimeout = false;
        data = response;
    }

    @Override
    protected void onFail(JSONObject response) {
        success = false;
        isTimeout = false;
        data = response;
    }

    @Override
    protected void onFail() {
        success = false;
        isTimeout = false;
    }

    @Override
    protected void onTimeout() {
        success = false;
        isTimeout = true;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isTimeout() {
        return isTimeout;
    }

    public JSONObject getData() {
        return data;
    }
}
