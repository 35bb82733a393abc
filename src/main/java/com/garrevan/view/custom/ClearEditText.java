/*
 * An EditText that shows a clear icon at its right edge while it has focus and holds text, and
 * empties itself when a touch is released over that icon. init, run from the constructor, takes
 * the existing right compound drawable or a default selector and hides it. Focus and text changes
 * then toggle the icon through setClearIconVisible. Fonts go through a TypefaceLoader, and a
 * static helper builds a shake animation.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import com.garrevan.view.ResourceIds;
import com.garrevan.view.util.font.TypefaceLoader;
import com.garrevan.view.util.font.Typefaceable;

public class ClearEditText extends EditText implements View.OnFocusChangeListener, TextWatcher, Typefaceable {
	private TypefaceLoader typefaceLoader;
    private Drawable mClearDrawable;
    /**
     * Holds the latest focus state from onFocusChange, so onTextChanged shows the icon only while
     * the field is focused.
     */
    private boolean hasFoucs;
    
    
    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        typefaceLoader = TypefaceLoader.get(this, context, attrs);
    }

    private void init() {
        // Index 2 of getCompoundDrawables is the right drawable, so an icon set in layout is
        // reused as the clear icon.
        mClearDrawable = getCompoundDrawables()[2];
        if (mClearDrawable == null) {
            mClearDrawable = getResources().getDrawable(ResourceIds.drawable.ic_delete_selector);
        }
        // setCompoundDrawables draws with the drawable's current bounds, so without these the icon
        // would have zero size.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        // The field starts unfocused, so the icon starts hidden.
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }



    /**
     * The interpolator swings the 10-pixel offset CycleTimes times within 1000 ms; 5 gives five
     * shakes of 200 ms each.
     */
    public static Animation shakeAnimation(int CycleTimes) {
        Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
        translateAnimation.setInterpolator(new CycleInterpolator(CycleTimes));
        translateAnimation.setDuration(1000);
        return translateAnimation;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (getCompoundDrawables()[2] != null) {
                // Only x is tested, between the drawable's start and the inner padding edge: with
                // width 400, total right padding 60 and right padding 10, any release at x from
                // 340 to 390 clears the text.
                boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight()) && (event.getX() < ((getWidth() - getPaddingRight())));
                if (touchable) {
                    // Clearing fires onTextChanged, which hides the icon while focused.
                    this.setText("");
                }
            }
        }
        // The event still reaches the superclass, so cursor and focus handling go on as usual.
        return super.onTouchEvent(event);
    }

    
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        this.hasFoucs = hasFocus;
    	if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? mClearDrawable : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    public void setShakeAnimation(){
        this.setAnimation(shakeAnimation(5));
    }
    
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    	if (hasFoucs) {
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    	
    }

    @Override
    public void afterTextChanged(Editable s) {
    	
    }

	/**
	 * 设置字体
	 * @param fontResId
	 */
	public void setFont(int fontResId) {
		// Looks up the string resource and uses it as the font name.
		typefaceLoader.setFont(getResources().getString(fontResId));
	}

	@Override
	public void setFont(String fontname) {
		typefaceLoader.setFont(fontname);
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		// TypefaceLoader.inject returns the text and buffer type that the superclass then stores.
		Pair<CharSequence, TextView.BufferType> pair = TypefaceLoader.inject(typefaceLoader, text, type);
		super.setText(pair.first, pair.second);
	}
}
