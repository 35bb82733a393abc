/*
 * Connects the app's UI process to a separately running CloudService through the CloudService2
 * binder interface, and receives its results through a CloudCallback stub. bindCloudService starts
 * and binds the service. onServiceConnected stores the proxy, registers the callback, and then
 * either adopts a login the service already holds or asks it to log in. Callback results update
 * shared static state in UserSession, Global, AppState and DeviceManager, and post numeric codes
 * through BaseHandler. Most wrapper methods do nothing while the proxy is null, and rebind when a
 * call fails with DeadObjectException. A startSession call made before the connection exists is
 * remembered in pendingStart and replayed once the service connects.
 */
package com.garrevan.lib.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.User;
import com.garrevan.base.tools.Errors;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.cloud.CloudCallback;
import com.garrevan.cloud.CloudService2;
import com.garrevan.lib.ble.service.BLEService;
import com.garrevan.lib.AppResource;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.message.query.AddDeviceMessage;
import com.garrevan.lib.util.AppState;
import com.garrevan.lib.util.EnumData;
import com.garrevan.lib.util.LoginSessionUtil;
import com.garrevan.process.CloudService;
import com.garrevan.result.BroadcastResult;
import com.garrevan.result.ConnectResult;
import com.garrevan.result.LocalLoginResult;
import com.garrevan.result.LoginResult;
import com.garrevan.result.Result;
import com.garrevan.view.util.ActionUtil;

import org.json.JSONException;

public class CloudServiceClient {

	private static final String TAG = "g";
    /**
     * Set true once a cloud login is confirmed, either adopted in onServiceConnected or reported
     * by a ConnectResult. Reset only when the service disconnects.
     */
    public boolean loggedIn = false;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; every remote call below
	 * checks it first.
	 */
	private CloudService2 remoteService;
	/**
	 * Becomes true only when the connection is actually established, not when binding is
	 * requested. So unbindCloudService skips unbindService if the service never connected.
	 */
	private boolean bound;
    /**
     * Set by startSession while no proxy exists, and consumed exactly once in onServiceConnected.
     */
    private boolean pendingStart = false;
	private Context context;

	public CloudServiceClient(Context context) {
		this.context = context;
	}
	
	/**
	 * Calls the remote startService counterpart, stopService. Then, only if the service reports
	 * its device list ready, asks for a fresh status of each device currently marked online.
	 */
	private void syncDevices() {
		try {
			remoteService.stopService();
            if (isDeviceListReady()) {
				for (Device device : DeviceManager.getInstance().getDevices()) {
					if (device.isOnline()) {
						MessageDispatcher.getInstance().sendDeviceStatus(device.getId());
					}
				}
			}
		} catch (RemoteException e) {
			Log.e(TAG, "消息进程未启动，error=" + e.getMessage());
			e.printStackTrace();
			// DeadObjectException means the service's process has died. Rebinding with
			// BIND_AUTO_CREATE recreates it. Other RemoteExceptions are only logged, here and in
			// the wrappers below.
			if (e instanceof DeadObjectException) {
				bindCloudService();
			}
		}
	}

