/*
 * Runs the account login exchange and publishes its outcome. getData encodes the user type,
 * platform id, name, IMEI and fixed flag bytes into a type-9 frame; handle either posts a failure
 * or parses a 104-byte reply into session id, user id, key and a long-connection IPv4 address and
 * port. Every path, including timeout, ends in LoginSession.postResult followed by
 * reportLoginCode, and success also logs the session in and commits credentials to
 * SharedPreferences.
 */
package com.garrevan.process.login;

import android.Manifest;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.Connection;
import com.garrevan.base.domain.User;
import com.garrevan.base.message.ChannelMessage;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.AppResource;
import com.garrevan.process.ConnectionManager;
import com.garrevan.process.LoginSession;
import com.garrevan.result.LoginResult;

/**
 * 描述:物联网账号登录<br>
 */

public class LoginMessage extends ChannelMessage
{
	/** 日志标识 */
	private static final String logTag = "e";
	/** APILIST服务器通过该数据包返回长链接服务器的ip地址*/
	private String ip = null;
	/** APILIST服务器通过该数据包返回长链接服务器的登陆端口*/
	private int port;
	/** APILIST服务器返回来的session id */
	private String sessionId = null;
	
	/**
	 * When thirdPartyUser is set, its name and password are reported and saved as the primary
	 * account, and loginUser's pair is stored as the third-party credentials; loginUser is always
	 * what is sent to the server.
	 */
	private User thirdPartyUser;
	private User loginUser;
	
	
	public LoginMessage(User thirdPartyUser, User loginUser) {
		this.thirdPartyUser = thirdPartyUser;
		this.loginUser = loginUser;
		this.time = System.currentTimeMillis();
	}
	
	/**
	 * 登录结果码为1009时清空密码，登录类型为10002时同时重置当前用户
	 * 
	 * @param code 登录结果码
	 */
	private void reportLoginCode(int code){
		
		// Only code 1009 changes state: it clears the saved password, and when loginType is 10002
		// it also resets the current user; 1008 and 1010 have no effect here.
		if(ConnectionManager.loginType == 10002){
			if (code == 1009) {
				LoginSession.setPassword("");
				LoginSession.resetUser();
				return;
			}
		}else if (code == 1009) {
			LoginSession.setPassword("");
		}
	}

	public String getIp() {
		return ip;
	}
	
	public int getPort() {
		return port;
	}

	public String getSessionId() {
		return sessionId;
	}

	@Override
	public byte[] getData(Connection connection) {
		//[type]1 + [productId]2 + [username]
		byte[] head = null;
		byte[] data = null;
		
		int tmp = loginUser.getLoginName().getBytes().length;
		int len = 3 + tmp;
		head = new byte[len];
		head[0] = (byte)(loginUser.getUserType().getType() & 0xff);
		
		int productId = loginUser.getPlatformId();
		
		// A platform id of -1 is replaced by AppConfig.PLATFORM_ID, and the value is written
		// big-endian into head[1] and head[2], keeping only its low 16 bits.
		productId = productId==-1? AppConfig.PLATFORM_ID:productId;
		
		head[1] = (byte)((productId>>8) & 0XFF);
		head[2] = (byte)(productId & 0XFF);
		System.arraycopy(loginUser.getLoginName().getBytes(), 0, head, 3, tmp);
		
		// The 13 fixed bytes are the name length, six flag bytes, the IMEI length and five
		// trailing bytes; a 3-byte name with no IMEI gives 16 bytes, and the head is 3 + 3 = 6
		// bytes.
		int dataLen = tmp + 13;
		String imei = null;
		if(PermissionUtil.checkPermission(Global.context, Manifest.permission.READ_PHONE_STATE)){
			imei = Util.getPhoneIMEI(Global.context);
		}
		// The IMEI is read only when READ_PHONE_STATE is granted; otherwise it becomes the empty
		// string, so its length byte is 0 and nothing is copied.
		if(!TextUtils.isEmpty(imei)){
			dataLen = dataLen + imei.length();
		}else {
			imei = ""; // 加个空字符串,用于下面清空长度赋值
		}
		data = new byte[dataLen];
		int offset = 0;
		data[offset++] = (byte)(tmp & 0xff);
		System.arraycopy(loginUser.getLoginName().getBytes(), 0, data, offset, tmp);
		offset += tmp;
		
		data[offset++] = 1;
		data[offset++] = 0;
		data[offset++] = 0;
		data[offset++] = 0;
		data[offset++] = 1;
		data[offset++] = 1;
		
		data[offset++] = (byte) (imei.length() & 0xff);
		if(imei.length() > 0){
			System.arraycopy(imei.getBytes(), 0, data, offset, imei.length());
			offset += imei.length();
		}

		data[offset++] = 0;
		data[offset++] = 0;
		data[offset++] = 0;
		data[offset++] = (byte) (Integer.valueOf(AppConfig.APP_ID)).intValue(); //App ID
		data[offset++] = 1;

		Log.d(logTag, "getData 验证码登录："+ head[0]);
		return Util.makeData((byte) 9,
				connection.getSendSerial(), data, head, loginUser.getPassword());
	}

