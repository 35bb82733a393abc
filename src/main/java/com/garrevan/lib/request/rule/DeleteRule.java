/*
 * Builds a DELETE request for /rule/{ruleId}, then reports through BaseHandler: code 2025 carrying
 * the caller's position on success, code 2026 with the inherited error on failure or timeout.
 */
package com.garrevan.lib.request.rule;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除联动规则<br>
 * 请求方式: DELETE<br>
 * 请求路径: /rule/{ruleId}
 */
public class DeleteRule extends BaseRequest {

    /**
     * Never sent to the server; it is echoed back on success so the handler receives the caller's
     * index.
     */
    private int position;

    public DeleteRule(String ruleId, int position) {
        this.position = position;
        method = "DELETE";
        url = "/rule/" + ruleId;
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(2026, error);
    }

    @Override
    protected void onSuccess(JSONObject resultObj) throws JSONException {
        BaseHandler.sendMsg(2025, position);
    }

    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(2026, error);
    }
}
