/*
 * Turns app-internal broadcasts into stored messages, system notifications, dialogs and in-app
 * events, choosing a handler by the intent's action string. Most handlers read a JSON string from
 * the "msgDetailInfo" extra and a "userId" extra. They build a Msg, save it with DataUtil.addMsg,
 * and reuse the returned row id as the notification id, channel id and PendingIntent request code.
 * Each handler then posts a numeric code through BaseHandler.sendMsg. The "isOfflineMsg" extra
 * suppresses the live notification or dialog. CacheManager holds the global sound and vibrate
 * flags, plus a per-device notify switch keyed by device id that defaults to on.
 */
package com.garrevan.zhongkongranbao.receiver;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.manager.CacheManager;
import com.garrevan.base.manager.VersionManager;
import com.garrevan.base.util.DataUtil;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.device.ItemInfo;
import com.garrevan.lib.message.channel.UpdateMessage;
import com.garrevan.lib.util.AppState;
import com.garrevan.lib.util.EnumData;
import com.garrevan.lib.util.FaultUtil;
import com.garrevan.lib.util.LoginSessionUtil;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.zhongkongranbao.R;
import com.garrevan.zhongkongranbao.view.HostHelpActivity;
import com.garrevan.zhongkongranbao.view.ModuleUpdateActivity;
import com.garrevan.zhongkongranbao.view.ModuleView;
import com.garrevan.zhongkongranbao.view.MsgDetailActivity;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its only field is TAG, so each broadcast is handled from the Intent and shared singletons alone,
 * with no state kept between calls.
 */
public class MsgReceiver extends BroadcastReceiver {
	private static final String TAG = "MsgReceiver";
	
