/*
 * Requests an id from /yaokan/request on the V20 server. The global flag
 * IRDeviceGlobal.sIsIRLibDownloadingPassive switches the handling. When the flag is set, a success
 * chains straight into an IRDetailLibraryRequest with the returned id, and a JSON failure or a
 * timeout clears the flag without notifying anyone. When it is clear, the result goes to listeners
 * as 2076 with the id or 2077 with the error.
 */
package com.garrevan.lib.request.ir;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.Server;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class IRGetDeviceIdRequest extends BaseRequest {
	public IRGetDeviceIdRequest() {
		super();
		method = "GET";
		this.url = "/yaokan/request";
	}

	/**
	 * deviceId and brandId are used only to build the follow-up library request; the no-argument
	 * constructor leaves them null.
	 */
	public IRGetDeviceIdRequest(String deviceId, String brandId) {
		super();
		method = "GET";
		this.url = "/yaokan/request";
		this.brandId = brandId;
		this.deviceId = deviceId;
	}

	@Override
	public String getUrl() {
		// Prefixes Server.httpServer_V20 to the relative url.
		return Server.httpServer_V20 + url;
	}

	/**库品牌名称*/
	String brandId;

	String deviceId;

	@Override
	protected void onFail() {
		BaseHandler.sendMsg(2077, error);
	}

	@Override
	protected void onFail(JSONObject obj){
		if (IRDeviceGlobal.sIsIRLibDownloadingPassive) {
			// Clearing the flag ends passive mode, so later replies of this type are reported to
			// listeners.
			IRDeviceGlobal.sIsIRLibDownloadingPassive = false;
			Log.i("IRGetDeviceIdRequest", "onFail download lib passive");
		} else {
			BaseHandler.sendMsg(2077, error);
		}
	}

	@Override
	protected void onSuccess(JSONObject obj) throws JSONException {
		if (IRDeviceGlobal.sIsIRLibDownloadingPassive) {
			// The flag stays set here, and nothing is sent to listeners from this request.
			IRDetailLibraryRequest mLibRequest = new IRDetailLibraryRequest(deviceId, brandId, "1",
					obj.optString("id"));
			HttpHelper.send(mLibRequest);
		} else {
			BaseHandler.sendMsg(2076, obj.optString("id"));
		}
	}

	@Override
	protected void onTimeout() {
		if (IRDeviceGlobal.sIsIRLibDownloadingPassive) {
			IRDeviceGlobal.sIsIRLibDownloadingPassive = false;
			Log.i("IRGetDeviceIdRequest", "onTimeout download lib passive");
		} else {
			BaseHandler.sendMsg(2077, error);
		}
	}
}
