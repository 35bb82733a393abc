/*
 * Holds an upgrade notice for one device: handle fills it from incoming JSON, and getJson builds
 * the outgoing upgrade command. handle resolves the sender id and looks the device up in
 * DeviceManager. It rejects the notice when the device is unknown or its stored OTA status is 2 or
 * 6. Only after that check are version, type, cancel, info and timestamp read, so a rejected
 * message keeps its earlier values.
 */
package com.garrevan.lib.message.channel;

import android.text.TextUtils;

import com.garrevan.base.domain.Device;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.message.CommandMessage;
import com.garrevan.lib.service.DeviceManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级通知消息
 */
public class UpdateMessage extends CommandMessage implements Serializable
{
	private static final long serialVersionUID = -1L;

	public static final String TAG = UpdateMessage.class.getSimpleName();
	private String version = null;		//当前版本
	private String newVersion = null;	//最新版本
	private int otaType;
	private int cancel = 1;
	private int style;							//升级提示风格
	private String info = null;					//升级提示信息
	/**
	 * This field hides the inherited from, so setFrom, getFrom, getJson and handle all use this
	 * copy.
	 */
	private String from;
	private String name;
	private long time;
	public UpdateMessage()
	{
		style = 9016;
	}
	/**
	 * The no-argument constructor uses style 9016, UpdateMessage(true) uses 9015, and
	 * UpdateMessage(false) leaves style at 0.
	 */
	public UpdateMessage(boolean isUnique){
		if(isUnique){
			style = 9015;
		}
	}
	public int getCancel()
	{
		return cancel;
	}
	@Override
	public String getFrom(){
		return from;
	}
	public String getInfo()
	{
		return info;
	}
	@Override
	public String getJson()
	{	
		// Addresses the upgrade command to from, with the stored otaType, the current mid and
		// newVersion as ver.
		return Util.getJsonString(new String[]{"cmd","to","type","mid","ver"}, new Object[]{"upgrade",from,otaType,mid,newVersion});
	}
	public String getName() {
		return name;
	}
	public String getNewVersion()
	{
		return newVersion;
	}
	public int getOtaType() {
		return otaType;
	}
	public int getStyle() {
		return style;
	}
	@Override
	public long getTime() {
		return time;
	}
	public String getTimeStr(){
		// time is held in seconds, so it is multiplied by 1000 for Date; a time of 60 becomes
		// 60000 ms.
		Date date = new Date(time*1000);
		SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss",Locale.getDefault());
        return formatDate.format(date);
	}
	public String getVersion()
	{
		return version;
	}
	
	@Override
	public boolean handle(JSONObject jObj) throws JSONException {
		from = jObj.optString("from");
		// The sender id falls back from "from" to "did" to "sid", taking the first non-empty one.
		if(TextUtils.isEmpty(from)){
			from = jObj.optString("did");
		}
		if(TextUtils.isEmpty(from)){
			from = jObj.optString("sid");
		}
		
		if (from == null) {
			Log.e(TAG,"升级通知消息缺少来源信息.");
			return false;
		}
		
		Device device = DeviceManager.getInstance().findDevice(from);
		JSONArray ota = device != null ? device.getOtaStatus() : null;
		// Index 1 is the status slot of the array that OtaStatusMessage stores.
		if (device == null || (ota != null && (ota.optInt(1) == 2 || ota.optInt(1) == 6))){
			Log.e(TAG,"无效的设备或者设备正在升级中");
			return false;
		}
		
		name = device.getName();
		
		otaType = jObj.optInt("otaType");
		version = jObj.optString("ver");
		// optInt yields 0 when cancel is absent, which replaces the default of 1.
		cancel = jObj.optInt("cancel");
		newVersion = jObj.optString("newVer");
		info = jObj.optString("info");
		
		String timeStr = jObj.optString("ts");
		// ts is parsed only when it is present and not the literal "null". A non-numeric value
		// makes Long.parseLong throw NumberFormatException. When ts is skipped, time keeps its
		// prior value.
		if(!TextUtils.isEmpty(timeStr) && !"null".equals(timeStr)){
			time = Long.parseLong(jObj.getString("ts"));
		}
		return true;
	}
	
	public void setCancel(int cancel)
	{
		this.cancel = cancel;
	}
	@Override
	public void setFrom(String from)
	{
		this.from = from;
	}
	public void setInfo(String info)
	{
		this.info = info;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setNewVersion(String newVersion)
	{
		this.newVersion = newVersion;
	}
	public void setOtaType(int otaType) {
		this.otaType = otaType;
	}
	public void setStyle(int style) {
		this.style = style;
	}
	@Override
	public void setTime(long time) {
		this.time = time;
	}
	public void setVersion(String version)
	{
		this.version = version;
	}
	@Override
	public void timeout() {
		// 升级通知发送失败 无需处理
	}
}
