/*
 * Applies a batch of attribute changes to one named target from the container. A target starting
 * with a digit is first tried as a DvidInfo entry, whose value is written to the device. Otherwise
 * the matching BaseView is fetched, and each non-null field is resolved through getRealValue and
 * pushed to it. Generic setters run first, then widget-specific blocks chosen by instanceof, then
 * colour, background and position. If most fields fail to resolve, the method stops with false and
 * leaves the changes already applied in place, while a malformed bkRGB ends it with true.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;

import com.garrevan.base.domain.Device;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.widget.BaseView;
import com.garrevan.view.widget.CircleBarView;
import com.garrevan.view.widget.CircleWaveView;
import com.garrevan.view.widget.CommonDialogView;
import com.garrevan.view.widget.GradientView;
import com.garrevan.view.widget.ImageView;
import com.garrevan.view.widget.ListView;
import com.garrevan.view.widget.NumberScrollerView;
import com.garrevan.view.widget.NumberView;
import com.garrevan.view.widget.SeekbarView;
import com.garrevan.view.widget.TimeTextView;
import com.garrevan.view.widget.WaterWaveView;

import java.util.Arrays;

public class ChangeAction extends BaseAction {
	private static final String TAG = "ChangeAction";
	private String target = null;
	/**
	 * The view is cached after the first successful lookup and reused by every later perform call
	 * on this instance, so it is found once per action object, not once per container passed in.
	 * It is protected so subclasses such as the chart action can read the resolved view.
	 */
	protected BaseView targetView = null;
	private String enable = null;// 是否响应触摸事件
	private String visiable = null;// 可见性
	private String text = null;
	protected String decimal = "0";// 小数点
	protected String round = "down";// 四舍五入
	private String img = null;
	private String bkImg = null;
	protected String bkRGB = null;
	private String color = null;
	private String size = null;
	private String style = null;
	private String min = null;
	private String max = null;
	private String step = null;
	private String prefix;
	private String suffix;

	private String x = null;
	private String y = null;

	// control circle bar style
	private String showProgress;
	private String onColor;

	// circle wave control
	private String speed;
	private String borderColor;

	// waterWaveView
	private String pupple;
	private String puppleNum;

	// gradientView
	private String colors;
	private String reset;

	// NumberScrollView
	private String isEnlarge;
	private String isPointerVisible;
	private String focusColor;

	private String moveMin;
	private String moveMax;
	// slide
	private String showTag;
	private String pointer;
	private String tag;
	protected String url;
	protected String data;

	/**
	 * These hold the normal and pressed backgrounds split out of bkImg. Because they are fields,
	 * once both are set the state background is rebuilt on every later call too.
	 */
	private String upImg = null;
	private String downImg = null;
	private String mark;

	// dialog common
	/**
	 * 是否设置素质中间点的确定按钮可以点击 true or false
	 */
	private String enableConfirm;

	@Override
	public boolean perform(XmlContainer container, Context context, Object... args) {
		if (TextUtils.isEmpty(target)) {
			return false;
		}
		
		if (container == null) {
			return false;
		}
		// A channel update skips all view handling and returns true whenever the DvidInfo exists,
		// even when there is no device to update. A digit-led target with no DvidInfo falls
		// through to an ordinary view lookup.
		if (Character.isDigit(target.charAt(0))) {
			DvidInfo dvidInfo = container.getDvidInfo(target);// 数字表示通道
			if (dvidInfo != null) {
				Device dev = container.getDevice();
				if (dev != null) {
					// The device is updated before the DvidInfo, so both end up holding the same
					// resolved string.
					String newValue = getRealValue(container, value, decimal, round, args);
					dev.updateStatus(target, newValue);
					dvidInfo.setValue(newValue);
				}

				return true;
			}
		}
		if (targetView == null) {
			targetView = container.getView(target);
		}

		if (targetView == null) {
			return false;
		}
		
		// This compares two fixed strings, so immediate is always false and every setter below
		// that takes it receives false; the gradient block passes true directly instead.
		boolean immediate = "false".equals("true");
		if (enable != null) {
			targetView.setEnable(enable, immediate);
		}

		if (visiable != null) {
			String newValue = getRealValue(container, visiable, decimal, round, args);
			targetView.setVisiable(newValue, immediate);
		}

		// min, max and step are applied before value. If any of them resolves to null, the method
		// returns false before value, text or any later field is touched.
		if (min != null) {
			String newValue = getRealValue(container, min, decimal, round, args);
			if (newValue == null) {
				return false;
			}
			targetView.setMin(newValue, immediate);
		}

		if (max != null) {
			String newValue = getRealValue(container, max, decimal, round, args);
			if (newValue == null) {
				return false;
			}
			targetView.setMax(newValue, immediate);
		}

		if (step != null) {
			String newValue = getRealValue(container, step, decimal, round, args);
			if (newValue == null) {
				return false;
			}
			targetView.setStep(newValue, immediate);
		}
		
		//NumberView中重新各种条件拼接字符串，可能变化
		if (targetView instanceof NumberView) {
			NumberView numberView = (NumberView) targetView;
			if(max != null || min != null || step != null) {
				numberView.refresh();
			}
		}

		if (value != null) {
			String newValue = getRealValue(container, value, decimal, round, args);
			if (newValue == null) {
				return false;
			}
			targetView.setValue(newValue, immediate);
		}

		if (text != null) {
			String newValue = getRealValue(container, text, decimal, round, args);
			if (newValue == null) {
				return false;
			}
			// Prefix and suffix only matter for TimeTextView and are set before setText, so the
			// new text is shown with them; they are not run through getRealValue.
			if(targetView instanceof TimeTextView) {
				if(prefix != null) {
					((TimeTextView)targetView).setPrefix(prefix);
				}
				if(suffix != null) {
					((TimeTextView)targetView).setSuffix(suffix);
				}
			}
			targetView.setText(newValue, immediate);
		}

		if (targetView instanceof SeekbarView) {
			SeekbarView slide = (SeekbarView) targetView;
			if (showTag != null) {
				slide.setShowTag(showTag, immediate);
			}
			if (pointer != null) {
				slide.setPointer(pointer, immediate);
			}
			

			// tag is the only seekbar attribute whose null resolution aborts the method; moveMax
			// and moveMin pass the resolved result on even when it is null.
			if (tag != null) {
				String newValue = getRealValue(container, tag, decimal, round, args);
				if (newValue == null) {
					return false;
				}
				slide.setTag(newValue);
			}

			if (moveMax != null) {
				slide.setMoveMax(getRealValue(container, moveMax, decimal, round, args));
			}

			if (moveMin != null) {
				slide.setMoveMin(getRealValue(container, moveMin, decimal, round, args));
			}
			
			// refresh runs when mark or tag is set; this class only reads mark here.
			if(mark!=null || tag!= null){
				slide.refresh();
			}

		}

		if (targetView instanceof CircleBarView) {
			CircleBarView control = (CircleBarView) targetView;
			if (showProgress != null) {
				control.setShowProgress(showProgress, immediate);
			}

			if (onColor != null) {
				control.setOnColor(onColor, immediate);
			}
		}

		if (targetView instanceof GradientView) {
			GradientView colorBarView = (GradientView) targetView;
			if (colors != null) {
				colorBarView.setColors(colors, true);
			}

			// Unlike the generic setValue above, this passes the unresolved value attribute
			// straight to the gradient.
			if (value != null) {
				colorBarView.setValue(value, true);
			}

			if (reset != null) {
				colorBarView.setReset(reset);
			}
		}

		if (targetView instanceof NumberScrollerView) {
			NumberScrollerView scrollView = (NumberScrollerView) targetView;
			if (isPointerVisible != null) {
				scrollView.setPointerVisible(isPointerVisible, immediate);
			}

			if (isEnlarge != null) {
				scrollView.setEnlarge(isEnlarge, immediate);
			}

			if (focusColor != null) {
				scrollView.setFocusColor(focusColor, immediate);
			}
		}

		if (targetView instanceof ListView) {
			ListView scrollview = (ListView) targetView;
			if (data != null) {
				scrollview.setData(data, immediate);
			}
		}

		if (targetView instanceof WaterWaveView) {
			WaterWaveView control = (WaterWaveView) targetView;
			if (puppleNum != null) {
				control.setPuppleNum(puppleNum, immediate);
			}
			if (pupple != null) {
				control.setPupple(pupple, immediate);
			}
		}

		if (targetView instanceof CircleWaveView) {
			CircleWaveView control = (CircleWaveView) targetView;
			if (speed != null) {
				control.setSpeed(speed, immediate);
			}

			if (borderColor != null) {
				control.setBorderColor(borderColor, immediate);
			}
		}

		if (targetView instanceof CommonDialogView) {
			CommonDialogView control = (CommonDialogView) targetView;
			if (enableConfirm != null) {
				control.enableConfirm(Boolean.parseBoolean(enableConfirm));
			}
		}

		if (targetView instanceof ImageView) {
			if (url != null) {
				((ImageView) targetView).setUrl(url);
			}
		}

		// A colour is applied only in '#' form, and views in a group get it through the group
		// setter.
		if (color != null && color.startsWith("#")) {
			if (targetView.inGroup()) {
				targetView.setGroupColor(color, immediate);
			} else {
				targetView.setColor(color, immediate);
			}
		}

		if (size != null) {
			targetView.setSize(size, immediate);
		}

		if (style != null) {
			targetView.setStyle(style, immediate);
		}

		if (img != null) {
			String newValue = getRealValue(container, img, decimal, round, args);
			if (newValue == null) {
				return false;
			}
			targetView.setImg(newValue, immediate);
		}

		if (bkImg != null) {

			String newValue = getRealValue(container, bkImg, decimal, round, args);
			if (newValue == null) {
				return false;
			}

			// A comma after the first character splits the value into normal and pressed images,
			// e.g. "#FFFFFF,#CCCCCC" gives upImg "#FFFFFF" and downImg "#CCCCCC". Parts after the
			// second are ignored, and in this case neither setBkImg nor setGroupBkImg is called.
			if (newValue.indexOf(",") > 0) {
				String imgStateSrt[] = newValue.split(",");
				upImg = imgStateSrt[0];
				downImg = imgStateSrt[1];
			}

			else if (targetView.inGroup()) {
				targetView.setGroupBkImg(newValue, immediate);
			} else {
				targetView.setBkImg(newValue, immediate);
			}
		}

		if (upImg != null && downImg != null) {
			StateListDrawable stateDrawable = new StateListDrawable();
			Drawable up = null, down = null;
			// Each half is either a '#' colour parsed by Color.parseColor or an image name loaded
			// from the device's cache.
			if (upImg.startsWith("#")) {
				up = new ColorDrawable(Color.parseColor(upImg));
			} else {
				up = FileUtil.loadImgFromCache(container.getDevice(), upImg);
			}

			if (downImg.startsWith("#")) {
				down = new ColorDrawable(Color.parseColor(downImg));
			} else {
				down = FileUtil.loadImgFromCache(container.getDevice(), downImg);
			}
			// StateListDrawable uses the first state set that matches, and the empty set matches
			// every state, so the pressed entry must be added first or it would never be chosen.
			stateDrawable.addState(new int[] { android.R.attr.state_pressed }, down);
			stateDrawable.addState(new int[] {}, up);
			Util.setBackgroundCompatible(targetView.getView(), stateDrawable);
		}

		// rgb背景色设置
		if (bkRGB != null) {
			// The value must have exactly three space-separated parts, which are resolved without
			// args. A wrong count or a non-numeric part logs an error and returns true, skipping x
			// and y.
			String rgbString[] = bkRGB.split(" ");
			if (rgbString.length != 3) {
				Log.e(TAG, "wrong rgb color set");
				return true;
			}

			String r = getRealValue(container, rgbString[0], decimal, round);
			String g = getRealValue(container, rgbString[1], decimal, round);
			String b = getRealValue(container, rgbString[2], decimal, round);

			if (Util.isNumeric(r) && Util.isNumeric(g) && Util.isNumeric(b)) {
				// Each part is parsed as a double and then truncated, so "127.9" becomes 127.
				int rgbR = (int) Double.parseDouble(r);
				int rgbG = (int) Double.parseDouble(g);
				int rgbB = (int) Double.parseDouble(b);
				targetView.setBkRGBColor(rgbR, rgbG, rgbB);
			} else {
				Log.e(TAG, "wrong rgb color set:" + Arrays.toString(rgbString));
				return true;
			}
		}

		// x and y are passed as written, without getRealValue.
		if (x != null) {
			targetView.setX(x);
		}

		if (y != null) {
			targetView.setY(y);
		}

		return true;
	}

}
