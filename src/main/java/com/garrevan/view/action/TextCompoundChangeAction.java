/*
 * Puts images around a text view. Once the parent change succeeds and any side image name is set,
 * each name is loaded from the device's image cache. All four drawables then go to the target
 * TextView, with unset sides given as null.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garrevan.base.domain.Device;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Log;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.TextView;

/**
 * 文字附加图片。
 */
public class TextCompoundChangeAction extends ChangeAction {

	private String bottomImg;

	private String leftImg;

	private String rightImg;

	private String topImg;

	/**
	 * Null or empty names skip the cache lookup and return null, so that side gets no image.
	 */
	private Drawable loadImg(Device dev, String imgName) {
		Drawable drawable = null;
		if (!TextUtils.isEmpty(imgName)) {
			drawable = FileUtil.loadImgFromCache(dev, imgName);
		}

		return drawable;
	}

	public boolean perform(XmlContainer container, Context context, Object... args) {
		if (super.perform(container,context, args)) {
			if (leftImg != null || rightImg != null || topImg != null || bottomImg != null) {
				Drawable leftDrawable = loadImg(container.getDevice(), leftImg);
				Drawable rightDrawable = loadImg(container.getDevice(), rightImg);
				Drawable topDrawable = loadImg(container.getDevice(), topImg);
				Drawable bottomDrawable = loadImg(container.getDevice(), bottomImg);
				// Without a target nothing is applied and false is returned; every other path
				// returns true, even a failed parent change.
				if(targetView==null){
					Log.e("TextCompoundChangeAction" , "target have not seted");
					return false;
				}
				((TextView)targetView).setCompoundDrawablesWithIntrinsicBounds(leftDrawable, topDrawable, rightDrawable,
						bottomDrawable);
			}
		}
		return true;
	}
}
