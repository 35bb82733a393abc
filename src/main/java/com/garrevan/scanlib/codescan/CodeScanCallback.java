/*
 * Contract for the scan screen, which receives decoded results and gives the decoding handler its
 * viewfinder and main-thread handler.
 */
package com.garrevan.scanlib.codescan;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;
import com.garrevan.scanlib.view.ViewfinderView;

/**
 * 扫码页面: 接收解码结果, 提供取景框和解码消息处理器
 */
public interface CodeScanCallback {

    /**
     * CaptureActivityHandler always passes null for barcode, so implementations must not depend on
     * a bitmap being present.
     */
    void handleDecode(Result result, Bitmap barcode);

    void clearViewfinderResult();

    Handler getCaptureHandler();

    ViewfinderView getViewfinder();
}
