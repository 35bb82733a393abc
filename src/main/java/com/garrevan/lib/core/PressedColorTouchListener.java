/*
 * Shows a pressed color on a view while a finger is down, remembering the view's own background at
 * touch-down and putting it back on release or cancel.
 */
package com.garrevan.lib.core;

import android.view.MotionEvent;
import android.view.View;

/**
 * 按下时给控件加上按压背景色, 抬起或取消时恢复原背景
 */
public class PressedColorTouchListener implements View.OnTouchListener {

    /**
     * A color resource id, not a color value; it is resolved with getColor on each touch-down, so
     * it must be set before the first touch.
     */
    private int pressedColor;
    private android.graphics.drawable.Drawable normal;

    public void setPressedColor(int colorRes) {
        this.pressedColor = colorRes;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Taken fresh on every down, so whatever background the view had just before the
                // press is what gets restored.
                normal = v.getBackground();
                v.setBackgroundColor(v.getResources().getColor(pressedColor));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setBackground(normal);
                break;
            default:
                break;
        }
        // Returns false so the view's own touch handling, such as clicks, still runs.
        return false;
    }
}
