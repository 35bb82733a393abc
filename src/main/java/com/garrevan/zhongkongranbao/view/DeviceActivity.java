/*
 * Shows the control page for one device, chosen by the "deviceId" intent extra, and reacts to
 * app-wide messages delivered to handleMsg. loadViewLayout builds the device's design view with a
 * hidden dimming cover on top of it. processLogic then requests the version, sets the offline
 * banner and, after a short delay, replays any cached status into the view. handleMsg switches on
 * message codes to toggle the banner, close dialogs, open related activities and run the rename,
 * delete, host-transfer and rebind flows. Deleting a non-sub device first fetches its user list,
 * and awaitingHostCheck and retryCount tie that reply to the dialog that follows.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.DataUtil;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.message.query.QueryDeviceMessage;
import com.garrevan.lib.request.device.UnbindRequest;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.MessageDispatcher;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.util.DeviceUtil;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.util.ViewGlobal;
import com.garrevan.view.widget.BaseContainer;
import com.garrevan.zhongkongranbao.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceActivity extends BaseContainer {

    private static final String logTag = "DeviceActivity";

    private FrameLayout containerLayout = null;
    private Device device = null;
    private DeviceView deviceView = null;
    /**
     * Banner shown when the device is neither LAN-online nor online; processLogic sets it and
     * several message cases toggle it later.
     */
    private View offlineStatusLayout;
    /**
     * The dialog most recently opened by the rename, delete or transfer flows; each flow replaces
     * it.
     */
    private CloudDialog deviceDialog;
    /**
     * Counts user-list requests for the delete flow; the failure case in handleMsg reads and
     * raises it.
     */
    private int retryCount = 1;
    /**
     * Set once a delete is requested; user-list replies are ignored unless it is true, and it is
     * cleared when a reply is acted on or the retries run out.
     */
    private boolean awaitingHostCheck = false;
    /**
     * Taken when the instance is constructed; exit compares against it to delay closing a page
     * opened less than a second ago.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Dispatches on msg.what; msg.obj carries a device id, error text, message id or JSON array
     * depending on the code. Cases that call device methods directly rely on loadViewLayout having
     * found a device.
     */
    @Override
    protected void handleMsg(Message msg) {
        Msg m = null;
        String errorMsg = null;
        switch (msg.what) {
            // Closes any open dialog and shows the error text carried in msg.obj, if there is one.
            case 9033:
                closeDialog();
                errorMsg = (String) msg.obj;
                if (errorMsg != null) {
                    Util.showToast(errorMsg);
                }
                break;
            // Only a notice naming this device counts, and the banner appears only when both the
            // LAN and the cloud connection are down.
            case 2006:
                if (msg.obj == null || device == null || !device.getId().equals(msg.obj))
                    break;
                if (!device.isLanOnline() && !device.isOnline()) {
                    offlineStatusLayout.setVisibility(View.VISIBLE);
                }
                break;
            // Same check as the case above but with no id filter, so it applies to whatever device
            // this page shows.
            case 9001:
                if (device != null && !device.isLanOnline() && !device.isOnline()) {
                    offlineStatusLayout.setVisibility(View.VISIBLE);
                }
                break;
            // Hides the banner when the notice names this device.
            case 2005:
                if (msg.obj == null || device == null || !device.getId().equals(msg.obj))
                    break;
                offlineStatusLayout.setVisibility(View.GONE);
                break;
            case 2011:
            case 2012:
            case 9032:
                closeDialog();
                break;
            // msg.obj is a message id; the stored Msg is looked up and the device is notified only
            // if that message belongs to this device.
            case 9018:
                if (msg.obj instanceof String) {
                    m = DataUtil.getMsgWithId((String) msg.obj);
                } else {
                    break;
                }
                if (m != null && device.getId().equals(m.getDeviceId())) {
                    ActionUtil.deviceMsgChange(device.getId());
                }
                break;
            // Finishes at once, skipping the one-second delay and the dialog cleanup done by exit.
            case 9027:
                finish();
                break;
            // Exits only when the id in msg.obj is this device's.
            case 3003:
                if (device != null && device.getId().equals(msg.obj)) {
                    exit();
                }
                break;
            // User-list reply for a delete request. If the current user is host and there are
            // other users (for example three entries), the host must transfer first; a non-host,
            // or a host who is the only user, gets the plain delete dialog.
            case 2056:
                Log.i(logTag, "get user list success");
                if (msg.obj == null || !awaitingHostCheck)
                    return;
                
                awaitingHostCheck = false;
                JSONArray uidArray = (JSONArray) msg.obj;
                Log.i(logTag, "检查当前用户是否设备的主人");
                if (DeviceUtil.isCurrentUserHost(uidArray) && uidArray.length() != 1) {
                    if (uidArray.length() > 1) {
                        this.showTransferHostDialog(device, uidArray);
                    }
                } else {
                    this.showDeleteDeviceDialog(device);
                }
                break;
            // User-list failure; the error text is ignored unless a delete is waiting on the list.
            case 2057:
                Log.i(logTag, "get user list error:" + msg.obj);
                if (msg.obj == null || !awaitingHostCheck)
                    return;
                // retry fetching the user list a few times before giving up
                if (device != null && device.getId() != null && retryCount <= 3) {
                    // retryCount goes from 1 to 2, 3 and then 4 across three failures, each
                    // sending a new request; the fourth failure falls to the else branch and shows
                    // the error.
                    retryCount++;
                    RequestSender.requestDeviceUsers(device.getId());
                } else {
                    // Clearing the flag means a late reply can no longer open a dialog.
                    awaitingHostCheck = false;
                    errorMsg = (String) msg.obj;
                    Util.showToast(errorMsg);
                }
                break;
            // Both codes close the page through exit, including its delay.
            case 1001:
            case 1021:
                exit();
                return;
            case 2037:
                rebindDevice(device);
                break;
            case 2034:
                break;
            // Delete request: a sub-device skips the host check and shows the delete dialog at
            // once, while any other device first asks for its user list, which the success or
            // failure case above answers. The flag is set in both branches.
            case 2036:
                if (!device.isSubDevice()) {
                    RequestSender.requestDeviceUsers(device.getId());
                } else {
                    showDeleteDeviceDialog(device);
                }
                awaitingHostCheck = true;
                break;
            case 2035:
                showEditNameDialog(device);
                break;
            // Opens the users page for this device.
            case 2055:
                Intent intentUser = new Intent(this, DeviceUsersActivity.class);
                intentUser.putExtra("did", device.getId());
                startActivity(intentUser);
                break;
            // The device id for the share page comes from msg.obj, not from device.
            case 2032:
                Intent intentShare = new Intent(context, ShareDeviceActivity.class);
                intentShare.putExtra("deviceId", (String) msg.obj);
                startActivity(intentShare);
                break;
            case 2033:
                Intent intentMsg = new Intent(context, MsgListActivity.class);
                intentMsg.putExtra("msgType", "typeDevice");
                intentMsg.putExtra("deviceId", (String) msg.obj);
                startActivity(intentMsg);
                break;
            // Forwards the optional attr text from msg.obj together with this device's id.
            case 2039:
                if (device != null) {
                    Intent intentAbout = new Intent(context, DeviceAboutActivity.class);
                    if (msg.obj != null) {
                        intentAbout.putExtra("attr", msg.obj.toString());
                    }
                    intentAbout.putExtra("deviceId", device.getId());
                    startActivity(intentAbout);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_device);
        containerLayout = (FrameLayout) findViewById(R.id.container_frame_layout);
        offlineStatusLayout = findViewById(R.id.offline_status_layout);
        try {
            String did = getIntent().getStringExtra("deviceId");
            device = DeviceManager.getInstance().findDevice(did);
            // With no device the method stops here and leaves deviceView null; later code checks
            // for that.
            if (device == null) {
                Log.e(logTag, "未找到设备");
                return;
            } else {
                // Virtual devices never become Global.curDid; onDestroy resets it to null.
                if (!device.isVirtual()) {
                    Global.curDid = did;
                }
            }
            deviceView = DeviceViewManager.loadDesignView(device);
            if (deviceView != null) {
                RelativeLayout targetLayout = new RelativeLayout(context);
                // When a smart bar is present, the view is wrapped in a ScrollView with its scroll
                // bar hidden; otherwise it fills the frame directly. In both cases, addView at
                // index 0 puts it beneath views already in the frame.
                if (DeviceViewManager.isSmartBarPresent()) {
                    ScrollView scrollParent = new ScrollView(context);
                    containerLayout.addView(scrollParent, 0);
                    // addView has just given the child layout params, so they are non-null and are
                    // edited in place to fill the parent.
                    ViewGroup.LayoutParams lp = scrollParent.getLayoutParams();
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    scrollParent.addView(targetLayout);
                    scrollParent.setVerticalScrollBarEnabled(false);
                } else {
                    containerLayout.addView(targetLayout, 0);
                    ViewGroup.LayoutParams lp = targetLayout.getLayoutParams();
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                targetLayout.addView(deviceView.getMainView());

                // Added after the main view so it draws above it; alpha 0x77 is 119 of 255, about
                // 47 percent black. It is registered with ViewGlobal and starts hidden.
                View dialogContainer = new View(context);
                int darkColor = Color.argb(0x77, 0x00, 0x00, 0x00);
                dialogContainer.setBackgroundColor(darkColor);
                targetLayout.addView(dialogContainer);
                ViewGlobal.instance().setCoverView(dialogContainer);
                dialogContainer.setVisibility(View.GONE);
                deviceView.showMain();
            }
            // Asks for fresh status only when the device is reachable and its status is missing or
            // its last query failed.
            if (device != null && (device.isOnline() || device.isLanOnline())
                    && (device.getStatus() == null || device.isQueryFailed())) {
                MessageDispatcher.getInstance().sendDeviceStatus(device.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("devlog", "XML格式错误");
        }
    }

    @Override
    protected void processLogic() throws Exception {
        if (device != null && !device.isVirtual()) {
            // Resets the module version flag to "0" for real devices before their version is
            // requested below.
            ActionUtil.changeModuleVersionFlag(device.getId(), "0");
        }
        if (device != null && device.getId() != null) {
            if (!device.isVirtual()) {
                RequestSender.requestDeviceVersion(device.getId());
            }
            // Sets the banner from the current connection flags; message cases update it later.
            if (!device.isLanOnline() && !device.isOnline()) {
                offlineStatusLayout.setVisibility(View.VISIBLE);
            } else {
                offlineStatusLayout.setVisibility(View.GONE);
            }
        }

        // When a status is already cached, a task is posted 10 ms later on the calling thread's
        // looper. It fires the view's init event, replays the cached status through
        // QueryDeviceMessage, waits 150 ms and queries again if the view reports it still needs
        // one.
        if (device != null && device.getStatus() != null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // The view or its container may be gone by the time the task runs.
                    if (deviceView == null) {
                        return;
                    }
                    if (deviceView.getMainContainer() == null) {
                        return;
                    }
                    deviceView.getMainContainer().triggerEvent("init", null);
                    try {
                        QueryDeviceMessage qdm = new QueryDeviceMessage(device.getId());
                        qdm.handle(device.getStatus());
                        Thread.sleep(150);
                        // Virtual devices are never re-queried.
                        if (deviceView.needRequery() && !device.isVirtual()) {
                            Log.i(logTag, "由于存在未更新的定时器，需要重新查询");
                            MessageDispatcher.getInstance().sendDeviceStatus(device.getId());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }, 10);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Screen parameters are set before the base class handles attachment.
        DeviceViewManager.initScreenParams(this);
        super.onAttachedToWindow();
    }

    /**
     * Host transfer in steps: a warning dialog, then a list of the other users, then a
     * confirmation for the chosen one, which sends a HOST_UNBIND naming that user's uid.
     */
    private void showTransferHostDialog(final Device device, final JSONArray users) {
        deviceDialog = DialogUtil.createDialog(this, 1);
        deviceDialog.setTitle(R.string.menu_del);
        deviceDialog.setContent(getString(R.string.host_delete_warn));
        deviceDialog.show();
        deviceDialog.setPositiveButton(R.string.go_tranfer, new CloudDialog.DialogCallback() {
            @Override
            public void perform() {
                // Both arrays are one shorter than the user list, leaving out one host entry; with
                // three users and one host, each holds two items. Entries that fail to parse are
                // skipped.
                final String[] ss = new String[users.length() - 1];
                final String[] uids = new String[users.length() - 1];
                int sl = 0;
                for (int i = 0; i < users.length(); ++i) {
                    try {
                        JSONObject user = users.getJSONObject(i);
                        if (user.getInt("host") == 0) {// 普通用户
                            // ss and uids are filled in step, so a list position picks the same
                            // user's nickname and uid.
                            ss[sl] = user.optString("nickname");
                            uids[sl] = user.getString("uid");
                            sl++;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Replaces the dialog field with the user list; the click handler below replaces
                // it again with the confirmation.
                dialog = DialogUtil.createDialog(DeviceActivity.this, 3);
                dialog.setTitle(R.string.title_transfer_host_to);
                dialog.setListviewAdapter(ss);
                dialog.show();
                dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            final int position, long id) {
                        dialog.dismiss();
                        dialog = DialogUtil.createDialog(DeviceActivity.this, 1);
                        dialog.setContent(getString(R.string.tip_tranfer_warn, ss[position]));
                        dialog.hideTitle();
                        dialog.show();
                        dialog.setPositiveButton(null, new CloudDialog.DialogCallback() {
                            @Override
                            public void perform() {
                                // Without a network only a toast is shown and nothing is sent.
                                if (!NetworkUtil.isNetworkAvailable(DeviceActivity.this)) {
                                    Util.showToast(R.string.tip_network_unavailable);
                                    return;
                                }
                                RequestSender.unbindDeviceWithType(device.getId(),
                                        UnbindRequest.UnbindType.HOST_UNBIND, uids[position]);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Rename dialog: the edit box is prefilled with the current name and capped at 40 characters.
     */
    private void showEditNameDialog(final Device device) {
        deviceDialog = DialogUtil.createDialog(this, 6);
        deviceDialog.setTitle(getString(R.string.menu_edit));
        deviceDialog.setContent(device.getName());
        ((CloudDialog.NormalDialog) deviceDialog).setEditMaxLength(40);
        Util.checkEditText(((CloudDialog.NormalDialog) deviceDialog).getEdit(), 0);
        deviceDialog.show();
        deviceDialog.setPositiveButton(null, new CloudDialog.DialogCallback() {
            @Override
            public void perform() {
                boolean dismiss = true;
                String newName = ((CloudDialog.NormalDialog) deviceDialog).getEdit().getText().toString();
                // An empty name returns early and leaves the dismiss setting unchanged.
                if (TextUtils.isEmpty(newName)) {
                    Util.showToast(R.string.device_name_not_null);
                    return;
                }
                // The name is sent unless DeviceUtil.isOnlineDevice accepts it and it differs from
                // the current name, so re-entering the unchanged name still sends an update. The
                // rejected case shows a toast and keeps the dialog open.
                if (!DeviceUtil.isOnlineDevice(newName) || (DeviceUtil.isOnlineDevice(newName) && newName.equals(device.getName()))) {
                    RequestSender.updateDeviceParams(device.getId(), newName);
                } else {
                    Util.showToast(R.string.same_name_tip);
                    dismiss = false;
                }
                // Tells the dialog whether this button press closes it.
                deviceDialog.setClickPositiveButtonDismiss(dismiss);
            }
        });
    }

    /**
     * Confirmation for a plain unbind of this device; the request is sent only when a network is
     * available.
     */
    private void showDeleteDeviceDialog(final Device device) {
        deviceDialog = DialogUtil.createDialog(this, 1);
        deviceDialog.setTitle(R.string.menu_del);
        deviceDialog.setContent(getString(R.string.tip_del, device.getName()));
        deviceDialog.show();
        deviceDialog.setPositiveButton(null, new CloudDialog.DialogCallback() {
            @Override
            public void perform() {
                if (!NetworkUtil.isNetworkAvailable(DeviceActivity.this)) {
                    Util.showToast(R.string.tip_network_unavailable);
                    return;
                }
                RequestSender.unbindDevice(device);
            }
        });
    }

    public void rebindDevice(Device device) {
        // Opens the add guide in rebind mode with this device's id and model and oper_type 3.
        Intent intent = new Intent(this, AddGuideActivity.class);
        intent.putExtra("bindDevice", "rebind");
        intent.putExtra("deviceId", device.getId());
        intent.putExtra("device_model", device.getModelId());
        intent.putExtra("oper_type", 3);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Fires the view's close event before anything is removed, then closes the ViewGlobal
        // dialogs, empties the frame, clears the device's host flag, detaches the main container
        // and resets Global.curDid.
        if (deviceView != null) {
            deviceView.trigger("close", null);
        }
        Log.e(logTag, "主容器正常销毁");
        ViewGlobal.instance().closeDialog();
        ViewGlobal.instance().closeAppDialog();
        if (containerLayout != null) {
            containerLayout.removeAllViews();
        }
        if (device != null) {
            device.setHost(false);
            if (deviceView != null) {
                deviceView.setMainContainer(null);
            }
        }
        Global.curDid = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this page as current and starts the cloud session; if a status query is pending,
        // it requests the status of online devices.
        ViewGlobal.currentPage = this;
        CloudWindowApp.cloudServiceClient.startSession();
        if (CloudWindowApp.statusQueryPending) {
            DeviceManager.getInstance().requestOnlineDevicesStatus();
        }
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The foreground flag is cleared and remote resumed only when the whole app has left the
        // foreground.
        if (!Util.isRunningForeground(this)) {
            CloudWindowApp.appInForeground = false;
            CloudWindowApp.cloudServiceClient.resumeRemote();
        }
    }

    @Override
    public void exit() {
        // keep the page open for at least one second before closing it
        if (System.currentTimeMillis() - startTime < 1000) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        this.closeDialog();
        finish();
    }
}
