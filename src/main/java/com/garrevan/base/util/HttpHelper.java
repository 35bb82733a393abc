/*
 * Checks each request's URL against an http/https pattern and then hands it to OkHttpUtil,
 * asynchronously in send or synchronously in sendRequest. A URL that fails the check is only
 * logged, so the request is dropped without reaching OkHttpUtil.
 */
package com.garrevan.base.util;

import com.garrevan.base.request.BaseRequest;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

public class HttpHelper {
    private static Pattern sUrlPattern = Pattern.compile(
            "^([hH][tT]{2}[pP]://|[hH][tT]{2}[pP][sS]://)(([A-Za-z0-9-~]+).)+([A-Za-z0-9-~/])+$", Pattern.CASE_INSENSITIVE);

    public static void send(BaseRequest httpRequest) {
        // 校验网址
        if (validateUrl(httpRequest.getUrl())) {
            OkHttpUtil.getInstance().requestAsync(httpRequest);
        } else {
            Log.e("Http", "invalidate url:" + httpRequest.getUrl());
        }
    }

    public static void sendRequest(BaseRequest httpRequest) {
        // A null header map is passed through to requestSync unchanged.
        sendRequest(httpRequest, null);
    }

    public static void sendRequest(BaseRequest httpRequest, Map<String, String> headers) {
        // 校验网址
        if (validateUrl(httpRequest.getUrl())) {
            try {
                OkHttpUtil.getInstance().requestSync(httpRequest, headers);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("Http", "invalidate url:" + httpRequest.getUrl());
        }
    }

    private static boolean validateUrl(String url) {
        return sUrlPattern.matcher(url).matches();
    }

}
