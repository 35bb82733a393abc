/*
 * Downloads one infrared code library with a GET request, turns its rc_command text into a nested
 * JSON object and saves the library to a file named by its rid. The static flag
 * IRDeviceGlobal.sIsIRLibDownloadingPassive picks the path. In passive mode a success updates the
 * device's stored rid and a failure is only logged. Otherwise results go to BaseHandler as message
 * 2074 on success and 2075 on error.
 */
package com.garrevan.lib.request.ir;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.Server;
import com.garrevan.base.manager.CacheManager;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.Log;
import com.garrevan.lib.service.MessageDispatcher;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取红外设备详细库信息
 */
public class IRDetailLibraryRequest extends BaseRequest {

	/**库品牌名称*/
	private String brandId;

	private String deviceId;

	public IRDetailLibraryRequest(String deviceId, String brandId, String type, String library) {
		super();
		method = "GET";
		// Path segments are joined as given, so brandId "12", type "7" and library "3" give
		// "/yaokan/code/12/7/3".
		this.url = "/yaokan/code/" + brandId + "/" + type + "/" + library;
		this.brandId = brandId;
		this.deviceId = deviceId;
	}

	private void saveLibraryFile(JSONObject libJsonObj) {
		try {
			String sRoot = Constant.SOFT_PATH + File.separator + "IRLibrary";
			File libFolder = new File(sRoot);
			if (!libFolder.exists()) {
				if (!libFolder.mkdirs()) {
					Log.i(TAG, "Create folder failed!" + sRoot);
					return;
				}
			}

			// With a null default a missing rid yields null, and then no file is written.
			String rid = libJsonObj.optString("rid", null);
			if (rid != null) {
				// 默认一个rid一个库，保存到文件
				String rid_json = rid + ".json";
				// The old file is deleted before writing, so each rid keeps only the latest
				// library.
				FileUtil.deleteSdcardFile("IRLibrary", rid_json);
				FileUtil.writeSdcardFile("IRLibrary", rid_json, libJsonObj.toString());
			}
		} catch (Exception e) {
			Log.e(TAG, "writeSdcardFile error:" + e.getMessage());
		}
	}

	@Override
	public String getUrl() {
		// url holds only the path, so the server base is prefixed here.
		return Server.httpServer_V20 + url;
	}

	@Override
	protected void onFail(JSONObject obj) {
		// A passive download only clears its flag; it posts no error message.
		if (IRDeviceGlobal.sIsIRLibDownloadingPassive) {
			IRDeviceGlobal.sIsIRLibDownloadingPassive = false;
			Log.i("IRDetailLibraryRequest", "onFail download lib passive");
		} else {
			BaseHandler.sendMsg(2075, error);
		}
		MessageDispatcher.getInstance().sendDeviceStatus(deviceId);
	}

	@Override
	protected void onSuccess(JSONObject obj) throws JSONException {
		JSONArray dataArr = obj.optJSONArray("data");
		JSONObject libJsonObj = null;
		String rcCommand;
		String rc_command;
		if (dataArr != null) {
			libJsonObj = dataArr.optJSONObject(0);
			if (libJsonObj != null) {
				rcCommand = libJsonObj.optString("rc_command");
				if (rcCommand != null) {
					// Strips every backslash so escaped text parses: {\"k\":1} becomes {"k":1}.
					rc_command = rcCommand.replaceAll("\\\\", "");
					try {
						// Text that still fails to parse is caught below, so nothing is saved or
						// sent.
						libJsonObj.put("rc_command", new JSONObject(rc_command));
						Log.i("IRDetailLibraryRequest", "libJsonObj" + libJsonObj);
						saveLibraryFile(libJsonObj);
						if (IRDeviceGlobal.sIsIRLibDownloadingPassive) {
							Log.i("IRDetailLibraryRequest", "download lib passive");
							String savedRid = CacheManager.getString("ir_rcid_" + deviceId, null);
							String mRid = libJsonObj.optString("rid", null);
							Log.i("IRDetailLibraryRequest", "downLoadDetailLibrarySuccess savedRid,mRid:" + savedRid
									+ "," + mRid);
							// The new rid goes to the memory map and the cache, and both cached
							// code lists for the device are removed.
							IRDeviceGlobal.sDeviceRidMap.put(deviceId, mRid);
							CacheManager.addCache(new String[] { "ir_rcid_" + deviceId }, new String[] { mRid });
							CacheManager.remove("infraredCodeList_" + deviceId);
							CacheManager.remove("infraredCodeList_" + deviceId + "EN");
							// The flag is cleared only after the caches change.
							IRDeviceGlobal.sIsIRLibDownloadingPassive = false;
							MessageDispatcher.getInstance().sendDeviceStatus(deviceId);
						} else {
							BaseHandler.sendMsg(2074, libJsonObj);
						}
					} catch (Exception e) {
						Log.e("IRDetailLibraryRequest", "onSuccess Exception:" + e.getMessage());
					}
				}
			}
		}
	}

	@Override
	protected void onTimeout() {
		if (IRDeviceGlobal.sIsIRLibDownloadingPassive) {
			IRDeviceGlobal.sIsIRLibDownloadingPassive = false;
			Log.i("IRDetailLibraryRequest", "onTimeout download lib passive");
		} else {
			BaseHandler.sendMsg(2075, error);
		}
		MessageDispatcher.getInstance().sendDeviceStatus(deviceId);
	}

}
