/*
 * Walks the user through putting a device on their home Wi-Fi through the device's own hotspot,
 * then binds it to the account. Pressing the start button checks the network and login state,
 * starts a 180-second progress timer and requests a Wi-Fi scan. The broadcast receiver then finds
 * the device hotspot in the scan results and passes the router SSID and password to
 * DeviceProvisioner.startAp. Numbered messages in handleMessage drive the rest: they validate the
 * reported device, send the bind request now or after login, and wait for the device to come
 * online. The timer, the message handlers and the click handlers share a set of boolean flags, and
 * showBindFailure or onBindSuccess end each attempt.
 */
package com.garrevan.zhongkongranbao.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.core.PressedColorTouchListener;
import com.garrevan.lib.message.query.AddDeviceMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.LocationService;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.util.DeviceProvisioner;
import com.garrevan.view.custom.TextProgressBar;
import com.garrevan.zhongkongranbao.R;

import java.util.List;

import org.json.JSONObject;

/**
 * Handles clicks for back, the password toggle, start (bind_step2_btn), cancel (tapping the
 * progress bar) and the fail-reason link.
 */
public class APBindDeviceActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = APBindDeviceActivity.class.getSimpleName();

    private View backImg;
    private EditText wifiNameEdit;
    private ImageView hidePwdIcon;
    private TextProgressBar progressBar;
    private EditText wifiPasswordEdit;
    private Button bindStepButton;
    private TextView failReasonText;
    private View hidePwdContainer;
    /**
     * 是否隐藏密码
     */
    private boolean passwordHidden = false;

    /**
     * 已经登录，等待绑定中
     */
    private boolean awaitingLogin;
    /**
     * 定时器循环是否开启
     */
    private boolean timerRunning;

    /**
     * 绑定设备类型
     */
    private String bindType;
    /**
     * 设备绑定成功，等待设备上线中
     */
    private String boundDeviceId;
    /**
     * 搜索wifi
     */
    private boolean scanRequested;

    /**
     * Seconds counted by progressTimerTask; the bar is driven in thousandths, so 180 seconds fills
     * the 180000 maximum.
     */
    private int elapsedSeconds;
    /**
     * Set from the "deviceCode" extra, or from deviceModel when that extra is missing; used to
     * match hotspot names and to cancel or stop provisioning.
     */
    private String deviceCode;
    private DeviceProvisioner wifiHelper;
    /**
     * Router SSID captured when provisioning starts and cleared to "" on start and cancel; the
     * receiver reconnects the phone to it while awaitingLogin is set.
     */
    private String inputWifiName;
    private String deviceModel;
    /**
     * Taken from the 3019 message; sendBindRequest and the reset dialog's unbind call read its
     * fields, so both need 3019 to have arrived first.
     */
    private AddDeviceMessage bindInfo;
    /**
     * Set when the user confirms reset in the bind-limit dialog; message 9027 and showBindFailure
     * check it to report the reset result instead of the bind result.
     */
    private boolean resetRequested;

    /**
     * 设备添加成功，等待连接设备wifi
     */
    private boolean deviceBinding;
    /**
     * Set by message 9038; while it is set, a Wi-Fi connection does not overwrite the SSID field,
     * and the next connected broadcast that gets past the reconnect check clears it.
     */
    private boolean wifiSwitched;
    /**
     * Created when the activity is constructed, so timer ticks and delayed tasks run on the main
     * thread and may touch views.
     */
    private Handler handler = new Handler();

    /**
     * Acts on scan results only while scanRequested is set; acts on Wi-Fi connectivity changes at
     * any time.
     */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction()) && scanRequested) {
                wifiHelper.getWifiUtil().updateWifiList();
                Log.d(TAG, "onReceive scan result: " + wifiHelper.getWifiUtil().getmWifiSSIDList());
                // Looks first for a hotspot matching the device code, then for one matching the
                // fixed name "yhsqgg".
                String inputWifi = findWifiBySsid(deviceCode);
                if (inputWifi == null) {
                    inputWifi = findWifiBySsid("yhsqgg");
                }
                // No hotspot yet, so another scan is requested; this loop ends only when a hotspot
                // is found or scanRequested is cleared by cancel or failure.
                if (inputWifi == null) {
                    wifiHelper.getWifiUtil().startScan();
                    return;
                }
                // Cleared before starting so that later scan broadcasts cannot start provisioning
                // a second time.
                scanRequested = false;
                inputWifiName = Util.getText(wifiNameEdit);
                // Arguments are the device code, the router SSID, the router password and the full
                // hotspot SSID that was found.
                wifiHelper.startAp(deviceCode, inputWifiName, Util.getText(wifiPasswordEdit), inputWifi);

            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo.State state = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

                if ((null != state) && (NetworkInfo.State.CONNECTED == state)) {
                    String currentSSID = wifiHelper.getWifiUtil().getCurrentSSID();
                    Log.d(TAG, "onReceive State.CONNECTED current wifi: " + currentSSID);
                    // Copies the SSID only for a non-hotspot network: with deviceCode "ABC123", a
                    // connection to "Dev_ABC123" leaves the field holding the router name.
                    if (currentSSID != null && !wifiSwitched && (deviceCode == null || !currentSSID.contains(deviceCode)) && !currentSSID.contains("yhsqgg")) {
                        // 连接其它网络，更新wifi名称
                        wifiNameEdit.setText(currentSSID);
                    }
                    // While awaitingLogin is set and the phone sits on another network, it asks to
                    // rejoin the entered router with a null password and returns early, so
                    // wifiSwitched stays set.
                    if (awaitingLogin && currentSSID != null) {
                        if (!currentSSID.equals(inputWifiName)) {
                            wifiHelper.getWifiUtil().connectWifi(inputWifiName, null);
                            return;
                        }
                    }
                    wifiSwitched = false;
                }
            }
        }
    };

    /**
     * 进度计数器，超时后报绑定失败
     */
    private Runnable progressTimerTask = new Runnable() {
        @Override
        public void run() {
            // The task reposts itself before doing its work; once timerRunning is false, the next
            // tick does nothing and the chain ends. At 90 seconds the bar reads 90000 of 180000,
            // which is half full.
            try {
                if (timerRunning) {
                    elapsedSeconds++;
                    handler.postDelayed(this, 1000);
                    progressBar.setProgress(elapsedSeconds * 1000);

                    // At 180 seconds the attempt fails; showBindFailure clears timerRunning, so
                    // the tick already posted stops the chain.
                    if (elapsedSeconds >= 180) {
                        // 绑定超时失败
                        showBindFailure(null);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // 设备未及时上线时，延时后按添加成功处理
    private Runnable completeTask = new Runnable() {
        @Override
        public void run() {
            // Posted with a 10-second delay by message 2003 when the device is not online yet;
            // onBindSuccess removes it, so it cannot run a second time.
            APBindDeviceActivity.this.onBindSuccess();
        }
    };


    /**
     * Prompt with a clickable link, shown only when the current SSID cannot be read.
     */
    private TextView openGpsText;

    /**
     * 在扫描到的wifi列表中查找名称匹配的设备热点
     */
    private String findWifiBySsid(String ssid) {
        // Null or empty input returns null without looking at the scan list.
        if (TextUtils.isEmpty(ssid)) {
            return null;
        }
        List<String> wifiList = wifiHelper.getWifiUtil().getmWifiSSIDList();
        if (wifiList != null) {
            for (String wifi : wifiList) {
                // Each scanned SSID is split on "_" and its second part is compared without case:
                // "Dev_abc123" matches "ABC123", while "abc123" has only one part and never
                // matches.
                String[] parts = wifi.split("_");
                if (parts.length > 1 && parts[1].equalsIgnoreCase(ssid)) {
                    return wifi;
                }
            }
        }
        return null;
    }

    /**
     * Ends a failed attempt and returns the screen to a retryable state: button shows "again",
     * password editable, fail-reason link visible; the kind of result chooses the message.
     */
    private void showBindFailure(Object result) {
        // onBindSuccess makes the same call, so both ends of an attempt issue it.
        CloudWindowApp.cloudServiceClient.sendFlaggedCommand(false, null);
        timerRunning = false;
        scanRequested = false;
        elapsedSeconds = 0;
        bindStepButton.setVisibility(View.VISIBLE);
        bindStepButton.setText(R.string.again);
        wifiPasswordEdit.setFocusable(true);
        wifiPasswordEdit.setFocusableInTouchMode(true);
        wifiPasswordEdit.setCursorVisible(true);
        failReasonText.setText(getResources().getString(R.string.txt_fail_reason));
        failReasonText.setVisibility(View.VISIBLE);

        if (result instanceof String) {
            Util.showToast((String) result);
        } else if (result instanceof JSONObject) {
            JSONObject object = (JSONObject) result;
            // A missing code reads as -1; a JSON result with any code other than 20069 shows no
            // message.
            int code = object.optInt("code", -1);
            if (20069 == code) {
                final CloudDialog dialog = DialogUtil.createDialog(this, 1);
                dialog.setTitle(getString(R.string.notify_reset_wifi_change_title));
                int count = 0;
                try {
                    // A missing or non-numeric bindLimit throws; the exception is caught and the
                    // count shown stays 0.
                    count = Integer.valueOf(object.optString("bindLimit"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.setContent(getString(R.string.tip_add_max_count, count));
                ((CloudDialog.NormalDialog) dialog).setGravityCenter();
                // The dialog stays open when a precondition check fails and is dismissed only
                // after the unbind request is sent.
                dialog.setClickPositiveButtonDismiss(false);
                dialog.setPositiveButton(getString(R.string.reset), new CloudDialog.DialogCallback() {
                    @Override
                    public void perform() {
                        if (!NetworkUtil.isNetworkAvailable(APBindDeviceActivity.this)) {
                            Util.showToast(R.string.tip_network_unavailable);
                            return;
                        }
                        if (!CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
                            Util.showToast(R.string.reset_fail);
                            return;
                        }
                        resetRequested = true;
                        // Uses bindInfo, which message 3019 fills; message 9027 handles the
                        // outcome when resetRequested is set.
                        RequestSender.unbindDeviceRelation(bindInfo.getDid(), bindInfo.getPin(),
                                bindInfo.getModel(), bindInfo.getName());
                        // This loading dialog is closed by message 9027, by 3015 or 3018, or by a
                        // later failure while resetRequested is set.
                        showDialog(getString(R.string.reset_loading), 60, false);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        } else if (resetRequested) {
            Util.showToast(R.string.reset_fail);
            resetRequested = false;
            closeDialog();
        } else {
            Util.showToast(R.string.tip_add_device_fail);
        }
        progressBar.setVisibility(View.GONE);
        // Leaves the password in clear text after failure, the same as the cancel path.
        wifiPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        if (wifiHelper != null) {
            wifiHelper.cancelConfig(deviceCode);
        }
    }

    /**
     * Switches the password field between masked and visible and swaps the eye icon to match.
     */
    private void setPasswordHidden(boolean hidden) {
        if (hidden) {
            wifiPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            hidePwdIcon.setImageResource(R.drawable.pwd_off);
        } else {
            wifiPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            hidePwdIcon.setImageResource(R.drawable.pwd_on);
        }
        // Puts the cursor back at the end after the input type changes.
        wifiPasswordEdit.setSelection(wifiPasswordEdit.getText().length());
    }

    /**
     * 判断Gps是否可用
     */
    private boolean isGpsEnabled(Context context) {
        // Below API 23 the check is skipped and GPS counts as on; from 23 up only the GPS provider
        // is checked, so network-only location returns false.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // gps定位没开启
            return false;
        }
        return true;
    }


    /**
     * 打开设置界面
     */
    private void openLocationSettings(Context context) {
        // 跳转到系统的位置设置界面
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // 设置完成后返回到原来的界面
        ((Activity) context).startActivityForResult(intent, 100);
    }


    /**
     * Binds every view field; all later setup and listeners use these references.
     */
    @Override
    protected void findViewById() {
        backImg = findViewById(R.id.back_img);
        wifiNameEdit = (EditText) findViewById(R.id.bind_wifi_name);

        wifiPasswordEdit = (EditText) findViewById(R.id.bind_wifi_password);
        bindStepButton = (Button) findViewById(R.id.bind_step2_btn);

        progressBar = (TextProgressBar) findViewById(R.id.add_device_progress);
        failReasonText = (TextView) findViewById(R.id.btn_fail_reason);
        hidePwdIcon = (ImageView) findViewById(R.id.bind_device_hide_pwd);
        hidePwdContainer = findViewById(R.id.hide_pwd_container);
        openGpsText = (TextView) findViewById(R.id.txt_open_gps);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_ap_bind_device);
    }

    /**
     * Request code 100 comes from openLocationSettings; the result code is ignored and the GPS
     * state is checked again instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100: {
                // Scan only if GPS is now on; otherwise the screen cannot proceed and closes.
                if (isGpsEnabled(this)) {
                    wifiHelper.getWifiUtil().startScan();
                } else {
                    Util.showToast(Global.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_img:
                finish();
                break;
            case R.id.hide_pwd_container:
                // Flips the flag and applies it, so each tap alternates masked and visible.
                if (passwordHidden) {
                    passwordHidden = false;
                } else {
                    passwordHidden = true;
                }
                setPasswordHidden(passwordHidden);
                break;
            case R.id.bind_step2_btn:
                // Start requires a network, a Wi-Fi connection, server login and a non-empty SSID;
                // an empty password is allowed.
                if (!NetworkUtil.isNetworkAvailable(this)) {
                    Util.showToast(R.string.tip_network_unavailable);
                    return;
                }

                if (!NetworkUtil.isWifiConnected(APBindDeviceActivity.this)) {
                    Util.showToast(R.string.tip_route_wifi_not_open);
                    return;
                }
                if (!CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
                    Util.showToast(R.string.tip_server_unconnect);
                    return;
                }


                String wifiSSID = wifiNameEdit.getText().toString();
                String wifiPassword = wifiPasswordEdit.getText().toString();
                if (TextUtils.isEmpty(wifiSSID)) {
                    wifiNameEdit.requestFocus();
                    Util.showToast(context, R.string.tip_wifi_SSID_null);
                    return;
                }

                // Locks the password field while provisioning runs; showBindFailure and cancel
                // make it editable again.
                wifiPasswordEdit.setFocusable(false);
                if (!TextUtils.isEmpty(wifiPassword)) {
                    wifiPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                wifiPasswordEdit.setCursorVisible(false);
                // 隐藏键盘
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                failReasonText.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                bindStepButton.setVisibility(View.GONE);
                // Resets the attempt's state so flags left from an earlier try cannot trigger
                // binding early.
                timerRunning = true;
                awaitingLogin = false;
                deviceBinding = false;

                elapsedSeconds = 0;
                progressBar.setProgress(0);
                // First tick after one second; the bar starts from 0.
                handler.postDelayed(progressTimerTask, 1000);

                // The receiver acts on the coming scan result only because this flag is set.
                scanRequested = true;
                inputWifiName = "";
                wifiHelper.getWifiUtil().startScan();
                // Starts a location fix so the coordinates can be stored in Global while the
                // device is added.
                deviceService.addLocationListener(locationListener);
                deviceService.startLocation();
                break;
            // Cancel: restores the form and stops the scan loop and provisioning; the timer chain
            // stops on its next tick because timerRunning is false.
            case R.id.add_device_progress:
                //取消绑定，停止配置
                bindStepButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                wifiPasswordEdit.setFocusable(true);
                wifiPasswordEdit.setFocusableInTouchMode(true);
                wifiPasswordEdit.setCursorVisible(true);
                wifiPasswordEdit.requestFocus();

                timerRunning = false;
                scanRequested = false;
                inputWifiName = "";
                if (wifiHelper != null) {
                    wifiHelper.cancelConfig(deviceCode);
                }

                elapsedSeconds = 0;
                wifiPasswordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                break;
            case R.id.btn_fail_reason:
                // Passes bind type, device code, model, model name and oper_type 2 to the
                // fail-reason screen.
                Intent intent = new Intent(this, AddFailReasonActivity.class);
                intent.putExtra("bindDevice", bindType);
                intent.putExtra("deviceCode", deviceCode);
                intent.putExtra("device_model", deviceModel);
                intent.putExtra("device_model_name", getIntent().getStringExtra("device_model_name"));
                intent.putExtra("oper_type", 2);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering throws IllegalArgumentException if the receiver was never registered; the
        // exception is logged and the field nulled so this runs at most once.
        if (wifiReceiver != null) {
            try {
                unregisterReceiver(wifiReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
            }
            wifiReceiver = null;
        }
        // Stops location updates and cancels any running provisioning so nothing outlives the
        // activity.
        if (deviceService != null) {
            deviceService.removeLocationListener(locationListener);
            deviceService.stopLocation();
        }
        if (wifiHelper != null) {
            wifiHelper.cancelConfig(deviceCode);
        }
    }

    protected LocationService deviceService;
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Only network-based fixes are used; the first one stops location updates whether its
            // coordinates are valid or not.
            if (null != location && location.getLocType() == BDLocation.TypeNetWorkLocation) {
                // Double.MIN_VALUE marks a coordinate as missing, and such a fix is only logged.
                if (location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE) {
                    Global.longitude = String.valueOf(location.getLongitude());
                    Global.latitude = String.valueOf(location.getLatitude());
                    Log.i(TAG, "设备添加时所在位置：lon=" + Global.longitude + " lat=" + Global.latitude);
                } else {
                    Log.i(TAG, "设备添加时所在位置:error");
                }
                deviceService.stopLocation();
            }
        }
    };

    /**
     * Drops any pending completeTask so that a success already reached through message 2005 cannot
     * run it again after finish.
     */
    private void onBindSuccess() {
        CloudWindowApp.cloudServiceClient.sendFlaggedCommand(false, null);
        handler.removeCallbacks(completeTask);
        // 180000 is the bar's maximum, so the bar shows full.
        progressBar.setProgress(180000);
        progressBar.setText(getString(R.string.add_ok));
        finish();
        boundDeviceId = null;
    }

    @Override
    protected void processLogic() throws Exception {
        // Created first because refreshCurrentWifi, the receiver and the scans all go through it.
        wifiHelper = new DeviceProvisioner(this);
        Intent intent = getIntent();
        bindType = intent.getStringExtra("bindDevice");
        deviceModel = intent.getStringExtra("device_model");
        Log.i(TAG, "BindType:" + bindType);

        // Only "bind" sets deviceCode; "rebind" and other values leave it null until message 3019
        // falls back to deviceModel.
        if (bindType != null && bindType.equals("bind")) {
            deviceCode = intent.getStringExtra("deviceCode");
            if (deviceCode == null) {
                deviceCode = deviceModel;
            }
            Log.i(TAG, "Scan code:" + deviceCode);
        } else if (bindType != null && bindType.equals("rebind")) {
        }

        refreshCurrentWifi();

        setPasswordHidden(passwordHidden);
        // 180 seconds × 1000, matching the progress timer's scale.
        progressBar.setMax(180000);

        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        wifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiReceiver, wifiFilter);

        // Needed before start is pressed, because onClick and onDestroy use it.
        deviceService = ((CloudWindowApp) getApplication()).locationService;

        // From API 23 Wi-Fi scan results need location permission, so the scan waits for the
        // permission and GPS checks; below 23 it starts at once.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!PermissionUtil.checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                PermissionUtil.requestAccessCoarseLocationPermission(this);
            } else {
                checkGpsAndScan();
            }
        } else {
            wifiHelper.getWifiUtil().startScan();
        }
    }

    @SuppressLint("NewApi")
    private void refreshCurrentWifi() {
        // A readable SSID fills the field, locks it and hides the GPS prompt; without one the
        // field stays editable and the prompt shows.
        String RouteWifiSSID = wifiHelper.getWifiUtil().getCurrentSSID();
        Log.i(TAG, "RouteWifiSSID" +  RouteWifiSSID +"routeWifiSSID");
        if (RouteWifiSSID != null) {
            wifiNameEdit.setText(RouteWifiSSID);
            wifiNameEdit.setFocusable(false);
            wifiNameEdit.setBackground(null);
            openGpsText.setVisibility(View.GONE);
        }else{
            wifiNameEdit.setFocusable(true);
            openGpsText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When GPS is off, shows a dialog that cannot be dismissed: cancel closes the screen, settings
     * opens the location settings with request code 100.
     */
    private void checkGpsAndScan() {
        if (isGpsEnabled(this)) {
            wifiHelper.getWifiUtil().startScan();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notify_title)
                    .setMessage(R.string.need_open_gps_notify)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Util.showToast(Global.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                            finish();
                        }
                    }).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openLocationSettings(context);

                }
            }).setCancelable(false).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request code 4 is handled here: a grant refreshes the SSID display, an empty result
        // array shows a toast and finishes, and a denial returns doing nothing; other codes go to
        // the superclass.
        switch (requestCode) {
            case 4:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        refreshCurrentWifi();
                        return;
                    }
                } else {
                    Util.showToast(Global.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                    return;
                }
                return;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void setListener() {
        // Registers this activity for every clickable view; the fail-reason text also gets a
        // pressed-color touch listener.
        hidePwdContainer.setOnClickListener(this);
        backImg.setOnClickListener(this);
        bindStepButton.setOnClickListener(this);
        wifiNameEdit.setOnClickListener(this);
        progressBar.setOnClickListener(this);
        failReasonText.setOnClickListener(this);

        PressedColorTouchListener color = new PressedColorTouchListener();
        color.setPressedColor(R.color.bg_pressed);
        failReasonText.setOnTouchListener(color);

        final View.OnClickListener gpsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without location permission it only requests it; with permission it opens the
                // location settings if the location service is off.
                if (!PermissionUtil.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // 无定位权限
                    // 申请定位权限
                    PermissionUtil.requestAccessCoarseLocationPermission(APBindDeviceActivity.this);
                    return;
                }
                if (!Util.isLocServiceEnable(context)) {
                    Util.openLocation(context);
                }
            }
        };

        String text = getString(R.string.open_phone_gps);
        String text2 = getString(R.string.set_now);
        SpannableString spanStr = new SpannableString(text + text2);
        // Colors only the appended link text: with text 10 characters long and text2 4 characters
        // long, the span covers 10 to 14.
        spanStr.setSpan(new ForegroundColorSpan(0xFFFF0000), text.length(), text.length() + text2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spanStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                gpsListener.onClick(widget);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link text without underline.
                ds.setUnderlineText(false);
            }
        }, text.length(), text.length() + text2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        openGpsText.setText(spanStr);
        // A transparent highlight stops a colored flash when the link is tapped;
        // LinkMovementMethod is what makes the ClickableSpan respond.
        openGpsText.setHighlightColor(Color.TRANSPARENT);
        openGpsText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 发送绑定请求
     */
    private void sendBindRequest() {
        // Does nothing until message 3019 has set bindInfo.
        if (bindInfo != null) {
            awaitingLogin = false;
            timerRunning = false;
            // Stops the timeout timer for good; after this, only a failure message or a success
            // message ends the attempt, not the 180-second limit.
            handler.removeCallbacks(progressTimerTask);
            elapsedSeconds = 0;
            // 174000 of 180000 shows the bar about 97% full while the bind request is pending.
            progressBar.setProgress(174000);
            RequestSender.bindDevice(bindInfo.getDid(), bindInfo.getPin(),
                    bindInfo.getType(), bindInfo.getModel(), bindInfo.getName());
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        Log.i(TAG, " handleMsg :" + msg.what);
        switch (msg.what) {
            // Sends the bind request only if message 3002 set awaitingLogin before this message.
            case 1007:
                if (awaitingLogin) {
                    sendBindRequest();
                }
                break;
            case 2003:
                // Acts only after 3019 set boundDeviceId and 3014 set deviceBinding; an offline
                // device gets 10 seconds via completeTask, which then reports success anyway.
                if (boundDeviceId != null && deviceBinding) {
                    timerRunning = false;
                    Device device = DeviceManager.getInstance().findDevice(boundDeviceId);
                    if (device == null || !device.isOnline()) {
                        handler.postDelayed(completeTask, 10 * 1000);
                    } else {
                        onBindSuccess();
                    }
                }
                break;
            /**
             * 设备上线
             */
            case 2005: {
                // Success as soon as the bound device is known and online; otherwise this message
                // changes nothing.
                Device device = DeviceManager.getInstance().findDevice(boundDeviceId);
                if (device != null && device.isOnline()) {
                    onBindSuccess();
                }
                break;
            }
            case 3014:
                deviceBinding = true;
                break;
            case 9038:
                wifiSwitched = true;
                break;
            case 3055:
                showBindFailure(getString(R.string.tip_device_type_not_matching));
                break;
            case 3022:
                //设备已绑定
                Util.showToast(R.string.tip_user_device_binded);
                finish();
                break;
            case 3008:
            case 3009:
            case 3012:
            case 3024:
            case 3027:
            case 9028:
                showBindFailure(null);
                break;
            case 3015:
            case 3018: {
                closeDialog();
                showBindFailure(null);
                break;
            }
            case 3002:
                // msg.obj is a Boolean; true schedules a login two seconds later, and the 1007
                // that follows then sends the bind request.
                awaitingLogin = true;
                if ((Boolean) msg.obj) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CloudWindowApp.cloudServiceClient.login(Global.user, 10002);
                        }
                    }, 2000);
                }
                break;
            case 3011: {
                // Restarts the hotspot scan loop in the receiver.
                scanRequested = true;
                wifiHelper.getWifiUtil().startScan();
                break;
            }
            case 3019: {
                Log.i(TAG, "MSG_CHECK_ADD_OK");
                AddDeviceMessage addDeviceMessage = (AddDeviceMessage) msg.obj;
                // Fails unless the message has a device id and a type DeviceProvisioner
                // recognizes.
                if (addDeviceMessage.getDid() == null || !DeviceProvisioner.isKnownProductCode(addDeviceMessage.getType())) {
                    showBindFailure(null);
                } else {
                    if (deviceCode == null) {
                        deviceCode = deviceModel;
                    }
                    // Checks the reported type against the scanned code; a match replaces
                    // bindInfo's type and sends the bind request if logged in, otherwise sending
                    // waits for the 3002 and 1007 path.
                    String matchedType = DeviceProvisioner.matchProductCode(deviceCode, addDeviceMessage.getType());
                    if (matchedType != null) {
                        boundDeviceId = addDeviceMessage.getDid();
                        bindInfo = addDeviceMessage;
                        bindInfo.setType(matchedType);
                        if(CloudWindowApp.cloudServiceClient.isServerLoggedIn()){
                            sendBindRequest();
                        }
                    } else {
                        showBindFailure(null);
                        Util.showToast(context, R.string.tip_device_type_not_matching);
                        Log.e(TAG, "扫码信息与设备信息不匹配");
                    }
                }
                // Provisioning is stopped in every branch, with the reported device id.
                if (wifiHelper != null) {
                    wifiHelper.stopConfig(deviceCode, addDeviceMessage.getDid());
                }
                break;
            }
            case 9027:
                // After a reset, success closes the loading dialog and leaves the screen open for
                // a new try; without a reset this message closes the screen.
                if (resetRequested) {
                    Util.showToast(R.string.reset_success);
                    resetRequested = false;
                    closeDialog();
                } else {
                    finish();
                }
                break;
        }
    }
}
