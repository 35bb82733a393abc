/*
 * Wraps a custom Seekbar as a BaseView. It keeps string attributes and pushes them into the
 * Seekbar either at once through setters or all together in show(). Colour attributes are
 * comma-separated lists parsed with Color.parseColor, and a single colour is doubled into a
 * two-entry array. show() hides bkImg from the base class, then applies track colours, range,
 * step, thumb, tag, marks, mode, value and touchability before one refreshView. Touch callbacks
 * copy the Seekbar's progress into operaValue, which getValue returns, and run listener conditions
 * through ActionUtil according to listener type.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.garrevan.base.define.TYPE;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Util;
import com.garrevan.view.custom.Seekbar;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.ActionUtil;

/**
 * 滑动条
 */
public class SeekbarView extends BaseView {
    /**
     * Thumb image source, loaded through loadImg both in setPointer and again in show.
     */
    private String pointer;
    private String pointerWidth;
    private String pointerHeight;
    private String markWidth;
    private String markHeight;
    private String tagImg;
    private String tagWidth;
    private String tagHeight;
    /**
     * Kept as text; only "true" or "false" change the Seekbar, and any other value is ignored.
     */
    private String showTag;
    /**
     * Read with Boolean.parseBoolean in show, so any non-empty text other than "true" (any case)
     * turns the progress display off.
     */
    private String showColor;
    private String tag;
    /**
     * Parsed as an int in show and passed to Seekbar.setMode.
     */
    private String mode;
    /**
     * Either one image name or two comma-separated names, loaded from the device cache in show.
     */
    private String mark;
    private String progressHeight;
    /**
     * When numeric, show uses it as the drag limit in place of max; otherwise show falls back to
     * max.
     */
    private String moveMax;//拉动最大值
    private String moveMin;//拉动最小值

    public String getMoveMax() {
        return moveMax;
    }

    public String getMoveMin() {
        return moveMin;
    }

    /**
     * The Seekbar is created here, so every later cast of view to Seekbar relies on this
     * assignment.
     */
    public SeekbarView(Context ctx) {
        super(ctx);
        view = new Seekbar(ctx);
        view.setId(id);
        // Default step of 1, so show passes a step to the Seekbar even when no step attribute is
        // given.
        step = "1";
        ((Seekbar) view).refreshView();
    }


    /**
     * Returns operaValue rather than reading the Seekbar live: the last progress recorded by a
     * touch callback, or the value applied at the end of show.
     */
    @Override
    public String getValue() {
        return operaValue;
    }

    public void refresh() {
        ((Seekbar) view).refreshView();
    }


    /**
     * The path is read as a track colour list, not as an image: "#FF0000" gives {red, red}, and
     * three colours give a three-entry array.
     */
    @Override
    public void setBkImg(String path, boolean parent) {
        if (!TextUtils.isEmpty(path)) {
            String[] colors = path.split(",");
            if (colors.length == 1) {
                int[] cols = new int[]{Color.parseColor(colors[0]),
                        Color.parseColor(colors[0])};
                ((Seekbar) view).setBottomColor(cols);
            } else if (colors.length >= 2) {
                int[] cols = new int[colors.length];
                for (int i = 0; i < colors.length; i++) {
                    cols[i] = Color.parseColor(colors[i]);
                }
                ((Seekbar) view).setBottomColor(cols);
            }
            ((Seekbar) view).refreshView();
        }
    }

    /**
     * Same colour-list parsing as setBkImg, applied to the progress part of the bar after the base
     * class has handled the value.
     */
    @Override
    public void setColor(String path, boolean parent) {
        super.setColor(path, parent);
        if (!TextUtils.isEmpty(path)) {
            String[] colors = path.split(",");
            if (colors.length == 1) {
                int[] cols = new int[]{Color.parseColor(colors[0]),
                        Color.parseColor(colors[0])};
                ((Seekbar) view).setProgressColor(cols);
            } else if (colors.length >= 2) {
                int[] cols = new int[colors.length];
                for (int i = 0; i < colors.length; i++) {
                    cols[i] = Color.parseColor(colors[i]);
                }
                ((Seekbar) view).setProgressColor(cols);
            }
            ((Seekbar) view).refreshView();
        }
    }

    /**
     * Values other than "true" or "false" leave touchability as it was.
     */
    @Override
    public void setEnable(String enable, boolean parent) {
        super.setEnable(enable, parent);
        if (!TextUtils.isEmpty(enable)) {
            if ("true".equals(enable)) {
                ((Seekbar) view).setTouchable(true);
            } else if ("false".equals(enable)) {
                ((Seekbar) view).setTouchable(false);
            }
            return;
        }
    }

