/*
 * GET for an image at a caller-given address, without login; the saved file name or the error text
 * is posted through BaseHandler.
 */
package com.garrevan.view.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;

/**
 * 留言板：下载留言图片（绝对地址）到 SOFT_PATH → 10018，失败 10019
 */
public class ImageDownloadRequest extends BaseRequest {
	public ImageDownloadRequest(String url) {
		this.method = "GET";
		this.url = url;
		this.needLogin = false;
	}

	@Override
	public String getUrl() {
		// Returns the address exactly as it was given to the constructor.
		return url;
	}

	@Override
	protected void onSuccess(JSONObject response) throws JSONException {
		BaseHandler.sendMsg(10018, response.optString("fileName"));
	}

	@Override
	protected void onFail() {
		BaseHandler.sendMsg(10019, error);
	}

	@Override
	protected void onTimeout() {
		onFail();
	}
}
