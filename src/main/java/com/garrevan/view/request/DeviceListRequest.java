/*
 * POSTs the model id and version of every device type, then passes each md5 in the reply to
 * DeviceLoadUtil.compareMd5 for the types with that model id.
 */
package com.garrevan.view.request;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garrevan.base.request.BaseRequest;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.util.DeviceLoadUtil;

/**
 * 查询各设备类型配置包的 md5，与本地压缩包比较（不一致则重新下载）
 */
public class DeviceListRequest extends BaseRequest {
	private List<DeviceType> types;

	public DeviceListRequest(List<DeviceType> types) {
		this.types = types;
		this.method = "POST";
		this.url = "/resource/md5";
	}

	@Override
	public String getContent() {
		JSONArray models = new JSONArray();
		try {
			for (DeviceType type : types) {
				JSONObject o = new JSONObject();
				o.put("modelId", type.getModelId());
				o.put("version", type.getVersion());
				models.put(o);
			}
			// Body shape: {"models":[{"modelId":...,"version":...}]}; a JSONException yields a
			// null body.
			return new JSONObject().put("models", models).toString();
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	protected void onSuccess(JSONObject response) throws JSONException {
		JSONArray data = response.optJSONArray("data");
		if (data == null) {
			return;
		}
		for (int i = 0; i < data.length(); i++) {
			JSONObject item = data.getJSONObject(i);
			// Each reply item is checked against every type, so duplicate model ids are all
			// compared and types absent from the reply get no call.
			for (DeviceType type : types) {
				if (type.getModelId().equals(item.optString("modelId"))) {
					DeviceLoadUtil.compareMd5(type, item.optString("md5"));
				}
			}
		}
	}
}
