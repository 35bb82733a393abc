/*
 * Shows a number of seconds as a formatted duration such as "01:05:09" in a MyTextView. Text from
 * setText, setValue or show() goes through getTimeString. That method clamps negative numbers to 0
 * and splits the value into hours, minutes and seconds. It can also drop zero parts from the
 * pattern, then substitutes the parts and wraps the result in the evaluated prefix and suffix. The
 * string fields filter, fill and format drive the conversion, and show() also applies the size,
 * color, style, font and gravity stored through BaseView.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.garrevan.base.define.TYPE;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.view.container.DeviceResources;
import com.garrevan.view.custom.MyTextView;
import com.garrevan.view.util.ParserUtil;

public class TimeTextView extends BaseView { 

    private String fontFace;
    
    private String prefix;
    
    private String suffix;

    /**
     * The flags are kept as strings and read with Boolean.parseBoolean, so anything other than
     * "true" counts as false.
     */
    private String filter = "false";     //是否屏蔽值为0的时、分、秒

    private String fill = "true";        //判断是否补零

    /**
     * The first h, m and s in the pattern are replaced by the hour, minute and second strings, and
     * other characters stay literal; a pattern starting with "@" is a key resolved per device.
     */
    private String format = "h:m:s";      //格式
    
    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public TimeTextView(Context context) {
        super(context);
        this.view = new MyTextView(context, null);
        view.setId(this.id);
    }
    
    public void setText(String text, boolean isDyna) {
        super.setText(text, isDyna);
        android.widget.TextView timeTextView = (android.widget.TextView)view;
        // Unlike setValue, an empty text still reaches the widget and clears it.
        timeTextView.setText(getTimeString(text));
    }
    
    public void setValue(String value, boolean isDyna) {
        super.setValue(value, isDyna);
        // An empty value leaves the current display unchanged.
        if (!TextUtils.isEmpty(value)) {
            android.widget.TextView timeTextView = (android.widget.TextView)view;
            timeTextView.setText(getTimeString(value));
        }
    }
    
    private String getTimeString(String timeStr) {
        if (TextUtils.isEmpty(timeStr)) {
            return "";
        }
        
        // Negative numbers become "0" before the numeric check, so -5 shows every part as zero.
        if (Util.isDigit(timeStr)) {
            if (Double.parseDouble(timeStr) < 0) {
                timeStr = "0";
            }
        }
        
        // Non-numeric input is shown unchanged, with no prefix or suffix added.
        if (!Util.isNumeric(timeStr)) {
            return timeStr;
        }
        
        // Example: 3725 seconds gives hour "01", minute "02" and second "05" with fill on, so the
        // default pattern h:m:s yields "01:02:05".
        int value = Integer.parseInt(timeStr);
        String hour = getHour(value);
        String minute = getMinute(value);
        String second = getSecond(value);
        String formatHMS = format;
        
        //表示时间格式是@开头的，需要进行多语言替换
        if (format.startsWith("@")) {
            formatHMS = DeviceResources.getLocalizedText(xmlContainer.getDevice(), format);
        }
        
        // Filtering cuts the pattern at the index of each letter. Example: 125 seconds with
        // "h:m:s" has zero hours, so the pattern becomes "m:s" and the result is "02:05".
        if (Boolean.parseBoolean(filter)) {
            //表示小时数=0，屏蔽掉
            if (Integer.parseInt(hour) == 0 && formatHMS.contains("h")) {
                formatHMS = formatHMS.substring(formatHMS.indexOf("m"));
            }

            //表示分钟数=0，屏蔽掉
            if (Integer.parseInt(minute) == 0) {
                // With zero minutes, the part from m up to s is removed. Example: 3605 seconds
                // turns "h:m:s" into "h:" + "s" = "h:s", shown as "01:05".
                String substr1 = "";
                String substr2 = "";
                if (formatHMS.contains("m")) {
                    if (formatHMS.contains("h")) {
                        substr1 = formatHMS.substring(0, formatHMS.indexOf("m"));
                    }
                    if (formatHMS.contains("s")) {
                        substr2 = formatHMS.substring(formatHMS.indexOf("s"));
                    }
                    formatHMS = substr1 + substr2;
                }
            }

            //表示秒钟数=0，屏蔽掉
            if (Integer.parseInt(second) == 0 && formatHMS.contains("s")) {
                // Everything from s onward is dropped, e.g. 120 seconds gives "m:s", then "m:",
                // shown as "02:".
                formatHMS = formatHMS.substring(0, formatHMS.indexOf("s"));
            }
        }

        if (formatHMS == null || hour == null || minute == null || second == null) {
            Log.e("TimeTextView", "数据异常");
            return "";
        }
        // Only the first h, m and s are replaced; any later occurrences of those letters stay as
        // literal text.
        formatHMS = formatHMS.replaceFirst("h", hour);
        formatHMS = formatHMS.replaceFirst("m", minute);
        formatHMS = formatHMS.replaceFirst("s", second);

        if (prefix != null) {
            // Prefix and suffix are evaluated against xmlContainer on every conversion, so they
            // follow the current container values.
            String result = ParserUtil.calcExpress(xmlContainer, prefix, 0, null);
            formatHMS = result + formatHMS;
        }
        if (suffix != null) {
            String result = ParserUtil.calcExpress(xmlContainer, suffix, 0, null);
            formatHMS += result;
        }
        
        return formatHMS;
    }

    private String getSecond(int value) {
        // Seconds within the minute; for 3725 this is 5, padded to "05" when fill is true.
        int seconde = (value % (60 * 60)) % 60;
        return (seconde < 10 && Boolean.parseBoolean(fill)) ? "0" + seconde : "" + seconde;
    }

    private String getMinute(int value) {
        // Minutes within the hour, e.g. 3725 % 3600 = 125 and 125 / 60 = 2.
        int minute = (value % (60 * 60)) / 60;
        return (minute < 10 && Boolean.parseBoolean(fill)) ? "0" + minute : "" + minute;
    }

    private String getHour(int value) {
        // Hours do not wrap at 24, so 90000 seconds gives "25"; padding applies only below 10.
        int hour = value / (60 * 60);
        return (hour < 10 && Boolean.parseBoolean(fill)) ? "0" + hour : "" + hour;
    }

    public void show() {
        super.show();
        android.widget.TextView timeTextView = (android.widget.TextView)view;
        
        if (this.text != null) {
            // Here the stored text is evaluated as an expression first and then converted, whereas
            // setText converts the raw string.
            timeTextView.setText(getTimeString(ParserUtil.calcExpress(this.xmlContainer, this.text, 0, null)));
        }

        if (this.size != TYPE.INVALID) {
            timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.size);
        }
        
        // Any non-null color is passed to Color.parseColor, which throws on a string it cannot
        // parse.
        if (this.color != null) {
            timeTextView.setTextColor(Color.parseColor(this.color));
        }
        
        if (this.style != null) {
            TextPaint paint = timeTextView.getPaint();
            if (this.style.equals("bold")) {
                paint.setFakeBoldText(true);
            }
        }
        
        if (this.fontFace != null) {
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/" + this.fontFace);
            timeTextView.setTypeface(font);
        }

        if (this.gravity != null) {
            // Uses the same keyword-to-Gravity mapping as TextView, e.g. "vcenter|right" gives
            // CENTER_VERTICAL | RIGHT.
            int gra = 0;
            if (this.gravity.replace("hcenter", "").replace("vcenter", "").contains("center"))
                gra = Gravity.CENTER;
            if (this.gravity.contains("hcenter"))
                gra |= Gravity.CENTER_HORIZONTAL;
            if (this.gravity.contains("vcenter"))
                gra |= Gravity.CENTER_VERTICAL;
            if (this.gravity.contains("bottom"))
                gra |= Gravity.BOTTOM;
            if (this.gravity.contains("top"))
                gra |= Gravity.TOP;
            if (this.gravity.contains("left"))
                gra |= Gravity.LEFT;
            if (this.gravity.contains("right"))
                gra |= Gravity.RIGHT;
            timeTextView.setGravity(gra);
        }
    }

    @Override
    public View updateView(View view) {
        // A missing view is replaced by a plain Android TextView before BaseView updates it.
        if (view == null) {
            view = new android.widget.TextView(this.context);
        }
        view = super.updateView(view);
        return view;
    }

}
