/*
 * Runs a camera QR scanner and turns a decoded code into one of three device-adding paths. The
 * camera opens once the preview surface exists, either from surfaceCreated or directly in onResume
 * when the surface survived a pause. openCamera then creates the CaptureActivityHandler that
 * drives decoding and calls back into handleDecode. handleDecode closes the camera before
 * handleScanResult acts on the text, so any path that wants another scan calls initCameraPreview.
 * Server replies arrive in handleMessage, which either finishes the activity or reopens the
 * camera.
 */
package com.garrevan.zhongkongranbao.view;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.Device;
import com.garrevan.base.tools.Errors;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.ProductCatalog;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.util.DeviceProvisioner;
import com.garrevan.scanlib.camera.ScanManager;
import com.garrevan.scanlib.codescan.CodeScanCallback;
import com.garrevan.scanlib.decoding.CaptureActivityHandler;
import com.garrevan.scanlib.decoding.InactivityTimer;
import com.garrevan.scanlib.view.ViewfinderView;
import com.garrevan.zhongkongranbao.R;

import java.io.IOException;
import java.util.Vector;

import org.json.JSONObject;

public class ScanCodeActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener, CodeScanCallback {

    /**
     * Non-null only while the camera driver is open and decoding. handleDecode and onPause clear
     * it after quitSynchronously, so the next openCamera builds a fresh one.
     */
    private CaptureActivityHandler captureHandler;
    private ViewfinderView viewfinderView;
    /**
     * True while the preview surface exists. It lets onResume open the camera directly instead of
     * waiting for surfaceCreated, and it stops surfaceCreated from opening the camera a second
     * time. handleDecode also clears it after closing the camera.
     */
    private boolean hasSurface;
    /**
     * Recomputed in each onResume: it is false unless the ringer is in normal mode.
     */
    private boolean playBeep;
    private boolean vibrate;

    private SurfaceView previewView;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;

    private String characterSet;

    private Vector<BarcodeFormat> decodeFormats;

    private View backButton;
    private View skipButton;
    /** 底部提示 */
    private View bottomTip;

    /**
     * Launch mode read from the "oper_type" extra, with a default of 1. It is forwarded to
     * AddGuideActivity, and a value of 2 sends the skip button to APBindDeviceActivity.
     */
    private int operType;

    /**
     * Middle field of the last scanned dash-separated device code. handleMessage checks it against
     * the local device list.
     */
    private String scannedDeviceId;
    /**
     * Set once a token code is scanned and never reset afterwards, so later success toasts follow
     * any earlier token scan in this activity.
     */
    private boolean isShareCode = false;

    /**
     * If the driver fails to open, the method returns before creating the handler, so no decoding
     * starts. The handler is only created when none exists, which keeps a repeated call from
     * starting a second decoder.
     */
    private void openCamera(SurfaceHolder surfaceHolder) {
        try {
            ScanManager.getInstance().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        if (captureHandler == null) {
            captureHandler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    @Override
    protected void processLogic() throws Exception {
        // The permission request does not block, so setup below continues whether or not camera
        // access has been granted yet.
        if (!PermissionUtil.checkPermission(context, Manifest.permission.CAMERA)) {
            PermissionUtil.requestPermission(this, Manifest.permission.CAMERA);
        }

        bottomTip.setVisibility(View.GONE);
        operType = getIntent().getIntExtra("oper_type", 1);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        final View cameraContainer = findViewById(R.id.camera_container);
        ScanManager.init(getApplication());
        ViewTreeObserver vto = cameraContainer.getViewTreeObserver();
        // Runs before every draw of the container, so the scan area follows its current height.
        // The width comes from the whole display, not from the container. Returning true lets the
        // draw go ahead.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int height = cameraContainer.getHeight();
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                ScanManager.getInstance().setDisplaySize(dm.widthPixels, height);
                return true;
            }
        });

    }

