/*
 * Displays a QR code for sharing one device, fetched from the server. processLogic requests share
 * data for the device id in the intent. A 2015 reply has its "sk" value encoded into a 250 dp
 * square image, while a 2016 reply marks the request as failed. The handlers update three flags,
 * loading, codeReady and retryRequested, and refreshViews turns them into visible state. Tapping
 * the failure view sends the request again, and a 9017 unbind or reset notice for this device
 * closes the screen.
 */
package com.garrevan.zhongkongranbao.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.DataUtil;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.util.DeviceUtil;
import com.garrevan.lib.util.LoadingAnimator;
import com.garrevan.scanlib.encoding.QrCodeEncoder;
import com.garrevan.zhongkongranbao.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDeviceActivity extends BaseActivity implements View.OnClickListener {

    private static final String logTag = ShareDeviceActivity.class.getSimpleName();
    private TextView deviceNameText;
    private TextView codeTimeText;
    private ImageView deviceIcon;
    private ImageView codeImage;
    private Device device;

    private View loadingFailView;
    private View loadingProgressView;

    /**
     * Together, loading and codeReady pick what refreshViews shows: the code, a spinner, or the
     * failure view.
     */
    private boolean loading;
    private boolean codeReady;
    /**
     * Set only by a tap on the failure view, so a failure toast appears after a retry but not for
     * the first request.
     */
    private boolean retryRequested;
    private View exceptionLayout;
    private TextView loadingFailTitle;

    public ShareDeviceActivity() {
        loading = false;
        codeReady = false;
        retryRequested = false;
    }

    @Override
    public void back(View v) {
        finish();
    }

    @Override
    protected void findViewById() {
        deviceNameText = (TextView) findViewById(R.id.device_name);
        codeTimeText = (TextView) findViewById(R.id.code_time);
        deviceIcon = (ImageView) findViewById(R.id.icon_device);
        codeImage = (ImageView) findViewById(R.id.code);
        loadingFailView = findViewById(R.id.loading_fail);
        loadingProgressView = findViewById(R.id.loading_progress);
        exceptionLayout = findViewById(R.id.exception_layout);
        loadingFailTitle = (TextView) findViewById(R.id.tv_loading_fail_title);
    }

    private void refreshViews() {
        // The animation is stopped on every refresh and restarted only in the loading state, so it
        // does not keep running behind the code or the failure view.
        LoadingAnimator.stopLoading(loadingProgressView);
        if (!codeReady) {
            if (loading) {
                LoadingAnimator.startLoading(loadingProgressView);
                loadingProgressView.setVisibility(View.VISIBLE);
                loadingFailView.setVisibility(View.GONE);
            } else {
                loadingProgressView.setVisibility(View.GONE);
                loadingFailView.setVisibility(View.VISIBLE);
            }
            exceptionLayout.setVisibility(View.VISIBLE);
            codeImage.setVisibility(View.GONE);
        } else {
            exceptionLayout.setVisibility(View.GONE);
            codeImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void handleMessage(Message msg) {

        switch (msg.what) {
        case 2015:
            loading = false;
            JSONObject data = (JSONObject) msg.obj;
            // If the "sk" lookup or the encoding fails, codeReady stays false and loading is
            // already false, so refreshViews shows the failure view.
            try {
                String sk = data.getString("sk");
                // Each side is 250 dp converted to pixels for this screen.
                int qRCodeSize = Util.dp2px(this, 250);
                Bitmap bitmap2D = QrCodeEncoder.encode(sk, qRCodeSize, qRCodeSize);
                codeImage.setImageBitmap(bitmap2D);
                codeReady = true;
            } catch (WriterException e) {
                Log.e(logTag, "generate 2dcode fail");
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The time label is set even when encoding failed.
            long nowTime = new Date().getTime();
            codeTimeText.setText(Util.formatTime(nowTime, "yyyy-MM-dd HH:mm"));
            refreshViews();
            break;

        case 2016:
            codeReady = false;
            loading = false;
            if (retryRequested) {
                Util.showToast((String) msg.obj);
            }
            refreshViews();
            break;
        case 9017:
            if (msg.obj instanceof String) {
                Msg message = DataUtil.getMsgWithId((String) msg.obj);
                // Only unbind or reset messages for the device shown here close the screen.
                // Messages for other devices, and ids with no matching Msg, are ignored.
                if (null != device && null != message && device.getId().equals(message.getDeviceId()) && ("unbind".equals(message.getOfficialId()) || "reset".equals(message.getOfficialId()))) {
                    Log.i(logTag, "device has been deleted, finish");
                    finish();
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_share_device);
    }

    @Override
    protected void processLogic() throws Exception {
        String deviceId = getIntent().getStringExtra("deviceId");
        device = DeviceManager.getInstance().findDevice(deviceId);
        retryRequested = false;
        // The request is sent even when the device is not in the local list; only the name and
        // icon depend on finding it.
        RequestSender.requestDeviceShare(deviceId);
        if (null != device) {
            deviceNameText.setText(device.getName());
            Drawable icon = DeviceUtil.getDrawable(device.getModelId(), true);
            if (icon != null) {
                deviceIcon.setImageDrawable(icon);
            }
        }
        loading = true;
        loadingFailTitle.setText(R.string.title_get_code_error);
        refreshViews();
    }

    @Override
    protected void setListener() {
        loadingFailView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.loading_fail:
            codeReady = false;
            // Without a known device, no request is sent and loading keeps its current value, so
            // the failure view stays visible.
            if (null != device) {
                retryRequested = true;
                RequestSender.requestDeviceShare(device.getId());
                loading = true;
            }
            refreshViews();
            break;
        default:
            break;
        }
    }
}
