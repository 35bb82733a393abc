/*
 * Manages one camera for barcode scanning through a process-wide instance that stays null until
 * init is called. openDriver opens the camera once and records its preview size, and startPreview
 * or stopPreview track state in the previewing flag. requestPreviewFrame sends one frame to a
 * Handler, and buildLuminanceSource wraps that frame for decoding. getFramingRect derives the scan
 * square from the display size given to setDisplaySize.
 */
package com.garrevan.scanlib.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * 扫码相机: 打开/关闭相机, 预览, 取预览帧, 取景框位置
 */
public final class ScanManager {

    /**
     * Null until init runs; getInstance returns it as is.
     */
    private static ScanManager instance;

    private Camera camera;
    private boolean previewing;
    private int displayWidth;
    private int displayHeight;
    private int previewWidth;
    private int previewHeight;

    private ScanManager() {
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new ScanManager();
        }
    }

    public static ScanManager getInstance() {
        return instance;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Opens the first back-facing camera, and the platform returns null when there is
            // none.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            camera.setPreviewDisplay(holder);
            // Preview size is read once at open; frames sent later report these dimensions.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
        }
    }

    public void closeDriver() {
        if (camera != null) {
            // Preview is stopped before release, which also clears any pending one-shot callback.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Clearing the one-shot callback keeps a frame already requested from arriving after
            // the stop.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public void setDisplaySize(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    /** 取景框: 显示区域中央的正方形, 边长为短边的 5/8 */
    public Rect getFramingRect() {
        // Returns null until setDisplaySize has been given two nonzero values.
        if (displayWidth == 0 || displayHeight == 0) {
            return null;
        }
        // For a 1080 by 1920 display: size = 1080*5/8 = 675, left = (1080-675)/2 = 202, top =
        // (1920-675)/2 = 622, which gives Rect(202, 622, 877, 1297).
        int size = Math.min(displayWidth, displayHeight) * 5 / 8;
        int left = (displayWidth - size) / 2;
        int top = (displayHeight - size) / 2;
        return new Rect(left, top, left + size, top + size);
    }

    /** 下一帧预览数据以 what 消息(arg1 宽, arg2 高, obj 数据)发给 handler */
    public void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera c) {
                    // arg1 and arg2 are the preview size, not the display size.
                    handler.obtainMessage(what, previewWidth, previewHeight, data).sendToTarget();
                }
            });
        }
    }

    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        // Covers the whole frame without cropping or horizontal flip, so width and height should
        // be the preview dimensions.
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }
}
