/*
 * Builds a POST to /rule/add that carries a rule name and two JSON arrays, and reports the outcome
 * through BaseHandler messages. The constructor fixes method and path, getContent serialises the
 * three fields into the body, and the callbacks post 2021 on success or 2022 with the inherited
 * error on failure or timeout.
 */
package com.garrevan.lib.request.rule;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建联动规则<br>
 * 请求方式: POST<br>
 * 请求路径: /rule/add
 */
public class AddRule extends BaseRequest {

    private String ruleName;
    private JSONArray fromData;
    private JSONArray toData;

    public AddRule(String name, JSONArray fromData, JSONArray toData) {
        this.ruleName = name;
        this.fromData = fromData;
        this.toData = toData;
        method = "POST";
        url = "/rule/add";
    }

    @Override
    public String getContent() {
        // Keys and values pair by array position, so reordering one array without the other
        // mislabels the fields.
        return Util.getJsonString(
                new String[]{"name", "fromData", "toData"},
                new Object[]{ruleName, fromData, toData});
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(2022, error);
    }

    @Override
    protected void onSuccess(JSONObject resultObj) throws JSONException {
        BaseHandler.sendMsg(2021);
    }

    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(2022, error);
    }
}
