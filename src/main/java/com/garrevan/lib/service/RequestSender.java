/*
 * Provides static entry points that each build one request object and hand it to HttpHelper.send;
 * apart from the refreshing flag, the class keeps no state. Most methods forward their arguments
 * unchanged, choosing among request classes or constructor overloads. A few check their arguments
 * first and, when a required value is null, log an error and return without sending anything. The
 * bind and reset calls can derive the timestamp and signature themselves from a key.
 */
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

	/**
	 * The private constructor means the class is used only through its static methods.
	 */
	private RequestSender() {}

	public static void requestLogout() {
		HttpHelper.send(new Logout());
	}

	public static void requestGroupDelete(int groupId) {
		HttpHelper.send(new DeleteGroupRequest(groupId));
	}

	public static void requestGuidePic(int position, String path) {
		HttpHelper.send(new GuidePicRequest(position, path));
	}

	/**
	 * Uses the same UpdateGroupRequest class as requestGroupRename, through the overload that
	 * takes a member array instead of a name.
	 */
	public static void requestGroupMembers(int groupId, JSONArray members) {
		HttpHelper.send(new UpdateGroupRequest(groupId, members));
	}

	/**
	 * A null device is logged and ignored. A sub device is first removed from DeviceManager
	 * locally, before the request is sent, and is then unbound as a gateway child using its parent
	 * id from getPid. Any other device gets a plain unbind with a null third argument.
	 */
	public static void unbindDevice(Device device) {
		if (device == null) {
			Log.e(TAG, "绑定设备参数异常.");
			return;
		}

		UnbindRequest unbindRequest;
		if (device.isSubDevice()) {
			DeviceManager.getInstance().removeDevice(device.getId());
			unbindRequest = new UnbindRequest(device.getId(),
					UnbindRequest.UnbindType.GATE_WAY_UNBIND,
					device.getPid());
		} else {
			unbindRequest = new UnbindRequest(device.getId(),
					UnbindRequest.UnbindType.UNBIND, null);
		}
		HttpHelper.send(unbindRequest);
	}

	public static void requestUserUpdate(User user) {
		HttpHelper.send(new UpdateUser(user));
	}

	public static void requestRegister(User user, String token,
			String appId) {
		HttpHelper.send(new Register(user, token, appId));
	}

	public static void requestDeviceConfig(DeviceType deviceType) {
		HttpHelper.send(new DeviceConfigRequest(deviceType));
	}

	public static void requestLatestVersion(String appId) {
		HttpHelper.send(new LatestVersionRequest(appId));
	}

	public static void requestCatalogList(String catalogUrl, int mode) {
		HttpHelper.send(new CatalogListRequest(catalogUrl, mode));
	}

	/**
	 * Uses the short UpdateRule overload that carries only the enable value; requestRuleUpdate
	 * sends the full rule through the same class.
	 */
	public static void requestRuleEnable(String ruleId, int pos,
			int enable) {
		HttpHelper.send(new UpdateRule(ruleId, pos, enable));
	}

	public static void requestRuleUpdate(String ruleId,
			int pos, String name, JSONArray fromData,
			JSONArray toData, int enable) {
		HttpHelper.send(new UpdateRule(ruleId, pos, name,
				fromData, toData, enable));
	}

	/**
	 * Unlike unbindDevice, this method requires both deviceId and extra; a null in either is
	 * logged and nothing is sent. The type argument is not checked.
	 */
	public static void unbindDeviceWithType(String deviceId,
			UnbindRequest.UnbindType type, String extra) {
		if (deviceId == null || extra == null) {
			Log.e(TAG, "解绑设备参数异常.");
			return;
		}
		HttpHelper.send(new UnbindRequest(deviceId, type, extra));
	}

	/**
	 * Takes the ValCodeType enum that verifyValidationCode also accepts as its flag.
	 */
	public static void sendValidationCode(String telephone,
			ValCodeSendRequest.ValCodeType valCodeType, String appId) {
		HttpHelper
				.send(new ValCodeSendRequest(telephone, valCodeType, appId));
	}

	public static void requestAppInfo(String appId, String cid) {
		HttpHelper.send(new AppInfoRequest(appId, cid));
	}

	public static void verifyValidationCode(String target, String code,
			ValCodeSendRequest.ValCodeType flag, String appId) {
		HttpHelper.send(new ValCodeVerifyRequest(target, code,
				flag, appId));
	}

	public static void requestFeedback(String appId, String content, String contact) {
		HttpHelper.send(new FeedbackRequest(appId, content, contact));
	}

	/**
	 * Adds a model argument to the same FeedbackRequest class used by requestFeedback.
	 */
	public static void requestDeviceFeedback(String appId, String model, String content, String contact) {
		HttpHelper.send(new FeedbackRequest(appId, model, content, contact));
	}

	/**
	 * Delegates with a null header for callers that have none.
	 */
	public static void bindDevice(String did, String key,
			String pid, String sign, String ts) {
		bindDeviceWithKey(did, key, pid, sign, ts, null);
	}

	/**
	 * When key is non-null, the passed sign and ts are ignored: ts becomes the current Unix time
	 * in seconds as decimal text, and sign is Util.encodeHexStr over the bytes of ts with key. For
	 * example, at 1234567 ms ts is "1234". With no key, a caller-supplied sign is required and is
	 * sent with the given ts, which is not checked; a null sign is logged and nothing is sent.
	 */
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

	public static void requestRuleAdd(String name, JSONArray fromData, JSONArray toData) {
		HttpHelper.send(new AddRule(name, fromData, toData));
	}

	public static void requestDeviceSort(JSONObject order) {
		HttpHelper.send(new DeviceSortRequest(order));
	}

	public static void addGroup(String name, JSONArray devices) {
		HttpHelper.send(new AddGroupRequest(name, devices));
	}

	public static void requestUserInfo() {
		HttpHelper.send(new QueryUser());
	}

	/**
	 * This is the rename variant of UpdateGroupRequest; see requestGroupMembers.
	 */
	public static void requestGroupRename(int groupId, String name) {
		HttpHelper.send(new UpdateGroupRequest(groupId, name));
	}

	public static void requestErrorCodeFile(String fileUrl) {
		HttpHelper.send(new ErrorCodeFileRequest(fileUrl));
	}

	public static void requestRuleDelete(String ruleId, int position) {
		HttpHelper.send(new DeleteRule(ruleId, position));
	}

	public static void requestPasswordUpdate(String password, String newPassword) {
		HttpHelper.send(new UpdatePassword(password, newPassword));
	}

	public static void requestTelephoneUpdate(String telephone, String valCode, String appId) {
		HttpHelper.send(new UpdateTelephone(telephone, valCode, appId));
	}

	public static void requestPasswordReset(String account, String token, String newPassword, String appId) {
		HttpHelper.send(new ResetPassword(account, token, newPassword, appId));
	}

	/**
	 * Marks a device sync as in progress before the request is handed to HttpHelper; nothing in
	 * this class resets the flag.
	 */
	public static void requestDeviceSync() {
		refreshing = true;
		HttpHelper.send(new DeviceListRequest());
	}

	/**
	 * ProductCatalog calls this when its tree is empty or the catalog zip is absent, passing its
	 * catalog id as catalogUrl.
	 */
	public static void requestCatalogZip(String catalogUrl) {
		HttpHelper.send(new CatalogZipRequest(catalogUrl));
	}

	public static void requestAvatarUpdate(String filename, String base64) {
		HttpHelper.send(new UpdateAvatar(filename, base64));
	}

	/**
	 * Follows the same key handling as bindDeviceWithKey, except that the seconds value is cast to
	 * int before it becomes text; for example, 1234567 ms gives ts "1234". Without a key, a null
	 * sign stops the call with a logged error.
	 */
	public static void unbindDeviceRelation(String deviceId, String key, String sign, String ts) {
		if (key != null) {
			ts = (int) (System.currentTimeMillis() / 1000L) + "";
			sign = Util.encodeHexStr(ts.getBytes(), key);
		} else if (sign == null) {
			Log.e(TAG, "清空设备信息和绑定关系数据异常，清空设备信息和绑定关系失败");
			return;
		}
		HttpHelper.send(new ResetRequest(deviceId, sign, ts));
	}

	public static void requestOfflineMessages() {
		HttpHelper.send(new OfflineMsgRequest());
	}

	public static void requestMessageDetail(String messageId) {
		HttpHelper.send(new MessageDetailRequest(messageId));
	}

	/**
	 * Both arguments are required and are sent through DeviceRenameRequest.
	 */
	public static void updateDeviceParams(String deviceId, String params) {
		if (deviceId == null || params == null) {
			Log.e(TAG, "修改设备参数异常.");
			return;
		}
		HttpHelper.send(new DeviceRenameRequest(deviceId, params));
	}

	public static void requestRules() {
		HttpHelper.send(new QueryRules());
	}

	public static void requestAccountCheck(String account) {
		HttpHelper.send(new ValidateAccount(account));
	}

	/**
	 * Neither did nor to is checked before sending.
	 */
	public static void requestDeviceTransfer(String did, String to) {
		HttpHelper.send(new DeviceTransferRequest(did, to));
	}

	public static void requestMallLogin() {
		HttpHelper.send(new GalanzMallLoginRequest());
	}

	public static void requestAvatar(String filename) {
		HttpHelper.send(new GetAvatar(filename));
	}

	public static void requestLogoff() {
		HttpHelper.send(new Logoff());
	}

	public static void requestDeviceVersion(String deviceId) {
		HttpHelper.send(new DeviceVersionRequest(deviceId));
	}

	public static void requestDeviceShare(String deviceId) {
		HttpHelper.send(new ShareRequest(deviceId));
	}

	public static void requestBindQuery(String pin) {
		HttpHelper.send(new BindQueryRequest(pin));
	}

	public static void requestDeviceUsers(String deviceId) {
		HttpHelper.send(new UserListRequest(deviceId));
	}

	/**
	 * Set to true by requestDeviceSync and never cleared within this class.
	 */
	public static boolean refreshing;
}
