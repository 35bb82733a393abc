/*
 * Shows one device's control page in a WebView loaded from a local HTML folder and turns app
 * messages into JavaScript calls on that page. processLogic finds the device from the "deviceId"
 * intent extra, sets up the WebView with a "cloud" bridge, then asks for status and version data.
 * handleMsg dispatches on message codes: reports, alarms and online changes for this device update
 * the page, and menu codes open dialogs or other screens. Deleting a non-sub device first asks for
 * the user list, and checkingHost and retryCount carry that request across the 2056 and 2057
 * replies.
 */
package com.garrevan.zhongkongranbao.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.Device;
import com.garrevan.base.manager.CacheManager;
import com.garrevan.base.manager.VersionManager;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.base.util.WebViewUtil;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.device.DeviceBridge;
import com.garrevan.lib.message.query.QueryDeviceMessage;
import com.garrevan.lib.message.query.ReportMessage;
import com.garrevan.lib.request.device.UnbindRequest;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.MessageDispatcher;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.util.AppState;
import com.garrevan.lib.util.DeviceUtil;
import com.garrevan.view.custom.ProgressWebView;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.util.ViewGlobal;
import com.garrevan.view.widget.BaseContainer;
import com.garrevan.zhongkongranbao.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowDevice extends BaseContainer {
	
	private CloudDialog deviceDialog ;
	private Device device = null;
	private ProgressWebView webView ;
	/**
	 * Starts at 1 and grows by one per 2057 retry, which runs only while it is at most 3, so
	 * values 1, 2 and 3 give up to three repeated user-list requests.
	 */
	private int retryCount = 1;
	/**
	 * Set only by the 2036 delete flow, so a 2056 user list is acted on only when this screen
	 * asked for it; cleared once the list is handled or retries run out.
	 */
	private boolean checkingHost = false;
	private static final String TAG = "ShowDevice";
	
	/**
	 * Warns the host that deleting needs a handover; the positive button then lists every other
	 * user to pick the new host from.
	 */
	private void showTransferHostDialog(final Device device, final JSONArray users) {
		deviceDialog = DialogUtil.createDialog(this, 1);
		deviceDialog.setTitle(R.string.menu_del);
		deviceDialog.setContent(getString(R.string.host_delete_warn));
		deviceDialog.show();
		deviceDialog.setPositiveButton(R.string.go_tranfer, new CloudDialog.DialogCallback() {
			@Override
			public void perform() {
				// The arrays are sized for every user but one host entry, e.g. three users give
				// two slots.
				int length = users.length() - 1;
				final String[] nicknames = new String[length];
				final String[] usernames = new String[length];
				int i = 0;
				for (int index=0, len=users.length(); index<len; index++) {
					try {
						JSONObject object = users.getJSONObject(index);
						// Only non-host entries are copied, in order, so nicknames[i] and
						// usernames[i] describe the same user and line up with the list rows.
						if(object.getInt("host") == 0) {
							nicknames[i] = object.optString("nickname");
							usernames[i++] = object.getString("username");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// The picker and its confirmation use the inherited dialog field, while
				// deviceDialog still holds the warning dialog.
				ShowDevice.this.dialog = DialogUtil.createDialog(ShowDevice.this, 3);
				ShowDevice.this.dialog.setTitle(R.string.title_transfer_host_to);
				ShowDevice.this.dialog.setListviewAdapter(nicknames);
				ShowDevice.this.dialog.show();
				ShowDevice.this.dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						// position indexes both arrays, so the confirmed username matches the
						// nickname shown in the warning text.
						ShowDevice.this.dialog.dismiss();
						ShowDevice.this.dialog = DialogUtil.createDialog(ShowDevice.this, 1);
						ShowDevice.this.dialog.setContent(getString(R.string.tip_tranfer_warn, nicknames[position]));
						ShowDevice.this.dialog.hideTitle();
						ShowDevice.this.dialog.show();
						ShowDevice.this.dialog.setPositiveButton(null, new CloudDialog.DialogCallback() {
							@Override
							public void perform() {
								// Unbinds as host and names the chosen username as the receiver of
								// the host role.
								RequestSender.unbindDeviceWithType(device.getId(), UnbindRequest.UnbindType.HOST_UNBIND, usernames[position]);
							}
						});
					}
				});
			}
		});
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	private void initWebView(String deviceId) {
		ProgressBar pb = new ProgressBar(context, null, android.R.attr.progressBarStyle);
		pb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		pb.setIndeterminateDrawable(context.getResources().getDrawable(R.anim.progress));
		pb.requestLayout();
		webView.setProgressView(pb);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, final String url) {
				// Only pages under the sdcard folder get the online status pushed; virtual devices
				// load from android_asset and are skipped.
				if (device != null && url.startsWith("file:///mnt/sdcard/garrevan/cloudWindow")) {
					WebViewUtil.setOnlineStatus(device, webView);
				}
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				return WebViewUtil.openOffSite(ShowDevice.this, url, "file:///"); // 设备页面(本地文件)之外的链接交给系统打开
			};
		});
		WebSettings settings = webView.getSettings();
		settings.setAppCacheEnabled(true);
		settings.setBlockNetworkImage(false);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(true);
		settings.setJavaScriptEnabled(true);
		// With no cache, each load reads the local files fresh.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// A fixed 100 percent text zoom keeps page layout independent of the system font scale.
		settings.setTextZoom(100);
		// setWebContentsDebuggingEnabled exists only from API 19.
		if (Build.VERSION.SDK_INT >= 19) {
		    ProgressWebView.setWebContentsDebuggingEnabled(true);
		}
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long click, so the WebView's default long-press
				// behaviour never starts.
				return true;
			}
		});
		DeviceBridge h5Interface = new DeviceBridge(deviceId, this);
		// The bridge is reachable from page scripts as window.cloud.
		webView.addJavascriptInterface(h5Interface, "cloud");
		if (device != null) {
			String homePath = "file:///";
			if (!device.isVirtual()) {
				homePath += "mnt/sdcard/garrevan/cloudWindow/";
			} else {
				homePath += "android_asset/";
			}
			String loadUrl = homePath + device.getFolderName() + "/index.html";
			
			webView.loadUrl(loadUrl);
		}
	}
	
	private void showRenameDialog(final Device device) {
		deviceDialog = DialogUtil.createDialog(ShowDevice.this, 6);
		deviceDialog.setTitle(getString(R.string.menu_edit));
		deviceDialog.setContent(device.getName());
		((CloudDialog.NormalDialog) deviceDialog).setEditMaxLength(8);
		deviceDialog.show();
		deviceDialog.setPositiveButton(null, new CloudDialog.DialogCallback() {
			@Override
			public void perform() {
				EditText editText = ((CloudDialog.NormalDialog) deviceDialog).getEdit();
				String newName = editText.getText().toString();
				// An empty name shows a toast and sends no request.
				if (TextUtils.isEmpty(newName)) {
					Util.showToast(R.string.device_name_not_null);
					return;
				}
				RequestSender.updateDeviceParams(device.getId(), newName);
			}
		});
	}
	
	private void showDeleteDialog(final Device device) {
		deviceDialog = DialogUtil.createDialog(ShowDevice.this, 1);
		deviceDialog.setTitle(R.string.menu_del);
		deviceDialog.setContent(getString(R.string.tip_del, device.getName()));
		deviceDialog.show();
		deviceDialog.setPositiveButton(null, new CloudDialog.DialogCallback() {
			@Override
			public void perform() {
				// The screen finishes right after sending the unbind, without waiting for a reply.
				RequestSender.unbindDevice(device);
				ShowDevice.this.finish();
			}
		});
	}
	
	public void rebindDevice(final Device device) {
		// Rebinding is started only on Wi-Fi; oper_type 3 and "rebind" tell the guide screen which
		// flow to run.
		if(NetworkUtil.isWifiConnected(this)) {
			Intent intent = new Intent(this, AddGuideActivity.class);
			intent.putExtra("bindDevice", "rebind");
			intent.putExtra("deviceId", device.getId());
			intent.putExtra("device_model", device.getModelId());
			intent.putExtra("oper_type", 3);
			startActivity(intent);
		} else {
			Util.showToast(R.string.tip_connect_wifi);
		}
	}
	
	@Override
	public void exit() {
		// Closing the dialog before finish keeps it from outliving the screen.
		closeDialog();
		finish();
	}

	@Override
	protected void findViewById() {
		webView = (ProgressWebView) findViewById(R.id.web_device);
	}

	@Override
	protected void handleMsg(Message msg) {
		// Every case drives the WebView, so without it no message is handled.
		if (webView == null) {
			Log.e(TAG, "初始化webview出错，无法显示设备详情");
			return;
		}
		switch (msg.what) {
		case 2082:
			try {
				String json = (String) msg.obj;
				if (json != null) {
					JSONObject alarm = new JSONObject(json);
					// The device id is read from "sid", or from "from" when "sid" is absent;
					// alarms for other devices are ignored.
					String sid = alarm.optString(alarm.has("sid") ? "sid" : "from");
					if (device != null && device.getId() != null && device.getId().equals(sid)) {
						// JSONObject.quote turns the raw JSON into a JavaScript string literal, so
						// quotes inside it cannot break the call.
						webView.loadUrl("javascript:fault(" + JSONObject.quote(json) + ")");
						int count = DBUtil.instance().getUnReadMsgCount(device.getId(), "typeDevice", Global.user.getUid());
						webView.loadUrl("javascript:messageShow(" + count + ")");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
			break;
		case 2005:
		case 2006:
			if (msg.obj == null) {
                break;
            }
            if (device == null) {
                break;
            }
            // msg.obj carries the id of the device whose online state changed.
            if (device.getId().equals(msg.obj)) {
            	WebViewUtil.setOnlineStatus(device, webView);
            }
			break;
		case 2011:
			// The current name is placed inside single quotes in the script.
			String script = "javascript:updateDeviceName('" + device.getName() + "')";
			webView.loadUrl(script);
			break;
		
		case 2061:
			String control = (String) msg.obj;
			if (control != null) {
				StringBuilder post = new StringBuilder();
				// This local shadows the field; the id check below uses this.device.
				JSONObject device = null;
				try {
					device = new JSONObject(control);
					String sid = device.optString(device.has("sid") ? "sid" : "from");
					if (this.device != null && this.device.getId() != null && this.device.getId().equals(sid)) {
						JSONObject as = device.optJSONObject("as");
						// When "as" holds an array of objects its text contains "[{", and the
						// whole JSON is passed as an object literal to post2; otherwise the raw
						// string goes to post in single quotes.
						if (as != null && as.toString().contains("[{")) {
							post.append("javascript:post2(").append(device).append(")");
							webView.loadUrl(post.toString());
						} else {
							post.append("javascript:post('").append(control).append("')");
							webView.loadUrl(post.toString());
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;

		case 2064:
			// report of the attributes 1004, 1005 and 1006
			ReportMessage report = (ReportMessage) msg.obj;
			// E.g. product "p", key "k", result "r" give
			// {"as":{"1004":"p","1005":"k","1006":"r"}}.
			String reportJson = "{\"as\":{\"1004\":\"" + report.getProduct() + "\",\"1005\":\"" + report.getKey()
					+ "\",\"1006\":\"" + report.getResult() + "\"}}";
			webView.loadUrl("javascript:post('" + reportJson + "')");
			break;
			
		case 2081:
			try {
				String query = (String) msg.obj;
				if (query != null) {
					JSONObject queryJson = new JSONObject(query);
					// Menu replies are matched on "from" only.
					String deviceid = queryJson.optString("from");
					if (device != null && device.getId() != null && device.getId().equals(deviceid)) {
						webView.loadUrl("javascript:menuPost('" + query + "')");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		case 10041:
			// Reads the cached weather value and skips the call when nothing is cached.
			String url = CacheManager.getString("weather", null);
			if (url != null) {
				webView.loadUrl("javascript:updateWeather('" + url + "')");
			}
			break;
		case 2039:
			if (device != null) {
				Intent intent = new Intent(context, DeviceAboutActivity.class);
				if (msg.obj != null) {
					// The attr extra is added only when the message carries one.
					intent.putExtra("attr", msg.obj.toString());
				}
				intent.putExtra("deviceId", device.getId());
				startActivity(intent);
			}
			break;
		case 1001:
		case 1021:
		case 2060:
			exit();
			break;
		case 2035:
			// Renaming needs both a network and a server login; either failure shows its own
			// toast.
			if (!NetworkUtil.isNetworkAvailable(this)){
				Util.showToast(R.string.tip_network_unavailable);
				break;
			}
			if (!CloudWindowApp.cloudServiceClient.isServerLoggedIn()){
				Util.showToast(R.string.tip_server_unconnect);
				break;
			}
			showRenameDialog(device);
			break;
		case 2036:
			if (!NetworkUtil.isNetworkAvailable(this)){
				Util.showToast(R.string.tip_network_unavailable);
				break;
			}
			if (!CloudWindowApp.cloudServiceClient.isServerLoggedIn()){
				Util.showToast(R.string.tip_server_unconnect);
				break;
			}
			// Sub devices go straight to the delete dialog, others first fetch the user list to
			// check who is host; checkingHost is set in both branches.
			if (device.isSubDevice()) {
				showDeleteDialog(device);
			} else {
				RequestSender.requestDeviceUsers(device.getId());
			}
			checkingHost = true;
			break;
		case 2037:
			rebindDevice(device);
			break;
		case 1007:
		case 1010:
		case 1011:
			// In night mode these messages close any open dialog.
			if (AppState.nightMode) {
				closeDialog();
			}
			break;
		case 3003:
			exit();
			break;
		case 9029:
			break;
		case 9032:
			closeDialog();
			break;
		case 2032:
			if (device == null) {
                break;
            }
			if (!NetworkUtil.isNetworkAvailable(this)){
				Util.showToast(R.string.tip_network_unavailable);
				break;
			}
			if (!CloudWindowApp.cloudServiceClient.isServerLoggedIn()){
				Util.showToast(R.string.tip_server_unconnect);
				break;
			}
			Intent intent = new Intent(context, ShareDeviceActivity.class);
			// The shared device id comes from msg.obj, not from the field.
			intent.putExtra("deviceId", (String)msg.obj);
			startActivity(intent);
			break;
		case 2034:
			// Only the network and login checks run here; passing them does nothing more.
			if (!NetworkUtil.isNetworkAvailable(this)){
				Util.showToast(R.string.tip_network_unavailable);
				break;
			}
			if (!CloudWindowApp.cloudServiceClient.isServerLoggedIn()){
				Util.showToast(R.string.tip_server_unconnect);
				break;
			}
			break;
		case 10042:
			// Unread counts are refreshed only for real devices whose id matches msg.obj.
			if (device != null && !device.isVirtual() && device.getId() != null) {
				String sid = (String)msg.obj;
				if (device.getId().equals(sid)) {
					int unReadMsgCount = DBUtil.instance().getUnReadMsgCount(device.getId(), "typeDevice", Global.user.getUid());
					webView.loadUrl("javascript:messageShow(" + unReadMsgCount + ")");
				}
			}
			break;
		case 2033:
			Intent messageIntent = new Intent(context, MsgListActivity.class);
			messageIntent.putExtra("msgType", "typeDevice");
			messageIntent.putExtra("deviceId", (String) msg.obj);
			startActivity(messageIntent);
			break;
		case 2055:
			Intent userIntent = new Intent(this, DeviceUsersActivity.class);
			userIntent.putExtra("did", device.getId());
			startActivity(userIntent);
			break;
		case 2056:
			Log.i(TAG, "get user list success");
			if (msg.obj == null || !checkingHost) {
				break;
			}
			checkingHost = false;
			JSONArray users = (JSONArray) msg.obj;
			Log.i(TAG, "检查当前用户是否设备的主人");
			// A host with other users gets the transfer dialog, e.g. three users give a picker of
			// two; a host alone (length 1) or a non-host gets the plain delete dialog.
			if (DeviceUtil.isCurrentUserHost(users) && users.length() != 1) {
				if (users.length() > 1) {
					showTransferHostDialog(device, users);
				}
			} else {
				showDeleteDialog(device);
			}	
			break;
		case 2057:
			Log.i(TAG, "get user list error:" + msg.obj);
			// Each failure retries while retryCount is at most 3; after that the host check is
			// dropped.
			if (device != null && device.getId() != null && retryCount <= 3) {
				retryCount++;
				RequestSender.requestDeviceUsers(device.getId());
			} else {
				checkingHost = false;
			}	
			break;
		case 10043:
			if (device != null && !device.isVirtual() && device.getId() != null) {
				// The map carries the device id under "did" and the async HTTP reply text under
				// "result", which is quoted before it is passed to the page.
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				String did = (String) map.get("did");
				if (device.getId().equals(did)) {
					String result = (String) map.get("result");
					Log.e(TAG, "H5_ASYNC_RESULT 异步回调结果：" + result);
					webView.loadUrl("javascript:httpReqResp(" + JSONObject.quote(result) + ")");
				}
			}
			break;
		case 9001:
			if (device != null) {
				// The page is marked offline only when the device is online neither on the LAN nor
				// through the server.
				if (device.isLanOnline() || device.isOnline()) return;
				if (webView != null) {
					webView.loadUrl("javascript:offline()");
				}
			}
			break;
		}
	}

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.show_device);
    }

    @Override
	public void onBackPressed() {
		exit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.clearCache(true);
			webView.clearHistory();
			// The WebView is detached from its parent before destroy so the layout no longer holds
			// it.
			ViewGroup group = (ViewGroup) webView.getParent();
			if (group != null) {
				group.removeView(webView);
			}	
			webView.removeAllViews();
			webView.destroy();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		WebViewUtil.pauseBrowser(webView);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Marks this screen as the current page, then resumes the browser twice, the second time
        // after 500 ms.
        ViewGlobal.currentPage = this;
        WebViewUtil.resumeBrowser(webView);
        CloudWindowApp.cloudServiceClient.startSession();
        // A pending status query is sent once the session restarts.
        if (CloudWindowApp.statusQueryPending) {
			DeviceManager.getInstance().requestOnlineDevicesStatus();
		}
        Handler handler = new Handler();
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
            	WebViewUtil.resumeBrowser(webView);
            }
          }, 500);
    }

	@Override
	protected void onStop() {
		super.onStop();
		// Only when the whole app has left the foreground are the foreground flag and remote mode
		// changed.
		if (!Util.isRunningForeground(this)) {
			CloudWindowApp.appInForeground = false;
			CloudWindowApp.cloudServiceClient.resumeRemote();
		}
	}

	@Override
	protected void processLogic() throws Exception {
		String deviceId = getIntent().getStringExtra("deviceId");
		// A null device still gets a WebView with the bridge, but no page is loaded.
		device = DeviceManager.getInstance().findDevice(deviceId);
		
		initWebView(deviceId);
		
		if (device != null && !device.isVirtual() && device.getId() != null) {
			if (device.isOnline() || device.isLanOnline()) {
				// A missing status or failed query triggers a new query; otherwise a cached menu
				// status is replayed after 500 ms.
				if (device.getStatus() == null || device.isQueryFailed()) {
					MessageDispatcher.getInstance().sendMessage(new QueryDeviceMessage(device.getId()));
				} else if (device.getMenuStatus() != null) {
					final String menuStatus = device.getMenuStatus().toString();
					Handler handler = new Handler();
			        handler.postDelayed(new Runnable(){
			            @Override
			            public void run() {
			            	try {
								ActionUtil.processMenuInfo(device, device.getMenuStatus());
							} catch (JSONException e) {
								// If the cached menu cannot be processed as JSON, its text is
								// handed to the page unchanged.
								webView.loadUrl("javascript:menuPost('" + menuStatus + "')");
								e.printStackTrace();
							}
			            }
			          }, 500);
	            }
			}
			
			// The version is requested only when none is known for this device.
			if (VersionManager.instance().getVersion(device.getId()) == null) {
				RequestSender.requestDeviceVersion(device.getId());
			}
		}
	}
}
