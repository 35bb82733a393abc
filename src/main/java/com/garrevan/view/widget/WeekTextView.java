/*
 * Renders a bitmask of days of the week as text in the wrapped TextView. show() splits the
 * comma-separated day names, resolves "@" keys through DeviceResources, then runs the value
 * expression through setValue. setValue turns each set bit into a day name, or into a summary
 * label, and passes the result to setText. show() then applies the image, size, color, style, font
 * and gravity fields to the TextView, and the setters keep the view in step when these change
 * later.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.garrevan.base.define.TYPE;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.view.container.DeviceResources;
import com.garrevan.view.custom.MyTextView;
import com.garrevan.view.util.ParserUtil;

public class WeekTextView extends BaseView {
	private String leftImg = null;
	private String rightImg = null;
	private String topImg = null;
	private String bottomImg = null;

	private String fontFace = null;

	private String ellipsize = "false";

	private String dispValues;

	private String commonValue;

	private String onlyValue;

	private String workValue;

	/**
	 * One bit for each of the seven display slots: slot i of dispArray is shown when
	 * valuesArray[i] is set in the value. Slots 5 and 6 count as the weekend, and 0x7F selects
	 * every slot.
	 */
	private int[] valuesArray = { 0x20, 0x10, 0x08, 0x04, 0x02, 0x01, 0x40 };

	private String[] dispArray;

	private String divider = " ";

	/**
	 * One-based slot at which the listing starts; slots before it are moved to the end of the
	 * text.
	 */
	private String firstDayOfWeek = "1";

	public WeekTextView(Context context) {
		super(context);
		view = new MyTextView(context, null);
		view.setId(id);
	}

	@Override
	public void setColor(String color, boolean msg) {
		super.setColor(color, msg);
		((TextView) view).setTextColor(Color.parseColor(color));
	}

	public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		((TextView) view).setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
	}

	@Override
	public void setSize(String font, boolean msg) {
		super.setSize(font, msg);
		((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	@Override
	public void setStyle(String textStyle, boolean msg) {
		super.setStyle(textStyle, msg);
		TextPaint paint = ((TextView) view).getPaint();
		// Only "bold" changes the paint, and no other style clears fake bold once it is set.
		if (textStyle.equals("bold"))
			paint.setFakeBoldText(true);
	}

	@Override
	public void setText(String value, boolean msg) {
		value = Util.getParserString(value);
		super.setText(value, msg);
		((TextView) view).setText(value);
	}

	@Override
	public View updateView(View convertView) {
		convertView = convertView == null ? new TextView(context) : convertView;
		View v = super.updateView(convertView);
		return v;
	}

	@Override
	public void show() {
		super.show();

		TextView textView = (TextView) view;

		textView.setIncludeFontPadding(false);

		// 未设置星期显示值，则返回
		if (dispValues == null) {
			Log.e("WeekTextView", "dispValues not set");
			// Without day names nothing below runs, so images, size, color, font and gravity stay
			// unapplied.
			return;
		} else {
			// 分割数据
			dispArray = dispValues.split(",");
			// 如果一个星期数据长度不为7，则返回
			if (dispArray.length != 7) {
				Log.e("WeekTextView", "dispValues set error, must set 7 strings respent name of day of week");
				return;
			}

			// 国际化处理
			for (int i = 0; i < 7; i++) {
				if (dispArray[i].startsWith("@"))
					dispArray[i] = DeviceResources.getLocalizedText(xmlContainer.getDevice(), dispArray[i]);
			}
			if (commonValue != null) {
				if (commonValue.startsWith("@")) {
					commonValue = DeviceResources.getLocalizedText(xmlContainer.getDevice(), commonValue);
				}
			}
			if(onlyValue!=null){
				if(onlyValue.startsWith("@")){
					onlyValue = DeviceResources.getLocalizedText(xmlContainer.getDevice(), onlyValue);
				}
			}
			if(workValue!=null){
				if(workValue.startsWith("@")){
					workValue = DeviceResources.getLocalizedText(xmlContainer.getDevice(), workValue);
				}
			}
			// The value expression is evaluated only after the labels above are localized, so
			// setValue picks up the translated summary texts.
			if (value != null) {
				setValue(ParserUtil.calcExpress(xmlContainer, value, 0, null), true);
			}
		}

		if (leftImg != null || rightImg != null || topImg != null || bottomImg != null) {
			Drawable lImg = loadImg(leftImg);
			Drawable rImg = loadImg(rightImg);
			Drawable tImg = loadImg(topImg);
			Drawable bImg = loadImg(bottomImg);
			textView.setCompoundDrawablesWithIntrinsicBounds(lImg, tImg, rImg, bImg);
		}
		if (text != null) {
			textView.setText(text);
		}
		// TYPE.INVALID 表示未设置字号
		if (size != TYPE.INVALID) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}

		if (color != null) {
			textView.setTextColor(Color.parseColor(color));
		}
		if (style != null) {
			TextPaint paint = textView.getPaint();
			if (style.equals("bold"))
				paint.setFakeBoldText(true);
		}

		if (fontFace != null) {
			Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFace);
			textView.setTypeface(typeFace);
		}
		if (gravity != null) {
			int gravityParam = 0;
			// "hcenter" and "vcenter" are stripped first so that they alone do not also match
			// plain "center"; for example "hcenter|top" gives CENTER_HORIZONTAL|TOP.
			if (gravity.replace("hcenter", "").replace("vcenter", "").contains("center"))
				gravityParam |= Gravity.CENTER;
			if (gravity.contains("hcenter"))
				gravityParam |= Gravity.CENTER_HORIZONTAL;
			if (gravity.contains("vcenter"))
				gravityParam |= Gravity.CENTER_VERTICAL;
			if (gravity.contains("bottom"))
				gravityParam |= Gravity.BOTTOM;
			if (gravity.contains("top"))
				gravityParam |= Gravity.TOP;
			if (gravity.contains("left"))
				gravityParam |= Gravity.LEFT;
			if (gravity.contains("right"))
				gravityParam |= Gravity.RIGHT;
			textView.setGravity(gravityParam);
			// Ellipsizing sits inside the gravity branch, so it is applied only when a gravity is
			// set.
			if (Boolean.parseBoolean(ellipsize)) {
				textView.setSingleLine(true);
				textView.setEllipsize(TruncateAt.END);
			}
		}
	}

	@Override
	public void setValue(String _value, boolean msg) {
		if (_value == null) {
			return;
		}
		// An empty value is treated as 0 and so shows onlyValue.
		if (TextUtils.isEmpty(_value))
			_value = "0";
		super.setValue(_value, msg);
		// 尚未解析星期显示值时先解析
		if (dispArray == null) {
			// Lets setValue work before show() has run; in that case only the day names are
			// localized, not the summary labels.
			if (dispValues == null) {
				Log.e("WeekTextView", "dispValues not set");
				return;
			}
			dispArray = dispValues.split(",");
			if (dispArray.length != 7) {
				Log.e("WeekTextView", "dispValues set error, must set 7 strings respent name of day of week");
				return;
			}
			for (int i = 0; i < 7; i++) {
				if (dispArray[i].startsWith("@"))
					dispArray[i] = DeviceResources.getLocalizedText(xmlContainer.getDevice(), dispArray[i]);
			}
		}
		StringBuffer temp = new StringBuffer();
		StringBuffer temp2 = new StringBuffer();
		// 如果是非数字，则返回
		if (!Util.isNumeric(_value)) {
			return;
		}
		int v = Integer.valueOf(_value);
		// 值为0时，显示only
		if (v == 0) {
			setText(onlyValue != null ? onlyValue : "", false);
			return;
		}

		// isWork ends true only when slots 0 to 4 are all set and slots 5 and 6 are clear. For
		// example 0x3E = 0x20|0x10|0x08|0x04|0x02 qualifies, while 0x3F does not because 0x01
		// (slot 5) is set.
		boolean isWork = true;
		int cnt = 0;
		// Set slots from index onward go to temp and earlier ones to temp2, which is appended
		// after temp. With firstDayOfWeek "7" and value 0x41, slot 6 lands in temp and slot 5 in
		// temp2, so the text is dispArray[6] then dispArray[5].
		int index = Integer.parseInt(firstDayOfWeek) - 1;
		for (int i = 0; i < 7; i++) {
			// 判断是否为工作日
			if (i != 5 && i != 6) {
				if ((valuesArray[i] & v) == 0) {
					isWork = false;
				}
			} else {
				if ((valuesArray[i] & v) > 0) {
					isWork = false;
				}
			}

			// 对应位被置上，则包含这一天
			if ((valuesArray[i] & v) > 0) {
				if (i >= index) {
					temp.append(dispArray[i]);
					temp.append(divider);
				} else {
					temp2.append(dispArray[i]);
					temp2.append(divider);
				}
				cnt++;
			}
		}

		// 如果有星期，则显示星期
		String text = null;
		// workValue takes precedence over commonValue, and both take precedence over the listed
		// names.
		if (isWork && workValue != null) {
			// 如果全部是工作日
			text = workValue;
		} else if (cnt == 7 && commonValue != null) {
			// 如果每天
			text = commonValue;
		} else if(temp2.length() > 0) {
			// temp keeps its trailing divider as the separator before temp2, and only the last
			// character of temp2 is cut.
			text = temp+temp2.substring(0, temp2.length()-1);
		} else {
			// 去掉末尾的分隔符
			text = temp.length() > 0 ? temp.substring(0, temp.length() - 1) : "";
		}
		setText(text, false);
	}

}
