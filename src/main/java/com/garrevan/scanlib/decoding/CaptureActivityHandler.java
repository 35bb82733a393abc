/*
 * Runs the scan loop between two threads: the constructor starts the preview and asks for the
 * first frame, and each frame reaches decodeHandler on the background thread as a DECODE message.
 * The frame is decoded there and the outcome is posted back to this handler on the thread that
 * built it. A failure asks for the next frame; the first success stops the loop and goes to the
 * callback. quitSynchronously ends the loop, stops the decode thread and drops results that are
 * still queued.
 */
package com.garrevan.scanlib.decoding;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.garrevan.scanlib.camera.ScanManager;
import com.garrevan.scanlib.codescan.CodeScanCallback;
import com.garrevan.scanlib.view.ViewfinderCallback;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * 扫码流程: 开始预览, 在解码线程中逐帧解码, 成功后把结果交给扫码页面
 */
public final class CaptureActivityHandler extends Handler {

    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private final CodeScanCallback callback;
    private final HandlerThread decodeThread = new HandlerThread("DecodeThread");
    private final Handler decodeHandler;
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * False after the first success or after quitSynchronously; once false, handleMessage ignores
     * late results and stops requesting frames.
     */
    private boolean running;

    public CaptureActivityHandler(CodeScanCallback callback, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        this.callback = callback;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // A null or empty format list adds no POSSIBLE_FORMATS hint, so the reader tries every
        // format it supports.
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        // Candidate points found while decoding are forwarded to the viewfinder, but only when the
        // callback has one.
        if (callback.getViewfinder() != null) {
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ViewfinderCallback(callback.getViewfinder()));
        }
        reader.setHints(hints);
        decodeThread.start();
        // Expects each frame's bytes in obj, with width in arg1 and height in arg2.
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DECODE) {
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
                }
            }
        };
        // Set before the first frame is requested, so the first result posted back is not dropped.
        running = true;
        ScanManager.getInstance().startPreview();
        requestFrame();
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    ScanManager.getInstance().buildLuminanceSource(data, width, height)));
            // Decodes with the hints set once in the constructor; a frame without a readable code
            // throws ReaderException and leaves result null.
            result = reader.decodeWithState(bitmap);
        } catch (ReaderException e) {
            // 本帧没有可识别的码
        } finally {
            // Runs for every frame, success or not, so each frame starts from a reset reader
            // state.
            reader.reset();
        }
        if (result != null) {
            // Posted to this handler rather than called directly, so the callback runs on the
            // handler's thread and not on the decode thread.
            obtainMessage(DECODE_SUCCEEDED, result).sendToTarget();
        } else {
            sendEmptyMessage(DECODE_FAILED);
        }
    }

    private void requestFrame() {
        ScanManager.getInstance().requestPreviewFrame(decodeHandler, DECODE);
        // Each new frame request also clears what the viewfinder showed for the previous frame.
        callback.clearViewfinderResult();
    }

    @Override
    public void handleMessage(Message msg) {
        if (!running) {
            return;
        }
        if (msg.what == DECODE_SUCCEEDED) {
            // Cleared before the callback, so a later success cannot deliver a second result, and
            // no further frame is requested.
            running = false;
            callback.handleDecode((Result) msg.obj, null);
        } else if (msg.what == DECODE_FAILED) {
            requestFrame();
        }
    }

    public void quitSynchronously() {
        running = false;
        ScanManager.getInstance().stopPreview();
        decodeThread.quit();
        try {
            // Waits at most 500 ms for the decode thread; an interrupt does not stop the shutdown.
            decodeThread.join(500);
        } catch (InterruptedException e) {
            // 继续退出
        }
        // Removes results the decode thread queued before it stopped; running being false already
        // makes handleMessage ignore any that arrive later.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }
}
