/*
 * Builds a GET request for a catalog list and reports the outcome through BaseHandler messages,
 * with the message codes chosen by mode. Failure and timeout send the same code with the error.
 */
package com.garrevan.lib.request.catalog;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取分类列表
 */
public class CatalogListRequest extends BaseRequest {

	/**
	 * 请求方式：1 或 2，为 2 时在 URL 后追加 "/2"，并发送不同的消息
	 */
	private int mode = 1;

	/**
	 * Only mode 2 adds the suffix: catalogUrl "x" gives "/catalog/x/2" with mode 2 and
	 * "/catalog/x" with mode 1 or any other value.
	 */
	public CatalogListRequest(String catalogUrl, int mode) {
		this.method = "GET";
		this.url = "/catalog/" + catalogUrl;
		if (mode == 2) {
			this.url = this.url + "/2";
		}
		this.isLocale = true;
		this.mode = mode;
	}

	@Override
	protected void onFail() {
		// Only mode 1 selects 2020; any other mode, not just 2, selects 2092.
		BaseHandler.sendMsg(mode == 1 ? 2020 : 2092, error);
	}

	@Override
	protected void onSuccess(JSONObject obj) throws JSONException {
		BaseHandler.sendMsg(mode == 1 ? 2019 : 2091, obj);
	}

	@Override
	protected void onTimeout() {
		BaseHandler.sendMsg(mode == 1 ? 2020 : 2092, error);
	}
}
