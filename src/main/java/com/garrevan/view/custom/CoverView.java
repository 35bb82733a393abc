package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import com.garrevan.base.util.FileUtil;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.BaseView;
import com.garrevan.view.widget.ImageView;

/**
 * CoverView is a canvas on which we draw the only rgb or rgb with some views
 * specificed
 * 
 *
 */
public class CoverView extends View {
    private Bitmap bitmap;

    private Canvas mCanvas;

    public CoverView(Context context) {
        super(context);
    }

    /**
     * Make a cover whose color is rgb
     * 
     * @param rgb
     */
    public void makeCover(int rgb) {
        // 颜色数组
        DisplayMetrics dm = new DisplayMetrics();
        dm = getResources().getDisplayMetrics();
        int w = dm.widthPixels; // 屏幕宽度（像素）
        int h = dm.heightPixels; // 屏幕高度（像素）
        // This holds one ARGB int per display pixel. For example, 1080x1920 needs about 8.3 MB
        // before the bitmap is even created.
        int[] colors = new int[w * h];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = rgb;
        }
        // 将颜色数组转换成Bitmap
        bitmap = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas();
        mCanvas.drawBitmap(bitmap, 0, 0, null);

    }

    /**
     * Make a cover whose background color is backColor expect ui objects which
     * names are contained in names
     * 
     * @param container
     *            XmlContainer where the views reside in
     * @param backColor
     *            the background color
     * @param names
     *            names of the views which you don't want to be covered
     */
    public void makeCover(XmlContainer container, int backColor, String[] names) {
        // 颜色数组
        DisplayMetrics dm = new DisplayMetrics();
        dm = getResources().getDisplayMetrics();
        int w = dm.widthPixels; // 屏幕宽度（像素）
        int h = dm.heightPixels; // 屏幕高度（像素）
        int[] colors = new int[w * h];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = backColor;
        }
        int[] location = new int[2];
        if (names != null && names.length > 0) {
            for (int i = 0; i < names.length; i++) {
                BaseView tmp = container.getView(names[i]);
                if (tmp != null) {
                    tmp.getView().getLocationOnScreen(location);
                    int left = location[0];
                    // The status bar height is subtracted, so row 0 of colors corresponds to the
                    // first screen row below the status bar.
                    int top = location[1] - DeviceViewManager.getStatusBarHeight();
                    int width = tmp.getView().getWidth();

                    int height = tmp.getView().getHeight() - 1;

                    Bitmap picFinal = null;
                    // A value starting with "#" is not loaded as an image. If the cached image is
                    // missing, continue leaves this view fully covered.
                    if (tmp.getBkImg() != null && !tmp.getBkImg().startsWith("#")) {
                        Bitmap pic = FileUtil.loadBitmapFromCache(container.getDevice(), tmp.getBkImg());
                        if (pic == null) {
                            continue;
                        }
                        picFinal = Bitmap.createScaledBitmap(pic, width, height, true);
                    }
                    // The image is used only when no background image was loaded.
                    if (tmp instanceof ImageView && (picFinal == null) && tmp.getImg() != null && !tmp.getImg().startsWith("#")) {
                        Bitmap pic = FileUtil.loadBitmapFromCache(container.getDevice(), tmp.getImg());
                        if (pic == null) {
                            continue;
                        }
                        picFinal = Bitmap.createScaledBitmap(pic, width, height, true);
                    }
                    // Pixels of the view whose image alpha is in the given range are left uncovered
                    for (int pp = 0; picFinal != null && pp < height; pp++) {
                        int startIndex = (top + pp) * w + left;
                        for (int mm = startIndex; mm < startIndex + width; mm++) {
                            int channel = picFinal.getPixel(mm - startIndex, pp) & 0xFF000000;
                            // The shift is signed, so alpha 128..255 becomes a-256, which is
                            // -128..-1. The range (-30, 0) therefore selects alpha 227..255.
                            channel = channel >> 24;
                            if (channel > -30 && channel < 0) {
                                // 0xFFFFFF has zero alpha, so this pixel of the cover becomes
                                // fully transparent.
                                colors[mm] = 0xFFFFFF;
                            }
                        }
                    }
                }
            }
        }
        bitmap = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas();
        mCanvas.drawBitmap(bitmap, 0, 0, null);
    };

    @Override
    protected void onDraw(Canvas canvas) {
        // One of the makeCover methods must run before the first draw, because bitmap is only
        // assigned there.
        canvas.drawBitmap(bitmap, 0, 0, null);
        super.onDraw(canvas);
    }
}