	@Override
	public boolean handle(byte[] orginData, byte[] response)
	{
		// A null response means only a result code came back in orginData; it is always posted as
		// failure 1009 with that code, and codes 9991 to 9995 log the connection out first.
		if(response == null)
		{
			int result = Util.getShort(orginData, 0);
			boolean fireLogout = false;
			switch(result)
			{
				case 9991:
				case 9992:

				case 9993:

				case 9994:

				case 9995:
				{
					fireLogout = true;
					break;
				}
			}
			if(fireLogout)
				ConnectionManager.getInstance().logout();
			
			
			LoginSession.postResult(new LoginResult(ConnectionManager.loginType, 1009, result));
			reportLoginCode(1009);
			
			Log.e(logTag, "登陆失败 ："+ result);
			return false;
		}

		// 104 bytes is exactly what is parsed below: a 2-byte check value, three 32-byte strings,
		// 4 IPv4 bytes and a 2-byte port.
		if(response.length < 104)
		{
			Log.e(logTag, "登陆返回数据有误");
			
			LoginSession.postResult(new LoginResult(ConnectionManager.loginType, 1008, Util.getString(AppResource.StringRes.error_response)));
			reportLoginCode(1008);
			
			return false;
		}
    	// The reply's first short must match the first short of orginData; a mismatch is handled
    	// like a malformed reply, as failure 1008.
    	int type = Util.getShort(orginData, 0);
		int sessionId = Util.getShort(response, 0);
		if(type != sessionId)
		{
			Log.e(logTag,"非法的登陆服务器返回"+type+"   "+sessionId);
			
			LoginSession.postResult(new LoginResult(ConnectionManager.loginType, 1008, Util.getString(AppResource.StringRes.error_response)));
			reportLoginCode(1008);
			
			return false;
		}
		// Each 32-byte field is decoded with the platform default charset and is not trimmed, so
		// any padding stays inside the strings.
		int offset = 2;
		this.sessionId = new String(response, offset, 32);
		offset +=32;
		
		String userId = new String(response, offset, 32);
		offset +=32;
		
		String pwd = new String(response, offset, 32);
		offset +=32;
			
		Log.e(logTag, "UID:"+userId);
		
		int addressTp = 0;
		//网址解析
		addressTp = response[offset++]&0xff;
		this.ip = addressTp+".";
		addressTp = response[offset++]&0xff;
		this.ip += addressTp+".";
		addressTp = response[offset++]&0xff;
		this.ip += addressTp+".";
		addressTp = response[offset++]&0xff;
		this.ip += addressTp+"";
		 //端口解析
		this.port = Util.getShort(response, offset);
		Log.i(logTag,"长连接服务器的IP地址："+ip+"  端口："+port);
		
		LoginSession.login(loginUser.getLoginName(), loginUser.getPassword(), userId, pwd);

		LoginResult loginResult = new LoginResult(ConnectionManager.loginType, 1007, 0);
		// With no third-party user and a verification-code login, the reported password is
		// Util.md5 of the returned key rather than the entered password.
		String loginName = thirdPartyUser == null ? loginUser.getLoginName() : thirdPartyUser.getLoginName();
		String passWord = null;
		
		if (thirdPartyUser == null) {
			
			if (loginUser.getUserType() == Constant.USER_LOGIN_TYPE.VALCODE) {
				passWord = Util.md5(pwd,32);
			}else {
				passWord = loginUser.getPassword();
			}
			
		}else {
			passWord = thirdPartyUser.getPassword();
		}
		
		loginResult.setLoginName(loginName);
		loginResult.setPassword(passWord);
		loginResult.setLoginType(loginUser.getUserType().getType());
		
		// Mode 0 is MODE_PRIVATE; commit writes synchronously, so the saved values are stored
		// before the success result is posted.
		SharedPreferences.Editor mSharpreferenceEdit = Global.context.getSharedPreferences("cloudwindow_SERVICE", 0).edit();
		Log.d(logTag, "login 用户登录类型 ： " + loginUser.getUserType().getType());
		
		if (thirdPartyUser == null) {
			mSharpreferenceEdit.putString("username", loginUser.getLoginName());
			mSharpreferenceEdit.putInt("userLoginFrom", loginUser.getUserType().getType());
			mSharpreferenceEdit.putString("third_username", null);
			mSharpreferenceEdit.putString("third_password", null);
			
			loginResult.setThirdUsername(null);
			loginResult.setThirdPassword(null);
			
		}else {
			mSharpreferenceEdit.putString("username", thirdPartyUser.getLoginName());
			mSharpreferenceEdit.putString("third_username", loginUser.getLoginName());
			mSharpreferenceEdit.putString("third_password", loginUser.getPassword());
			
			loginResult.setThirdUsername(loginUser.getLoginName());
			loginResult.setThirdPassword(loginUser.getPassword());
			
		}
		
		mSharpreferenceEdit.putString("userId", userId);
		mSharpreferenceEdit.commit();
		
		loginResult.setApiKey(pwd);
		loginResult.setUserId(userId);
		LoginSession.postResult(loginResult);
		
		return true;		
	}
	

	/**
	 * No reply is posted as failure 1010 with the tip_server_unconnect text; reportLoginCode
	 * leaves stored credentials alone for this code.
	 */
	@Override
	public void timeout()
	{
		LoginSession.postResult(new LoginResult(ConnectionManager.loginType, 1010, Util.getString(AppResource.StringRes.tip_server_unconnect)));
		reportLoginCode(1010);
	}
	
}
