/*
 * Wraps one SharedPreferences file named "cloudwindow" in static helpers that write, read and
 * remove typed values, and loads the stored login state into Global. initCache or initDeviceCache
 * must run first to set the shared sp field. Until then, writes and removes log an error and
 * return false, and reads return a fallback. initCache fills Global.user from the stored name, id
 * and login type and loads the rest through DBUtil. initDeviceCache fills Global.deviceUser from
 * the stored device id and pin plus the model values it is given.
 */
package com.garrevan.base.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.DeviceUser;
import com.garrevan.base.domain.User;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;

public class CacheManager {
	private static SharedPreferences sp = null;
	private final static String TAG = CacheManager.class.getSimpleName();

	/**
	 * keys and value are paired by index. Values that are not String, Boolean, Integer, Long or
	 * Float are skipped without any message, and the method still returns true.
	 */
	public static boolean addCache(String[] keys, Object[] value) {
		if (sp == null) {
			StringBuilder sb = new StringBuilder();
			for (String key : keys) {
                sb.append(key).append(",");
            }
			Log.e(TAG, "CacheManager未初始化，无法添加key:" + sb.toString());
			return false;
		}
		// A length mismatch rejects the whole batch before anything is written.
		if (keys.length != value.length) {
			return false;
		}

		Editor et = sp.edit();
		for (int i = 0; i < keys.length; i++) {
			if (value[i] instanceof String) {
                et.putString(keys[i], (String) value[i]);
            } else if (value[i] instanceof Boolean) {
                et.putBoolean(keys[i], (Boolean) value[i]);
            } else if (value[i] instanceof Integer) {
                et.putInt(keys[i], (Integer) value[i]);
            } else if (value[i] instanceof Long) {
                et.putLong(keys[i], (Long) value[i]);
            } else if (value[i] instanceof Float) {
                et.putFloat(keys[i], (Float) value[i]);
            }
		}
		// commit writes synchronously, so the values are persisted by the time true is returned.
		et.commit();
		return true;
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		if (sp == null) {
            return defaultValue;
        }
		return sp.getBoolean(key, defaultValue);
	}

	public static int getInt(String key) {
		return getInt(key, 0);
	}

	public static int getInt(String key, int defaultValue) {
		if (sp == null) {
            return 0;
        }
		return sp.getInt(key, defaultValue);
	}

	public static long getLong(String key) {
		if (sp == null) {
            return 0;
        }
		// Returns 0 both before initialisation and when the key was never stored.
		return sp.getLong(key, 0);
	}

	public static String getString(String key, String defaultValue) {
		if (sp == null) {
            return defaultValue;
        }
		return sp.getString(key, defaultValue);
	}

	public static void initCache() {
		
		sp = Global.context.getSharedPreferences("cloudwindow",
				Context.MODE_PRIVATE);

		//读取用户信息
		String username = sp.getString("username", null);
		String uid = sp.getString("userId", null);
		DBUtil.KeyType keyType = DBUtil.KeyType.UID;
		// The stored userId is preferred as the lookup key. With only "username"="u1" stored, the
		// call becomes loadUser(user, USER_NAME, "u1").
		if (uid == null) {
			uid = username;
			keyType = DBUtil.KeyType.USER_NAME;
		}
		if(username != null) {
		    Global.user.setLoginName(username);	
		}
		
		User user = Global.user;
		// Marks the session as a normal account; initDeviceCache sets this flag to true.
		Global.isDeviceUser = false;
		DBUtil.instance().loadUser(user, keyType, uid);
		
		//读取第三方登录用户信息
		String third_username = sp.getString("third_username", null);
		String third_password = sp.getString("third_password", null);
		
		// Falls back to NORMAL's type when no login type was ever saved.
		int userLoginFrom = sp.getInt("userLoginFrom", Constant.USER_LOGIN_TYPE.NORMAL.getType());
		Log.e(TAG, "initCache 用户登录类型:" + userLoginFrom);
		// Both third-party values are required. Otherwise thirdUser is reset to null, so an
		// earlier value does not linger.
		if(third_username != null && third_password != null) {
	        Global.thirdUser = new User(third_username, third_password);
		}else {
            Global.thirdUser = null;
        }
		Global.user.setUserType(Constant.USER_LOGIN_TYPE.valueOf(userLoginFrom));

	}

	/**
	 * Re-opens the same preferences file. A device id or pin that was never saved is passed on as
	 * null.
	 */
	public static void initDeviceCache(String modelId, String modelPin) {
		
		sp = Global.context.getSharedPreferences("cloudwindow",
				Context.MODE_PRIVATE);
		
		//读取用户信息
		String deviceId = sp.getString("DEVICE_ID", null);
		String devicePin = sp.getString("DEVICE_PIN", null);
		
		Global.isDeviceUser = true;
		DeviceUser deviceUser = Global.deviceUser;
		deviceUser.setId(deviceId);
		deviceUser.setPin(devicePin);
		deviceUser.setModelId(modelId);
		deviceUser.setModelPin(modelPin);
	}

	public static boolean remove(String key) {
		if (sp == null) {
			Log.e(TAG, "CacheManager未初始化，无法删除key:" + key);
			return false;
		}
		// Removing a missing key is harmless, and the method still returns true.
		Editor et = sp.edit();
		et.remove(key);
		et.commit();
		return true;
	}
}
