/*
 * Shows details for one device found through the deviceId extra: icon, model code, id, MAC address
 * and firmware version, plus rows for help pages, common problems, feedback, upgrade and reset. An
 * optional attr JSON extra supplies the help and problem page URLs and can hide the upgrade and
 * reset rows. The version comes from VersionManager's cache or is requested and then read again on
 * message 9032. refreshVersionInfo turns the version into the version text and the update badge.
 * handleMessage also closes the screen on OTA status, reset or unbind messages for this device,
 * and on message 9027.
 */
package com.garrevan.zhongkongranbao.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.DeviceVersion;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.manager.VersionManager;
import com.garrevan.base.util.DataUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.core.WebViewActivity;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.device.TreeNode;
import com.garrevan.lib.message.channel.OtaStatusMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.ProductCatalog;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.util.DeviceUtil;
import com.garrevan.zhongkongranbao.R;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class DeviceAboutActivity extends BaseActivity implements View.OnClickListener {
    private View backButton, helpLayout, problemLayout, resetLayout, feedbackLayout, versionLayout;
    private TextView labelText, deviceIdText, versionText, macAddressText;
    private ImageView labelImage, versionImage;
    private Device device;
    /**
     * Filled with optString from the attr extra, so each is an empty string rather than null when
     * its key is missing. All four stay null when no attr extra is given.
     */
    private String helpUrl, questionUrl, showUpgradeFlag, showResetFlag;
    /**
     * Set only by refreshVersionInfo. It decides whether tapping the version row opens the upgrade
     * screen or only shows a toast.
     */
    private boolean hasUpdate = false;
    /**
     * Null until a cached version for this device is found, either in processLogic or on message
     * 9032.
     */
    private DeviceVersion latestVersion;
    private JSONObject attributes = null;
    
    /**
     * An update counts as available only when the record has a non-empty new version. The text
     * shows the record's current version when it has one. Otherwise it shows the generic
     * latest-version string, which is also shown when there is no record.
     */
    private void refreshVersionInfo() {
        String version;
        
        if (latestVersion != null) {
            if (!TextUtils.isEmpty(latestVersion.getNewVersion())) {
                hasUpdate = true;
                versionImage.setVisibility(View.VISIBLE);
            } else {
                hasUpdate = false;
                versionImage.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(latestVersion.getVersion())) {
                version = latestVersion.getVersion();
            } else {
                version = getString(R.string.me_latest_version);
            }            
        } else {
            hasUpdate = false;
            versionImage.setVisibility(View.GONE);
            version = getString(R.string.me_latest_version);
        }
        versionText.setText(version);
    }
    
    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            // OTA statuses from other devices are ignored, and so are statuses that arrive when no
            // device was found.
            case 9009: 
                OtaStatusMessage status = (OtaStatusMessage) msg.obj;
                if (device == null || status == null || !device.getId().equals(status.getFrom())) {
                    break;
                }
                finish();
                break;
            case 9017:
                // Closes only when the payload is a String that resolves to a message with
                // official id reset or unbind for this same device.
                Msg json = msg.obj instanceof String ? DataUtil.getMsgWithId((String) msg.obj) : null;
                if (json != null && ("reset".equals(json.getOfficialId()) || "unbind".equals(json.getOfficialId()))
                        && device != null && device.getId().equals(json.getDeviceId())) {
                    finish();
                }
                break;
            case 9027:
                finish();
                break;
            case 9032:
                // Takes the version from the cache rather than from the message payload.
                latestVersion = VersionManager.instance().getVersion(device.getId());                
                refreshVersionInfo();
                break;
            case 9033:
                showErrorMsg(msg.obj);
                break;
            default:
                break;
        }
    }

    @Override
    protected void findViewById() {
        backButton = findViewById(R.id.back_img);
        labelImage = (ImageView) findViewById(R.id.lable_img);
        labelText = (TextView) findViewById(R.id.lable_txt);
        helpLayout = findViewById(R.id.help_layout);
        problemLayout = findViewById(R.id.problem_layout);
        feedbackLayout = findViewById(R.id.feedback_layout);
        versionLayout = findViewById(R.id.version_layout);
        resetLayout = findViewById(R.id.reset_layout);
        versionImage = (ImageView) findViewById(R.id.version_img);
        versionText = (TextView) findViewById(R.id.version_txt);
        deviceIdText = (TextView) findViewById(R.id.tv_device_id);
        macAddressText = (TextView) findViewById(R.id.tv_mac_address);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_device_about);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.back_img:
                finish();
                break;
            case R.id.help_layout:
                // The check uses helpUrl, while the URL that is passed is read from attributes
                // again; both come from the same optString. Without an attr extra, helpUrl stays
                // null and this row only shows a toast.
                if (TextUtils.isEmpty(helpUrl)) {
                    Util.showToast(R.string.no_develop);
                    break;
                }
                intent = new Intent(this, WebViewActivity.class);
                if (attributes != null) {
                    intent.putExtra("url", attributes.optString("helpUrl"));
                }
                intent.putExtra("title", getString(R.string.device_help));
                if (device != null) {
                    intent.putExtra("deviceId", device.getId());
                }
                startActivity(intent);
                break;
            case R.id.problem_layout:
                if (TextUtils.isEmpty(questionUrl)) {
                    Util.showToast(R.string.no_develop);
                    break;
                }
                intent = new Intent(this, WebViewActivity.class);
                if (attributes != null) {
                    intent.putExtra("url", attributes.optString("questionUrl"));
                }
                intent.putExtra("title", getString(R.string.common_problem));
                if (device != null) {
                    intent.putExtra("deviceId", device.getId());
                }
                startActivity(intent);
                break;
            case R.id.feedback_layout:
                // Feedback needs the device name and id, so without a device the tap does nothing.
                if (device == null) {
                    return;
                }
                intent = new Intent(this, Feedback.class);
                intent.putExtra("deviceModel", device.getName());
                intent.putExtra("deviceId", device.getId());
                startActivity(intent);
                break;
            case R.id.version_layout:
                
                // strId picks the toast. With network and a logged-in server but no update, it is
                // the no-upgrade-needed message. With no network, it is the network message even
                // if the server is also not logged in. With network but no login, it is the server
                // message.
                int strId = 0;
                if (NetworkUtil.isNetworkAvailable(this) && CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
                    if (!hasUpdate) {
                        strId = R.string.module_not_need_upgrade;
                    } else {
                        // The update screen gets only the device id, under the moduleInfo key. The
                        // break skips the toast below.
                        intent = new Intent(this, ModuleUpdateActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("moduleInfo",device.getId());
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    }
                } else if (!NetworkUtil.isNetworkAvailable(this)) {
                    strId = R.string.tip_network_unavailable;
                } else if (!CloudWindowApp.cloudServiceClient.isServerLoggedIn()){
                    strId = R.string.tip_server_unconnect;
                } else {
                    return;
                }
                Util.showToast(strId);
                break;
                
            case R.id.reset_layout:
                // The reset guide is always started with oper_type 4, and this screen then closes.
                // Without a device, the guide gets no model, name or id extras.
                intent = new Intent(this, ResetGuide.class);
                if (device != null) {
                    intent.putExtra("device_model", device.getModelId());
                    intent.putExtra("device_model_name", device.getName());
                    intent.putExtra("deviceId", device.getId());
                }
                intent.putExtra("oper_type", 4);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void setListener() {
        backButton.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        problemLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        versionLayout.setOnClickListener(this);
        resetLayout.setOnClickListener(this);
    }

    @Override
    protected void processLogic() throws Exception {
        Intent intent = getIntent();
        // findDevice may give null for an unknown or missing id. All device-dependent steps below
        // are then skipped, while the attr handling and refreshVersionInfo still run.
        String deviceId = intent.getStringExtra("deviceId");
        device = DeviceManager.getInstance().findDevice(deviceId);

        String attrStr = intent.getStringExtra("attr");
        if (attrStr != null) {
            attributes = new JSONObject(attrStr);
            helpUrl = attributes.optString("helpUrl");
            questionUrl = attributes.optString("questionUrl");
            showUpgradeFlag = attributes.optString("showUpgrade");
            showResetFlag = attributes.optString("showReset");

            // The problems row is only ever made visible, here or by the model-info prefix check
            // below, and never hidden by this code.
            if (questionUrl != null && !TextUtils.isEmpty(questionUrl)) {
                problemLayout.setVisibility(View.VISIBLE);
            }

            // A row is hidden only when its flag is exactly the string false; a missing or
            // different value keeps it.
            if ("false".equals(showUpgradeFlag)) {
                versionLayout.setVisibility(View.GONE);
            }
            if ("false".equals(showResetFlag)) {
                resetLayout.setVisibility(View.GONE);
            }

        }

        if (device != null) {
            Drawable icon = DeviceUtil.getDrawable(device.getModelId(), true);
            if (icon != null) {
                labelImage.setImageDrawable(icon);
            }

            // The lookup first tries the device's modelId and then falls back to its model field
            // through getModelById. The label shows the code of whichever is found, and otherwise
            // keeps the text from the layout.
            TreeNode modelInfo = null;
            String modelId = device.getModelId();
            if (!TextUtils.isEmpty(modelId)) {
                modelInfo = ProductCatalog.getInstance().getModel(modelId);
            }

            if (modelInfo == null) {
                String model = device.getModel();
                if (!TextUtils.isEmpty(model)) {
                    modelInfo = ProductCatalog.getInstance().getModelById(model);
                }
            }
            

            if (modelInfo != null) {
                labelText.setText(modelInfo.getCode());
            }

            deviceIdText.setText(String.format(getString(R.string.device_id), device.getId()));
            
            // A cached version is used right away. Otherwise a request is sent, and handleMessage
            // reads the cache again when message 9032 arrives.
            if(VersionManager.instance().getVersion(device.getId()) != null){
                latestVersion = VersionManager.instance().getVersion(device.getId());
            }else{
                    RequestSender.requestDeviceVersion(deviceId);
            }

            // A model info name with this prefix also shows the problems row, even when attr has
            // no questionUrl.
            String modelInfoName = ProductCatalog.getInstance().getModelInfo(device.getModelId());
            if (modelInfoName != null) {
                if (modelInfoName.startsWith("300SCT007P01")){
                    problemLayout.setVisibility(View.VISIBLE);
                }
            }
            macAddressText.setText(String.format(getString(R.string.mac_address), device.getMac()));
        }
        // Runs in every case, so the version text and badge are set even when there is no device
        // or no cached version.
        refreshVersionInfo();
    }
}
