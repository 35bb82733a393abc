/*
 * Drives the home screen that lists the user's devices as preview cards and reacts to connection,
 * login, sync, firmware-upgrade and message events. Events arrive as numbered Message codes on
 * baseHandler, and handleMessage2 turns them into banner changes, sync requests and calls to
 * refreshDeviceList. refreshDeviceList reads DeviceManager's device list, filters it by the
 * current group's ids when a group is set, and keeps one DeviceViewHolder per device id in
 * holderMap, reusing it across refreshes until clearDeviceViews empties the map. Long-press menus
 * lead to share, sort, rename, unbind or host-transfer dialogs, and their server replies come back
 * through the same handler. Shared fields such as selectedDevice, awaitingDeviceQuery and
 * processDialog tie each request to its reply.
 */
package com.garrevan.zhongkongranbao.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.define.TYPE;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.Group;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.DataUtil;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.message.channel.OtaStatusMessage;
import com.garrevan.lib.message.query.QueryDeviceMessage;
import com.garrevan.lib.request.device.UnbindRequest;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.MessageDispatcher;
import com.garrevan.lib.service.ProductCatalog;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.service.UpgradeDialogHelper;
import com.garrevan.lib.service.UserSession;
import com.garrevan.lib.util.AppState;
import com.garrevan.lib.util.DeviceUtil;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.custom.RoundProgressBar;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.util.ViewGlobal;
import com.garrevan.zhongkongranbao.R;
import com.garrevan.zhongkongranbao.helper.ServiceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the pull-to-refresh callback and the click handler for the header buttons, so one
 * onClick switch on the view id handles every button registered in bindListeners.
 */
