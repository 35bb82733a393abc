/*
 * Fetches a device guide picture from a URL given by the caller, using path "AddPic". It posts
 * 9007 with the reply tagged with the caller's position, or 9008 with the error on failure or
 * timeout.
 */
package com.garrevan.lib.request.catalog;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取设备引导图片。 
 */
public class GuidePicRequest extends BaseRequest {
	/**
	 * Copied into the success reply under the key "position".
	 */
	private int position;

	public GuidePicRequest(int position, String path) {
		this.position = position;
		this.url = path;
		this.path = "AddPic";
		this.method = "GET";
	}

	/**
	 * Returns the constructor's path as given, in place of whatever URL the base class would
	 * build.
	 */
	@Override
	public String getUrl() {
		return url;
	}

	@Override
	protected void onFail() {
		//下载设备图片失败
		BaseHandler.sendMsg(9008, error);
	}

	@Override
	protected void onSuccess(JSONObject obj) throws JSONException {
		//异常提示
		if (!obj.has("fileName")) {
			Log.e(TAG, "设备引导图片下载异常，未返回文件名称.");
			return;
		}
		// fileName is taken from the reply before position is added to the same object.
		fileName = obj.getString("fileName");
		obj.put("position", position);
		BaseHandler.sendMsg(9007, obj);
	}

	@Override
	protected void onTimeout() {
		//下载设备图片失败
		BaseHandler.sendMsg(9008, error);
	}
}
