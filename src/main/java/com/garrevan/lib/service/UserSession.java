/*
 * Holds the signed-in user in static fields and keeps it in step with the local database, the
 * key-value cache and the cloud service client. saveLoginResult fills loginUser after a login and
 * inserts it with DBUtil. The update methods change fields on loginUser, write the matching
 * columns to the row selected by uid, and push the whole loginUser through sendUser.
 * saveLoginResult and setLoginName point Global.user at this same object, so later field changes
 * show through it. Third-party credentials are kept apart, in SharedPreferences and thirdUser.
 */
package com.garrevan.lib.service;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.User;
import com.garrevan.base.manager.CacheManager;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.result.LoginResult;

/**
 * 当前登录用户会话信息
 */
public class UserSession {
    public static final String TAG = "i";

    /**
     * The methods here change this object's fields in place rather than reassigning it, so
     * Global.user keeps seeing current values.
     */
    public static User loginUser = new User();
    /**
     * saveThirdUser sets this to null when either credential is null.
     */
    public static User thirdUser = new User();

    public static void refreshUser() {
        // Only the login name and uid are carried over. updateUser therefore copies a fresh User's
        // username, avatar, telephone and other fields onto loginUser and into the database.
        User user = new User();
        user.setLoginName(loginUser.getLoginName());
        user.setUid(loginUser.getUid());
        updateUser(user);
    }

    public static void updateUser(User newUser) {
        // Each field is copied onto loginUser. Only some are also added to values: sex and
        // birthday stay in memory only. The WeiXin fields and the password flag are set after the
        // database write and are not part of it.
        ContentValues values = new ContentValues();
        loginUser.setUsername(newUser.getUsername());
        values.put("USERNAME", loginUser.getUsername());
        loginUser.setAvatar(newUser.getAvatar());
        values.put("AVATAR", loginUser.getAvatar());
        loginUser.setTelephone(newUser.getTelephone());
        values.put("TELEPHONE", loginUser.getTelephone());
        // The mobile-number test is made on the old login name before any change. When a
        // phone-number login gets a new non-null telephone, the login name and the cached
        // "username" follow that telephone.
        if (Util.isMobileNO(loginUser.getLoginName()) && newUser.getTelephone() != null) {
            CacheManager.addCache(new String[]{"username"}, new String[]{newUser.getTelephone()});
            loginUser.setLoginName(newUser.getTelephone());
        }
        loginUser.setNickname(newUser.getNickname());
        values.put("NICKNAME", loginUser.getNickname());
        loginUser.setEmail(newUser.getEmail());
        values.put("EMAIL", loginUser.getEmail());
        loginUser.setExtend(newUser.getExtend());
        values.put("EXTPROP", loginUser.getExtend());
        loginUser.setSex(newUser.getSex());
        loginUser.setBirthday(newUser.getBirthday());
        loginUser.setUid(newUser.getUid());
        // The row updated is chosen by the new user's uid, which has just been copied onto
        // loginUser.
        values.put("UID", newUser.getUid());
        DBUtil.instance().updateUserByUid(newUser.getUid(), values);

        loginUser.setWeiXinOpenId(newUser.getWeiXinOpenId());
        loginUser.setHasPassword(newUser.hasPassword());
        loginUser.setWeiXinNickName(newUser.getWeiXinNickName());
        CloudWindowApp.cloudServiceClient.sendUser(loginUser);
    }

    public static void saveLoginResult(LoginResult result) {
        // Returns early, with only a log entry, when the login name is missing, so loginUser keeps
        // its previous values.
        if (result.getLoginName() == null) {
            Log.e(TAG, "登录名称为设置");
            return;
        }
        loginUser.setUid(result.getUid());
        loginUser.setAPIkey(result.getApiKey());
        loginUser.setLoginName(result.getLoginName());
        // The login name also fills exactly one contact field: telephone when it looks like a
        // mobile number, email when it looks like an email address, otherwise username.
        if (Util.isMobileNO(result.getLoginName())) {
            loginUser.setTelephone(result.getLoginName());
        } else if (Util.isEmail(result.getLoginName())) {
            loginUser.setEmail(result.getLoginName());
        } else {
            loginUser.setUsername(result.getLoginName());
        }
        loginUser.setPassword(result.getPassword());
        loginUser.setUserType(Constant.USER_LOGIN_TYPE.valueOf(result.getLoginType()));
        // Stores username, userId and login type as separate cache entries.
        CacheManager.addCache(new String[]{"username"}, new String[]{result.getLoginName()});
        CacheManager.addCache(new String[]{"userId"}, new String[]{result.getUid()});
        CacheManager.addCache(new String[]{"userLoginFrom"}, new Integer[]{result.getLoginType()});
        Log.e(TAG, "addOrUpdateUser 用户登录类型:" + result.getLoginType());
        // The user is written to the database before Global.user is pointed at it.
        DBUtil.instance().addUser(loginUser);
        Global.user = loginUser;
    }

    public static void setLoginName(String loginName) {
        loginUser.setLoginName(loginName);
        Global.user = loginUser;
    }

    public static void saveThirdUser(String username, String password) {
        // commit writes the preferences synchronously before thirdUser is rebuilt. Both keys are
        // written even when a value is null.
        SharedPreferences.Editor ed = Global.context.getSharedPreferences("cloudwindow", 0).edit();
        ed.putString("third_username", username);
        ed.putString("third_password", password);
        ed.commit();

        if (username != null && password != null) {
            thirdUser = new User(username, password);
        } else {
            thirdUser = null;
        }
        Global.thirdUser = thirdUser;
    }

    public static void updateTelephone(String telephone) {
        loginUser.setTelephone(telephone);
        ContentValues values = new ContentValues();
        values.put("TELEPHONE", telephone);
        // The telephone column is updated by the current uid before the login name is checked. A
        // phone-number login name is then replaced by the new telephone, both in memory and in the
        // cache.
        DBUtil.instance().updateUserByUid(loginUser.getUid(), values);

        if (Util.isMobileNO(loginUser.getLoginName())) {
            CacheManager.addCache(new String[]{"username"}, new String[]{telephone});
            loginUser.setLoginName(telephone);
        }
        CloudWindowApp.cloudServiceClient.sendUser(loginUser);
    }

    public static boolean isLoggedIn() {
        // Counts as logged in when a non-empty password is held or Global.isConnected is set;
        // either one alone is enough.
        return !TextUtils.isEmpty(loginUser.getPassword()) || Global.isConnected;
    }

    public static void updateNickname(String nickname) {
        loginUser.setNickname(nickname);
        ContentValues values = new ContentValues();
        values.put("NICKNAME", nickname);
        DBUtil.instance().updateUserByUid(loginUser.getUid(), values);
        CloudWindowApp.cloudServiceClient.sendUser(loginUser);
    }

    public static void updatePassword(String password) {
        // The password is stored on loginUser and in the PASSWORD column. loginUser is sent to the
        // cloud client both before and after the database write.
        loginUser.setPassword(password);
        CloudWindowApp.cloudServiceClient.sendUser(loginUser);
        ContentValues values = new ContentValues();
        values.put("PASSWORD", password);
        DBUtil.instance().updateUserByUid(loginUser.getUid(), values);
        CloudWindowApp.cloudServiceClient.sendUser(loginUser);
    }
}