    /**
     * Maps Seekbar callbacks to listener types: "up" runs on stop tracking, "move" runs on both
     * touch start and every progress change, and "change" runs on progress change only.
     */
    @Override
    public void setEventListener() {
        ((Seekbar) view)
                .setOnLinearProgressChangeListener(
                        new Seekbar.OnLinearProgressChangeListener() {

                            @Override
                            public void onStopTrackingTouch(
                                    Seekbar seekBar,
                                    int progress) {
                                if (listeners == null)
                                    return;
                                for (Listener listener : listeners) {
                                    if (listener.getType().equals("up")) {
                                        // The value comes from seekBar.getProgress(), not the
                                        // progress argument, and is stored before the action runs
                                        // so the action can read it through getValue.
                                        operaValue = String.valueOf(seekBar
                                                .getProgress());
                                        ActionUtil.performAction(
                                                xmlContainer,
                                                listener.getCondition());
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(
                                    Seekbar seekBar,
                                    int progress) {
                                if (listeners == null)
                                    return;
                                for (Listener listener : listeners) {
                                    if (listener.getType().equals("move")) {
                                        operaValue = String.valueOf(seekBar
                                                .getProgress());
                                        ActionUtil.performAction(
                                                xmlContainer,
                                                listener.getCondition());
                                    }
                                }
                            }

                            @Override
                            public void onProgressChanged(
                                    Seekbar seekBar,
                                    int progress) {
                                if (listeners == null)
                                    return;
                                // A "move" listener matched here also fires from
                                // onStartTrackingTouch, so one drag runs it at the start and on
                                // each change.
                                for (Listener listener : listeners) {
                                    if (listener.getType().equals("move")
                                            || listener.getType()
                                            .equals("change")) {
                                        operaValue = String.valueOf(seekBar
                                                .getProgress());
                                        ActionUtil.performAction(
                                                xmlContainer,
                                                listener.getCondition());
                                    }
                                }
                            }
                        }
                );
    }

    /**
     * Sets the Seekbar maximum before the base class sees it; if max does not parse as a float,
     * the exception skips super.setMax as well.
     */
    @Override
    public void setMax(String max, boolean parent) {
        try {
            if (!TextUtils.isEmpty(max)) {
                ((Seekbar) view).setMaxData(Float
                        .parseFloat(max));
            }
            super.setMax(max, parent);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same order as setMax: an unparseable min is reported and the base class never receives it.
     */
    @Override
    public void setMin(String min, boolean parent) {
        try {

            if (!TextUtils.isEmpty(min)) {
                ((Seekbar) view).setMinData(Float
                        .parseFloat(min));
            }
            super.setMin(min, parent);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * The text is always stored, but only a numeric value reaches the Seekbar now; show applies it
     * again later.
     */
    public void setMoveMax(String moveMax) {
        this.moveMax = moveMax;
        if (Util.isNumeric(moveMax)) {
            ((Seekbar) view).setMoveMax(Integer.parseInt(moveMax));
        }
    }

    public void setMoveMin(String moveMin) {
        this.moveMin = moveMin;
        if (Util.isNumeric(moveMin)) {
            ((Seekbar) view).setMoveMin(Integer.parseInt(moveMin));
        }
    }

    /**
     * When parent is true the image is applied but not stored in pointer, so show will not reapply
     * it.
     */
    public void setPointer(String src, boolean parent) {
        if (!parent)
            pointer = src;
        if (!TextUtils.isEmpty(src)) {
            ((Seekbar) view).setThumbImg(loadImg(src));
            ((Seekbar) view).refreshView();
        }
    }

    /**
     * Stored only when parent is false, so a later show reapplies just the view's own setting.
     */
    public void setShowTag(String path, boolean parent) {
        if (!parent) {
            showTag = path;
        }
        if (!TextUtils.isEmpty(path)) {
            if ("true".equals(path)) {
                ((Seekbar) view).setShowTag(true);
            } else if ("false".equals(path)) {
                ((Seekbar) view).setShowTag(false);
            }
            ((Seekbar) view).refreshView();
        }
    }

    /**
     * The step text must parse as an int here; show parses it again inside its own try block.
     */
    @Override
    public void setStep(String step, boolean parent) {
        super.setStep(step, parent);
        if (!TextUtils.isEmpty(step)) {
            ((Seekbar) view).setStep(Integer.parseInt(step));
            return;
        }
    }

    public void setTag(String tag) {
        this.tag = tag;
        ((Seekbar) view).setTag(tag);
        ((Seekbar) view).refreshView();
    }

    /**
     * Values that fail Util.isDigit are dropped before the base class sees them, so the stored
     * value stays unchanged.
     */
    @Override
    public void setValue(String value, boolean parent) {
        if (!Util.isDigit(value)) {
            return;
        }
        super.setValue(value, parent);
        if (Util.isDigit(value)) {
            ((Seekbar) view).setProgress(Float.parseFloat(value));
        }
    }

    @Override
    public void show() {
        // bkImg is nulled during super.show() so the base class does not apply it as a background,
        // then restored and used below as track colours.
        String temp = bkImg;
        bkImg = null;
        super.show();
        bkImg = temp;
        Seekbar seekBar = ((Seekbar) view);
        if (!TextUtils.isEmpty(bkImg)) {
            String[] colors = bkImg.split(",");
            if (colors.length == 1) {
                int[] cols = new int[]{Color.parseColor(colors[0]),
                        Color.parseColor(colors[0])};
                seekBar.setBottomColor(cols);
            } else if (colors.length >= 2) {
                int[] cols = new int[colors.length];
                for (int i = 0; i < colors.length; i++) {
                    cols[i] = Color.parseColor(colors[i]);
                }
                seekBar.setBottomColor(cols);
            }
        }
        if (!TextUtils.isEmpty(color)) {
            String[] colors = color.split(",");
            if (colors.length == 1) {
                int[] cols = new int[]{Color.parseColor(colors[0]),
                        Color.parseColor(colors[0])};
                seekBar.setProgressColor(cols);
            } else if (colors.length >= 2) {
                int[] cols = new int[colors.length];
                for (int i = 0; i < colors.length; i++) {
                    cols[i] = Color.parseColor(colors[i]);
                }
                seekBar.setProgressColor(cols);
            }
        }
        if (!TextUtils.isEmpty(showColor)) {
            seekBar.setShowProgress(Boolean.parseBoolean(showColor));
        }
        // max, min and step share one try block: an unparseable max such as "ten" also skips
        // setting min and step.
        try {
            if (!TextUtils.isEmpty(max)) {
                seekBar.setMaxData(Float.parseFloat(max));
            }

            if (!TextUtils.isEmpty(min)) {
                seekBar.setMinData(Float.parseFloat(min));
            }

            if (!TextUtils.isEmpty(step)) {
                seekBar.setStep(Integer.parseInt(step));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(pointer)) {
            seekBar.setThumbImg(loadImg(pointer));
        }
        if (!TextUtils.isEmpty(pointerWidth)) {
            // Thumb width and height are both scaled with scaleWidth.
            seekBar.setmThumbWidth(xmlContainer.scaleWidth(pointerWidth));
        }
        if (!TextUtils.isEmpty(pointerHeight)) {
            seekBar.setmThumbHeight(xmlContainer.scaleWidth(pointerHeight));
        }
        if (!TextUtils.isEmpty(tagImg)) {
            seekBar.setTagImg(loadImg(tagImg));
        }
        if (!TextUtils.isEmpty(tagWidth)) {
            seekBar.setTagWidth(xmlContainer.scaleWidth(tagWidth));
        }
        if (!TextUtils.isEmpty(tagHeight)) {
            seekBar.setTagHeight(xmlContainer.scaleWidth(tagHeight));
        }
        // One name sets only the first mark image with null for the second; two or more names use
        // the first two and ignore the rest.
        if (mark != null) {
            String[] markGroup = mark.split(",");
            if (markGroup.length == 1) {
                seekBar.setMark(FileUtil.loadImgFromCache(xmlContainer.getDevice(), mark), null);
            } else if (markGroup.length >= 2) {
                seekBar.setMark(FileUtil.loadImgFromCache(xmlContainer.getDevice(), markGroup[0]),
                        FileUtil.loadImgFromCache(xmlContainer.getDevice(), markGroup[1]));
            }
        }
        // A missing mark size is passed as 0 rather than left at the Seekbar's previous value.
        if (markWidth == null) {
            seekBar.setMarkWidth(0);
        } else {
            seekBar.setMarkWidth((int) xmlContainer.scaleWidth(markWidth));
        }
        if (markHeight == null) {
            seekBar.setMarkHeight(0);
        } else {
            seekBar.setMarkHeight((int) xmlContainer.scaleWidth(markHeight));
        }

        if (!TextUtils.isEmpty(progressHeight)) {
            seekBar.setmProgressHeight(xmlContainer.scaleWidth(progressHeight));
        }

        // mode and value share one try block, so an unparseable mode also skips setting the
        // progress.
        try {
            if (!TextUtils.isEmpty(mode)) {
                seekBar.setMode(Integer.parseInt(mode));
            }
            if (!TextUtils.isEmpty(value)) {
                seekBar.setProgress(Float.parseFloat(value));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(showTag)) {
            if ("true".equals(showTag)) {
                seekBar.setShowTag(true);
            } else if ("false".equals(showTag)) {
                seekBar.setShowTag(false);
            }
        }
        // size is inherited from BaseView and is rounded before use as the tag text size.
        if (size != TYPE.INVALID) {
            seekBar.setTagTextSize(Util.getRound(size));
        }

        if (!TextUtils.isEmpty(enable)) {
            if ("true".equals(enable)) {
                seekBar.setTouchable(true);
            } else if ("false".equals(enable)) {
                seekBar.setTouchable(false);
            }
        }
        if (tag != null) {
            seekBar.setTag(tag);
        }
        // moveMax is preferred and max is the fallback: with max "100" and no moveMax, the drag
        // limit becomes 100.
        if (Util.isNumeric(moveMax)) {
            seekBar.setMoveMax(Integer.parseInt(moveMax));
        } else if (Util.isNumeric(max)) {
            seekBar.setMoveMax(Integer.parseInt(max));
        }
        if (Util.isNumeric(moveMin)) {
            seekBar.setMoveMin(Integer.parseInt(moveMin));
        } else if (Util.isNumeric(min)) {
            seekBar.setMoveMin(Integer.parseInt(min));
        }
        // Seeds operaValue with the configured value, so getValue returns it before any touch
        // happens.
        operaValue = value;
        seekBar.refreshView();
    }

}