public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener{
	
	private static final String TAG = "HomeFragment";
	
	/**
	 * Id of the device whose long-press menu was last opened. A matching unbind or reset notice in
	 * handleMessage2 closes that device's dialogs, and the field is then cleared.
	 */
	private String selectedDeviceId;
	
	/**
	 * Device waiting on the user-list reply that chooses between the plain delete dialog and the
	 * host-transfer dialog; it is set together with awaitingDeviceQuery.
	 */
	private Device selectedDevice;
	
	/**
	 * When non-null, refreshDeviceList shows only devices whose ids are in this group's id set,
	 * and it keeps the list visible even when there are no devices.
	 */
	private Group group;
	
	private HashSet<String> deviceIds;
	
	/**
	 * Holds one holder per device id. A device that already has a holder is updated in place on
	 * refresh instead of being inflated again, until clearDeviceViews empties the map.
	 */
	private  Map<String,DeviceViewHolder> holderMap = new HashMap<String,DeviceViewHolder>();
	
	private View rootView;
	
	/**
	 * Set true in onCreate and cleared once checkAppUpdate has compared versions, so the
	 * comparison runs at most once per fragment creation.
	 */
	private boolean needCheckUpdate = false;
	
    // 设备列表布局
    private LinearLayout deviceListLayout;
    private View addLayout;
    private View visualLayout;
    private View addDeviceLayout;
    private View addDeviceButton2;
    private View waitProgress;
    private SwipeRefreshLayout refreshLayout;
    //家居按钮
    private View smartSceneImage;
    //场景按钮
    private View sceneButton;
    private ImageView officialMsgImage;
    private ImageView addDeviceButton;
    private View virtualUseButton;
    // 添加按钮
    private View addButton;
    private View topView;
    //标题
    private TextView titleText;
    /**
     * True between onAttach and onDetach. handleMessage2 drops every message while it is false, so
     * view fields are not touched when the fragment has no host.
     */
    private boolean attached=false;
	
    //网络异常提示信息
    private View netErrorText;
    //无法连接云服务器提示
    private View notConnectServerText;
    //tip标题
    private TextView tipTitleText;
    
    //未登陆提示
    private RelativeLayout noLoginTipLayout;
    private TextView noLoginText;
    private ImageView noLoginCloseImage;
    
    private Activity activity;
    
    private CloudDialog dialog;
    private CloudDialog operationDialog;
    
    /** 系统默认标题 **/
    private String title;
    /** 图片播放下标页 **/
    private int imageIndex = 1;
    
	/**
	 * Running sweep animations keyed by each card's loading layout. A key present here makes
	 * startSweepAnimation return at once, and refreshDeviceList removes the key once the device's
	 * type is normal.
	 */
	private Map<RelativeLayout, AnimatorSet> animatorMap = new HashMap<RelativeLayout, AnimatorSet>();
	
	private CloudDialog processDialog;
	/**
	 * Guards the user-list replies. Codes 2056 and 2057 close the process dialog and act only
	 * while this is true, so a reply arriving after another action is ignored.
	 */
	private boolean awaitingDeviceQuery=false;
	
	/**
	 * Set by codes 1010 and 1011 just before showConnectServerTip(true), which returns without
	 * showing anything unless this is true.
	 */
	private boolean loginPending=false;
	/**
	 * Cleared only in onResume, so once a preview tap opens a device screen, further taps are
	 * ignored until the fragment resumes.
	 */
	private boolean clickLocked = false; //点击锁,限制用户重复点击情况，加载过程中锁住
	
  	private Handler handler = new Handler();
	/**
	 * Posted five seconds after loadInitialState and removed in onDestroy; it does nothing while
	 * the network is unavailable.
	 */
	private Runnable networkCheckTask = new Runnable() {
		public void run() {
			// 网络可用时检查应用版本，尚无版本信息则先请求
			if (NetworkUtil.isNetworkAvailable(activity)) {
				if (Global.appVersion != null) {
					checkAppUpdate();
				} 
				else {
					RequestSender.requestLatestVersion("317");
				}
			}
		}
	};
	/**
	 * 消息处理
	 */
	private BaseHandler baseHandler = new BaseHandler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			handleMessage2(msg);
			return true;
		}
	});
	
	/**
	 * Dispatches on msg.what. Most branches end with refreshDeviceList: true when the cached
	 * holders must be thrown away and every card rebuilt, false when existing cards only need
	 * updating.
	 */
	private void handleMessage2(Message msg) {
		String tip;
		if (!attached) {
			return;
		}
		switch(msg.what) {
		case 1001:
			if(NetworkUtil.isNetworkAvailable(Global.context)) {
				showNetworkError(false);
			} else {
				showNetworkError(true);
			}
			// Views are removed and holderMap cleared before the rebuild, so
			// refreshDeviceList(true) starts from an empty list; the swipe gesture stays disabled
			// afterward.
			deviceListLayout.removeAllViews();
			holderMap.clear();
			tipTitleText.setVisibility(View.GONE);
			refreshDeviceList(true);
			refreshLayout.setEnabled(false);
			break;
		case 1007:
			showNetworkError(false);
			showConnectServerTip(false);
			tipTitleText.setVisibility(View.GONE);
			titleText.setVisibility(View.VISIBLE);
			refreshLayout.setEnabled(true);
			showNoLoginTip(false);
			// Banners are reset and the title restored before a fresh device list is requested;
			// the reply arrives later as another message.
			RequestSender.requestDeviceSync();
			break;
		case 1010:
		case 1011:
			loginPending=true;
			showConnectServerTip(true);
			break;
		case 1021:
			deviceListLayout.removeAllViews();
			holderMap.clear();
			refreshDeviceList(true);
			if(NetworkUtil.isNetworkAvailable(Global.context)) {
				showNetworkError(false);
			} else {
				showNetworkError(true);
			}
			// After the cards are wiped and the network banner updated, the login screen is
			// opened.
			Intent inte = new Intent(activity,LoginActivity.class);
			startActivity(inte);
			break;
		case 1033:
			// The upgrade dialog opens here only for a version marked force == 1.
			if(Global.appVersion.getForce() == 1) {
				UpgradeDialogHelper.showUpgradeDialog(Global.context);
			}
			break;
		case 2003:
			showNoLoginTip(false);
			if(refreshLayout == null) {
				return;
			}
			// Stops the spinner and clears RequestSender.refreshing, which onResume reads to
			// decide whether to show the waiting spinner.
			refreshLayout.setRefreshing(false);
			waitProgress.setVisibility(View.GONE);
			RequestSender.refreshing = false;
			break;
			//刷新设备状态
		case 2005:
		case 2006:
			refreshDeviceStatus((String)msg.obj);
			break;
		case 2007:
		case 9035:
			refreshDeviceList(false);
			break;
		case 2008:
		case 2040:
			// The toast appears only when the user pulled to refresh, because isRefreshing is read
			// before the spinner is stopped below.
			if(refreshLayout.isRefreshing()) {// 用户进行下拉刷新的要提示
				tip = (String) msg.obj;
				if(tip != null) {
					Util.showToast(tip);
				}
			}
			if(refreshLayout != null) {
				refreshLayout.setRefreshing(false);
				refreshDeviceList(false);
			}
			break;
		case 2011:
			dismissProcessDialog();
			refreshDeviceList(false);
			Util.showToast(activity, R.string.tip_device_edit_success);
			break;
		case 2012:
			dismissProcessDialog();
			tip = (String)msg.obj;
			if(tip != null) {
				Util.showToast(tip);
			}
			break;
		case 2030:
			stopModelAnimations((String)msg.obj);
			break;
			//刷新加载进度
		case 2031:
			updateDeviceProgress((String)msg.obj);
			break;
		case 2043:
			refreshDeviceList(true);
			break;
		case 2056:
			// Reply to requestDeviceUsers from the delete menu item. If
			// DeviceUtil.isCurrentUserHost is false, or the array holds a single entry, the plain
			// delete dialog opens. Otherwise an array of, say, three users leads to the
			// host-transfer dialog.
			if(msg.obj!=null && selectedDevice!=null &&  awaitingDeviceQuery){
				dismissProcessDialog();
				awaitingDeviceQuery=false;
				JSONArray array=(JSONArray)msg.obj;
				if(!DeviceUtil.isCurrentUserHost(array) || array.length()==1){
					showDeleteDialog(selectedDevice);
				}else if(array.length()>1){
					showTransferHostDialog(selectedDevice,array);
				}
			}
			break;
		case 2057:
			if(msg.obj!=null && awaitingDeviceQuery){
				awaitingDeviceQuery=false;
				dismissProcessDialog();
				tip = (String)msg.obj;
				Util.showToast(tip);
			}
			break;
		case 3003:
			dismissProcessDialog();
			Util.showToast(activity, R.string.tip_unbind_device_success);
			// A successful unbind rebuilds the whole list, so the removed device's card
			// disappears.
			refreshDeviceList(true);
			break;
		case 3004:
		case 3029:
			dismissProcessDialog();
			tip = (String)msg.obj;
			Util.showToast(tip);
			break;
		case 3014:
			break;
		case 3028:
			dismissProcessDialog();
			RequestSender.requestDeviceSync();
			break;
		case 9000:
			checkAppUpdate();
			break;
		case 9001:
			if(refreshLayout != null) {
				refreshLayout.setRefreshing(false);
			}
			refreshDeviceList(false);
			break;
		case 9004:
			tipTitleText.setVisibility(View.VISIBLE);
			titleText.setVisibility(View.GONE);
			tipTitleText.setText(Util.getString(R.string.tip_title_logining));
			break;
		case 9009:
			refreshDeviceList(false);
			handleUpgradeMessage((OtaStatusMessage)msg.obj);
			break;
		case 9010:
		case 10002:
			refreshLayout.setRefreshing(false);
			showNetworkError(true);
			tipTitleText.setVisibility(View.GONE);
			refreshDeviceList(false);
			break;
		case 9011:
			showNetworkError(false);
			refreshDeviceList(false);
			break;
		case 9012:
			tipTitleText.setVisibility(View.GONE);
			titleText.setVisibility(View.VISIBLE);
			break;
		case 9017:
			if (msg.obj instanceof String) {
				String msgId = (String)msg.obj;
				Msg msg_ = DataUtil.getMsgWithId(msgId);
				// Only official messages whose id is "unbind" or "reset" trigger a resync. If the
				// selected device is the one named, its open menu and dialog are closed.
				// selectedDeviceId is cleared whenever it was set, whether or not it matched.
				if(msg_!=null && ("unbind".equals(msg_.getOfficialId()) || "reset".equals(msg_.getOfficialId()))) {
					Log.i(TAG, "device has been deleted by host, request device list again");
					RequestSender.requestDeviceSync();
					if(selectedDeviceId != null) {
						if(selectedDeviceId.equals(msg_.getDeviceId())) {
							if(operationDialog != null && operationDialog.isShowing()) {
								operationDialog.dismiss();
							}
							if(dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
						}
						selectedDeviceId = null;
					}
				}
			}
			// Runs for every 9017 message, whatever its content, so the unread badge follows the
			// message store.
			updateOfficialMsgIcon();
			break;
			/**回复成功，设备恢复出厂设置**/
		case 9027:
			Log.i(TAG, "设备恢复出厂设置成功，发送设备列表查询命令");
			RequestSender.requestDeviceSync();
			break;
		default:
			break;
		}
	}

	/**
	 * 启动刷新动画
	 * @param loadingLayout
	 * @param deviceImage
	 */
	private void startSweepAnimation(RelativeLayout loadingLayout,ImageView deviceImage){
		//已经启动了动画，直接退出
		if (animatorMap.containsKey(loadingLayout)){
			// Each layout gets at most one animation set; this early return keeps repeated
			// progress updates from stacking animations on the same card.
			return;
		}
		// 延时初始化动画参数，确保loadingLayout获取到了准确的宽度
		final RelativeLayout layout = loadingLayout;
		final ImageView image = deviceImage;

		// Widths are read inside a global-layout callback because views report zero width before
		// layout. The done flag and the listener removal make the setup run once.
		loadingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			boolean done = false;
			@Override
			public void onGlobalLayout() {
				if (done)
					return;

				// 去除监听器
				done = true;
				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// 启动扫描图片从右向左移动的动画
				ObjectAnimator animator1 = ObjectAnimator.ofFloat(image,"x", layout.getWidth(), ((layout.getWidth() / 2) - (image.getWidth() / 2)));
				animator1.setDuration(250);
				ObjectAnimator animator2 = ObjectAnimator.ofFloat(image,"x", ((layout.getWidth() / 2) - (image.getWidth() / 2)), ((-1) * image.getWidth()));
				animator2.setDuration(250);
				animator2.setStartDelay(500);
				final AnimatorSet sweepSet = new AnimatorSet();
					sweepSet.setInterpolator(new LinearInterpolator());
					sweepSet.playSequentially(animator1, animator2);
					// The listener loops the set: each natural end swaps the image and starts the
					// set again. A cancel sets the flag, so the end event that follows does not
					// restart it.
					sweepSet.addListener(new AnimatorListenerAdapter() {
						boolean canceled = false;
						@Override
						public void onAnimationStart(Animator animation) {
								canceled = false;
						}
						@Override
						public void onAnimationCancel(Animator animation) {
								canceled = true;
						}
						@Override
						public void onAnimationEnd(Animator animation) {
								if (canceled) {
									return;
								}
								// imageIndex starts at 1 and steps through 2 to 7, then 8 wraps
								// back to 1, so drawables device1 to device7 cycle. A missing
								// resource id of 0 leaves the current image in place.
								imageIndex++;
								if (imageIndex == 8) {
									imageIndex = 1;
								}
								// 更新动画图片ID
								int resId = activity.getResources().getIdentifier("device" + imageIndex, "drawable",
										activity.getPackageName());
								if (resId != 0) {
									image.setImageResource(resId);
								}
								// 继续启动动画
								sweepSet.start();
						}
					});
				// Storing the set in animatorMap is what makes later calls for this layout return
				// early, and it lets onDestroy and stopModelAnimations find the set and cancel it.
				sweepSet.start();
					// 将启动的动画放入map
					animatorMap.put(layout, sweepSet);
			}
		});
	}
	
	/**
	 * position is the device's index at the time its card was first built, captured by the
	 * long-press listener; the move-to-top item uses it.
	 */
	private void showDeviceMenu(final Device device,final int position){
		String[] ss = getResources().getStringArray(R.array.home_device_oper_menu);
		operationDialog = DialogUtil.createDialog(activity, 3);
		// With AppState.autoLogin set, the title shows the device id after the name, as in "Name -
		// id".
		String manualSingnUserId = AppState.autoLogin ? " - " + device.getId() :"";
		selectedDeviceId = device.getId();
		operationDialog.setTitle(device.getName() + manualSingnUserId);
		operationDialog.show();
		String modelId = ProductCatalog.getInstance().getModelInfo(device.getModelId());
		// For models whose info string starts with "200", the last menu entry is dropped. A
		// five-entry menu becomes four, so position 4 cannot be picked.
		if(!TextUtils.isEmpty(modelId) && modelId.startsWith("200")) {
			String[] ss2 = new String[ss.length - 1];
			System.arraycopy(ss, 0, ss2, 0, ss.length - 1);
			operationDialog.setListviewAdapter(ss2);
		} else {
			operationDialog.setListviewAdapter(ss);
		}
		operationDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position_, long id) {
				switch (position_) {
				case 0://分享设备 
					openShareDevice(device.getId());
					break;
				case 1:
					int toastMsg;
					// A device already at index 0 only gets the already-on-top toast; no sort
					// request is sent.
					if(position == 0){
						toastMsg = R.string.tip_already_in_top;
						Util.showToast(toastMsg);
						break;
					}
					ArrayList<Device> devices = DeviceManager.getInstance().getDevices();
					Log.i(TAG, "置顶设备的原位置：" + position);
					// The process dialog opens only when DeviceUtil.moveDevice returns parameters;
					// the sort reply then comes back through handleMessage2.
					JSONObject param = DeviceUtil.moveDevice(position, position, devices); 
					if(param != null){
						showProcessDialog(activity.getString(R.string.operating));
						RequestSender.requestDeviceSort(param);
					}
					break;
				case 2:
					showEditNameDialog(device);
					break;
				case 3:
					if (!NetworkUtil.isNetworkAvailable(activity)) {
						Util.showToast(R.string.tip_network_unavailable);
					}else{
						// Sub-devices skip the user-list query and go straight to the delete
						// dialog. Other devices query their users first, with awaitingDeviceQuery
						// set, and wait for code 2056 or 2057.
						if(device.isSubDevice()){
							showDeleteDialog(device);
						}else{
							showProcessDialog(activity.getString(R.string.operating));
							selectedDevice=device;
							awaitingDeviceQuery=true;
							RequestSender.requestDeviceUsers(device.getId());
						}
					}

					break;
				case 4:
					openRebindGuide(device);
					break;
				default: 
					break;
				}
				// Every branch breaks out of the switch, including the early break for the top
				// item, so the menu closes after any pick.
				operationDialog.dismiss();
			}
		});
	}
	
	/**
	 * Confirming checks the network again at tap time, since it may have dropped while the dialog
	 * was open. It then unbinds and keeps the process dialog up until a reply message dismisses
	 * it.
	 */
	private void showDeleteDialog(final Device device){
		dialog = DialogUtil.createDialog(activity,1);
		dialog.setTitle(R.string.menu_del);
		dialog.setContent(getString(R.string.tip_del, device.getName()));
		dialog.show();
		
		dialog.setPositiveButton(null, new CloudDialog.DialogCallback() {
			
			@Override
			public void perform() {
				if(!NetworkUtil.isNetworkAvailable(Global.context)){
					Util.showToast(R.string.tip_network_unavailable);
					return;
				}
				showProcessDialog(activity.getString(R.string.operating));
				RequestSender.unbindDevice(device);
			}
		});
	}
	
	private void showTransferHostDialog(final Device device, final JSONArray hosts){
		dialog = DialogUtil.createDialog(activity,1);
		dialog.setTitle(R.string.menu_del);
		dialog.setContent(getString(R.string.host_delete_warn));
		dialog.show();

		dialog.setPositiveButton(R.string.go_tranfer, new CloudDialog.DialogCallback() {
			
			@Override
			public void perform() {
				
				// The arrays are sized one less than the user count, leaving a slot out for the
				// host, and entries with host == 0 fill them in order. For example, users [host,
				// B, C] give nicknames [B, C]. A blank nickname is shown as "unknown".
				int size=hosts.length();
				
				final String[] nicknames=new String[size-1];
				final String[] uids=new String[size-1];
				int index=0;
				for(int i=0;i<size;i++){
					try {
						JSONObject jobj=hosts.getJSONObject(i);
						if(jobj.getInt("host")==0){
							nicknames[index]=TextUtils.isEmpty(jobj.optString("nickname"))?"unknown":jobj.optString("nickname");
							uids[index]=jobj.getString("uid");
							index++;
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				
				final CloudDialog dialog=DialogUtil.createDialog(activity, 3);
				dialog.setTitle(R.string.title_transfer_host_to);
				dialog.setListviewAdapter(nicknames);
				dialog.show();
				
				dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {        

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						dialog.dismiss();
						// This inner dialog shadows the outer one. The tapped index picks both the
						// nickname shown in the warning and the uid sent as the new host in the
						// HOST_UNBIND request.
						final CloudDialog dialog=DialogUtil.createDialog(activity, 1);
						dialog.setContent(getString(R.string.tip_tranfer_warn,nicknames[position]));
						dialog.hideTitle();
						dialog.show();
						dialog.setPositiveButton(null, new CloudDialog.DialogCallback() {
							
							@Override
							public void perform() {
								if (!NetworkUtil.isNetworkAvailable(Global.context)) {
									Util.showToast(R.string.tip_network_unavailable);
								}else{
									showProcessDialog(activity.getString(R.string.operating));
									RequestSender.unbindDeviceWithType(device.getId(), UnbindRequest.UnbindType.HOST_UNBIND, uids[position]);
								}
							}
						});						
					}
				});
			}
		});
	}
	
	/**
	 * Records the sender in upgradingIds. On a final status it toasts and cancels any notification
	 * whose id AppState extras store under the device id. It then updates the card's ring and
	 * overlay.
	 */
	private void handleUpgradeMessage(OtaStatusMessage otaMessage){
		if (otaMessage == null){
			Log.e(TAG, "设备升级进度为空");
			return;
		}
		
		Device device = DeviceManager.getInstance().findDevice(otaMessage.getFrom());
		if (device == null){
			Log.e(TAG, "用户没有该设备，无法固件升级：" + "id=" + otaMessage.getFrom());
			return;
		}
		
		if(!upgradingIds.contains(otaMessage.getFrom())){
			upgradingIds.add(otaMessage.getFrom());
		}
		
		int status = otaMessage.getStatus();
		// Statuses 4 and 8 show the failure toast. The id stored in AppState extras is parsed as
		// an int to cancel the matching notification.
		if(status==4 || status==8){
			Util.showToast(getString(R.string.module_upgrade_fail, device.getName()));
			String nitifyId = (String)AppState.getInstance().getExtras().get(otaMessage.getFrom());
        	NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        	if (!TextUtils.isEmpty(nitifyId)) {
				notificationManager.cancel(Integer.valueOf(nitifyId));
			}
        	if(upgradingIds.contains(otaMessage.getFrom())){
    			upgradingIds.remove(otaMessage.getFrom());
    		}
		}else if(status == 7){//升级成功
        	Util.showToast(getString(R.string.module_upgrade_success, device.getName()));
        	String nitifyId = (String)AppState.getInstance().getExtras().get(otaMessage.getFrom());
        	NotificationManager nitificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        	if (!TextUtils.isEmpty(nitifyId)) {
				nitificationManager.cancel(Integer.valueOf(nitifyId));
			}
        	// On success, the entry keyed by device.getId() is also cancelled. The finally block
        	// removes it from the extras even when parsing fails, and the firmware version is then
        	// queried again.
        	String progressNotifyId = (String)AppState.getInstance().getExtras().get(device.getId());
    		if (progressNotifyId != null) {
    			try {
	        		int notifyId = Integer.parseInt(progressNotifyId);
	            	NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(notifyId);
    			}
    			catch(NumberFormatException e) {
    				Log.e(TAG, "notifyId NumberFormatException");
    			} finally {
    				AppState.getInstance().getExtras().remove(device.getId());
    			}
			}
        	RequestSender.requestDeviceVersion(device.getId());
        	if(upgradingIds.contains(otaMessage.getFrom())){
    			upgradingIds.remove(otaMessage.getFrom());
    		}
        }
		
		DeviceViewHolder viewHolder = holderMap.get(otaMessage.getFrom());
		if (viewHolder != null) {
			int progress = 0;
			// Status 2 fills the first half of the ring and any other status fills the second
			// half. With percent 60, status 2 gives 30 and any other status gives 80.
			if(status==2){
				progress = otaMessage.getPercent()/2;
			}else{
				progress = otaMessage.getPercent()/2+50;
			}
			viewHolder.upgradeProgressBar.setVisibility(View.VISIBLE);
			viewHolder.upgradeProgressBar.setProgress(progress);
			// The overlay stays visible while the upgrade is in progress. Statuses 7, 4 and 8 hide
			// it and drop the id from upgradingIds.
			if(status!=7&&status!=4&&status!=8){
				viewHolder.upgradeLayout.setVisibility(View.VISIBLE);
			}else{
				viewHolder.upgradeLayout.setVisibility(View.GONE);
				if(upgradingIds.contains(otaMessage.getFrom())){
        			upgradingIds.remove(otaMessage.getFrom());
        		}
			}
		}
	}

	/**
	 * 当前正在升级的设备
	 */
	private List<String> upgradingIds = new ArrayList<String>();
	
	/**
	 * With fullfill true, every holder is thrown away first and all cards are inflated again. With
	 * false, existing holders are reused and only their content changes. New cards are appended in
	 * list order, so a device added later sits at the bottom until a full rebuild.
	 */
	private void refreshDeviceList(boolean fullfill) {
		if (activity==null) {
			Log.e(TAG, "MainActivity exception!!!");
			return;
		}
		if(fullfill){
			clearDeviceViews();
		}
		List<Device> devices = DeviceManager.getInstance().getDevices();
		
		// deviceIds mirrors the current group's id set; null means no filter.
		if(group!=null){
			deviceIds = group.getDids();
		}else{
			if(deviceIds!=null){
				deviceIds=null;
			}
			
		}
		
		// Everything after this needs initViews to have run. Before that, the method only reads
		// the device list and the group.
		if(visualLayout!=null && addButton!=null){
			
			waitProgress.setVisibility(View.GONE);
			
			// An empty device list with no group switches to the empty state, showing the add and
			// virtual-use prompts, and returns before any card work.
			if (devices.size() > 0 || group!=null) {//查询到设备 
				visualLayout.setVisibility(View.GONE);
				addDeviceLayout.setVisibility(View.GONE);
				addLayout.setVisibility(View.GONE);
				addButton.setVisibility(View.VISIBLE);
				refreshLayout.setVisibility(View.VISIBLE);
			} else {
				addLayout.setVisibility(View.VISIBLE);

				visualLayout.setVisibility(View.VISIBLE);
				addDeviceLayout.setVisibility(View.VISIBLE);
				addButton.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.GONE);
				return;
			}

			int marginTop = Util.dp2px(activity, 7);
			// Iteration holds the list's monitor; updateDeviceProgress and stopModelAnimations
			// lock the same list object.
			synchronized (devices) {
				for(int index=0;index<devices.size();index++) {
					final Device device = devices.get(index);
					if(device==null|| device.getId()==null){
						continue;
					}
					// A group without an id set hides every device.
					if(group !=null && deviceIds == null){
						continue;
					}
					if (deviceIds == null || deviceIds.contains(device.getId())) {
						DeviceViewHolder holder = holderMap.get(device.getId());
						if(holder == null) {
							holder = new DeviceViewHolder();
							// A new holder inflates device_list_item once and looks up its child
							// views. The listeners below capture this device and its index for as
							// long as the holder lives.
							holder.itemLayout = (FrameLayout)View.inflate(activity, R.layout.device_list_item, null);
							holder.previewLayout = (RelativeLayout)holder.itemLayout.findViewById(R.id.preview_layout);
							holder.loadingLayout = (RelativeLayout)holder.itemLayout.findViewById(R.id.device_loading);
							holder.loadLayout = (RelativeLayout)holder.itemLayout.findViewById(R.id.device_load_layout);
							holder.upgradeLayout = holder.itemLayout.findViewById(R.id.device_upgrade_layout);
							holder.upgradeProgressBar = (RoundProgressBar)holder.itemLayout.findViewById(R.id.device_upgrade_percent);
							holder.titleText = (TextView)holder.itemLayout.findViewById(R.id.title_txt);
							holder.deviceImage = (ImageView)holder.itemLayout.findViewById(R.id.device);
							holder.roundProgressBar = (RoundProgressBar)holder.itemLayout.findViewById(R.id.roundProgressBar);
							holder.failLayout = holder.itemLayout.findViewById(R.id.fail_layout);
							holder.statusText = (TextView)holder.itemLayout.findViewById(R.id.device_status);
							holder.previewLayout.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									
									// Tapping a device whose type is not ready shows a toast.
									// Unless loading is already under way, it also marks the model
									// as loading, requests its config and redraws. A ready device
									// opens the HTML5 or native screen, chosen by its device view.
									if (!DeviceTypeManager.getInstance().isNormal(device)) {
										Util.showLongToast(activity,R.string.tip_device_loading);
										if(!DeviceTypeManager.getInstance().isLoading(device)){//加载已出错不会重复加载
											DeviceTypeManager.getInstance().markLoading(device.getModelId());
											RequestSender.requestDeviceConfig(DeviceTypeManager.getInstance().findByModelId(device.getModelId()));
											refreshDeviceList(false);
										}
										return;
									}
									if (clickLocked) {
										return;
									}
									clickLocked = true;
									DeviceView deviceView = DeviceViewManager.getDeviceView(device.getId());
									if (deviceView != null) {
										Intent intent;
										if (deviceView.isHTML5()) {
											intent = new Intent(activity, ShowDevice.class);
										} else {
											intent = new Intent(activity, DeviceActivity.class);
										}
										intent.putExtra("deviceId", device.getId());
										Log.i(TAG, "Current device " + device.getId());
										startActivity(intent);
									}
								}
							});
							final int position = index;
							holder.previewLayout.setOnLongClickListener(new View.OnLongClickListener() {
								
								@Override
								public boolean onLongClick(View v) {
									showDeviceMenu(device, position);
									// Returning false leaves the long press unconsumed.
									return false;
								}
							});
							deviceListLayout.addView(holder.itemLayout);
							holderMap.put(device.getId(), holder);
						}

						// The layout params come from deviceListLayout after addView, so they are
						// LinearLayout params; the margin and height are changed on that object
						// directly.
						LinearLayout.LayoutParams layoutParameters = (LinearLayout.LayoutParams) holder.itemLayout.getLayoutParams();
						holder.previewLayout.removeAllViews();
						layoutParameters.topMargin = marginTop;
						holder.titleText.setCompoundDrawables(getDeviceIcon(device), null, null, null);
						holder.titleText.setText(device.getName());
						DeviceView deviceView = null;
						deviceView = DeviceViewManager.getDeviceView(device.getId());
						// Each card has three states. A normal type shows the preview. A loading
						// type shows the sweep animation with its progress ring. Anything else
						// shows the fail layout, whose tap requests the config again.
						if(DeviceTypeManager.getInstance().isNormal(device)){
							holder.loadLayout.setVisibility(View.GONE);
							holder.previewLayout.setEnabled(true);
							// Removing the entry lets a later loading phase start a fresh sweep
							// animation for this layout.
							if(animatorMap.containsKey(holder.loadingLayout)){
								animatorMap.remove(holder.loadingLayout);
							}
							// 检测是否能够获取到预览视图
							if (deviceView == null || !deviceView.hasPreview()) {// 为空或无预览时,重新加载预览视图
								Log.i(TAG, "加载预览视图." + device.getId());
								deviceView = DeviceViewManager.loadPreviewView(device);
							}
							holder.failLayout.setVisibility(View.GONE);
							holder.loadLayout.setVisibility(View.GONE);
								if (deviceView!=null && deviceView.hasPreview()) {
									deviceView.initPreview();
									
									holder.previewLayout.addView(deviceView.getPreview());

									// The first time a preview is shown, the cached status is
									// replayed through QueryDeviceMessage. A device flagged for
									// re-query also gets a new status request, and the flag is
									// cleared.
									if (!deviceView.hasShowPreview()) {
										deviceView.showPreview();
										try {
											if(device.getStatus()!=null){
												new QueryDeviceMessage(device.getId()).handle(device.getStatus());
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
										if(device.isNeedReQuery()){
											Log.i(TAG, "由于关闭前定时器可能变化，需要重新查询");
											device.setNeedReQuery(false);
											MessageDispatcher.getInstance().sendDeviceStatus(device.getId());
										}
								}
									int height = deviceView.getPreviewHeight();

									// The card height is set only when the preview reports a valid
									// height; otherwise the inflated height stays.
									if (height!=TYPE.INVALID) {
										layoutParameters.height = height;
									}
								} else {
									holder.previewLayout.setBackgroundResource(R.drawable.device_item_bg);
								}
								// The offline label shows only when neither the cloud nor the LAN
								// connection is up; a fault on a connected device hides it as
								// well.
								boolean showFault = device.hasFault() && (device.isOnline() || device.isLanOnline());
								if (showFault) {// 故障状态只有在连接状态下才显示
									holder.statusText.setVisibility(View.GONE);
								} else if (!device.isOnline() && !device.isLanOnline()) {
									holder.statusText.setVisibility(View.VISIBLE);
								} else {
									holder.statusText.setVisibility(View.GONE);
								}
						}else if(DeviceTypeManager.getInstance().isLoading(device)){
							holder.loadLayout.setVisibility(View.VISIBLE);
							holder.previewLayout.setEnabled(false);
							startSweepAnimation(holder.loadingLayout,holder.deviceImage);
							holder.failLayout.setVisibility(View.GONE);
						}else{
							holder.loadLayout.setVisibility(View.GONE);
							holder.failLayout.setVisibility(View.VISIBLE);
							// The fail-state listeners are set again on every refresh, replacing
							// the earlier ones.
							holder.failLayout.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									DeviceType type = DeviceTypeManager.getInstance().findByModelId(device.getModelId());
									if (type != null) {
										RequestSender.requestDeviceConfig(type);
									}
								}
							});
							final int position = index;
							holder.failLayout.setOnLongClickListener(new View.OnLongClickListener() {
								
								@Override
								public boolean onLongClick(View v) {
									showDeviceMenu(device, position);
									return false;
								}
							});
						}
					}
				}
				// Re-applies the upgrade overlay for ids still in upgradingIds, since rebuilt
				// cards start without it.
				refreshUpgradeProgress();
			}
		}
	}
	
	/**
	 * For each in-progress id with a card, shows the overlay with its ring hidden;
	 * handleUpgradeMessage later shows the ring with a percent. The loop returns at the first id
	 * that DeviceManager cannot find.
	 */
	private void refreshUpgradeProgress(){
		for (String upgradingId : upgradingIds) {
			Device device = DeviceManager.getInstance().findDevice(upgradingId);
			if (device == null ) {
				return;
			}
			DeviceViewHolder deviceViewHolder = holderMap.get(upgradingId);
			if (deviceViewHolder != null) {
				deviceViewHolder.upgradeProgressBar.setVisibility(View.INVISIBLE);
				deviceViewHolder.upgradeLayout.setVisibility(View.VISIBLE);
			}
			
		}
	}
	
	/**
	 * Rename dialog with a single-line field of at most 40 characters. If
	 * DeviceUtil.isOnlineDevice accepts the new name and it differs from the current one,
	 * same_name_tip is shown and the positive button is marked not to dismiss. Otherwise the
	 * update request is sent.
	 */
	private void showEditNameDialog(final Device device){
		dialog = DialogUtil.createDialog(activity, 6);
		
		dialog.setTitle(getString(R.string.menu_edit));
		dialog.setContent(device.getName());

		((CloudDialog.NormalDialog)dialog).setEditMaxLength(40);
		((CloudDialog.NormalDialog)dialog).getEdit().setSingleLine(true);
		Util.checkEditText(((CloudDialog.NormalDialog)dialog).getEdit(), 0);
		dialog.show();

		dialog.setPositiveButton(null, new CloudDialog.DialogCallback() {

			@Override
			public void perform() {
				String content = ((CloudDialog.NormalDialog)dialog).getEdit().getText().toString();
				if(DeviceUtil.isOnlineDevice(content) && !content.equals(device.getName())) {
					Util.showToast(R.string.same_name_tip);
					dialog.setClickPositiveButtonDismiss(false);
				} else {
					showProcessDialog(activity.getString(R.string.operating));
					RequestSender.updateDeviceParams(device.getId(), content);
					dialog.setClickPositiveButtonDismiss(true);
				}
			}
		});
	}
	
	
	/**
	 * 刷新设备显示状态，这里只查询状态
	 * @param deviceId 
	 */
	private void refreshDeviceStatus(String deviceId){
		// Lighter than refreshDeviceList: only the offline label, the upgrade overlay and the
		// title icon of an existing card change. Devices without a card are ignored.
		DeviceViewHolder holder = holderMap.get(deviceId);
		if (holder != null) {
			Device device = DeviceManager.getInstance().findDevice(deviceId);
			if (device == null) return;
			boolean showFault = device.hasFault() && (device.isOnline() || device.isLanOnline());
			if (showFault) {// 故障状态只有在连接状态下才显示
				holder.statusText.setVisibility(View.GONE);
			} else if (!device.isOnline() && !device.isLanOnline()) {
				// Going offline also hides the upgrade overlay.
				holder.upgradeLayout.setVisibility(View.GONE);
				holder.statusText.setVisibility(View.VISIBLE);
			} else {
				holder.statusText.setVisibility(View.GONE);
			}
			holder.titleText.setCompoundDrawables(getDeviceIcon(device), null, null, null);
		}
	}
	
	private void openShareDevice(String deviceId){
		Intent intent = new Intent(activity, ShareDeviceActivity.class);
		intent.putExtra("deviceId", deviceId);
		startActivity(intent);
	}
	
    /**
     * Offline, it shows the network error. Online, it shows the no-login tip when no password is
     * stored, or the logging-in title on a login conflict. It always schedules the version check
     * and requests a device sync only if the server session is logged in.
     */
    protected void loadInitialState() {
    	if (!NetworkUtil.isNetworkAvailable(Global.context)) {
    		showNetworkError(true);
    	} else {
			if (!TextUtils.isEmpty(UserSession.loginUser.getPassword())) {
				showNoLoginTip(false);
				if (CloudWindowApp.cloudServiceClient.isLoginConflict()) {
					tipTitleText.setVisibility(View.VISIBLE);
					titleText.setVisibility(View.GONE);
					tipTitleText.setText(Util.getString(R.string.tip_title_logining));
				}
			} else {
				showNoLoginTip(true);
			}
		}
		handler.postDelayed(networkCheckTask, 5000L);
		if (CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
			RequestSender.requestDeviceSync();
		}
    }
    
    /**
     * Example: a latest version code of 12 against an installed 10 marks a new version found and
     * shows the upgrade dialog, while 10 against 10 marks none. Both paths clear needCheckUpdate;
     * without version data nothing changes.
     */
    private void checkAppUpdate() {
		if (Global.appVersion != null) {
			if (!needCheckUpdate) {
				return;
			}
			int versionCode = UpgradeDialogHelper.getVersionCode(activity);
			int newVersionCode = Global.appVersion.getVersionCode();
			Log.i(TAG, "APP最新版本码：" + newVersionCode + "\t当前版本码：" + versionCode);
			if (newVersionCode > versionCode) {
				Global.appVersion.setFindNewVersion(true);
				UpgradeDialogHelper.showUpgradeDialog(activity);
			} else {
				Global.appVersion.setFindNewVersion(false);
			}
			needCheckUpdate = false;
		}
	}
    
    /**
     * Each call creates a new process dialog and overwrites the field, so dismissProcessDialog
     * closes only the most recent one.
     */
    private void showProcessDialog(String title) {
		processDialog = DialogUtil.getpProcessDialog(activity);
		processDialog.setTitle(title);
		processDialog.show();
	}
    
    /**
     * Does nothing when no dialog is held. Nulling the field makes a second call from another
     * reply code a no-op.
     */
    private void dismissProcessDialog() {
		if (processDialog != null) {
			processDialog.dismiss();
			processDialog=null;
		}
	}
	
	/**
	 * When logged in and online, the spinner keeps running after the sync request and is stopped
	 * by a later handler message. In every other case it is stopped right away.
	 */
	@Override
	public void onRefresh() {
		if (UserSession.isLoggedIn()) {
			if(NetworkUtil.isNetworkAvailable(Global.context)) {
				RequestSender.requestDeviceSync();
				return;
			} else {
				Util.showToast(R.string.tip_network_unavailable);
			}
		}
		refreshLayout.setRefreshing(false);
	}
	
	/**
	 * Passing false with no stored password shows the no-login tip instead and returns before the
	 * background change, which showNoLoginTip has already made.
	 */
	private void showNetworkError(boolean flag) {
		Drawable drawable;
		if(flag) {
			refreshLayout.setEnabled(false);
			noLoginTipLayout.setVisibility(View.GONE);
			notConnectServerText.setVisibility(View.GONE);
			netErrorText.setVisibility(View.VISIBLE);
			drawable = activity.getResources().getDrawable(R.drawable.title_bg_shadow_for_error);
		} else {
			netErrorText.setVisibility(View.GONE);
			if (TextUtils.isEmpty(UserSession.loginUser.getPassword())) {
				notConnectServerText.setVisibility(View.GONE);
				showNoLoginTip(true);
				return;
			} else {
				refreshLayout.setEnabled(true);
				drawable = activity.getResources().getDrawable(R.drawable.title_bg_shadow);
			}
		}
		Util.setBackgroundCompatible(topView, drawable);
	}
	
	private void showNoLoginTip(boolean flag){
		Drawable drawable;
		if(flag){
			noLoginTipLayout.setVisibility(View.VISIBLE);
			drawable = activity.getResources().getDrawable(R.drawable.title_bg_shadow_for_error);
		}else {
			noLoginTipLayout.setVisibility(View.GONE);
			drawable = activity.getResources().getDrawable(R.drawable.title_bg_shadow);
		}
		Util.setBackgroundCompatible(topView, drawable);
	}
	
	/**
	 * With true, the server banner shows only when the network is up, loginPending is set and a
	 * password is stored; if any check fails, the views are left as they are. With false, the
	 * banner is hidden and the normal header shadow restored.
	 */
	@SuppressWarnings("deprecation")
	private void showConnectServerTip(boolean flag) {
		Drawable drawable;
		if(flag) {
			if(!NetworkUtil.isNetworkAvailable(Global.context) || !loginPending){
				return;
			}
			if (TextUtils.isEmpty(UserSession.loginUser.getPassword())) {
				return;
			}
			refreshLayout.setEnabled(false);
			noLoginTipLayout.setVisibility(View.GONE);
			notConnectServerText.setVisibility(View.VISIBLE);
			
			drawable = activity.getResources().getDrawable(R.drawable.title_bg_shadow_for_error);
		} else {
			notConnectServerText.setVisibility(View.GONE);
			drawable = activity.getResources().getDrawable(R.drawable.title_bg_shadow);
		}
		Util.setBackgroundCompatible(topView, drawable);
	}
	
	/**
	 * Uses the model bitmap, or the device logo if there is none, tinted white; for LAN-online
	 * devices it is merged onto lan_circle. With no bitmap, the default icon is used, merged with
	 * the circle when the device is LAN-online. Bounds are 20 dp square, or 32 dp for the circled
	 * LAN version.
	 */
	private Drawable getDeviceIcon(Device device) {
		Drawable drawable = null;
		Bitmap deviceBitmap = null;
		Bitmap modelBitmap = DeviceUtil.getBitmap(device.getModelId(),true);
		if(modelBitmap == null){
			modelBitmap = DeviceUtil.getDeviceLogo(device);
		}
		
		if(modelBitmap != null){
			deviceBitmap = Util.changeImgColor(modelBitmap, Color.WHITE);
			
			if (device.isLanOnline()) {
				Bitmap circleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lan_circle);
				deviceBitmap = Util.mergeImg(circleBitmap,deviceBitmap,null);
			}
			
			drawable = new BitmapDrawable(activity.getResources(),deviceBitmap);
		} else if (device.isLanOnline()) {
			Bitmap circleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lan_circle);
			Bitmap defoutBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_device_default);
			Bitmap resultBitmap = Util.mergeImg(circleBitmap, defoutBitmap, null);
			drawable = new BitmapDrawable(activity.getResources(),resultBitmap);
		} else {
			drawable = getResources().getDrawable(R.drawable.ic_device_default);
		}
		
		if (drawable != null) {
			int xy = Util.dp2px(activity, 20);
			if (device.isLanOnline()) {
				xy = Util.dp2px(activity, 32);
			}
			drawable.setBounds(0, 0, xy, xy);
		}
		return drawable;
	}
	
	/**
	 * On every card of the given model, starts the sweep (which returns at once if it is already
	 * running) and sets the ring to the model's download percent.
	 */
	private void updateDeviceProgress(String modelId){
		DeviceType deviceType = DeviceTypeManager.getInstance().findByModelId(modelId);
		ArrayList<Device> list = DeviceManager.getInstance().getDevices();
		synchronized (list) {
			for(Device device : list) {
				if (device.getModelId().equals(modelId)) {
					DeviceViewHolder viewHolder = holderMap.get(device.getId());
					if (viewHolder != null) {
						startSweepAnimation(viewHolder.loadingLayout,viewHolder.deviceImage);
						viewHolder.roundProgressBar.setProgress(deviceType.getPercent());
					}
				}
			}
		}
	}
	
	/**
	 * 停止下载动画。
	 * @param modelId 机型ID
	 */
	private void stopModelAnimations(String modelId) {
		ArrayList<Device> list = DeviceManager.getInstance().getDevices();
		synchronized (list) {
			for(Device device : list) {
				if (device.getModelId().equals(modelId)) {
					// For each device of the model, its cached device views are dropped and any
					// running sweep is cancelled; the cancel flag in startSweepAnimation's
					// listener ends the restart loop. The final refresh then shows the preview or
					// the fail state.
					DeviceViewManager.removeDeviceViews(device);
					DeviceViewHolder viewHolder = holderMap.get(device.getId());
					if (viewHolder!=null) {
						AnimatorSet animatorSet = animatorMap.get(viewHolder.loadingLayout);
						if (animatorSet != null && animatorSet.isRunning()) {
							animatorSet.cancel();
						}
					}
				}
			}
		}
		refreshDeviceList(false);
	}
	
	private void showAddGuide() {
        ServiceHelper.showAddGuide(activity);
	}
	
	/**
	 * 更新官方推送图标
	 */
	private void updateOfficialMsgIcon(){
		if(UserSession.isLoggedIn() && DataUtil.getUnReadMsgCount("typeOfficial") > 0){
			officialMsgImage.setImageResource(R.drawable.official_msg_unread);
		}else{
			officialMsgImage.setImageResource(R.drawable.official_msg_read);
		}
	}
	
	/**
	 * Cached views of one device card: preview container, loading overlay with sweep image and
	 * download ring, fail overlay, upgrade overlay with its own ring, name and offline label.
	 */
	class  DeviceViewHolder {
		public FrameLayout itemLayout;
		public RelativeLayout previewLayout;
		public RelativeLayout loadingLayout;
		public RelativeLayout loadLayout;
		public TextView titleText;
		public TextView statusText;
		public ImageView deviceImage;
		public View failLayout;
		public View upgradeLayout;
		public RoundProgressBar roundProgressBar;
		public RoundProgressBar upgradeProgressBar;
	}
	
	/**
	 * Empties each card's children before detaching the cards and clearing the map, so the next
	 * refreshDeviceList inflates new holders.
	 */
	private void clearDeviceViews() {
		for (String key : holderMap.keySet()) {
			DeviceViewHolder holder = holderMap.get(key);
			holder.previewLayout.removeAllViews();
			holder.itemLayout.removeAllViews();
		}
		if(deviceListLayout!=null){
			deviceListLayout.removeAllViews();
		}
		holderMap.clear();
	}
	
	/**
	 * Opens the add guide in rebind mode, passing the device id, model, name and oper_type 3.
	 */
	public void openRebindGuide(Device device) {
			Intent intent = new Intent(activity, AddGuideActivity.class);
			intent.putExtra("bindDevice", "rebind");
			intent.putExtra("deviceId", device.getId());
			intent.putExtra("device_model", device.getModelId());
			intent.putExtra("oper_type", 3);
			intent.putExtra("device_model_name", device.getName());
			startActivity(intent);
	}
	
	
	
	/**
	 * Changes the filter. With refresh true the list is rebuilt at once; otherwise the change
	 * shows at the next refresh.
	 */
	public void setGroup(Group group,boolean refresh){
		this.group=group;
		if(refresh)	refreshDeviceList(true);
	}
	 
	/**
	 * The drawer buttons and the no-login close button return early; the other cases fall through
	 * to one startActivity. The add and message buttons send logged-out users to login instead.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		//家居
		case R.id.smart_scene_img:
			((MainActivity)activity).openLeftDrawer();
			return;
		//场景
		case R.id.scene_button:
			((MainActivity)activity).openRightDrawer();
			return;
		case R.id.official_msg_img ://官方推送
			if (UserSession.isLoggedIn()) {
				intent = new Intent(activity, MsgListActivity.class);
				intent.putExtra("msgType", "typeOfficial");
			} else {
				intent = new Intent(activity, LoginActivity.class);
			}
			break;
		case R.id.btn_add:
		case R.id.add_device_btn:
		case R.id.add_device_btn2:
			if (UserSession.isLoggedIn()) {
				showAddGuide();
				intent = new Intent(activity, CategoryListActivity.class);
			} else {
				intent = new Intent(activity, LoginActivity.class);
			}
			break;
		case R.id.nologin_txt:
			intent = new Intent(activity,LoginActivity.class);
			break;
		case R.id.nologin_close_imgvw:
			showNoLoginTip(false);
			return;
		case R.id.visual_layout:
		case R.id.btn_virtual_use_now:
			intent = new Intent(activity, VirtualActivity.class);
			break;
			default:
				return;
		}
		startActivity(intent);
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.attached=true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.activity=getActivity();
		needCheckUpdate = true;
		// Registration here pairs with removeSelf in onDestroy. activity is read here because
		// every callback and dialog in this class uses it.
		baseHandler.addSelf(baseHandler);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		
		// rootView outlives the view: when the view is created again, it is detached from its old
		// parent and returned as is, so initViews, bindListeners and loadInitialState run only on
		// the first call.
		if(rootView!=null){
			ViewGroup parent=(ViewGroup)rootView.getParent();
			if(parent!=null){
				parent.removeView(rootView);
			}
		}else{
			rootView=inflater.inflate(R.layout.fragment_home, null);
			initViews(rootView);
			bindListeners();
			
			if (DeviceManager.getInstance().getDevices().size() == 0) {
				visualLayout.setVisibility(View.VISIBLE);
				addDeviceLayout.setVisibility(View.VISIBLE);
				//箭头
				addLayout.setVisibility(View.VISIBLE);
				addButton.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.GONE);
				
			} else {
				visualLayout.setVisibility(View.GONE);
				addDeviceLayout.setVisibility(View.GONE);
				addLayout.setVisibility(View.GONE);
				addButton.setVisibility(View.VISIBLE);
				refreshLayout.setVisibility(View.VISIBLE);
			}
			// Draws once now and again 10 ms later from a posted runnable while waitProgress is
			// shown; the runnable then hides the spinner.
			refreshDeviceList(false);
			//解决UI布局延迟显示的问题
			if(DeviceManager.getInstance().getDevices().size()>0){
				waitProgress.setVisibility(View.VISIBLE);
			}
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshDeviceList(false);
					waitProgress.setVisibility(View.GONE);
				}
			},10);
			loadInitialState();
		}
		return rootView;
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels running sweeps, releases the devices, unregisters the handler and removes the
		// pending version check, so none of them keeps targeting this fragment after destruction.
		for (Map.Entry<RelativeLayout, AnimatorSet> entry : animatorMap.entrySet()) {
			AnimatorSet animatorSet = entry.getValue();
			if (animatorSet != null && animatorSet.isRunning()) {
				animatorSet.cancel();
			}
		}
		DeviceManager.getInstance().releaseDevices();
		baseHandler.removeSelf(baseHandler);
		handler.removeCallbacks(networkCheckTask);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		this.attached=false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// If a sync is in flight while the list is hidden, the empty-state prompts give way to the
		// waiting spinner. clickLocked is cleared so device taps work again.
		if(RequestSender.refreshing&&refreshLayout.getVisibility()==View.GONE ){
			visualLayout.setVisibility(View.GONE);
			addDeviceLayout.setVisibility(View.GONE);
			addLayout.setVisibility(View.GONE);
			waitProgress.setVisibility(View.VISIBLE);
		}
		ViewGlobal.currentPage = activity;
		updateOfficialMsgIcon();
		clickLocked = false;
	}
	/**
	 * 设置标题
	 */
	protected void updateTitle(String title) {
		if(titleText!=null) {
			titleText.setText(title);
		}
	}

	/**
	 * 初始化页面控件
	 */
	protected void initViews(View rootView) {
		// Must run before bindListeners and before any refresh. The title given through setTitle
		// is applied here, so later title changes need updateTitle.
		topView = rootView.findViewById(R.id.top);
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.device_refresh);
		deviceListLayout = (LinearLayout) rootView.findViewById(R.id.list_layout);
		smartSceneImage = rootView.findViewById(R.id.smart_scene_img);
		sceneButton = rootView.findViewById(R.id.scene_button);
		
		tipTitleText = (TextView) rootView.findViewById(R.id.txt_tip_title);
		titleText = (TextView) rootView.findViewById(R.id.title);
		titleText.setText(title);
				
		officialMsgImage = (ImageView) rootView.findViewById(R.id.official_msg_img);
		addButton = rootView.findViewById(R.id.btn_add);
		addDeviceButton = (ImageView) rootView.findViewById(R.id.add_device_btn);
		netErrorText = rootView.findViewById(R.id.net_error_txt);
		notConnectServerText = rootView.findViewById(R.id.tv_not_connect_server);
		visualLayout = rootView.findViewById(R.id.visual_layout);
		virtualUseButton = rootView.findViewById(R.id.btn_virtual_use_now);	
		addLayout = rootView.findViewById(R.id.add_layout);
		waitProgress = rootView.findViewById(R.id.wait_dev_list_progress);
		
		noLoginTipLayout = (RelativeLayout) rootView.findViewById(R.id.nologin_tip_layout);
		noLoginText = (TextView) rootView.findViewById(R.id.nologin_txt);
		noLoginCloseImage = (ImageView)rootView.findViewById(R.id.nologin_close_imgvw);
		addDeviceLayout =   rootView.findViewById(R.id.add_device_layout);
		addDeviceButton2 = rootView.findViewById(R.id.add_device_btn2);
	}
	
	/**
	 * 绑定控件事件监听
	 */
	protected void bindListeners(){
		addButton.setOnClickListener(this);
		addDeviceButton.setOnClickListener(this);
		officialMsgImage.setOnClickListener(this);
		
		smartSceneImage.setOnClickListener(this);
		sceneButton.setOnClickListener(this);
		virtualUseButton.setOnClickListener(this);
		visualLayout.setOnClickListener(this);
		noLoginCloseImage.setOnClickListener(this);
		noLoginText.setOnClickListener(this);
		
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(R.color.relation_icon);
		addDeviceButton2.setOnClickListener(this);
		
	}
	
	/**
	 * Only stores the title; it appears when initViews runs.
	 */
	protected void setTitle(String tile){
		this.title = tile;
	}
	
}