	/**
	 * Drops the message silently, with a log line, if either extra is missing, if "aid" or "msg"
	 * is absent, if "aid" does not hold exactly three entries, or if the "from" device is not
	 * among the user's devices.
	 */
	private void dealAlarmMsg(Context context, Intent intent){
		try {
			String msgInfo = intent.getStringExtra("msgDetailInfo");
			String userId = intent.getStringExtra("userId");
			boolean isOfflineMsg = intent.getBooleanExtra("isOfflineMsg", false);
			if(msgInfo == null || userId == null) {
				Log.e(TAG, "dealAlarmMsg 数据错误.");
				return;
			}
			JSONObject msgJson = new JSONObject(msgInfo);
			if(!msgJson.has("aid") || !msgJson.has("msg")) {
				Log.e(TAG, "Alarm消息格式不正确.");
				return;
			}
			JSONArray alarmJson = msgJson.optJSONArray("aid");
			if(alarmJson.length() != 3) {
				Log.e(TAG, "Alarm消息格式不正确.");
				return;
			}
			String deviceId = msgJson.optString("from");
			Device device = DataUtil.getUserDeviceByDid(deviceId, userId);
			if(device == null) {
				Log.e(TAG, "没有找到设备.");
				return;
			}
			Msg msg = new Msg();
			msg.setDeviceId(deviceId);
			msg.setContent(msgJson.optString("msg"));
			// The third "aid" entry sets the level: 6 stays "6" and any other number, e.g. 3,
			// becomes "5". A non-numeric entry makes getInt throw JSONException, which the catch
			// below logs.
			String level = String.valueOf(alarmJson.getInt(2));
			level = "6".equals(level) ? "6": "5";
			msg.setLevel(level);
			// Marked offline whatever the isOfflineMsg extra says.
			msg.setOffline(true);
			String ts = msgJson.optString("ts");
			// When "ts" is absent, the current epoch milliseconds are stored as a string;
			// showNotification later parses it back for setWhen.
			msg.setRecvTime(TextUtils.isEmpty(ts) ? String.valueOf(System.currentTimeMillis()) : ts);
			msg.setTitle(device.getName());
			msg.setIsRead("0");
			msg.setType("typeDevice");
			msg.setUser(userId);
			// The id has to be set before showNotification, which parses it as an int for the
			// channel, notification and request code.
			long msgId = DataUtil.addMsg(msg);
			msg.setId(String.valueOf(msgId));
			// The per-device switch defaults to on; offline replays are stored but never raise a
			// notification.
			if(CacheManager.getBoolean(deviceId, true) && !isOfflineMsg) {
				showNotification(context, msg);
			}
			// Unlike dealFaultMsg, 9018 and the device change are posted even for offline
			// messages.
			BaseHandler.sendMsg(9018, String.valueOf(msgId));
			ActionUtil.deviceMsgChange(device.getId());
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Builds and posts a notification for a stored Msg, with one branch for API 26 and later and
	 * one for older versions. The newer branch prefers the description over the content, while the
	 * older one uses the description only for level "levelOfficialNormal". Tapping opens
	 * MsgDetailActivity with the whole Msg under "msgInfo".
	 */
	private void showNotification(Context context, Msg msg){
		NotificationManager manager;
		Notification notification=null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id and name are both the message id, so each message gets its own
            // channel. Its sound and vibration are set below, before createNotificationChannel,
            // because on these versions a channel's settings are fixed once it is created.
            NotificationChannel channel = new NotificationChannel(msg.getId(),msg.getId(),NotificationManager.IMPORTANCE_HIGH);
            Notification.Builder builder = new Notification.Builder(context,msg.getId());

            String content = msg.getDescription();
            if(content == null) {
                content = msg.getContent();
            }
            long when = System.currentTimeMillis();
            // A recvTime that is not a number leaves the notification time as now.
            try {
                when = Long.parseLong(msg.getRecvTime());
            } catch(NumberFormatException e) {
            }
            builder.setContentTitle(msg.getTitle()).setContentText(content)
                    .setSmallIcon(R.drawable.ic_launcher).setTicker(msg.getTitle())
                    .setAutoCancel(true).setWhen(when);
            // 控制声音与震动
            boolean isSoundOn = CacheManager.getBoolean("isSoundOn", true);
            boolean isVibrateOn = CacheManager.getBoolean("isVibrateOn", false);

            // Messages without a device id, such as official ones, skip the per-device switch and
            // count as enabled.
            boolean isNotifyOn = true;
            String deviceId = msg.getDeviceId();
            if(deviceId != null) {
                isNotifyOn = CacheManager.getBoolean(deviceId, true);
            }
            if(isNotifyOn) {
                if(isSoundOn) {
                    if(isVibrateOn) {
                        // 同时开启声音和震动
                        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                    } else {
                        builder.setDefaults(Notification.DEFAULT_SOUND);
                    }
                } else {
                    if(isVibrateOn) {
                        builder.setDefaults(Notification.DEFAULT_VIBRATE);
                    }
                }
            }
            // For example, with the device switch on, sound off and vibrate on, the channel gets
            // no sound but vibration is enabled. With the device switch off, the channel is both
            // silent and still.
            if(!(isNotifyOn && isSoundOn)) {
                channel.setSound(null, null);
            }
            channel.enableVibration(isNotifyOn && isVibrateOn);
            manager.createNotificationChannel(channel);
            Intent intent = new Intent(context,
                    MsgDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("msgInfo", msg);
            intent.putExtras(bundle);
            // Using the message id as the request code, with FLAG_UPDATE_CURRENT, keeps one
            // PendingIntent per message, each with its own Msg extra. An id beyond int range makes
            // Integer.parseInt throw NumberFormatException.
            builder.setContentIntent(PendingIntent.getActivity(context,
                    Integer.parseInt(msg.getId()), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            manager.notify(Integer.parseInt(msg.getId()), builder.build());
        } else {
		    manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// On older versions, sound and vibration come only from the two global flags; the
			// per-device switch is not read here.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

			// 添加主要设置
			String content = msg.getContent();
			// Type-1 official messages carry their text in the description, because
			// dealOfficialMsg stores their param as the official id rather than as content.
			if("levelOfficialNormal".equals(msg.getLevel())) {
				content = msg.getDescription();
			}
			// A null text becomes empty; any other text is trimmed.
			content = content == null ? "" : content.trim();
			long when = System.currentTimeMillis();
			try {
				when = Long.parseLong(msg.getRecvTime());
			} catch(NumberFormatException e) {
			}
			mBuilder.setContentTitle(msg.getTitle()).setContentText(content)
					.setSmallIcon(R.drawable.ic_launcher).setTicker(msg.getTitle())
					.setAutoCancel(true).setWhen(when);
			// 控制声音与震动
			boolean isSoundOn = CacheManager.getBoolean("isSoundOn", true);
			boolean isVibrateOn = CacheManager.getBoolean("isVibrateOn", false);

			if(isSoundOn) {
				if(isVibrateOn) {
					// 同时开启声音和震动
					mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
				} else {
					mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
				}
			} else {
				if(isVibrateOn) {
					mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
				}
			}
			// 设置点击进入详细内容
			Intent intent = new Intent(context,
					MsgDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("msgInfo", msg);
			intent.putExtras(bundle);
			mBuilder.setContentIntent(PendingIntent.getActivity(context,
					Integer.parseInt(msg.getId()), intent,
					PendingIntent.FLAG_UPDATE_CURRENT));
			notification = mBuilder.build();
			manager.notify(Integer.parseInt(msg.getId()), notification);
		}
	}
	
	/**
	 * Posts the module-upgrade notification, using the UpdateMessage mid as channel id,
	 * notification id and request code, so the mid must parse as an int. Tapping opens
	 * ModuleUpdateActivity with the whole UpdateMessage under "moduleInfo".
	 */
	private void showModuleUpdateNotification(Context context, String title, String content, UpdateMessage uMsg){
		NotificationManager manager;
		Notification notification=null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(uMsg.getMid(),uMsg.getMid(),NotificationManager.IMPORTANCE_HIGH);
            // The channel is created with default sound and vibration; unlike showNotification, no
            // user flags are applied.
            manager.createNotificationChannel(channel);
            Notification.Builder builder = new Notification.Builder(context,uMsg.getMid());

            long when = System.currentTimeMillis();
            try {
                when = uMsg.getTime();
            } catch(NumberFormatException e) {
            }
            builder.setContentTitle(title).setContentText(content)
                    .setSmallIcon(R.drawable.ic_launcher).setTicker(title)
                    .setAutoCancel(true).setWhen(when);

            Intent intent = new Intent(context,
                    ModuleUpdateActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("moduleInfo", uMsg);
            intent.putExtras(bundle);
            builder.setContentIntent(PendingIntent.getActivity(context,
                    Integer.parseInt(uMsg.getMid()), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            manager.notify(Integer.parseInt(uMsg.getMid()), builder.build());
        } else {
		    manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
			long when = System.currentTimeMillis();
			try {
				when = uMsg.getTime();
			} catch(NumberFormatException e) {
			}
			mBuilder.setContentTitle(title).setContentText(content)
					.setSmallIcon(R.drawable.ic_launcher).setTicker(title)
					.setAutoCancel(true).setWhen(when);
			// 设置点击进入详细内容
			Intent intent = new Intent(context,
					ModuleUpdateActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("moduleInfo", uMsg);
			intent.putExtras(bundle);
			mBuilder.setContentIntent(PendingIntent.getActivity(context,
					Integer.parseInt(uMsg.getMid()), intent,
					PendingIntent.FLAG_UPDATE_CURRENT));
			notification = mBuilder.build();
			manager.notify(Integer.parseInt(uMsg.getMid()), notification);
		}

		// 记录该设备对应的模块升级消息id
		AppState.getInstance().getExtras().put(uMsg.getFrom(), uMsg.getMid());
	}
	
	/**
	 * Shows a single-button dialog that cannot be cancelled on Global.context. The broadcast code
	 * msgType is posted with the message id only when the user taps the button, so listeners learn
	 * of the message after it is acknowledged.
	 */
	private void showMsgDialog(final Msg msg, final int msgType) {
		CloudDialog dialog = DialogUtil.createDialog(Global.context, 1);
		dialog.hideNegativeButton();
		dialog.setCancelable(false);
		// The official id is non-null here because dealNotifyMsg always sets it to the notify type
		// before scheduling this dialog.
		if(msg.getOfficialId().equals("reset")) {
			dialog.setTitle(msg.getTitle());
		} else {
			dialog.hideTitle();
		}
		dialog.setPositiveButton(R.string.i_know, new CloudDialog.DialogCallback() {
			@Override
			public void perform() {
				BaseHandler.sendMsg(msgType, msg.getId());
			}
		});
		// For "transfer", an underlined blue help line is appended to the HTML content. A tap
		// anywhere on the content opens HostHelpActivity.
		if("transfer".equals(msg.getOfficialId())) {
			dialog.setContent(Html.fromHtml(msg.getContent() + "<br><br><font color=blue><u>"
					+Global.context.getString(R.string.tip_host_power)+"</u></font>"));
			dialog.getContent().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Context context = Global.context;
					context.startActivity(new Intent(context, HostHelpActivity.class));
				}
			});
		} else {
			dialog.setContent(msg.getContent());
		}
		dialog.show();
	}
	
	/**
	 * Needs both extras and a "fids" key. A "sid" value replaces "from", so the lookup targets the
	 * sub-device, and that id also keys the per-device switch below.
	 */
	private void dealFaultMsg(Context context, Intent intent){
		try {
			String msgInfo = intent.getStringExtra("msgDetailInfo");
			String userId = intent.getStringExtra("userId");
			boolean isOfflineMsg = intent.getBooleanExtra("isOfflineMsg", false);
			
			if(msgInfo == null || userId == null) {
				Log.e(TAG, "dealFaultMsg 数据错误.");
				return;
			}
			JSONObject faultJson = new JSONObject(msgInfo);
			Log.e(TAG, "dealFaultMsg faultJson:"+faultJson);
			
			if(!faultJson.has("fids")) {
				return;
			}
			String deviceId = faultJson.optString("from");
			//查找子设备信息
			if(faultJson.has("sid")){
				deviceId = faultJson.getString("sid");
			}
			Device device = DataUtil.getUserDeviceByDid(deviceId, userId);
			if(device == null) {
				Log.e(TAG, "没有找到设备.");
				return;
			}
			// An empty list is rewritten in place, e.g. {"fids":[]} becomes {"fids":[-1]}.
			// FaultUtil therefore receives -1, and the rewritten JSON is what code 2082 sends.
			if( faultJson.optJSONArray("fids").length() == 0){
				JSONArray jsonTmp3 = new JSONArray("[-1]");
				faultJson.put("fids", jsonTmp3);
			}
			JSONArray fidsArr = faultJson.optJSONArray("fids");
			
			// Only items whose count is exactly 1 become stored messages. The level "levelFault"
			// and the note and description come from each item.
			List<ItemInfo> itemInfoList = FaultUtil.loadFaults(device, false, faultJson.optJSONArray("fids"),isOfflineMsg);
			if(itemInfoList != null) { 
				for (ItemInfo itemInfo : itemInfoList) {
					if(itemInfo.getCount() == 1) {
						Msg msg = new Msg();
						msg.setTitle(device.getName());
						msg.setDeviceId(device.getId());
						msg.setDescription(itemInfo.getDescription());
						msg.setContent(itemInfo.getNote());
						msg.setIsRead("0");
						String ts = faultJson.optString("ts");
						msg.setRecvTime(TextUtils.isEmpty(ts) ? String.valueOf(System.currentTimeMillis()) : ts);
						msg.setType("typeDevice");
						msg.setLevel("levelFault");
						msg.setUser(userId);
						long msgId = DataUtil.addMsg(msg);
						msg.setId(String.valueOf(msgId));
						if(CacheManager.getBoolean(deviceId, true) && !isOfflineMsg) {
							showNotification(context, msg);
						}
						// Offline faults are stored, but neither 9018 nor the device-change action
						// is posted for them.
						if(!isOfflineMsg) {
							BaseHandler.sendMsg(9018, String.valueOf(msgId));
							ActionUtil.deviceMsgChange(device.getId());
						}
					}
				}
				// Code 9035 carries the whole list, including items whose count is not 1.
				if(!itemInfoList.isEmpty() && !isOfflineMsg) {
					BaseHandler.sendMsg(9035, itemInfoList);
				}
			}
			// Code 2082 is posted even for offline messages and whether or not any items loaded.
			if(fidsArr != null){
				BaseHandler.sendMsg(2082, faultJson.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing "type" counts as 1. Type 1 stores "param" as the official id, type 2 stores it as
	 * content with a URL level, and type 3 stores it as content with a reply level. Any other type
	 * stores the message with no level and no content.
	 */
	private void dealOfficialMsg(Context context, Intent intent){
		try {
			String msgInfo = intent.getStringExtra("msgDetailInfo");
			String userId = intent.getStringExtra("userId");
			boolean isOfflineMsg = intent.getBooleanExtra("isOfflineMsg", false);
			if(msgInfo == null || userId == null) {
				Log.e(TAG, "dealOfficialMsg 数据错误.");
				return;
			}
			JSONObject msgJson = new JSONObject(msgInfo);
			Msg msg = new Msg();
			int type = 1;
			if(msgJson.has("type")) {
				type = msgJson.optInt("type");
			}
			msg.setType("typeOfficial");
			msg.setIsRead("0");
			msg.setDescription(msgJson.optString("intro"));
			String param = msgJson.optString("param");
			if(1 == type) {
				msg.setOfficialId(param);
				msg.setLevel("levelOfficialNormal");
			} else if(2 == type) {
				msg.setContent(param);
				msg.setLevel("levelOfficialUrl");
			} else if(3 == type) {
				msg.setContent(param);
				msg.setLevel("levelOfficialReply");
			}
			msg.setTitle(msgJson.optString("title"));
			String ts = msgJson.optString("ts");
			msg.setRecvTime(TextUtils.isEmpty(ts) ? String.valueOf(System.currentTimeMillis()) : ts);
			msg.setUser(userId);
			long msgId = DataUtil.addMsg(msg);
			msg.setId(String.valueOf(msgId));
			// Code 9017 is posted before any notification and also for offline messages.
			BaseHandler.sendMsg(9017, String.valueOf(msgId));
			// No per-device switch applies, since official messages have no device id.
			if(!isOfflineMsg) {
				showNotification(context, msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Routes by the JSON "type" value. "unbind" and "reset" look up the device with
	 * getDeviceByDid, "bind" and "transfer" with getUserDeviceByDid, "upgrade" is handed to
	 * dealModuleMsg with the same intent, and any other value is dropped. Bind and transfer use
	 * code 9018 and device-typed messages; the rest use 9017 and official-typed messages.
	 */
	private void dealNotifyMsg(Context context, Intent intent){
		try {
			String msgInfo = intent.getStringExtra("msgDetailInfo");
			String userId = intent.getStringExtra("userId");
			boolean isOfflineMsg = intent.getBooleanExtra("isOfflineMsg", false);
			if(msgInfo == null || userId == null) {
				Log.e(TAG, "dealNotifyMsg 数据错误.");
				return;
			}
			JSONObject msgJson = new JSONObject(msgInfo);
			Device device = null;
			final Msg msg = new Msg();
			String notifyType = msgJson.optString("type");
			String nDeviceId = msgJson.optString("did");
			// Upgrade notices name their device in "from" rather than "did".
			if("upgrade".equals(notifyType)) {	// 模块升级通知
				nDeviceId = msgJson.optString("from");
			}
			int msgReceiveType = 9017;
			int titleId = R.string.reset_title;
			// Each branch that goes on assigns contentId, which Java's definite-assignment rule
			// needs before the formatting below.
			int contentId;
			if("unbind".equals(notifyType)) {
				device = DataUtil.getDeviceByDid(nDeviceId, userId);
				msg.setType("typeOfficial");
				titleId = R.string.reset_title;
				contentId = R.string.notify_host_unbind_client;
			} else if("bind".equals(notifyType) || "transfer".equals(notifyType)) {
				device = DataUtil.getUserDeviceByDid(nDeviceId, userId);
				msg.setType("typeDevice");
				if("bind".equals(notifyType)) {
					titleId = R.string.reset_title;
					contentId = R.string.notify_client_bind;
				} else {
					titleId = R.string.reset_title;
					contentId = R.string.notify_host_transfer;
				}
				msgReceiveType = 9018;
			} else if("upgrade".equals(notifyType)) { // 收到模块升级通知
				dealModuleMsg(context, intent);
				return;
			} else if("reset".equals(notifyType)) {
				device = DataUtil.getDeviceByDid(nDeviceId, userId);
				msg.setType("typeOfficial");
				contentId = R.string.notify_reset;
				if(msgJson.has("cause")){
					int cause = msgJson.optInt("cause",0);
					// Only cause 1 switches to the Wi-Fi change title and text; other causes keep
					// the default reset strings.
					if(cause == 1){//wifi模块因为wifi切换导致的重置
						titleId = R.string.notify_reset_wifi_change_title;
						contentId = R.string.notify_reset_wifi_change;
					}
				}

			} else {
				Log.e(TAG, "未识别的通知消息");
				return;
			}
			
			if(device == null) {
				Log.e(TAG, "没有找到设备.");
				return;
			}
			String deviceName = device.getName();
			msg.setDeviceId(device.getId());
			msg.setOfficialId(notifyType);
			msg.setLevel("levelNotify");
			
			// Reset formats its text with the device name alone and turns the device's notify
			// switch back on. The other types format the "nick" value, then the device name, and
			// use the device name as the title.
			if ("reset".equals(notifyType)) {
				msg.setContent(Util.getString(contentId, deviceName));
				msg.setTitle(Util.getString(titleId));
				CacheManager.addCache(new String[]{device.getId()}, new Boolean[]{true});
			}else {
				String nick = msgJson.optString("nick");
				msg.setContent(Util.getString(contentId, nick, deviceName));
				msg.setTitle(deviceName);
			}
			String ts = msgJson.optString("ts");
			msg.setRecvTime(TextUtils.isEmpty(ts) ? String.valueOf(System.currentTimeMillis()) : ts);
			msg.setUser(userId);
			msg.setOffline(isOfflineMsg);
			// A live message received in the foreground is saved as read, because it is shown as a
			// dialog; offline ones are always saved unread.
			if(isOfflineMsg) {
				msg.setIsRead("0");
			} else {
				msg.setIsRead(CloudWindowApp.appInForeground ? "1" : "0");
			}
			long msgId = DataUtil.addMsg(msg);
			msg.setId(String.valueOf(msgId));
			if(isOfflineMsg) {
				BaseHandler.sendMsg(msgReceiveType, String.valueOf(msgId));
			} else {
				// In the foreground, both branches schedule the same dialog after 1000 ms on this
				// thread's Handler. The broadcast code is not sent here but by the dialog's
				// button.
				if(CloudWindowApp.appInForeground) {
					final int receiveType = msgReceiveType;
					if(Global.context == null || !(Global.context instanceof Activity)
							|| ((Activity)Global.context).isFinishing()) {
						Log.d(TAG, "activity is finishing show dialog delayed");
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								showMsgDialog(msg, receiveType);
							}
						}, 1000);
					} else {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								showMsgDialog(msg, receiveType);
							}
						}, 1000);
					}
				} else {
					// In the background, the notification depends on the switch keyed by
					// nDeviceId, but the broadcast code is posted either way.
					if(CacheManager.getBoolean(nDeviceId, true)) {
						showNotification(context, msg);
					}
					BaseHandler.sendMsg(msgReceiveType, String.valueOf(msgId));
				}
			}
			
			// 处理重置和解绑通知
			if("reset".equals(notifyType) || "unbind".equals(notifyType)) {
				CacheManager.remove(nDeviceId);
				DataUtil.deleteDeviceMsgById(nDeviceId);
			}
			
			// Only bind and transfer, the 9018 types, post the device-change action.
			if(msgReceiveType == 9018) {
				ActionUtil.deviceMsgChange(device.getId());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/***
	 * 删除模块升级通知
	 */
	private void dealModuleProgressMsg(Context context, Intent intent){
		// A non-empty "moduleUpdateSuccess" value is treated as a decimal notification id and
		// cancelled, so it must parse as an int. A null or empty value does nothing.
		String successUpgrade = (String) intent.getSerializableExtra("moduleUpdateSuccess");
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(!TextUtils.isEmpty(successUpgrade)) {
			int id = Integer.valueOf(successUpgrade);
			manager.cancel(id);
		}
	}
	
	/**
	 * 处理模块升级推送通知
	 */
	private void dealModuleMsg(Context context, Intent intent) {
		// Only a String extra is parsed. Any other Serializable, a JSON parse failure before the
		// object is built, or a false result from handle ends the method without effect.
		UpdateMessage uMsg = null;
		Serializable msgDetailInfo = intent.getSerializableExtra("msgDetailInfo");
		if(msgDetailInfo instanceof String) {
			try {
				JSONObject msgJson = new JSONObject((String) msgDetailInfo);
				uMsg = new UpdateMessage();
				if(!uMsg.handle(msgJson)) {
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(uMsg == null) {
			return;
		}
		// 如果不是模块升级消息，不处理
		if(uMsg.getStyle() != 9016) {
			return;
		}
		
		String from = uMsg.getFrom();
		
		// When the sender is the current device and the app is in the foreground, no notification
		// is posted. Instead the version flag is set, ModuleView is opened and the version data is
		// cached and broadcast.
		if(from.equals(Global.curDid)) {
			if(CloudWindowApp.appInForeground) {
				// 修改版本标记
				ActionUtil.changeModuleVersionFlag(Global.curDid, "1");
				// 弹出升级对话框
				Intent intent1 = new Intent(context, ModuleView.class);
				// FLAG_ACTIVITY_NEW_TASK is needed because the receiver's context is not an
				// Activity.
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle bundle = new Bundle();
				bundle.putSerializable("moduleInfo", uMsg);
				intent1.putExtras(bundle);
				context.startActivity(intent1);
				
				// 发送升级消息，显示提示消息
				JSONObject localMsg = new JSONObject();
				JSONObject item = new JSONObject();
				try {
					item.put("ver", uMsg.getVersion());// 模块当前版本
					item.put("newVer", uMsg.getNewVersion());// 模块最新版本
					item.put("cancel", uMsg.getCancel());
					item.put("info", uMsg.getInfo());
					item.put("ts", uMsg.getTime());
					// OTA type 1 files the details under "device" and any other type under
					// "module", e.g.
					// {"module":{"ver":..,"newVer":..,"cancel":..,"info":..,"ts":..}}.
					String key = uMsg.getOtaType() == 1 ? "device" : "module";
					localMsg.put(key, item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// 对象缓存
				VersionManager.instance().addVersion(uMsg.getFrom(), localMsg);
				BaseHandler.sendMsg(9032, localMsg);
				
				return;
			}
		}
		// With an empty new version, the variable stays null and string concatenation puts the
		// text "null" into the message.
		String newVersion = null;
		if(!TextUtils.isEmpty(uMsg.getNewVersion())) {
			newVersion = uMsg.getNewVersion();
		}
		String content = uMsg.getName() + Util.getString(R.string.module_new) + newVersion + "，" + Util.getString(R.string.click_to_upgrade);
		showModuleUpdateNotification(context, Util.getString(R.string.module_need_upgrade), content, uMsg);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("msgAlarm".equals(action)) {			// 处理报警消息
			dealAlarmMsg(context, intent);
		} else if("msgFault".equals(action)) {	// 处理故障消息
			dealFaultMsg(context, intent);
		} else if("msgOfficial".equals(action)) {
			dealOfficialMsg(context, intent);
		} else if("msgNotify".equals(action)) {
			dealNotifyMsg(context, intent);
		} else if("msgProgressModule".equals(action)) {	//删除模块升级通知
			dealModuleProgressMsg(context, intent);
		} else if("msgModule".equals(action)) {	//处理模块升级通知
			dealModuleMsg(context, intent);
		} else if("msgKickout".equals(action)) {	//收到被踢下线推送，收到后退出帐号
			// The "msgKickoutFrom" value must be a decimal client-type number. A missing or
			// non-numeric value makes Integer.valueOf throw NumberFormatException, which is
			// logged, and no logout happens.
			String kickoutFrom = intent.getStringExtra("msgKickoutFrom");
			try {
				LoginSessionUtil.logoutDeleted(EnumData.ClientType.valueOf(Integer.valueOf(kickoutFrom).intValue()));
			} catch (NumberFormatException e) {
				Log.e(TAG, "kickoutFrom NumberFormatException");
			}

		}
	}
}
