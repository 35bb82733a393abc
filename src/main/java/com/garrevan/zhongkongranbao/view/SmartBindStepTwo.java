/*
 * Runs the Wi-Fi setup screen used to add a device, change a device's Wi-Fi or reset a device, and
 * waits up to 60 seconds for the result. Intent extras set operType and bindType, which choose the
 * title, deviceCode and resetDeviceId. Pressing the bind button checks Wi-Fi and login, then
 * starts a DeviceProvisioner, a one-second timer and a location request. Results arrive as
 * numbered messages in handleMessage, which lead to onAddSuccess or onAddFailed through the shared
 * fields adding, elapsedSeconds, boundDeviceId, bindParams and resetPending. Two broadcast
 * receivers refill the SSID field, and onDestroy unregisters them and cancels any pending
 * configuration.
 */
package com.garrevan.zhongkongranbao.view;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.DataUtil;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.Util;
import com.garrevan.base.util.WifiUtil;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.core.PressedColorTouchListener;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.message.query.AddDeviceMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.LocationService;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.util.AppState;
import com.garrevan.lib.util.DeviceProvisioner;
import com.garrevan.view.custom.TextProgressBar;
import com.garrevan.zhongkongranbao.R;

import org.json.JSONObject;

/**
 * 连接wifi，配网
 */