	/**
	 * Order matters: optionally stop, then start, then bind. Because the service is started as
	 * well as bound, it keeps running after the UI unbinds.
	 */
	public void bindCloudService() {
		if (context == null) {
			return;
		}
		Log.e(TAG, "进行绑定服务");
		String brand = Build.BRAND;
		// On the listed Build.BRAND values, the existing service is stopped first, so the
		// following start creates it afresh.
		if (brand.equalsIgnoreCase("htc")
				|| brand.equalsIgnoreCase("motorola")
				|| brand.equalsIgnoreCase("T607F")) {
			// 这些机型bind之前先把service stop掉
			Log.i(TAG, "bindService stopService");
			context.stopService(new Intent(context, CloudService.class));
		}
		// From API 26, a background startService throws IllegalStateException, so
		// startForegroundService is used. The platform then requires the service to call
		// startForeground promptly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(new Intent(context, CloudService.class));
		} else {
			context.startService(new Intent(context, CloudService.class));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// 定时检查云服务是否在运行
			context.startService(new Intent(context, JobHandleService.class));
		}
		context.bindService(new Intent(context, CloudService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			Log.i(TAG, "================Service connected.================");
			Log.i("Service Connected", "pid:" + android.os.Process.myPid());
			// asInterface turns the raw binder into a CloudService2 proxy. All later calls go
			// across processes and may throw RemoteException.
			remoteService = CloudService2.Stub.asInterface(service);

			try {
				bound = true;
				// The callback is registered before any login is triggered, so results of that
				// login reach this stub.
				remoteService.registerCallback(remoteCallback);

				if(UserSession.loginUser.canLogin()){ 
					// The conflict check comes first; in that case only message 9004 is posted and
					// no login is attempted.
					if (isLoginConflict()) {
						BaseHandler.sendMsg(9004);
					} else if (isServerLoggedIn()) {
						// 云服务已登录，沿用其apiKey
						Log.i(TAG,"用户后台已登录");
						// The service's current token replaces the stored user's key, so later
						// requests from this process use the same session.
						UserSession.loginUser.setAPIkey(getApiKey()); 
						Global.user=UserSession.loginUser ;
						Global.thirdUser=UserSession.thirdUser ;
						Global.isConnected = true;
						
						AppState.debugLog = true;
						// 先于设备列表置登录状态：列表返回时即可查询各设备状态
						loggedIn = true;
						RequestSender.requestDeviceSync();
						BaseHandler.sendMsg(1007);
						Log.i(TAG, "长连接服务器登录成功！");
						if(AppConfig.PLATFORM_ID == 5){
							RequestSender.requestMallLogin();
						}
						context.startService(new Intent(context, BLEService.class));
						
					} else{
					   // A missing third-party user selects the single-user login. Otherwise the
					   // third-party user is stamped with platform id 2 and both users are sent
					   // through syncUsers.
					   if (UserSession.thirdUser==null) {
						 login(UserSession.loginUser, 10002);
					   }else{
						   UserSession.thirdUser.setPlatformId(2);
						   login(UserSession.loginUser,UserSession.thirdUser, 10002);
					   }
					   
				   }
				}
				
				// Replays a startSession that arrived before the proxy existed; clearing the flag
				// first keeps it from running twice.
				if(pendingStart) {
					pendingStart = false;
					syncDevices();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			Log.e(TAG, "================Service disconnected.================");
			// Nulling the proxy makes the wrappers no-ops until the next connection. bound stays
			// true, so unbindCloudService still unbinds.
			remoteService = null;
            loggedIn = false;
            MessageDispatcher.getInstance().clearPending();
		}
	};

	/**
	 * Invoked by the service process; binder callbacks run on binder pool threads rather than the
	 * main thread.
	 */
	private CloudCallback remoteCallback = new CloudCallback.Stub() {

		// 结果成功返回true，否则分发错误并返回false
		private boolean handleResult(Result result) {
			int resultCode = result.getCode();
			if (resultCode != 0) {
				if (result.getWhat() != 0) {
					if (result.getWhat() == 1009) {
						EnumData.ClientType clientType = null;
						switch (result.getCode()) {
						case 9991:
							clientType = EnumData.ClientType.ANDROID;
							break;
						case 9992:
							clientType = EnumData.ClientType.IOS;
							break;
						case 9993:
							clientType = EnumData.ClientType.WINDOW;
							break;
						case 9994:
							clientType = EnumData.ClientType.WEB;
							break;
						case 9995:
							clientType = EnumData.ClientType.WEIXIN;
							break;
						default:
							break;
						}
						if (clientType != null) {
							// With forceUpdate set, the session is torn down here: tips flag,
							// client type, password cleared, logout request and remote logout.
							// Otherwise LoginSessionUtil handles it.
							if (AppState.forceUpdate) {
								AppState.showTips = true;
								AppState.getInstance().setClientType(clientType);
								AppState.serverUrl = UserSession.loginUser.getPassword();
								UserSession.updatePassword("");
								RequestSender.requestLogout();
								CloudWindowApp.cloudServiceClient.disconnect();
							} else {
								LoginSessionUtil.logoutDeleted(clientType);
							}
							context.sendBroadcast(new Intent("blescan_stop"));
						} else {
							BaseHandler.sendMsg(result.getWhat(), context.getString(AppResource.string.app_account_error));
						}
					} else {
						// The server's message is preferred; otherwise Errors supplies text for
						// the numeric code.
						if (result.getMsg() != null) {
							BaseHandler.sendMsg(result.getWhat(), result.getMsg());
						} else {
							BaseHandler.sendMsg(result.getWhat(), Errors.instance().getError(result.getCode()));
						}
					}
				}
				return false;
			}
			return true;
		}

		@Override
		public void onStatus(int resultCode, final String content) {
			if (resultCode == 10002) {
				Global.isConnected = false;
				DeviceManager.getInstance().setAllDevicesOffline();
			} else if(resultCode == 10003) {
				DeviceManager.getInstance().setDeviceOffline(content, false);
                LoginSessionUtil.refreshDeviceLanStatus(content);
            } else if(resultCode == 10004) {
            	Log.i(TAG,"登录类型："+content); 
            	// Non-numeric content such as "abc" returns here, so Integer.valueOf is never
            	// reached with it.
            	if(!Util.isNumeric(content)){
            		Log.i(TAG,"登录类型错误：无此登录类型。"); 
            		return;
            	}
            	context.sendBroadcast(new Intent("blescan_stop"));
        		LoginSessionUtil.logoutDeleted(EnumData.ClientType.valueOf(Integer.valueOf(content).intValue()));
            } else if (resultCode == 10005) {
            		ActionUtil.deviceMsgChange(content);
            } else {
				Log.i(TAG, "收到消息进程普通消息：" + resultCode +"\t\tcontent:"+content);
            	BaseHandler.sendMsg(resultCode, content);
			}
		}

		@Override
		public void onMessage(final Message message) {
			Bundle bundle = message.getData();
			// Without this class loader, the Bundle cannot unmarshal this app's Parcelable result
			// classes.
			bundle.setClassLoader(getClass().getClassLoader());
			Parcelable parcelable = bundle.getParcelable("message");

			// LoginResult and ConnectResult are passed to handleResult as Result, so they are
			// Result subtypes. The plain Result branch must therefore stay last, or it would catch
			// them.
			if (parcelable instanceof LoginResult) {
				LoginResult loginResult = (LoginResult) parcelable;
				if (!handleResult(loginResult)) {
					return;
				}

				Log.i(TAG, "登录服务器登录成功！");
                // Persists the login result and the third-party credentials it carries; nothing is
                // posted to the UI at this step.
                UserSession.saveLoginResult(loginResult);
                UserSession.saveThirdUser(loginResult.getThirdUsername(), loginResult.getThirdPassword());

			} else if (parcelable instanceof ConnectResult) {
				ConnectResult connectResult = (ConnectResult) parcelable;
				if (!handleResult(connectResult)) {
					return;
				}

				Log.i(TAG, "长连接服务器登录成功！");
				AppState.debugLog = true;
				// Push is enabled only when mqttCode equals 1; any other value, including 0,
				// disables it.
				AppState.pushEnabled = connectResult.getMqttCode() == 1;
				Global.isConnected = true;
				// 先于设备列表置登录状态：列表返回时即可查询各设备状态
				loggedIn = true;
				RequestSender.requestDeviceSync();
				BaseHandler.sendMsg(1007);

				if(AppConfig.PLATFORM_ID == 5){
					RequestSender.requestMallLogin();
				}
				context.startService(new Intent(context, BLEService.class));

			} else if (parcelable instanceof BroadcastResult) {
				BroadcastResult result = (BroadcastResult) parcelable;
				AddDeviceMessage addDeviceMessage = new AddDeviceMessage(
						result.getDeviceId(), result.getDeviceType(), result.getKey(),
                        result.getTimestamp());
				// Posts 3022 when the broadcasting device is already in the list, and 3019 when it
				// is new, with the same AddDeviceMessage either way.
				BaseHandler.sendMsg(DeviceManager.getInstance().findDevice(result.getDeviceId()) != null ? 3022
						: 3019, addDeviceMessage);

			} else if (parcelable instanceof LocalLoginResult) {
				LocalLoginResult localLoginResult = (LocalLoginResult) parcelable;
				// Marks the device online before looking it up. The isOld flag is copied only if
				// the device exists locally.
				DeviceManager.getInstance().setDeviceOnline(localLoginResult.getDeviceId(), false);
				Device deviceL = DeviceManager.getInstance().findDevice(localLoginResult.getDeviceId());
				Log.i(TAG, "LocalLoginResult deviceId:" + localLoginResult.getDeviceId() + ",device:" + deviceL);
				if (deviceL != null) {
					deviceL.setIsOld(localLoginResult.isOld());
				}
			} else if(parcelable instanceof Result){
				Result timeoutResult = (Result)parcelable;
				// Only code 10006 is logged; other plain Results are ignored.
				if(timeoutResult.getCode() == 10006){
					Log.i(TAG, "ChannelMessage timeout...");
				}
			}
		}

		@Override
		public void onNotice(String content) {
			try {
				// Content is handed to the dispatcher as JSON; a parse failure is logged and the
				// notice dropped.
				MessageDispatcher.getInstance().dispatchMessage(content);
			} catch (JSONException e) {
				Log.e(TAG, "消息进程返回消息给UI进程e");
				e.printStackTrace();
			}
		}
	};

	/**
	 * queryCount is read as a state: 0 means offline, and anything else means online. For example,
	 * 2 also sets isOld, while 1 leaves isOld unchanged.
	 */
	public void updateDeviceState(Device device) {
		if (remoteService == null) {
			return;
		} try {
			int state = remoteService.queryCount(device.getId());
			if (state == 0) {
				DeviceManager.getInstance().setDeviceOffline(device.getId(), false);
			} else {
				DeviceManager.getInstance().setDeviceOnline(device.getId(), false);
				if (state == 2) {
					device.setIsOld(true);
				}
			}
		} catch (RemoteException e) {
			Log.e(TAG, "消息进程未启动，error=" + e.getMessage());
			e.printStackTrace();
			if (e instanceof DeadObjectException) {
				bindCloudService();
			}
		}
	}

	public void sendUser(User user) {
		if (remoteService == null) {
			return;
		} try {
			remoteService.updateUser(user);
		} catch (RemoteException e) {
			Log.e(TAG, "消息进程未启动，error=" + e.getMessage());
			e.printStackTrace();
			if (e instanceof DeadObjectException) {
				bindCloudService();
			}
		}
	}

	/**
	 * Empty or null commands are ignored. With no proxy, a bind is started but this command is not
	 * kept for later sending.
	 */
	public void sendMessage(String command) {
		if (TextUtils.isEmpty(command)) {
			return;
		}
		if (remoteService != null) {
			try {
				Log.i(TAG, "待发送消息：" + command);
				remoteService.deleteRecord(command);
			} catch (RemoteException e) {
				Log.e(TAG, "消息进程未启动，error=" + e.getMessage());
				e.printStackTrace();
				if (e instanceof DeadObjectException) {
					CloudWindowApp.cloudServiceClient.bindCloudService();
				}
			}
		} else {
			bindCloudService();
		}
	}

	/**
	 * Forwards the device id and url to the service; it is skipped when not connected.
	 */
	public void sendCommand(String deviceId, String url) {
		if (remoteService == null) {
			return;
		} try {
			remoteService.saveCredentials(deviceId, url);
        } catch (RemoteException e) {
            Log.e(TAG, "消息进程未启动，error=" + e.getMessage());
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
				bindCloudService();
			}
        }
    }

	/**
	 * Tells the service whether the app is active; no effect before connection.
	 */
	public void setAppActive(boolean active) {
		if (remoteService == null) {
			return;
		} try {
			remoteService.setOnline(active);
        } catch (RemoteException e) {
            Log.e(TAG, "消息进程未启动，error=" + e.getMessage());
            e.printStackTrace();
            if (e instanceof DeadObjectException) {
				bindCloudService();
			}
        }
    }

	/**
	 * Passes the flag and url to the service's setNotify; no effect before connection.
	 */
	public void sendFlaggedCommand(boolean flag, String url) {
		if (remoteService == null) {
			return;
		} try {
			remoteService.setNotify(flag, url);
		} catch (RemoteException e) {
			Log.e(TAG, "消息进程未启动，error=" + e.getMessage());
			e.printStackTrace();
			if (e instanceof DeadObjectException) {
				bindCloudService();
			}
		}
	}

	/**
	 * The callback is unregistered before unbinding so the service stops calling into this
	 * process. Clearing bound makes a second call a no-op.
	 */
	public void unbindCloudService() {
		if (bound && context != null) {
			if (remoteService != null) {
				try {
					remoteService.unregisterCallback(remoteCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			context.unbindService(serviceConnection);
			bound = false;
		}
	}

	/**
	 * Asks the service to cancel work for this device id; skipped when not connected.
	 */
	public void deleteDevice(String deviceId) {
		if (remoteService == null) {
			return;
		}
		try {
			remoteService.cancelTask(deviceId);
		} catch (RemoteException e) {
			Log.e(TAG, "消息进程未启动，error=" + e.getMessage());
			e.printStackTrace();
			if (e instanceof DeadObjectException) {
				bindCloudService();
			}
		}
	}

	/**
	 * Logs out in the service but keeps the binding, so the connection remains for a later login.
	 */
	public void disconnect() {
        if (remoteService != null){
			try {
				remoteService.logout();
			} catch (RemoteException e) {
				e.printStackTrace();
				if (e instanceof DeadObjectException) {
					bindCloudService();
				}
			}
		}
	}

	/**
	 * Returns the service's isConnected answer. A null proxy or DeadObjectException falls through
	 * to a rebind and returns false. Any other RemoteException returns false without rebinding.
	 */
	public boolean isLoginConflict() {
		if (remoteService != null) {
			try {
				return remoteService.isConnected();
			} catch (RemoteException e) {
				Log.e(TAG, "消息进程未启动，error=" + e.getMessage());
				e.printStackTrace();
				if (e instanceof DeadObjectException) {
					; //继续执行bindCloudService
				} else {
					return false;
				}
			}
		}
		bindCloudService();
		return false;
	}

	/**
	 * Same fallback rules as isLoginConflict, but reports isReady.
	 */
	public boolean isServerLoggedIn() {
		if (remoteService != null) {
			try {
				return remoteService.isReady();
			} catch (RemoteException e) {
				Log.e(TAG, "消息进程未启动，error=" + e.getMessage());
				e.printStackTrace();
				if (e instanceof DeadObjectException) {
					;//继续执行bindCloudService
				} else {
					return false;
				}
			}
		}
		bindCloudService();
		return false;
	}

	/**
	 * Marks the app as background, so the next startSession performs a device sync again.
	 */
	public void resumeRemote() {
		if (remoteService != null){
			try {
				CloudWindowApp.appInForeground = false;
				remoteService.startService();
			} catch (RemoteException e) {
				Log.e(TAG, "消息进程未启动，error=" + e.getMessage());
				e.printStackTrace();
				if (e instanceof DeadObjectException) {
					bindCloudService();
				}
			}
		}
	}

	/**
	 * Syncs only on a background-to-foreground transition, and always leaves appInForeground true.
	 * Repeated calls while in the foreground do nothing remote.
	 */
	public void startSession() {
		if (remoteService != null) {
			if(!CloudWindowApp.appInForeground) {
				syncDevices();
			}
		} else {
			pendingStart = true;
		}
		CloudWindowApp.appInForeground = true;
	}

	/**
	 * Returns null when not connected or when the remote call fails.
	 */
	public String getApiKey(){
		if (remoteService != null) {
			try {
				return remoteService.getToken();
			} catch (RemoteException e) {
				Log.e(TAG, "消息进程未启动，error=" + e.getMessage());
				e.printStackTrace();
				if (e instanceof DeadObjectException) {
					bindCloudService();
				}
			}
		}
		return null;
	}

	/**
	 * False when not connected or on any remote failure, so syncDevices then skips the per-device
	 * queries.
	 */
	public boolean isDeviceListReady() {
		if (remoteService != null) {
			try {
				return remoteService.isActive();
			} catch (RemoteException e) {
				Log.e(TAG, "消息进程未启动，error=" + e.getMessage());
				e.printStackTrace();
				if (e instanceof DeadObjectException) {
					bindCloudService();
				}
			}
		}
		return false;
	}
	
	/**
	 * Logs in only when neither a conflict nor an existing server login is reported. An existing
	 * login just posts 1007, and a conflict does nothing. With no proxy, nothing happens, and no
	 * bind is started.
	 */
	public void login(User user, int messageCode) {
		if (remoteService != null) {
			if (!isLoginConflict() && !isServerLoggedIn()) {
				try {
					remoteService.login(user, messageCode);
				} catch (RemoteException e) {
					Log.e(TAG, "消息进程未启动，error=" + e.getMessage());
					e.printStackTrace();
					if (e instanceof DeadObjectException) {
						bindCloudService();
					}
				}
			} else if (isServerLoggedIn()) {
				Global.isConnected = true;
				BaseHandler.sendMsg(1007);
			}
		}
	}
	
	/**
	 * Third-party variant: skips the conflict and logged-in checks and always sends both users
	 * when connected.
	 */
	public void login(User user,User thirdUser, int messageCode) {
		if (remoteService != null) {
			try {
				remoteService.syncUsers(user, thirdUser,messageCode);
			} catch (RemoteException e) {
				Log.e(TAG, "消息进程未启动，error=" + e.getMessage());
				e.printStackTrace();
				if (e instanceof DeadObjectException) {
					bindCloudService();
				}
			}
		}
	}
	
}
