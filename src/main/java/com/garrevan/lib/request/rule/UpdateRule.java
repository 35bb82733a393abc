/*
 * Builds a PUT request to /rule/{ruleId} in one of two modes chosen by the constructor: an
 * enable-only body, or a body with name, fromData and toData. getContent serializes the fields for
 * that mode. On success, the values held by this request, plus pos, go out as message 2027.
 * Failure and timeout both send 2028 with the inherited error.
 */
package com.garrevan.lib.request.rule;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新联动规则<br>
 * 请求方式: PUT<br>
 * 请求路径: /rule/{ruleId}<br>
 * Content: {"fromData" : [], "toData" : [], "name": "规则名称"}
 */
public class UpdateRule extends BaseRequest {

    private int pos;
    private int enable;
    private String name;
    private JSONArray fromData;
    private JSONArray toData;
    /**
     * Set only by the three-argument constructor, and it decides which body getContent returns.
     */
    private boolean enableOnly = false;

    public UpdateRule(String ruleId, int pos, int enable) {
        this.enable = enable;
        this.pos = pos;
        method = "PUT";
        url = "/rule/" + ruleId;
        enableOnly = true;
    }

    public UpdateRule(String ruleId, int pos, String name, JSONArray fromData, JSONArray toData, int enable) {
        this.name = name;
        this.fromData = fromData;
        this.toData = toData;
        this.enable = enable;
        this.pos = pos;
        method = "PUT";
        url = "/rule/" + ruleId;
    }

    @Override
    public String getContent() {
        // In enable-only mode the body is just {"enable": n}, and name, fromData and toData stay
        // null.
        if (enableOnly) {
            return Util.getJsonString(
                    new String[]{"enable"},
                    new Object[]{enable});
        } else {
            // Enable is left out of this body, so in this mode it reaches the handler only through
            // the success message.
            return Util.getJsonString(
                    new String[]{"name", "fromData", "toData"},
                    new Object[]{name, fromData, toData});
        }
    }

    @Override
    protected void onFail() {
        BaseHandler.sendMsg(2028, error);
    }

    @Override
    protected void onSuccess(JSONObject resultObj) throws JSONException {
        // Built from this request's own fields rather than resultObj. In enable-only mode the null
        // name and arrays make JSONObject.put drop those keys, so only enable and pos arrive.
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("fromData", fromData);
        jsonObj.put("toData", toData);
        jsonObj.put("name", name);
        jsonObj.put("enable", enable);
        jsonObj.put("pos", pos);
        BaseHandler.sendMsg(2027, jsonObj);
    }

    @Override
    protected void onTimeout() {
        BaseHandler.sendMsg(2028, error);
    }
}
