/*
 * Logs the current user into a separate shop service and keeps the returned session. getParams
 * builds the POST form. The login name is encrypted with an embedded RSA public key,
 * Base64-encoded, and placed as secretKey inside a JSON "content" field. Fixed protocol fields, a
 * timestamp in seconds and a signature are added. handle stores session_id from a successful
 * "response" object in Global and posts message 9022.
 */
package com.garrevan.base.request;

import android.text.TextUtils;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.Server;
import com.garrevan.base.util.AdvanceRSAUtils;
import com.garrevan.base.util.Base64Utils;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GalanzMallLoginRequest extends BaseRequest {
    public static final String TAG = GalanzMallLoginRequest.class.getSimpleName();

    public GalanzMallLoginRequest() {
        this.method = "POST";
        // An absolute address on the shop server, returned unchanged by getUrl.
        url = Server.mallServer + "/index.php/openapi/rpc/service";
        needLogin = false;
    }

    /**
     * Two MD5 rounds: upper-cased MD5 of content, then MD5 of that digest with key appended,
     * upper-cased again.
     */
    private String getSign(String key, String content) {
        String contentMd5 = Util.md5(content, 32).toUpperCase(Locale.getDefault());
        String signStr = Util.md5(contentMd5 + key, 32);
        return signStr.toUpperCase(Locale.getDefault());
    }

    public Map<String, String> getParams() {
        // Returns null without a saved login, so callers must cope with null params.
        if(!Global.isSaveLogin()) {
            Log.e(TAG, "尚未登陆成功，不能访问商城.");
            return null;
        }
        String loginName = Global.user.getLoginName();
        byte[] keyValue = loginName.getBytes();
        JSONObject contentJson = new JSONObject();
        try {
            byte[] resultBytes = AdvanceRSAUtils.encryptByPublicKey(keyValue, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCQ4wcXkmYztAEYMvGWGyEt/gesvD1neA8miHQD+nZG/E/meCW5uJUZ4S2O2gmbYVSrfxkTRaWe+YvvB7jUXR2wup+UZ5llnwbGg8iyLVYo0orA2JN8JeDNF7iEif+zMXws1v96WBmiv4BHLNBtKuBRlsxaK20Q9uv4qy4s4JziCQIDAQAB");
            String secretKey = Base64Utils.encode(resultBytes);
            contentJson.put("secretKey",secretKey);
        } catch (Exception e) {
            Log.e(TAG, "第三方系统登录,生成secretKey时出错："+e.getMessage());
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("flag","G+");
        params.put("content", contentJson.toString());
        params.put("charset","utf-8");
        params.put("method","member.autologin");
        long ts = System.currentTimeMillis()/1000;
        params.put("timestamp",ts+"");
        params.put("type","json");
        params.put("ver","1");

        // Concatenates every form field except sign in alphabetical key order, each key followed
        // directly by its value, with no separators. It must match the params above exactly,
        // including the same ts, or the signature will not match.
        String contentStr = "charsetutf-8content"+contentJson.toString()+"flagG+methodmember.autologintimestamp"+ts+"typejsonver1";

        String sign = getSign("YOUR_SIGN_KEY", contentStr);

        params.put("sign",sign);
        return params;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public boolean handle(String what) throws JSONException {
        if(TextUtils.isEmpty(what))
            return false;
        JSONObject obj = new JSONObject(what);
        if(obj.has("response")) {
            JSONObject rspObj = obj.getJSONObject("response");
            // All three conditions are required. Any other reply returns false without calling
            // onFail, because this override replaces the base handle.
            if(rspObj.has("success") && rspObj.getInt("success")==1 && rspObj.has("session_id")) {
               Global.galanzSession = rspObj.getString("session_id");
                BaseHandler.sendMsg(9022);
               return true;
            }
        }
        return false;
    }
}
