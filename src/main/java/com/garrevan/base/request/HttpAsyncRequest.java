/*
 * Carries an HTTP call made on behalf of a page and sends its outcome back through BaseHandler
 * message 10043. The payload maps did to the device id and result to the JSON text. On success the
 * server response goes out with the callback id added. On failure or timeout a code -1 object
 * holding the error text is sent instead.
 */
package com.garrevan.base.request;

import com.garrevan.base.core.BaseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * H5 页面的异步 HTTP 请求, 结果以 10043 消息带回 {did, result}
 */
public class HttpAsyncRequest extends BaseRequest {

    private final String did;
    private final String params;
    private final String callbackId;

    public HttpAsyncRequest(String did, String url, String method, String params, String callbackId) {
        this.did = did;
        this.url = url;
        this.method = method;
        this.params = params;
        this.callbackId = callbackId;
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
    protected void onSuccess(JSONObject response) throws JSONException {
        // JSONObject.put returns the same object, so the response itself is changed and sent. Any
        // callbackId key already in the response is overwritten.
        send(response.put("callbackId", callbackId));
    }

    @Override
    protected void onFail() {
        try {
            send(new JSONObject().put("code", -1).put("msg", error).put("callbackId", callbackId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onTimeout() {
        // Timeout reuses onFail, so the page gets the same code -1 payload for both cases and
        // cannot tell them apart.
        onFail();
    }

    private void send(JSONObject result) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("did", did);
        map.put("result", result.toString());
        BaseHandler.sendMsg(10043, map);
    }
}
