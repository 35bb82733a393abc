/*
 * GET for one device type's config package, addressed by model id and version; download progress
 * is written to the type, success unzips the package, and failure or timeout ends that type's load
 * as failed.
 */
package com.garrevan.view.request;

import org.json.JSONException;
import org.json.JSONObject;

import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.Log;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.util.DeviceLoadUtil;

/**
 * 下载设备类型的配置包（<folder>_<version>.zip，存于 SOFT_PATH），完成后解压并加载
 */
public class DeviceConfigRequest extends BaseRequest {
	public static final String TAG = DeviceConfigRequest.class.getSimpleName();
	private DeviceType type;

	public DeviceConfigRequest(DeviceType type) {
		this.type = type;
		this.method = "GET";
		this.url = "/resource/" + type.getModelId() + "/" + type.getVersion();
	}

	@Override
	public void onProgress(int progress) {
		type.setPercent(progress);
	}

	@Override
	protected void onSuccess(JSONObject response) throws JSONException {
		// Uses the response's fileName, or the type's own zip name when that key is absent.
		DeviceLoadUtil.unZipConfig(type, response.optString("fileName", type.getZipFileName()));
	}

	@Override
	protected void onFail() {
		Log.e(TAG, "设备[" + type.getFolder() + "]配置包下载失败：" + error);
		DeviceLoadUtil.loadFinished(type, false);
	}

	@Override
	protected void onTimeout() {
		onFail();
	}
}
