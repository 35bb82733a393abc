/*
 * Downloads the catalog zip without requiring login. When a success reply carries fileName, it has
 * ProductCatalog unpack and load the archive, then posts message 2017 with the reply. Failures and
 * timeouts are only logged, so no message is sent for them.
 */
package com.garrevan.lib.request.catalog;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Log;
import com.garrevan.lib.service.ProductCatalog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取产品分类压缩包
 */
public class CatalogZipRequest extends BaseRequest {
	public static final String CATALOG_TAG;

	static {
		CATALOG_TAG = "a";
	}

	public CatalogZipRequest(String catalogUrl) {
		method = "GET";
		needLogin = false;
		url = "/catalog/" + catalogUrl + "/zip";
		isLocale = true;
	}

	@Override
	protected void onFail() {
		Log.e(CATALOG_TAG, "产品分类包下载失败 - " + error);
	}

	@Override
	protected void onSuccess(JSONObject obj) throws JSONException {
		// A reply without fileName is logged and dropped, so unzipAndLoad is never called and 2017
		// is not sent.
		if (!obj.has("fileName")) {
			Log.e(CATALOG_TAG, "请求产品分类文件返回结果异常.");
			return;
		}

		// unzipAndLoad is called before message 2017 is sent.
		Log.i(CATALOG_TAG, "产品分类包下载成功.");

		//下载完毕，解压并加载
		ProductCatalog.getInstance().unzipAndLoad();

		//通知发送分类包下载完成消息
		BaseHandler.sendMsg(2017, obj);
	}

	@Override
	protected void onTimeout() {
		Log.e(CATALOG_TAG, "产品分类包下载失败 - " + error);
	}
}
