/*
 * Keeps a process-wide map from platform error codes to display text, loaded from a JSON file
 * through FileUtil. initErrors reads the local file first and then sends ErrorCodeMd5Request.
 * getError looks up a code and falls back to a generic text that contains the code. Every read and
 * write of the map synchronizes on the map itself, so a reload does not interleave with lookups
 * made from other threads.
 */
package com.garrevan.base.tools;

import android.text.TextUtils;

import com.garrevan.base.request.ErrorCodeMd5Request;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 平台错误码: 错误码文件(JSON 对象, 错误码 → 提示文字)保存在 SOFT_PATH 下
 */
public class Errors {
    private static final String TAG = Errors.class.getSimpleName();

    public static final String ERROR_FILE_NAME = "errors.json";

    /**
     * Created lazily by the synchronized instance() and reused on every later call.
     */
    private static Errors instance;

    private final Map<String, String> errors = new HashMap<String, String>();

    public static synchronized Errors instance() {
        if (instance == null) {
            instance = new Errors();
        }
        return instance;
    }

    /** 读取本地错误码文件, 再向服务器核对其 md5 */
    public void initErrors(String appId) {
        readErrors();
        HttpHelper.send(new ErrorCodeMd5Request(appId));
    }

    /**
     * A missing or empty file leaves the current map untouched. So does text that fails to parse,
     * because clear runs only after new JSONObject(content) has succeeded.
     */
    public void readErrors() {
        String content = FileUtil.readSdcardFileContent("", ERROR_FILE_NAME);
        if (TextUtils.isEmpty(content)) {
            Log.e(TAG, "错误码文件不存在.");
            return;
        }
        try {
            JSONObject json = new JSONObject(content);
            synchronized (errors) {
                errors.clear();
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String code = keys.next();
                    errors.put(code, json.getString(code));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "错误码文件格式错误:" + e.getMessage());
        }
    }

    public String getError(int code) {
        return getError(String.valueOf(code));
    }

    /**
     * Example: with no entry for "500", getError(500) returns 未知错误(500). A null code skips the
     * lookup and yields the same text with null inside the parentheses.
     */
    public String getError(String code) {
        String text;
        synchronized (errors) {
            text = code == null ? null : errors.get(code);
        }
        return text != null ? text : "未知错误(" + code + ")";
    }
}
