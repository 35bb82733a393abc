/*
 * Keeps the login state in static fields that the rest of the app reads directly, with currentUser
 * as the shared user record that JsonMessage consults for uid and password. login fills that
 * record, resetUser and setPassword adjust it, hasPassword tests it, and postResult hands a Result
 * to BaseHandler as what code 10001.
 */
package com.garrevan.process;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.domain.User;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.result.Result;

public class LoginSession {
	public static final String TAG = "d";
	public static User currentUser = new User();
	public static boolean connecting = false;
	private static LoginSession instance = null;
	public static String localDeviceId;
	public static boolean pairingMode = false;
	public static User tempUser = null;
	private static int retryCount = 0;

	private LoginSession() {
	}

	/**
	 * Swaps in a fresh User that carries over only the previous login name, so every other field
	 * comes from the User constructor.
	 */
	public static void resetUser() {
		String loginName = currentUser.getLoginName();
		currentUser = new User();
		currentUser.setLoginName(loginName);
	}

	/**
	 * The Result travels as a Parcelable under the key "message", so the receiving handler must
	 * read it back with that key.
	 */
	public static void postResult(Result result) {
		Message msg = Message.obtain();
		msg.what = 10001;
		Bundle data = new Bundle();
		data.putParcelable("message", result);
		msg.setData(data);
		BaseHandler.sendMsg(msg);
	}

	public static void setPassword(String password) {
		currentUser.setPassword(password);
	}

	/**
	 * A null login name only logs and returns, leaving currentUser unchanged; otherwise the name
	 * is stored as telephone, email or username by the first Util check that matches, e.g. a name
	 * passing isMobileNO becomes the telephone.
	 */
	public static void login(String loginName, String password, String uid, String apiKey) {
		if (loginName == null) {
			Log.e(TAG, "登录名称为设置");
			return;
		}
		currentUser.setUid(uid);
		currentUser.setAPIkey(apiKey);
		currentUser.setLoginName(loginName);
		if (Util.isMobileNO(loginName)) {
			currentUser.setTelephone(loginName);
		} else if (Util.isEmail(loginName)) {
			currentUser.setEmail(loginName);
		} else {
			currentUser.setUsername(loginName);
		}
		currentUser.setPassword(password);
	}

	/**
	 * A null or empty password both count as absent.
	 */
	public static boolean hasPassword() {
		return !TextUtils.isEmpty(currentUser.getPassword());
	}

}
