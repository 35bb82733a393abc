/*
 * Adapts a CircleControlBarWithScale, a touchable arc control with a thumb, scale text and unit,
 * to BaseView string attributes. show() first runs the base show with bkImg hidden, then copies
 * every non-empty field onto the bar with sizes scaled by xmlContainer.scaleWidth, and redraws
 * once. The setters change the bar and refresh it right away. setEventListener connects the bar's
 * progress callbacks to the configured listeners, writing the current position into operaValue
 * before each action runs so getValue() returns it.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garrevan.base.util.Log;
import com.garrevan.view.custom.CircleControlBarWithScale;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.ActionUtil;

public class CircleControlBarWithScaleView extends BaseView {
    private String margin;
    private String offColor;
    private String onColor;
    private String colorPercent;
    private String textColor;
    private String perWidth;
    private String perAngle;
    private String sweepAngle;
    private String startAngle;
    private String progressWidth;
    private String outArcWidth;
    private String outArcColor;
    private String showProgress;
    private String textMargin;
    private String textSize;
    private String unit;
    private String thumbWidth;
    private String thumbHeight;
    private String thumbBgImg;

    /**
     * Returns operaValue rather than value. The touch callbacks in setEventListener overwrite
     * operaValue before each action, so an action reads the position the user dragged to.
     */
    public String getValue() {
        return this.operaValue;
    }

    public CircleControlBarWithScaleView(Context mContext) {
        super(mContext);
        view = new CircleControlBarWithScale(mContext);
        view.setId(id);
    }
    
    /**
     * Text that starts with "#" is treated as a colour and anything else as an image. Unlike
     * show(), the drawable is not null-checked here and showBackground is not turned on.
     */
    @Override
    public void setBkImg(String bkImg, boolean first) {
        if (!TextUtils.isEmpty(bkImg)) {
            CircleControlBarWithScale bar = (CircleControlBarWithScale) view;
            if (bkImg.startsWith("#")) {
                bar.setmBackColor(bkImg);
            } else {
                Drawable d = loadImg(bkImg);
                bar.setDrawable(d);
            }
            bar.refreshView();
        }
    }
    
    public void setBkRGBColor(int r, int g, int b) {
        CircleControlBarWithScale bar = (CircleControlBarWithScale) view;
        bar.setBkRGBColor(r, g, b);
        bar.refreshView();
    }

    /**
     * Redraws the bar with its current settings without changing any of them.
     */
    public void refresh() {
        CircleControlBarWithScale bar = (CircleControlBarWithScale) view;
        bar.refreshView();
    }

    /**
     * The field is kept only for non-first calls, so show() reapplies the later value. The bar is
     * updated either way.
     */
    public void setOnColor(String color, boolean first) {
        if (!first) {
            this.onColor = color;
        }
        if (!TextUtils.isEmpty(color)) {
            ((CircleControlBarWithScale) view).setmOnColor(color);
            ((CircleControlBarWithScale) view).refreshView();
        }
    }

    /**
     * The percentage is passed to the bar as the raw string, with no parsing done in this class.
     */
    public void setColorPercent(String colorPercent, boolean first) {
        if (!first) {
            this.colorPercent = colorPercent;
        }
        if (!TextUtils.isEmpty(colorPercent)) {
            ((CircleControlBarWithScale) view).setColorPercent(colorPercent);
            ((CircleControlBarWithScale) view).refreshView();
        }
    }

    /**
     * Only the exact strings "true" and "false" change the flag, and other non-empty text still
     * causes a redraw. show() uses Boolean.parseBoolean instead, which also accepts "True".
     */
    public void setShowProgress(String is, boolean first) {
        if (!first) {
            showProgress = is;
        }
        if (!TextUtils.isEmpty(is)) {
            if ("true".equals(is)) {
                ((CircleControlBarWithScale) view).setShowProgress(true);
            } else if ("false".equals(is)) {
                ((CircleControlBarWithScale) view).setShowProgress(false);
            }
            ((CircleControlBarWithScale) view).refreshView();
        }
    }

    /**
     * This is parsed with Integer.valueOf, unlike CircleBarView, so "12.5" lands in the catch and
     * is only logged. The bar is still refreshed with its old data.
     */
    public void setValue(String value, boolean first) {
        super.setValue(value, first);
        if (!TextUtils.isEmpty(value)) {
            CircleControlBarWithScale bar = (CircleControlBarWithScale) view;
            try {
                if (!TextUtils.isEmpty(value)) {
                    bar.setCurrData(Integer.valueOf(value));
                }
            } catch (NumberFormatException e) {
                Log.e("CircleControlBar", "setValue error:" + e.getMessage());
            }
            bar.refreshView();
        }
    }

    @Override
    public void show() {
        String bkImgTem = bkImg;
        bkImg = null;// 用于第一次时不给父类设置背景bkImg，要不覆盖掉自己的设置
        super.show();
        // After the base show has run without a background, the real value is restored so the
        // colour or image branch below can apply it to the bar itself.
        bkImg = bkImgTem;
        CircleControlBarWithScale bar = (CircleControlBarWithScale) view;
        if (!TextUtils.isEmpty(bkImg)) {
            if (bkImg.startsWith("#")) {
                bar.setmBackColor(bkImg);
                bar.setShowBackground(true);
            } else {
                Drawable d = loadImg(bkImg);
                if (d != null) {
                    bar.setDrawable(d);
                    bar.setShowBackground(true);
                }
            }
        }
        if (!TextUtils.isEmpty(margin)) {
            bar.setmMargin((int) xmlContainer.scaleWidth(margin));
        }

        // Thumb width and thumb height are both scaled with scaleWidth, so the thumb scales along
        // the horizontal axis in both directions.
        if (!TextUtils.isEmpty(thumbWidth)) {
            bar.setThumbWidth((int) xmlContainer.scaleWidth(thumbWidth));
        }
        if (!TextUtils.isEmpty(thumbHeight)) {
            bar.setThumbHeight((int) xmlContainer.scaleWidth(thumbHeight));
        }
        if (!TextUtils.isEmpty(unit)) {
            bar.setUnit(unit);
        }
        // The thumb image is loaded and drawn straight away, and the final refreshView at the end
        // draws it again along with everything else.
        if (!TextUtils.isEmpty(thumbBgImg)) {
            bar.setmThumbBitmap(loadImg(thumbBgImg));
            bar.refreshView();
        }
        if (!TextUtils.isEmpty(textMargin)) {
            bar.setmTextMargin((int) xmlContainer.scaleWidth(textMargin));
        }
        // The text size is scaled but kept as a float, while the other sizes here are truncated to
        // int.
        if (!TextUtils.isEmpty(textSize)) {
            bar.setTextSize(xmlContainer.scaleWidth(textSize));
        }
        if (!TextUtils.isEmpty(textColor)) {
            bar.setTextColor(textColor);
        }

        if (!TextUtils.isEmpty(progressWidth)) {
            bar.setmProgressWidth((int) xmlContainer.scaleWidth(progressWidth));
        }
        if (!TextUtils.isEmpty(onColor)) {
            bar.setmOnColor(onColor);
        }
        if (!TextUtils.isEmpty(colorPercent)) {
            bar.setColorPercent(colorPercent);
        }
        if (!TextUtils.isEmpty(offColor)) {
            bar.setmOffColor(offColor);
        }
        if (!TextUtils.isEmpty(perAngle)) {
            bar.setmPerAngle(Integer.parseInt(perAngle));
        }
        // max and min are parsed as floats, but value is parsed as an int. A value such as "3.5"
        // therefore throws out of show(), because this method has no try/catch.
        if (!TextUtils.isEmpty(max)) {
            bar.setmMax(Float.parseFloat(max));
        }
        if (!TextUtils.isEmpty(min)) {
            bar.setmMin(Float.parseFloat(min));
        }
        if (!TextUtils.isEmpty(value)) {
            bar.setCurrData(Integer.valueOf(value));
        }

        if (!TextUtils.isEmpty(startAngle)) {
            bar.setmStartAngle(Integer.parseInt(startAngle));
        }
        if (!TextUtils.isEmpty(sweepAngle)) {
            bar.setmSweepAngle(Integer.parseInt(sweepAngle));
        }
        if (!TextUtils.isEmpty(perWidth)) {
            bar.setmPerWidth((int) xmlContainer.scaleWidth(perWidth));
        }
        if (!TextUtils.isEmpty(outArcWidth)) {
            bar.setmOutArcWidth((int) xmlContainer.scaleWidth(outArcWidth));
        }
        if (!TextUtils.isEmpty(outArcColor)) {
            bar.setmOutArcColor(outArcColor);
        }
        // Boolean.parseBoolean makes any text other than a case-insensitive "true" turn progress
        // off.
        if (!TextUtils.isEmpty(showProgress)) {
            bar.setShowProgress(Boolean.parseBoolean(showProgress));
        }
        bar.refreshView();
    }

    /**
     * The bar is updated before super.setMax. If parsing fails, the catch skips super.setMax, so
     * the base class keeps its old max and only a stack trace is printed.
     */
    public void setMax(String max, boolean first) {
        try {
            if (!TextUtils.isEmpty(max)) {
                ((CircleControlBarWithScale) view).setmMax(Float.parseFloat(max));
            }
            super.setMax(max, first);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * As in setMax, a malformed min leaves both the bar and the base class unchanged, apart from a
     * printed stack trace.
     */
    public void setMin(String min, boolean first) {
        try {
            if (!TextUtils.isEmpty(min)) {
                ((CircleControlBarWithScale) view).setmMin(Float.parseFloat(min));
            }
            super.setMin(min, first);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * The base class receives any string, but only "true" and "false" change whether the bar
     * reacts to touch.
     */
    @Override
    public void setEnable(String enable, boolean first) {
        super.setEnable(enable, first);
        if (!TextUtils.isEmpty(enable)) {
            if ("true".equals(enable)) {
                ((CircleControlBarWithScale) view).setTouchable(true);
            } else if ("false".equals(enable)) {
                ((CircleControlBarWithScale) view).setTouchable(false);
            }
        }
    }

    /**
     * Registers one progress listener that walks the whole listener list on every event. Type
     * "move" fires on both progress change and touch start, "change" fires only on progress
     * change, and "up" fires on release. For example, a list with one "move" and one "up" listener
     * runs the move action at touch start and on every change, and runs the up action once at
     * release.
     */
    public void setEventListener() {
        ((CircleControlBarWithScale) view)
                .setOnCircleProgressChangeListener(new CircleControlBarWithScale.OnCircleProgressChangeListener() {
                    public void onProgressChanged(CircleControlBarWithScale seekBar, int progress) {
                        // Without a listener list there is nothing to notify, and operaValue is
                        // left as it was.
                        if (listeners == null)
                            return;
                        for (Listener listener : listeners) {
                            if (listener.getType().equals("move") || listener.getType().equals("change")) {
                                // The value is read from getCurrData() rather than the progress
                                // argument, and it is reassigned before each matching action so
                                // every action sees the same current position.
                                CircleControlBarWithScaleView.this.operaValue = String.valueOf(seekBar.getCurrData());
                                ActionUtil.performAction(xmlContainer, listener.getCondition());
                            }
                        }
                    }

                    public void onStartTrackingTouch(CircleControlBarWithScale seekBar, int progress) {
                        if (listeners == null)
                            return;
                        for (Listener listener : listeners) {
                            if (listener.getType().equals("move")) {
                                CircleControlBarWithScaleView.this.operaValue = String.valueOf(seekBar.getCurrData());
                                ActionUtil.performAction(xmlContainer, listener.getCondition());
                            }
                        }
                    }

                    // Only "up" listeners react to release, so a "change" listener does not fire a
                    // second time when the finger lifts.
                    public void onStopTrackingTouch(CircleControlBarWithScale seekBar, int progress) {
                        if (listeners == null)
                            return;
                        for (Listener listener : listeners) {
                            if (listener.getType().equals("up")) {
                                CircleControlBarWithScaleView.this.operaValue = String.valueOf(seekBar.getCurrData());
                                ActionUtil.performAction(xmlContainer, listener.getCondition());
                            }
                        }
                    }

                });
    }
}
