package com.garrevan.lib.service;

import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.User;
import com.garrevan.base.request.ErrorCodeFileRequest;
import com.garrevan.base.request.GalanzMallLoginRequest;
import com.garrevan.base.request.LatestVersionRequest;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.request.catalog.CatalogListRequest;
import com.garrevan.lib.request.catalog.CatalogZipRequest;
import com.garrevan.lib.request.catalog.GuidePicRequest;
import com.garrevan.lib.request.group.AddGroupRequest;
import com.garrevan.lib.request.group.DeleteGroupRequest;
import com.garrevan.lib.request.group.UpdateGroupRequest;
import com.garrevan.lib.request.common.AppInfoRequest;
import com.garrevan.lib.request.common.FeedbackRequest;
import com.garrevan.lib.request.common.MessageDetailRequest;
import com.garrevan.lib.request.device.BindRequest;
import com.garrevan.lib.request.device.ResetRequest;
import com.garrevan.lib.request.device.UserListRequest;
import com.garrevan.lib.request.device.DeviceVersionRequest;
import com.garrevan.lib.request.device.ShareRequest;
import com.garrevan.lib.request.device.BindQueryRequest;
import com.garrevan.lib.request.device.DeviceTransferRequest;
import com.garrevan.lib.request.device.DeviceListRequest;
import com.garrevan.lib.request.device.DeviceRenameRequest;
import com.garrevan.lib.request.device.UnbindRequest;
import com.garrevan.lib.request.device.DeviceSortRequest;
import com.garrevan.lib.request.rule.AddRule;
import com.garrevan.lib.request.rule.DeleteRule;
import com.garrevan.lib.request.rule.QueryRules;
import com.garrevan.lib.request.rule.UpdateRule;
import com.garrevan.lib.request.tools.OfflineMsgRequest;
import com.garrevan.lib.request.tools.ValCodeVerifyRequest;
import com.garrevan.lib.request.user.GetAvatar;
import com.garrevan.lib.request.user.Logoff;
import com.garrevan.lib.request.user.Logout;
import com.garrevan.lib.request.user.QueryUser;
import com.garrevan.lib.request.user.Register;
import com.garrevan.lib.request.user.ResetPassword;
import com.garrevan.lib.request.user.UpdateAvatar;
import com.garrevan.lib.request.user.UpdatePassword;
import com.garrevan.lib.request.user.UpdateTelephone;
import com.garrevan.lib.request.user.UpdateUser;
import com.garrevan.lib.request.user.ValidateAccount;
import com.garrevan.lib.request.tools.ValCodeSendRequest;
import com.garrevan.view.request.DeviceConfigRequest;
import com.garrevan.view.domain.DeviceType;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestSender {
	private static final String TAG = "f";

	private RequestSender() {}

	public static void requestAppConfig() {
		HttpHelper.send(new Logout());
	}

	public static void requestGroupDetail(int groupId) {
		HttpHelper.send(new DeleteGroupRequest(groupId));
	}

	public static void requestSceneUpdate(int type, String tid) {
		HttpHelper.send(new GuidePicRequest(type, tid));
	}

	public static void requestGroupMembers(int groupId, JSONArray members) {
		HttpHelper.send(new UpdateGroupRequest(groupId, members));
	}

	public static void unbindDevice(Device paramDevice) {
		if (paramDevice == null) {
			Log.e(TAG, "绑定设备参数异常.");
			return;
		}

		UnbindRequest unbindRequest;
		if (paramDevice.isSubDevice()) {
			DeviceManager.getInstance().removeDevice(paramDevice.getId());
			unbindRequest = new UnbindRequest(paramDevice.getId(),
					UnbindRequest.UnbindType.GATE_WAY_UNBIND,
					paramDevice.getPid());
		} else {
			unbindRequest = new UnbindRequest(paramDevice.getId(),
					UnbindRequest.UnbindType.UNBIND, null);
		}
		HttpHelper.send(unbindRequest);
	}

	public static void requestUserProfile(User paramUser) {
		HttpHelper.send(new UpdateUser(paramUser));
	}

	public static void requestUserUpdate(User user, String paramString1,
			String paramString2) {
		HttpHelper.send(new Register(user, paramString1, paramString2));
	}

	public static void requestDeviceTypeProducts(DeviceType deviceType) {
		HttpHelper.send(new DeviceConfigRequest(deviceType));
	}

	public static void requestLatestVersion(String paramString) {
		HttpHelper.send(new LatestVersionRequest(paramString));
	}

	public static void requestSceneList(String sceneId, int type) {
		HttpHelper.send(new CatalogListRequest(sceneId, type));
	}

	public static void requestProductPage(String catalogId, int rulePageNo,
			int rulePageSize) {
		HttpHelper.send(new UpdateRule(catalogId, rulePageNo, rulePageSize));
	}

	public static void requestProductPageWithFilter(String catalogId,
			int rulePageNo, String deviceTypes, JSONArray brands,
			JSONArray thermostatTypes, int rulePageSize) {
		HttpHelper.send(new UpdateRule(catalogId, rulePageNo, deviceTypes,
				brands, thermostatTypes, rulePageSize));
	}

	public static void unbindDeviceWithType(String deviceId,
			UnbindRequest.UnbindType type, String extra) {
		if (deviceId == null || extra == null) {
			Log.e(TAG, "解绑设备参数异常.");
			return;
		}
		HttpHelper.send(new UnbindRequest(deviceId, type, extra));
	}

	public static void sendValidationCode(String telephone,
			ValCodeSendRequest.ValCodeType valCodeType, String param2) {
		HttpHelper
				.send(new ValCodeSendRequest(telephone, valCodeType, param2));
	}

	public static void requestLogin(String jSONArray, String paramString2) {
		HttpHelper.send(new AppInfoRequest(jSONArray, paramString2));
	}

	public static void sendValidationCodeForReset(String telePhone, String sendMethod,
			ValCodeSendRequest.ValCodeType ValCodeType, String type) {
		HttpHelper.send(new ValCodeVerifyRequest(telePhone, sendMethod,
				ValCodeType, type));
	}

	public static void requestRegister(String account, String validationCode, String param3) {
		HttpHelper.send(new FeedbackRequest(account, validationCode, param3));
	}

	public static void requestRegisterWithCode(String telephone, String pwd,	String url, String valCode) {
		HttpHelper.send(new FeedbackRequest(telephone, pwd, url, valCode));
	}

	public static void bindDevice(String param1, String param2,
			String param3, String param4, String param5) {
		bindDeviceWithKey(param1, param2, param3, param4, param5, null);
	}

	public static void bindDeviceWithKey(String did, String key, String pid, String sign, String ts, String header) {
		if (key != null) {
			ts = String.valueOf(System.currentTimeMillis() / 1000L);
			sign = Util.encodeHexStr(ts.getBytes(), key);
		} else if (sign == null) {
			Log.e(TAG, "绑定数据异常，绑定失败");
			return;
		}
		HttpHelper.send(new BindRequest(did, sign, pid, ts, header));
	}

	public static void requestProductCatalog(String catalogId, JSONArray noPublishedModels, JSONArray publishedModels) {
		HttpHelper.send(new AddRule(catalogId, noPublishedModels, publishedModels));
	}

	public static void updateDevice(JSONObject param1) {
		HttpHelper.send(new DeviceSortRequest(param1));
	}

	public static void addGroup(String name, JSONArray devices) {
		HttpHelper.send(new AddGroupRequest(name, devices));
	}

	public static void requestLogout() {
		HttpHelper.send(new QueryUser());
	}

	public static void requestGroupRename(int parmas1, String params2) {
		HttpHelper.send(new UpdateGroupRequest(parmas1, params2));
	}

	public static void requestErrorCodeFile(String fileUrl) {
		HttpHelper.send(new ErrorCodeFileRequest(fileUrl));
	}

	public static void requestProductList(String catalogId, int rulePageNo) {
		HttpHelper.send(new DeleteRule(catalogId, rulePageNo));
	}

	public static void requestPasswordReset(String paramString1, String paramString2) {
		HttpHelper.send(new UpdatePassword(paramString1, paramString2));
	}

	public static void requestChangePassword(String account, String pwd, String combinedPwd) {
		HttpHelper.send(new UpdateTelephone(account, pwd, combinedPwd));
	}

	public static void requestChangeUserInfo(String telephone, String email, String oldPwd, String newPwd) {
		HttpHelper.send(new ResetPassword(telephone, email, oldPwd, newPwd));
	}

	public static void requestDeviceSync() {
		refreshing = true;
		HttpHelper.send(new DeviceListRequest());
	}

	public static void requestSceneDelete(String paramString) {
		HttpHelper.send(new CatalogZipRequest(paramString));
	}

	public static void requestAccountCheck(String telephone, String pwd) {
		HttpHelper.send(new UpdateAvatar(telephone, pwd));
	}

	public static void unbindDeviceRelation(String paramString, String key, String sign, String ts) {
		if (key != null) {
			ts = (int) (System.currentTimeMillis() / 1000L) + "";
			sign = Util.encodeHexStr(ts.getBytes(), key);
		} else if (sign == null) {
			Log.e(TAG, "清空设备信息和绑定关系数据异常，清空设备信息和绑定关系失败");
			return;
		}
		HttpHelper.send(new ResetRequest(paramString, sign, ts));
	}

	public static void requestToolsInfo() {
		HttpHelper.send(new OfflineMsgRequest());
	}

	public static void requestAccountInfo(String type) {
		HttpHelper.send(new MessageDetailRequest(type));
	}

	public static void updateDeviceParams(String deviceId, String params) {
		if (deviceId == null || params == null) {
			Log.e(TAG, "修改设备参数异常.");
			return;
		}
		HttpHelper.send(new DeviceRenameRequest(deviceId, params));
	}

	public static void requestProductCategories() {
		HttpHelper.send(new QueryRules());
	}

	public static void requestUserDetail(String telephone) {
		HttpHelper.send(new ValidateAccount(telephone));
	}

	public static void requestDeviceStatus(String deviceId, String countryCode) {
		HttpHelper.send(new DeviceTransferRequest(deviceId, countryCode));
	}

	public static void requestMallLogin() {
		HttpHelper.send(new GalanzMallLoginRequest());
	}

	public static void requestUserInfo(String account) {
		HttpHelper.send(new GetAvatar(account));
	}

	public static void requestUserCenter() {
		HttpHelper.send(new Logoff());
	}

	public static void requestDeviceDelete(String paramString) {
		HttpHelper.send(new DeviceVersionRequest(paramString));
	}

	public static void requestDeviceInfo(String deviceId) {
		HttpHelper.send(new ShareRequest(deviceId));
	}

	public static void requestDeviceSettings(String paramString) {
		HttpHelper.send(new BindQueryRequest(paramString));
	}

	public static void requestDeviceControl(String paramString) {
		HttpHelper.send(new UserListRequest(paramString));
	}

	public static boolean refreshing;
}
