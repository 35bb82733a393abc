/*
 * Fetches the rule list with a GET to /rules and hands the whole response object to BaseHandler as
 * message 2023; failures and timeouts both send 2024 with the inherited error.
 */
package com.garrevan.lib.request.rule;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取联动规则列表<br>
 * 请求方式: GET<br>
 * 请求路径: /rules
 */
public class QueryRules extends BaseRequest {

    public QueryRules() {
        method = "GET";
        url = "/rules";
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(2024, error);
    }

    @Override
    protected void onSuccess(JSONObject resultObj) throws JSONException {
        // A response without a data key is only logged, and no message is sent, so listeners
        // waiting on 2023 or 2024 get nothing.
        if (!resultObj.has("data")) {
            Log.e(TAG, "查询智能联动列表数据异常.");
            return;
        }

        BaseHandler.sendMsg(2023, resultObj);
    }

    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(2024, error);
    }

}
