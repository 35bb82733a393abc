/*
 * Wraps a MyTextView in the BaseView framework. Each setter first lets BaseView handle the
 * attribute, then pushes the result straight to the Android text view. show() reads the stored
 * fields (text, size, color, style, font, line options, compound images and gravity) and applies
 * them in one pass. In show() the text goes through ParserUtil.calcExpress against xmlContainer,
 * while setText only runs Util.getParserString. updateView supplies a plain Android TextView when
 * none is given and lets BaseView fill it in.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.garrevan.base.define.TYPE;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Util;
import com.garrevan.view.custom.MyTextView;
import com.garrevan.view.util.ParserUtil;

public class TextView extends BaseView { 

    /**
     * Image names for the four compound drawables; show() loads all four with loadImg only when at
     * least one of them is non-null.
     */
    private String leftImg = null;
    private String rightImg = null;
    private String topImg = null;
    private String bottomImg = null;
    private String fontFace = null;
    
    /**
     * singleLine, lineHeight and ellipsize stay as raw strings and are parsed only in show(); null
     * leaves the platform default in place.
     */
    private String singleLine;
    private String lineHeight;
    private String ellipsize;

    /**
     * Read with Boolean.parseBoolean, so only a case-insensitive "true" turns on scrolling.
     */
    private String scroll = "false";

    public TextView(Context context) {
        super(context);
        // The widget is created here so setters called before show() already have a target; its id
        // is the BaseView id.
        this.view = new MyTextView(context, null);
        view.setId(this.id);
    }

    public void setColor(String color, boolean isDyna) {
        super.setColor(color, isDyna);
        ((android.widget.TextView)view).setTextColor(Color.parseColor(color));
    }
    
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        ((android.widget.TextView)view).setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    public void setSize(String size, boolean isDyna) {
        super.setSize(size, isDyna);
        ((android.widget.TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.size);
    }
    
    public void setStyle(String style, boolean isDyna) {
        super.setStyle(style, isDyna);
        TextPaint paint = ((android.widget.TextView)view).getPaint();
        // Only "bold" is handled, and it sets fake bold on the paint instead of switching the
        // typeface.
        if (style.equals("bold")) {
            paint.setFakeBoldText(true);
        }
    }
    
    public void setText(String text, boolean isDyna) {
        // The parsed string, not the raw input, is what both super.setText and the widget receive.
        text = Util.getParserString(text);
        super.setText(text, isDyna);
        ((android.widget.TextView)view).setText(text);
    }
    
    public void setValue(String value, boolean isDyna) {
        super.setValue(value, isDyna);
    }


    public void show() {
        super.show();
        android.widget.TextView text = (android.widget.TextView)view;
        // Drops the font's extra top and bottom padding before any other setting is applied.
        text.setIncludeFontPadding(false);
        
        if (Boolean.parseBoolean(scroll)) {
            text.setMovementMethod(new ScrollingMovementMethod());
        }
        
        if (leftImg != null || rightImg != null || topImg != null || bottomImg != null) {
            Drawable left   = loadImg(leftImg);
            Drawable right  = loadImg(rightImg);
            Drawable top    = loadImg(topImg);
            Drawable bottom = loadImg(bottomImg);
            // The platform order is left, top, right, bottom, which differs from the order the
            // drawables are loaded in above.
            text.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        }
        
        if (this.text != null) {
            text.setText(ParserUtil.calcExpress(this.xmlContainer, this.text, 0, null));
        }

        if (this.size != TYPE.INVALID) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.size);
        }
        
        // Only values starting with "#" reach Color.parseColor here; any other color string is not
        // applied in show().
        if (this.color != null && this.color.startsWith("#")) {
            text.setTextColor(Color.parseColor(this.color));
        }
        
        if (this.style != null) {
            TextPaint paint = text.getPaint();
            if (this.style.equals("bold")) {
                paint.setFakeBoldText(true);
            }
        }
        
        if (this.fontFace != null) {
            // Font files are looked up under the assets folder "fonts/"; Typeface.createFromAsset
            // throws if the file is not found.
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/" + this.fontFace);
            text.setTypeface(font);
        }
        
        if (singleLine != null) {
            text.setSingleLine(Boolean.parseBoolean(singleLine));
        }
        
        if (lineHeight != null) {
            // The value is a multiplier with no extra spacing added, e.g. "1.5" gives one and a
            // half times the normal line height; a non-numeric string throws
            // NumberFormatException.
            text.setLineSpacing(0, Float.parseFloat(lineHeight));
        }
        
        if (ellipsize != null) {
            // The name is upper-cased with the app locale and must match a TruncateAt constant
            // such as START, MIDDLE, END or MARQUEE, or valueOf throws.
            text.setEllipsize(TextUtils.TruncateAt.valueOf(ellipsize.toUpperCase(Global.locale())));
        }

        if (this.gravity != null) {
            // Gravity is built from keywords in one string, e.g. "hcenter|top" gives
            // CENTER_HORIZONTAL | TOP. hcenter and vcenter are removed first so that "center" only
            // matches as a word on its own. If no keyword matches, gra stays 0.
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
            text.setGravity(gra);
        }
    }

    @Override
    public View updateView(View view) {
        // A null view is replaced by a new plain Android TextView before BaseView updates and
        // returns it.
        if (view == null) {
            view = new android.widget.TextView(context);
        }
        view = super.updateView(view);
        return view;
    }

}
