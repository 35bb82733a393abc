/*
 * Plays a frame animation on a target ImageView. animImgArray is split on single spaces, each name
 * is loaded from the device's image cache, and the frames start with duration and loop parsed from
 * their strings. The target view is looked up once and kept for later calls.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Log;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.BaseView;
import com.garrevan.view.widget.ImageView;

/**
 * 设置显示视图的帧动画 1.开启帧动画 <frameAnim loop="true/false" duration =""
 * animImgArray="图片地址" name="控件view名称" />
 */
public class FrameAnimAction extends BaseAction {
	/**
	 * Logs from this class therefore appear under the ChangeAction tag.
	 */
	private final static String TAG = ChangeAction.class.getSimpleName();
	private String target = null;
	protected BaseView targetView = null;
	private String animImgArray;
	private String loop = "false";// 非循环
	/**
	 * Parsed with Integer.parseInt, so it must be a whole number; the default is 100.
	 */
	private String duration = "100";

	@Override
	public boolean perform(XmlContainer container, Context context, Object... args) {
		if (target == null) {
			return false;
		}
		if (targetView == null) {
			targetView = container.getView(target);
		}

		if (targetView == null) {
			return false;
		}
		if (animImgArray == null) {
			Log.e(TAG, "frame image not set...");
			return false;
		}
		String[] animImgArr = animImgArray.split(" ");
		Drawable[] drawableArr = new Drawable[animImgArr.length];

		// Frames are loaded before the target type is checked.
		for (int i = 0; i < animImgArr.length; i++) {
			drawableArr[i] = FileUtil.loadImgFromCache(container.getDevice(), animImgArr[i]);
		}
		if (targetView instanceof ImageView) {
			((ImageView) targetView).startFrameAnim(Integer.parseInt(duration), Boolean.parseBoolean(loop), drawableArr);
		} else {
			// A target that is not an ImageView still returns true after logging.
			Log.e(TAG, "Wrong target type. must be an ImageView");
		}
		return true;
	}
}
