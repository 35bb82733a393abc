/*
 * Wraps a custom ProgressBar as a widget and turns string attributes into typed calls on it.
 * show() runs the base show, then pushes the stored size, stroke, pointer, angles, range and value
 * into the bar, and later setters update the bar directly. In multi mode one value spans several
 * full circles: setValue splits it into a circle count and a remainder, and getValue joins them
 * back. setEventListener turns the bar's touch callbacks into actions for listeners typed "move",
 * "down" and "up".
 */
package com.garrevan.view.widget;

import android.content.Context;

import com.garrevan.base.util.Util;
import com.garrevan.view.custom.ProgressBar;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.ActionUtil;

public class ProgressView extends BaseView {
    private String pointer = null;
    private String startAngle = null;
    private String endAngle = null;
    private String opera = null;
    private String showPointer = "true";
    private String multi = "false";

    public ProgressView(Context context) {
        super(context);
        view = new ProgressBar(context);
        view.setId(id);
    }

    @Override
    public String getValue() {
        ProgressBar progressBar = (ProgressBar) view;
        // With multi set to "true", whole circles are added back: progress 30, circle count 2 and
        // max 100 give "230".
        if (multi.equals("true")) {
            return String.valueOf(progressBar.getProgress() + progressBar.getCircleNum() * progressBar.getMax());
        } else {
            return String.valueOf(((ProgressBar) view).getProgress());
        }
    }

    @Override
    public void setBkImg(String value, boolean isAction) {
        // Calls with isAction true change the look without recording the value in bkImg.
        if (!isAction) {
            bkImg = value;
        }
        // The literal string "null" clears the background, a value starting with "#" goes to the
        // bar as a color string, and anything else is loaded as an image.
        if (value.equals("null")) {
            Util.setBackgroundCompatible(view, null);
        } else if (value.startsWith("#")) {
            ((ProgressBar) view).setBkImg(value);
        } else {
            Util.setBackgroundCompatible(view, loadImg(value));
        }
    }

    @Override
    public void setEnable(String value, boolean isAction) {
        super.setEnable(value, isAction);
        // Any value other than "true", including "TRUE", disables the bar.
        if (value.equals("true")) {
            ((ProgressBar) view).setEnabled(true);
        } else {
            ((ProgressBar) view).setEnabled(false);
        }
    }

    @Override
    public void setEventListener() {
        ((ProgressBar) view).setOpera(true);
        ((ProgressBar) view).setOnProgressChangeListener(new ProgressBar.OnProgressChangeListener() {

            @Override
            public void onProgressChanged(ProgressBar progressbar, int progress, boolean fromUser) {
                // Each callback runs the condition of every listener whose type matches the event:
                // progress change matches "move", touch start "down", touch stop "up".
                if (listeners != null) {
                    for (Listener listener : listeners) {
                        if (listener.getType().equals("move")) {
                            ActionUtil.performAction(xmlContainer, listener.getCondition());
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(ProgressBar progressbar) {
                if (listeners != null) {
                    for (Listener listener : listeners) {
                        if (listener.getType().equals("down")) {
                            ActionUtil.performAction(xmlContainer, listener.getCondition());
                        }
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(ProgressBar bar) {
                if (listeners != null) {
                    for (Listener listener : listeners) {
                        if (listener.getType().equals("up")) {
                            ActionUtil.performAction(xmlContainer, listener.getCondition());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void setMax(String max, boolean isAction) {
        super.setMax(max, isAction);
        ProgressBar progressBar = (ProgressBar) view;
        progressBar.setMax(Integer.parseInt(max));
        // The stored value is reapplied after the range changes; it is parsed as a double and
        // truncated, so "42.7" becomes 42.
        if (value != null) {
            progressBar.setProgress((int) Double.parseDouble(value));
        }
    }

    @Override
    public void setMin(String min, boolean isAction) {
        super.setMin(min, isAction);
        ProgressBar progressBar = (ProgressBar) view;
        progressBar.setMin(Integer.parseInt(min));
        // Same reapplication of the stored value after the minimum changes.
        if (value != null) {
            progressBar.setProgress((int) Double.parseDouble(value));
        }
    }

    public void setShowPointer(boolean showPointer) {
        ((ProgressBar) view).setShowPointer(showPointer);
    }

    @Override
    public void setValue(String value, boolean isAction) {
        super.setValue(value, isAction);
        ProgressBar progressBar = (ProgressBar) view;
        // Decimal input is truncated toward zero before any circle split.
        int progress = (int) Double.parseDouble(value);
        if (multi.equals("true")) {
            // With max 100, a value of 250 gives circle count 2 and progress 50; a max of 0 makes
            // this integer division throw ArithmeticException.
            progressBar.setCircleNum(progress / progressBar.getMax());
            progress %= progressBar.getMax();
        }
        progressBar.setProgress(progress);
    }

    @Override
    public void show() {
        super.show();
        ProgressBar progressBar = (ProgressBar) view;
        progressBar.setDevice(xmlContainer.getDevice());
        // Width, height and stroke are rounded by Util.getRound before init; the angle, range and
        // value calls below run only for attributes that are present.
        progressBar.init(Util.getRound(w), Util.getRound(height), Util.getRound(stroke), pointer, showPointer);
        // Opera is on unless the attribute is absent or exactly "false", so any other text enables
        // it.
        progressBar.setOpera(!(opera == null || opera.equals("false")));
        if (startAngle != null) {
            progressBar.setStartAngle(Integer.parseInt(startAngle));
        }
        if (endAngle != null) {
            progressBar.setEndAngle(Integer.parseInt(endAngle));
        }
        if (min != null) {
            progressBar.setMin(Integer.parseInt(min));
        }
        if (max != null) {
            progressBar.setMax(Integer.parseInt(max));
        }
        if (value != null) {
            progressBar.setProgress((int) Double.parseDouble(value));
            // operaValue records the value the bar was shown with.
            operaValue = value;
        }
    }
}
