/*
 * Shows an image button whose clickability and image are applied from its string settings when
 * shown.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.widget.ImageButton;

/**
 * 图片按钮控件
 * 
 */
public class ImageButtonView extends BaseView {
	private String clickable = "true";//是否可点击
	
	public ImageButtonView(Context context) {
		super(context);
		view = new ImageButton(context);
		view.setId(id);
	}
	
	@Override
	public void show() {
		super.show();
        ImageButton imgBtn = (ImageButton)view;
        // Only the exact lowercase text "true" makes the button clickable.
        imgBtn.setClickable(clickable.equals("true")?true:false);
        if(img != null){
            imgBtn.setImageDrawable(loadImg(img));
        }
	}

}
