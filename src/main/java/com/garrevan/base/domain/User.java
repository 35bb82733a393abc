/*
 * Holds one user's account, profile and WeChat details, and moves them between Android components
 * as a Parcel or through Java serialization. writeToParcel and readFromParcel must handle the same
 * fields in the same order. Other Android code rebuilds a User from a Parcel through CREATOR,
 * which calls the private Parcel constructor, which in turn runs readFromParcel.
 */
package com.garrevan.base.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrevan.base.define.Constant;
import com.garrevan.base.define.Constant.USER_LOGIN_TYPE;

import java.io.Serializable;

public class User implements Parcelable, Serializable {
	/**
	 * Java serialization checks this fixed id when it reads a stream, so changing it makes data
	 * serialized before the change unreadable.
	 */
	private static final long serialVersionUID = -7421552683661208961L;
	private String loginName = null;
	private String uid = null;
	private String username = null;
	private String nickname = null;
	private String password = null;
	private String telephone = null;
	private String email = null;
	private String sex;
	private String birthday;
	private String avatar = null;
	private String APIkey = null;
	private String extend = null;
	/* 用于扩展 手机上保存头像的信息使用 */
	private String headPhoto = null;
	private String photoName = null;
	/**
	 * -1 is the value until a platform id is set.
	 */
	private int platformId = -1;
	/**
	 * Must not be null when the object is parceled, because writeToParcel calls getType() on it.
	 */
	private Constant.USER_LOGIN_TYPE userType = USER_LOGIN_TYPE.NORMAL;
	private String subscribe;
	/**
	 * 手机保存的微信操作ID
	 */
	private String weiXinOpenId;
	/**
	 * 是否已经设置过密码
	 */
	private boolean hasPassword;
	/**
	 * 微信用户名
	 */
	private String weixinNickname;

	public User() {

	}

	public User(String loginName, String password) {
		this.loginName = loginName;
		this.password = password;
	}

	/**
	 * TextUtils.isEmpty counts both null and "" as empty. So this returns true only when both the
	 * login name and the password have at least one character. For example, a name of "a" with a
	 * null password gives false.
	 */
	public boolean canLogin() {
		return !TextUtils.isEmpty(loginName) && !TextUtils.isEmpty(password);
	}

	/**
	 * Returns 0 because none of the fields are file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	public String getAPIkey() {
		return APIkey;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getEmail() {
		return email;
	}

	public String getExtend() {
		return extend;
	}

	public String getHeadPhoto() {
		return headPhoto;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getNickname() {
		return nickname;
	}

	public String getPassword() {
		return password;
	}

	public String getPhotoName() {
		return photoName;
	}

	public int getPlatformId() {
		return platformId;
	}

	public String getSex() {
		return sex;
	}

	public String getSubscribe() {
		return subscribe;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getUid() {
		return uid;
	}

	public USER_LOGIN_TYPE getUserType() {
		return userType;
	}

	public String getUsername() {
		return username;
	}

	public String getWeiXinNickName() {
		return weixinNickname;
	}

	public String getWeiXinOpenId() {
		return weiXinOpenId;
	}

	public boolean hasPassword() {
		return hasPassword;
	}

	/**
	 * Each read must come in the same position as its write in writeToParcel. A Parcel has no
	 * field names, so a single swapped or missing read shifts every later value into the wrong
	 * field. The order is fifteen strings, then platformId, userType, weiXinOpenId, hasPassword
	 * and weixinNickname.
	 */
	public void readFromParcel(Parcel in) {
		loginName = in.readString();
		uid = in.readString();
		username = in.readString();
		nickname = in.readString();
		password = in.readString();
		telephone = in.readString();
		email = in.readString();
		sex = in.readString();
		birthday = in.readString();
		avatar = in.readString();
		APIkey = in.readString();
		extend = in.readString();
		headPhoto = in.readString();
		photoName = in.readString();
		subscribe = in.readString();
		platformId = in.readInt();
		// Rebuilds the enum from the integer that getType() wrote, so valueOf(int) and getType()
		// must map each constant to the same number.
		userType = USER_LOGIN_TYPE.valueOf(in.readInt());
		weiXinOpenId = in.readString();
		// Any value other than 1 reads back as false, which matches the 1/0 encoding used in
		// writeToParcel.
		hasPassword = in.readInt() == 1 ? true : false;
		weixinNickname = in.readString();
	}

	public void setAPIkey(String APIkey) {
		this.APIkey = APIkey;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}

	public void setHasPassword(boolean hasPassword) {
		this.hasPassword = hasPassword;
	}

	public void setHeadPhoto(String headPhoto) {
		this.headPhoto = headPhoto;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPhotoName(String photoName) {
		this.photoName = photoName;
	}

	public void setPlatformId(int platformId) {
		this.platformId = platformId;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setSubscribe(String subscribe) {
		this.subscribe = subscribe;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUserType(USER_LOGIN_TYPE userType) {
		this.userType = userType;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setWeiXinNickName(String weiXinNickName) {
		this.weixinNickname = weiXinNickName;
	}

	public void setWeiXinOpenId(String openId) {
		this.weiXinOpenId = openId;
	}

	/**
	 * A new field must be added at the same position here and in readFromParcel. Parcel data
	 * written with the old layout will then no longer read correctly. The flags argument is not
	 * used.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(loginName);
		dest.writeString(uid);
		dest.writeString(username);
		dest.writeString(nickname);
		dest.writeString(password);
		dest.writeString(telephone);
		dest.writeString(email);
		dest.writeString(sex);
		dest.writeString(birthday);
		dest.writeString(avatar);
		dest.writeString(APIkey);
		dest.writeString(extend);
		dest.writeString(headPhoto);
		dest.writeString(photoName);
		dest.writeString(subscribe);
		dest.writeInt(platformId);
		dest.writeInt(userType.getType());
		dest.writeString(weiXinOpenId);
		// A Parcel has no boolean write call here, so the flag is stored as the int 1 for true and
		// 0 for false.
		dest.writeInt(hasPassword ? 1 : 0);
		dest.writeString(weixinNickname);
	}

	/**
	 * Android uses this static creator to rebuild Users, and arrays of them, when it reads them
	 * out of a Parcel.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	/**
	 * Only CREATOR calls this constructor. Before readFromParcel runs, the field initializers have
	 * already set their default values.
	 */
	private User(Parcel in) {
		this.readFromParcel(in);
	}
}