public class SmartBindStepTwo extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = "SmartBindStepTwo";

    private View backView;
    private EditText wifiNameInput;
    private EditText wifiPasswordInput;
    private TextProgressBar progressBar;
    private TextView failReasonView, titleView, openGpsText;
    private TextView updateWifiFailView;
    private Button bindButton;
    private View hidePwdContainer;
    private ImageView hidePwdIcon;
    /**
     * Created in fillCurrentWifi; wifiReceiver reads it, so fillCurrentWifi runs before that
     * receiver is registered.
     */
    private WifiUtil wifiUtil = null;
    /**
     * The same code is passed to the provisioner's startAddDevice, stopConfig and cancelConfig
     * calls, so all of them refer to one configuration.
     */
    private String deviceCode = null;// 设备型号码或者是扫码码
    private String deviceModel;
    /**
     * Starts false, so the password is visible when the screen opens.
     */
    private boolean pwdHidden = false;
    /**
     * Overwritten in processLogic by the "bindDevice" extra and may become null; deviceCode then
     * stays null until message 3019 fills it from deviceModel.
     */
    private String bindType = "bind";
    /**
     * True from the bind button press until failure, cancel or a 2003 reply; while true, back is
     * blocked and timerRunnable keeps counting.
     */
    private boolean adding = false;
    private int operType; //3=换wifi，4=重置设备，其他为添加设备
    /**
     * Set only when message 3019 matches the product code and a bind request is sent; 2003 ignores
     * replies while it is null, and onAddSuccess clears it.
     */
    private String boundDeviceId; // 记录正在绑定的设备id
    /**
     * Each second adds 1000 to the progress bar, whose maximum is 60000, so 60 seconds fills it.
     */
    private int elapsedSeconds = 0;
    private DeviceProvisioner addDeviceHelper = null; // 设备添加的帮助类
    /**
     * Kept from message 3019 so the reset button in the bind-limit dialog can unbind with the same
     * did, pin, model and name.
     */
    private AddDeviceMessage bindParams;
    /**
     * Set when the user confirms the reset in the bind-limit dialog; messages 9027 and onAddFailed
     * read it to pick the reset toast and close the loading dialog.
     */
    private boolean resetPending = false;
    /**
     * Filled only for the "rebind" and "reset" flows; compared against device ids in messages 3022
     * and 9017.
     */
    private String resetDeviceId;
    protected LocationService cloudService;

    @Override
    protected void loadViewLayout()
    {
        setContentView(R.layout.device_bind_step_2);
    }

    @Override
    protected void findViewById()
    {
        backView = findViewById(R.id.back_img);
        wifiNameInput = (EditText) findViewById(R.id.bind_wifi_name);
        wifiPasswordInput = (EditText) findViewById(R.id.bind_wifi_password);
        progressBar = (TextProgressBar) findViewById(R.id.add_device_progress);
        failReasonView = (TextView) findViewById(R.id.btn_fail_reason);
        updateWifiFailView = (TextView) findViewById(R.id.txt_update_wifi_fail);
        bindButton = (Button) findViewById(R.id.bind_step2_btn);
        hidePwdIcon = (ImageView) findViewById(R.id.bind_device_hide_pwd);
        hidePwdContainer = findViewById(R.id.hide_pwd_container);
        titleView = (TextView) findViewById(R.id.title);
        openGpsText = (TextView) findViewById(R.id.txt_open_gps);
    }

    @Override
    protected void processLogic() throws Exception
    {
        Intent intent = getIntent();
        // Defaults to 1 when the extra is missing, so the screen falls into the add-device
        // branches everywhere.
        operType = intent.getIntExtra("oper_type", 1);
        deviceModel = intent.getStringExtra("device_model");
        bindType = intent.getStringExtra("bindDevice");

        // Only 3 and 4 relabel the screen; any other value keeps the layout's add-device text.
        if (operType == 3)
        {
            titleView.setText(R.string.menu_update_wifi);
            bindButton.setText(R.string.start_update);
        }
        else if (operType == 4)
        {
            titleView.setText(R.string.device_reset);
            bindButton.setText(R.string.start_reset);
        }

        Log.i(TAG, "BindType:" + bindType);
        // When bindType is null, deviceCode and resetDeviceId both stay null.
        if (bindType != null)
        {
            if (bindType.equals("bind"))
            {
                deviceCode = intent.getStringExtra("deviceCode");
                if (deviceCode == null)
                {
                    // Scans that carry no code fall back to the model, so provisioning always
                    // receives a value when the model extra exists.
                    deviceCode = deviceModel;
                }
                Log.i(TAG, "Scan code:" + deviceCode);
            }
            else if (bindType.equals("rebind") || bindType.equals("reset"))
            {
                // For rebind and reset, the model itself is the code, and the existing device id
                // is kept for later comparisons.
                deviceCode = deviceModel;
                resetDeviceId = intent.getStringExtra("deviceId");
            }
        }

        // Creates wifiUtil and fills the SSID before the connectivity receiver below can fire and
        // read it.
        fillCurrentWifi();
        setPasswordHidden(pwdHidden);
        // Progress is kept in milliseconds: 60 * 1000 = 60000, and the timer adds 1000 per tick.
        progressBar.setMax(60 * 1000);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Unregistered in onDestroy.
        registerReceiver(wifiReceiver, filter);

        // Requires the Application object to be a CloudWindowApp; the listener added to this
        // service is removed in onDestroy.
        cloudService = ((CloudWindowApp) getApplication()).locationService;

        // android 6.0以后需要动态申请权限
        if (Build.VERSION.SDK_INT >= 23 && !PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION))
        {
            // The answer comes back in onRequestPermissionsResult, which refills the SSID when
            // access is granted.
            PermissionUtil.requestAccessCoarseLocationPermission(this);
        }

        // Lets gpsReceiver retry filling the SSID when location services are turned on.
        registerReceiver(gpsReceiver, new IntentFilter(providersChangedAction));
    }

    @Override
    protected void setListener()
    {
        hidePwdContainer.setOnClickListener(this);
        backView.setOnClickListener(this);
        bindButton.setOnClickListener(this);
        // Tapping the running progress bar cancels the configuration; see the add_device_progress
        // case in onClick.
        progressBar.setOnClickListener(this);
        failReasonView.setOnClickListener(this);

        PressedColorTouchListener backgroundDarkListener = new PressedColorTouchListener();
        backgroundDarkListener.setPressedColor(R.color.bg_pressed);
        failReasonView.setOnTouchListener(backgroundDarkListener);

        // 打开GPS提示中超链接的点击事件
        final View.OnClickListener gpsClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 检查定位权限
                if (!PermissionUtil.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                    PermissionUtil.requestAccessCoarseLocationPermission(SmartBindStepTwo.this);
                }
                else
                {
                    // 判断GPS是否是开启状态
                    if (!Util.isLocServiceEnable(context))
                    {
                        Util.openLocation(context);
                    }
                }
            }
        };

        String tip1 = getString(R.string.open_phone_gps);
        String tip2 = getString(R.string.set_now);
        // Both spans cover just the tip2 part: with a 10-character tip1 and a 4-character tip2,
        // the span runs from index 10 to 14.
        SpannableString sps = new SpannableString(tip1 + tip2);
        sps.setSpan(new ForegroundColorSpan(Color.RED), tip1.length(), tip1.length() + tip2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        sps.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                // Delegates so the link tap follows the same permission and settings logic as
                // gpsClickListener.
                gpsClickListener.onClick(widget);
            }

            @Override
            public void updateDrawState(TextPaint ds)
            {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, tip1.length(), tip1.length() + tip2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        openGpsText.setText(sps);
        // Without a transparent highlight, a tapped link would stay tinted.
        openGpsText.setHighlightColor(Color.TRANSPARENT);
        // ClickableSpan gets no taps unless the TextView uses LinkMovementMethod.
        openGpsText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back_img:
                // While a configuration runs, the back image only shows a toast for the current
                // operType, as onBackPressed does.
                if (adding)
                {
                    int id;
                    if (operType == 3)
                        id = R.string.tip_device_updateing;
                    else if (operType == 4) {
                        id = R.string.tip_device_resetting;
                    }else
                        id = R.string.tip_device_adding;

                    Util.showToast(id);
                }
                else
                {
                    finish();
                }
                break;
            case R.id.add_device_progress:
                // Tapping the progress bar cancels: the timer stops, the button comes back, the
                // password field becomes editable again and the provisioner is told to cancel.
                handler.removeCallbacks(timerRunnable);
                bindButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                wifiPasswordInput.setFocusable(true);
                wifiPasswordInput.setFocusableInTouchMode(true);
                wifiPasswordInput.setCursorVisible(true);
                wifiPasswordInput.requestFocus();
                adding = false;
                if (addDeviceHelper != null)
                {
                    addDeviceHelper.cancelConfig(deviceCode);
                }
                elapsedSeconds = 0;
                // Matches the input type that onAddFailed leaves on the password field.
                wifiPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                break;
            case R.id.bind_step2_btn:// 开始配网

                // Both the Wi-Fi check and the general network check show the same toast.
                if (!NetworkUtil.isWifiConnected(this))
                {
                    Util.showToast(R.string.tip_network_unavailable);
                    return;
                }

                if (!NetworkUtil.isNetworkAvailable(this))
                {
                    Util.showToast(R.string.tip_network_unavailable);
                    return;
                }

                // 更换wifi不需要登陆也可以进行
                if (!CloudWindowApp.cloudServiceClient.isServerLoggedIn() && operType != 3)
                {
                    Util.showToast(R.string.tip_server_unconnect);
                    return;
                }

                String ssid = wifiNameInput.getText().toString();
                String passwd = wifiPasswordInput.getText().toString();
                // An empty SSID is rejected, but an empty password is accepted, for open networks.
                if (TextUtils.isEmpty(ssid))
                {
                    wifiNameInput.requestFocus();
                    Util.showToast(context, R.string.tip_wifi_SSID_null);
                    return;
                }

                // The password is locked while configuring, and masked only if one was typed.
                wifiPasswordInput.setFocusable(false);
                if (!TextUtils.isEmpty(passwd))
                {
                    wifiPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                wifiPasswordInput.setCursorVisible(false);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                progressBar.setVisibility(View.VISIBLE);
                bindButton.setVisibility(View.GONE);
                adding = true;
                elapsedSeconds = 0;
                progressBar.setProgress(0);
                // The first tick fires after one second; timerRunnable then schedules itself.
                handler.postDelayed(timerRunnable, 1000);

                // A new provisioner replaces any earlier one on each press, so a retry starts from
                // fresh credentials.
                addDeviceHelper = new DeviceProvisioner(this, ssid, passwd);
                // 10017 is used for the "bind" flow and 10018 for any other bindType; messages
                // 3019, 3024 and 3027 reset it to 0.
                AppState.loadCount = "bind".equals(bindType) ? 10017 : 10018;
                addDeviceHelper.startAddDevice(deviceCode);

                // locationListener stores the first network-based fix in Global and then stops
                // location updates.
                cloudService.addLocationListener(locationListener);
                cloudService.startLocation();

                break;
            case R.id.hide_pwd_container: //隐藏密码
                // Toggles the flag and applies it at once through setPasswordHidden.
                if (pwdHidden)
                {
                    pwdHidden = false;
                    setPasswordHidden(false);
                }
                else
                {
                    pwdHidden = true;
                    setPasswordHidden(true);
                }
                break;
            case R.id.btn_fail_reason:
                // Passes the operation and device details to the failure-reason screen; configType
                // 1 is fixed here.
                Intent intent = new Intent(SmartBindStepTwo.this, AddFailReasonActivity.class);
                intent.putExtra("oper_type", operType);
                intent.putExtra("configType", 1);
                intent.putExtra("deviceCode", deviceCode);
                intent.putExtra("device_model", deviceModel);
                intent.putExtra("device_model_name", getIntent().getStringExtra("device_model_name"));
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            // A reply to the bind request: online means immediate success; otherwise success is
            // assumed after 10 seconds through timeoutRunnable. Setting adding to false stops the
            // timer's next tick.
            case 2003:
                if (boundDeviceId != null)
                {
                    adding = false;
                    Device device = DeviceManager.getInstance().findDevice(boundDeviceId);
                    if (device != null && device.isOnline())
                    {
                        onAddSuccess();
                    }
                    else
                    {
                        handler.postDelayed(timeoutRunnable, 10000);
                    }
                }
                break;
            case 2005:
            {
                // Succeeds only when the device is known and online; otherwise nothing changes.
                Device device = DeviceManager.getInstance().findDevice(boundDeviceId);
                if (device != null && device.isOnline())
                {
                    onAddSuccess();
                }
                break;
            }
            case 3015:
                // msg.obj becomes the failure reason, and onAddFailed handles String and
                // JSONObject values differently.
                onAddFailed(msg.obj);
                break;
            case 3018:
            case 9028:
                onAddFailed(null);
                break;
            // The device already exists: "bind" shows a toast, "rebind" sends 3005 and shows
            // success, "reset" unbinds only when the reported did equals resetDeviceId and fails
            // otherwise.
            case 3022: // 查询设备是否已经存在
                Log.i(TAG, "MSG_CHECK_DEVICE_EXIST");
                AddDeviceMessage finalParams = (AddDeviceMessage) msg.obj;
                if ("bind".equals(bindType))
                {
                    Util.showToast(R.string.tip_user_device_binded);
                }
                else if ("rebind".equals(bindType))
                {
                    BaseHandler.sendMsg(3005);
                    Util.showToast(R.string.tip_update_wifi_success);
                }
                else if ("reset".equals(bindType))
                {
                    if (finalParams.getDid() != null && finalParams.getDid().equals(resetDeviceId))
                    {
                        RequestSender.unbindDeviceRelation(finalParams.getDid(), finalParams.getPin(), finalParams.getModel(), finalParams.getName());
                    }
                    else
                    {
                        Log.i(TAG, "不该走到的地方，finish");
                        onAddFailed(null);
                    }
                }
                // Provisioning stops for the reported did whatever the flow was.
                if (finalParams != null && addDeviceHelper != null)
                {
                    addDeviceHelper.stopConfig(deviceCode, finalParams.getDid());
                }
                // The reset flow stays open to wait for the unbind result in message 9027.
                if (!"reset".equals(bindType))
                {
                    finish();
                }
                break;
            case 3019: // 判断设备是否添加成功
                Log.i(TAG, "MSG_CHECK_ADD_OK");
                AppState.loadCount = 0;
                handler.removeCallbacks(timerRunnable);
                elapsedSeconds = 0;
                // Jumps the bar to 60000 - 6000 = 54000, which is 90%, while the bind request is
                // pending.
                progressBar.setProgress(60 * 1000 - 6 * 1000);
                // 判断扫描出的设备信息是否和要添加的设备型号是否对应，通过扫码添加的设备需要先扫描二维码获取扫描码
                AddDeviceMessage params = (AddDeviceMessage) msg.obj;
                // A did and a known product type are both needed; otherwise the add fails.
                if (params.getDid() != null && DeviceProvisioner.isKnownProductCode(params.getType()))
                {
                    if (deviceCode == null)
                    {
                        deviceCode = deviceModel;
                    }
                    // 判断设备类型是否和型号码匹配
                    String officialId = DeviceProvisioner.matchProductCode(deviceCode, params.getType());
                    if (officialId != null)
                    {
                        // Set before sending the bind request so the 2003 reply is accepted.
                        boundDeviceId = params.getDid();
                        RequestSender.bindDevice(params.getDid(), params.getPin(), officialId, params.getModel(), params.getName());
                        bindParams = params;
                    }
                    else
                    {
                        onAddFailed(null);
                        Util.showToast(context, R.string.tip_device_type_not_matching);
                        Log.e(TAG, "扫码信息与设备信息不匹配");
                    }
                }
                else
                {
                    onAddFailed(null);
                }
                // Provisioning is stopped on the success path and on both failure paths.
                if (addDeviceHelper != null)
                {
                    addDeviceHelper.stopConfig(deviceCode, params.getDid());
                }
                break;
            case 9001:// 取消添加过程，并向用户提示
                if (addDeviceHelper != null)
                {
                    addDeviceHelper.cancelConfig(deviceCode);
                }

                // The failure UI is shown only if a configuration was still running.
                if (adding)
                {
                    onAddFailed(null);
                }

                break;
            case 3024:
            case 3027:
                AppState.loadCount = 0;
                onAddFailed(null);
                break;
            case 9017:
                // Closes the screen when, during a Wi-Fi change or reset, the message says this
                // device was unbound or reset.
                if (msg.obj instanceof String)
                {
                    Msg currentMsg = DataUtil.getMsgWithId((String) msg.obj);
                    if (currentMsg != null && resetDeviceId != null && (operType == 4 || operType == 3)
                            && resetDeviceId.equals(currentMsg.getDeviceId()) && ("unbind".equals(currentMsg.getOfficialId()) || "reset".equals(currentMsg.getOfficialId())))
                    {
                        Log.i(TAG, "device has been deleted,finish");
                        finish();
                    }
                }
                break;
            case 9027:
                // After a reset started from the bind-limit dialog, the screen stays open so the
                // user can add again; otherwise the reset flow is done, so it finishes and sends
                // 9017 with no payload.
                if (resetPending)
                {
                    Util.showToast(R.string.reset_success);
                    resetPending = false;
                    closeDialog();
                }
                else
                {
                    finish();
                    BaseHandler.sendMsg(9017);
                }
                break;
        }
    }

    /**
     * 添加失败
     */
    private void onAddFailed(Object reason)
    {
        // Also called in onAddSuccess, so it runs whenever a configuration ends.
        CloudWindowApp.cloudServiceClient.sendFlaggedCommand(false, null);
        adding = false;
        elapsedSeconds = 0;
        bindButton.setVisibility(View.VISIBLE);
        bindButton.setText(R.string.again);
        wifiPasswordInput.setFocusable(true);
        wifiPasswordInput.setFocusableInTouchMode(true);
        wifiPasswordInput.setCursorVisible(true);

        if (operType == 3)
        {
            // A Wi-Fi change shows its own failure text rather than the fail-reason link.
            updateWifiFailView.setVisibility(View.VISIBLE);
            Util.showToast(R.string.tip_update_wifi_fail);
        }
        else if (operType == 4)
        {

            bindButton.setText(R.string.again_reset);
            failReasonView.setText(getResources().getString(R.string.txt_reset_fail_reason));
            failReasonView.setVisibility(View.VISIBLE);
            Util.showToast(R.string.tip_reset_device_fail);
        }
        else
        {
            failReasonView.setText(getResources().getString(R.string.txt_fail_reason));
            failReasonView.setVisibility(View.VISIBLE);
            if (reason instanceof String)
            {
                // A String reason is shown unchanged.
                Util.showToast((String) reason);
            }
            else if (reason instanceof JSONObject)
            {
                final JSONObject json = (JSONObject) reason;
                // Only code 20069 (bind limit reached) gets a dialog; any other JSON reason shows
                // no toast.
                if (20069 == json.optInt("code", -1))
                {
                    final CloudDialog cloudDialog = DialogUtil.createDialog(this, 1);
                    cloudDialog.setTitle(getString(R.string.notify_reset_wifi_change_title));
                    int bindLimy = 0;
                    try
                    {
                        // A missing or non-numeric bindLimit throws, which is caught, so the
                        // message then shows 0.
                        bindLimy = Integer.valueOf(json.optString("bindLimit"));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    cloudDialog.setContent(getString(R.string.tip_add_max_count, bindLimy));
                    ((CloudDialog.NormalDialog) cloudDialog).setGravityCenter();
                    // The dialog stays open on the positive button so network or login failures
                    // can leave it up; perform dismisses it itself on success.
                    cloudDialog.setClickPositiveButtonDismiss(false);
                    final CloudDialog finalCloudDialog1 = cloudDialog;
                    cloudDialog.setPositiveButton(getString(R.string.reset), new CloudDialog.DialogCallback()
                    {
                        @Override
                        public void perform()
                        {
                            if (!NetworkUtil.isNetworkAvailable(SmartBindStepTwo.this))
                            {
                                Util.showToast(R.string.tip_network_unavailable);
                                return;
                            }
                            if (!CloudWindowApp.cloudServiceClient.isServerLoggedIn())
                            {
                                Util.showToast(R.string.reset_fail);
                                return;
                            }
                            resetPending = true;
                            // Uses the parameters saved in message 3019; the result arrives as
                            // message 9027, which closes the loading dialog.
                            RequestSender.unbindDeviceRelation(bindParams.getDid(), bindParams.getPin(), bindParams.getModel(), bindParams.getName());
                            showDialog(getString(R.string.reset_loading), 60, false);
                            finalCloudDialog1.dismiss();
                        }
                    });
                    cloudDialog.show();
                }
            }
            else
            {
                // A failure that arrives while a dialog-started reset is pending reports a reset
                // failure and closes its loading dialog.
                if (resetPending)
                {
                    Util.showToast(R.string.reset_fail);
                    resetPending = false;
                    closeDialog();
                }
                else
                {
                    Util.showToast(R.string.tip_add_device_fail);
                }
            }
        }
        // Runs for every branch, so the progress bar is always hidden after a failure.
        progressBar.setVisibility(View.GONE);
        wifiPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    }

    private void onAddSuccess()
    {
        CloudWindowApp.cloudServiceClient.sendFlaggedCommand(false, null);
        // Removes any 10-second fallback still queued by message 2003, so success is not reported
        // twice.
        handler.removeCallbacks(timeoutRunnable);
        progressBar.setProgress(60 * 1000);
        progressBar.setText(getString(R.string.add_ok));
        finish();
        // Clearing the id makes later 2003 replies be ignored.
        boundDeviceId = null;
    }

    // 设置密码隐藏/可见
    private void setPasswordHidden(boolean hidden)
    {
        if (hidden)
        {
            wifiPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            hidePwdIcon.setImageResource(R.drawable.pwd_off);
        }
        else
        {
            wifiPasswordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            hidePwdIcon.setImageResource(R.drawable.pwd_on);
        }

        // 设置光标的位置
        wifiPasswordInput.setSelection(wifiPasswordInput.getText().length());
    }

    /**
     * Once an SSID has been filled automatically, gpsReceiver stops retrying.
     */
    private boolean wifiAutoFilled = false;

    /**
     * 填充当前所连接的wifi
     */
    private void fillCurrentWifi()
    {
        wifiUtil = new WifiUtil(context);
        wifiUtil.openWifi();
        wifiUtil.startScan();

        // 连接后将wifi名称填入
        String wifiSSID = wifiUtil.getCurrentSSID();
        Log.i(TAG, "RouteWifiSSID:" + wifiSSID);
        if (wifiSSID != null)
        {

            wifiNameInput.setText(wifiSSID);
            wifiNameInput.setFocusable(false);
            // Clears the field's background so the locked SSID looks like plain text.
            Util.setBackgroundCompatible(wifiNameInput, null);
            openGpsText.setVisibility(View.GONE);
            wifiAutoFilled = true;
        }
        else
        {
            wifiNameInput.setFocusable(true);
            openGpsText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Each unregister is wrapped because unregistering a receiver that is not registered
        // throws IllegalArgumentException; nulling the field makes a second pass skip it.
        if (wifiReceiver != null)
        {
            try
            {
                unregisterReceiver(wifiReceiver);
            }
            catch (IllegalArgumentException e)
            {
                Log.e(TAG, e.getMessage());
            }
            wifiReceiver = null;
        }
        if (cloudService != null)
        {
            // Detaches and stops the location request started by the bind button.
            cloudService.removeLocationListener(locationListener);
            cloudService.stopLocation();
        }
        if (addDeviceHelper != null)
        {
            // Cancels any configuration still running when the screen closes.
            addDeviceHelper.cancelConfig(deviceCode);
        }
        if (gpsReceiver != null)
        {
            try
            {
                unregisterReceiver(gpsReceiver);
            }
            catch (IllegalArgumentException e)
            {
                Log.e(TAG, e.getMessage());
            }
            gpsReceiver = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 4 is treated as the location permission request; a grant retries reading
        // the SSID, and a denial changes nothing.
        if (requestCode == 4)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                fillCurrentWifi();
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Blocks leaving while adding and shows the same operType-based toast as the back image.
        if (adding)
        {
            int id;
            if (operType == 3)
                id = R.string.tip_device_updateing;
            else if (operType == 4) {
                id = R.string.tip_device_resetting;
            }else
                id = R.string.tip_device_adding;
            Util.showToast(id);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * 用来监听wifi广播，wifi连接成功后，获取wifi名字，更新到输入框中
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State state = networkInfo.getState();

            if (state != null)
            {
                if (NetworkInfo.State.CONNECTED == state)
                {
                    String wifiSSID = wifiUtil.getCurrentSSID();// 连接后将wifi名称填入
                    if (wifiSSID != null)
                    {
                        wifiNameInput.setText(wifiSSID);
                    }
                }
            }
        }
    };
    private String providersChangedAction = LocationManager.PROVIDERS_CHANGED_ACTION;
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Reacts only to location provider changes.
            if (intent.getAction().matches(providersChangedAction))
            {
                if (!wifiAutoFilled)
                {
                    // Retries only once location services are on, since without location no SSID
                    // was read.
                    if (Util.isLocServiceEnable(context))
                    {
                        fillCurrentWifi();
                    }
                }
            }
        }
    };

    /**
     * Only network-based fixes are recorded, as strings in Global.longitude and Global.latitude;
     * other fix types leave location running.
     */
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener()
    {
        @Override
        public void onReceiveLocation(BDLocation location)
        {
            if (location != null)
            {

                // 定位的类型为网络定位
                if (location.getLocType() == BDLocation.TypeNetWorkLocation)
                {
                    if (location.getLocType() == BDLocation.TypeNetWorkLocation)
                    {
                        // Double.MIN_VALUE in either coordinate means no usable position, so only
                        // an error is logged.
                        if (location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE)
                        {
                            Global.longitude = String.valueOf(location.getLongitude());
                            Global.latitude = String.valueOf(location.getLatitude());
                            Log.i(TAG, "设备添加时所在位置：lon=" + Global.longitude + " lat=" + Global.latitude);
                        }
                        else
                        {
                            Log.i(TAG, "设备添加时所在位置:error");
                        }

                        // Stops after the first network-based fix, whether or not it had usable
                        // coordinates.
                        cloudService.stopLocation();
                    }
                }
            }
        }
    };

    /**
     * Both runnables are posted to this Handler, so they run on the thread that created the
     * activity, where the views can be changed.
     */
    private Handler handler = new Handler();
    /**
     * 每隔一秒计一秒，看是否超过了1分钟，超时则添加失败
     */
    private Runnable timerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                if (adding)
                {
                    elapsedSeconds++;
                    handler.postDelayed(this, 1000);
                    progressBar.setProgress(elapsedSeconds * 1000);
                    if (elapsedSeconds >= 60)
                    {
                        if (addDeviceHelper != null)
                        {
                            addDeviceHelper.cancelConfig(deviceCode);
                        }
                        onAddFailed(null);
                    }

                }
            }
            catch (Exception e)
            {
                // Errors in a tick are only printed; the next tick is already posted before they
                // can be thrown.
                e.printStackTrace();
            }
        }
    };

    /**
     * 延时后按添加成功处理
     */
    private Runnable timeoutRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            onAddSuccess();
        }
    };

}