    /**
     * Dispatches the decoded text; shows an error dialog when it is not recognised.
     */
    private void handleScanResult(final String result) {
        boolean isResultValid = false;
        if (!TextUtils.isEmpty(result)) {
            // Codes are tried in order: device id, then share token, then known product code. Only
            // the first match is acted on.
            String text = DeviceProvisioner.stripQueryPrefix(result);
            if (DeviceProvisioner.isValidDeviceId(text)) {
                isResultValid = true;
                // Example: text A-B-C gives scannedDeviceId B and the call bindDevice(B, C, A,
                // null, null). The text must have at least three dash-separated parts, because
                // indexes 1 and 2 are read directly.
                String[] info = text.split("-");
                scannedDeviceId = info[1];
                RequestSender.bindDevice(info[1], info[2], info[0], null, null);
                // handleMessage closes this progress dialog when the server answers.
                showDialog(getString(R.string.process_code));

            } else if (DeviceProvisioner.isValidToken(text)) {
                isResultValid = true;
                isShareCode = true;
                showDialog(getString(R.string.process_code));
                RequestSender.requestBindQuery(text);
            } else if (DeviceProvisioner.isKnownProductCode(text)) {
                // A product code counts as valid only if the catalog knows it by model or by id.
                // Otherwise it falls through to the illegal-code dialog.
                if (ProductCatalog.getInstance().getModel(text) != null || ProductCatalog.getInstance().getModelById(text) != null) {
                    isResultValid = true;
                    // 跳转添加设备指导页
                    Intent addDeviceIntent = new Intent(this, AddGuideActivity.class);
                    addDeviceIntent.putExtra("device_model", text);
                    addDeviceIntent.putExtra("deviceCode", text);
                    addDeviceIntent.putExtra("oper_type", operType);
                    startActivity(addDeviceIntent);
                    // Finishing here means the scanner is not kept on the back stack behind the
                    // guide.
                    finish();
                }
            }
        }
        if (!isResultValid) {
            // Both the button and the dismiss listener restart the preview. They must, because
            // handleDecode closed the camera before this method ran.
            dialog = DialogUtil.createDialog(this, 1);
            dialog.setTitle(R.string.scan_fail);
            dialog.setContent(getString(R.string.illegal_code));
            dialog.hideNegativeButton();
            dialog.setPositiveButton(null, new CloudDialog.DialogCallback() {
                @Override
                public void perform() {
                    dialog.dismiss();
                    initCameraPreview();
                }
            });
            dialog.show();
            dialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    initCameraPreview();
                }
            });
        }
    }

    private void initCameraPreview() {
        // Re-registers this activity as the surface callback and opens the camera at once, since
        // after a result dialog the surface usually still exists and surfaceCreated would not
        // fire.
        SurfaceHolder surfaceHolder = previewView.getHolder();
        if (surfaceHolder != null) {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            openCamera(surfaceHolder);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
        case 3032:
            closeDialog();
            // closeDialog runs first, so the progress dialog goes away even when the payload is
            // unusable.
            if (!(msg.obj instanceof JSONObject)) {
                return;
            }
            JSONObject jsonObject = (JSONObject) msg.obj;
            if(jsonObject == null) {
                return;
            }
            int ret = jsonObject.optInt("code", -1);
            // Code 10076 is handled like an unreadable scan: the illegal-code dialog is shown, and
            // scanning restarts when it closes.
            if (10076 == ret) {
                dialog = DialogUtil.createDialog(this, 1);
                dialog.setTitle(R.string.scan_fail);
                dialog.setContent(getString(R.string.illegal_code));
                dialog.hideNegativeButton();
                dialog.setPositiveButton(null, new CloudDialog.DialogCallback() {
                    @Override
                    public void perform() {
                        dialog.dismiss();
                        initCameraPreview();
                    }
                });
                dialog.show();
                dialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        initCameraPreview();
                    }
                });
            } else if (10205 == ret) {
                // The bindLimit value goes into the message, and the screen closes without
                // rescanning.
                int limit = jsonObject.optInt("bindLimit");
                showErrorMsg(getString(R.string.tip_share_max_count, limit));
                finish();
            } else {
                showErrorMsg(Errors.instance().getError(jsonObject.optInt("code", -1)));
                // The error text comes from the reply code. If the device in "did" is already in
                // the local list, the scanner closes; otherwise scanning resumes.
                Device device = DeviceManager.getInstance().findDevice(jsonObject.optString("did"));
                if (device != null) {
                    finish();
                } else {
                    initCameraPreview();
                }
            }
            break;
        case 3018:
            closeDialog();
            Util.showToast(R.string.tip_server_unconnect);
            // Reopening the camera lets the user try the same code again after the connection
            // failure.
            initCameraPreview();
            break;

        case 3014:
            closeDialog();
            // The success toast is limited to token scans; a direct device bind closes silently.
            if (isShareCode) {
                Util.showToast(R.string.share_device_success);
            }
            finish();
            break;
        case 3015:
            closeDialog();
            // A String payload is shown as the error text. A JSONObject payload only produces a
            // toast for code 10180, so any other JSON code shows nothing here.
            if (msg.obj instanceof String) {
                showErrorMsg(msg.obj);
            } else if(msg.obj instanceof JSONObject){
                JSONObject response=(JSONObject)msg.obj;
                if (10180==response.optInt("code", -1)) {
                    Util.showToast(getString(R.string.tip_add_max_count, response.optInt("bindLimit")));
                }
            } else {
                Util.showToast(R.string.tip_add_device_fail);
            }
            // If the scanned device is already known locally, the screen closes by way of message
            // 3022; otherwise the camera reopens.
            if (DeviceManager.getInstance().findDevice(scannedDeviceId) != null) {
                BaseHandler.sendMsg(3022);
            } else {
                initCameraPreview();
            }
            break;
        case 3022:
            finish();
            break;
        }
    }

    @Override
    public void handleDecode(Result obj, Bitmap barcode) {
        // The camera is released right after a hit, so no more frames are decoded while the result
        // is handled. initCameraPreview starts it again.
        inactivityTimer.onActivity();
        playBeepAndVibrate();
        hasSurface = false;
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        ScanManager.getInstance().closeDriver();
        final String result = obj.getText();
        Log.i(TAG, "scan result=" + result);
        handleScanResult(result);
    }

    @Override
    public void clearViewfinderResult() {
        viewfinderView.clearResultBitmap();
    }

    @Override
    public Handler getCaptureHandler() {
        return captureHandler;
    }

    @Override
    public ViewfinderView getViewfinder() {
        return viewfinderView;
    }

    private void initBeepSound() {
        // The player is built only once per activity. A failed load leaves it null, so
        // playBeepAndVibrate skips the sound.
        if (playBeep && mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepCompletionListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                // Plays at a tenth of full volume on both channels.
                mediaPlayer.setVolume(0.1f, 0.1f);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }

        }
    }

    /**
     * Vibration length in milliseconds, as taken by Vibrator.vibrate.
     */
    private static final long vibrateTime = 200L;

    private void playBeepAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(vibrateTime);
        }
    }

    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinding after each play lets the next start() replay the beep from the beginning
            // without preparing the player again.
            mediaPlayer.seekTo(0);
        }
    };

    @Override
    protected void findViewById() {
        backButton = findViewById(R.id.back_img);
        skipButton = findViewById(R.id.btn_skip);
        bottomTip = findViewById(R.id.bottom_tip);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_scan_code);
    }

    @Override
    protected void setListener() {
        backButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_img:
            finish();
            break;
        case R.id.btn_skip: {
            Intent intent;
            // An operType of 2 selects the AP binding flow; any other value, including the default
            // 1, goes to SmartBindStepTwo. The scanner is not finished here, so back returns to
            // it.
            if (operType == 2) {
                intent = new Intent(this, APBindDeviceActivity.class);
            } else {
                intent = new Intent(this, SmartBindStepTwo.class);
            }
            intent.putExtra("bindDevice", "bind");
            intent.putExtra("deviceCode", "noScan");
            startActivity(intent);
            break;
        }
        default:
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        previewView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = previewView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            openCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        decodeFormats = null;
        characterSet = null;

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Silent and vibrate ringer modes suppress the beep, while vibration is always enabled.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrate = true;

    }

    @Override
    protected void onPause() {
        super.onPause();

        // The camera is closed on every pause. hasSurface is kept as it is, so onResume knows
        // whether it can reopen the camera directly.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        ScanManager.getInstance().closeDriver();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // This guard avoids a second open when onResume has already opened the camera on an
        // existing surface.
        if (!hasSurface) {
            hasSurface = true;
            openCamera(holder);
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Marks the surface as gone, so the next onResume waits for surfaceCreated.
        hasSurface = false;
    }
}
