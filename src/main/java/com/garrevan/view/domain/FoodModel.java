/*
 * Holds one food item's name, icon and timing fields, and works out whether it has expired and by
 * how many whole days. Callers set createTime (epoch milliseconds as text) and expires (seconds)
 * before calling setExpiresDay, which fills expiresDay and hasExpire through calTime. getIconData
 * turns the Base64 iconData into a Drawable.
 */
package com.garrevan.view.domain;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.garrevan.base.util.BASE64;
import com.garrevan.base.util.FileUtil;

import java.util.Date;

public class FoodModel {
	private String name;
	private String iconData;
	private String createTime;
	private int expires;
	private int icon;
	private String expiresDay;
	private boolean hasExpire;
	private boolean hasIcon;

	private void calTime(long time, float expires) {
		Date nowDate = new Date();
		// Negative delay means time is left and positive means the item is overdue; for example,
		// created 3 days ago with expires 86400 gives a delay of 2 days, so expiresDay is "2" and
		// hasExpire is true.
		float delay = (nowDate.getTime() - time) - expires * 1000;
		expiresDay = String.valueOf((int) (Math.abs(delay) / (24 * 60 * 60 * 1000)));
		hasExpire = (nowDate.getTime() - time - expires * 1000) >= 0;
	}

	public String getExpiresDay() {
		return expiresDay;
	}

	public String getIcon() {
		return String.valueOf(icon);
	}

	public Drawable getIconData() {
		byte[] iconDataBytes = new byte[0];
		try {
			// If decoding throws, the empty array is passed to the bitmap decoder.
			iconDataBytes = BASE64.decryptBASE64(iconData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return FileUtil.BitmapToDrawable(BitmapFactory.decodeByteArray(
				iconDataBytes, 0, iconDataBytes.length));
	}

	public String getName() {
		return name;
	}

	public boolean isHasExpire() {
		return hasExpire;
	}

	public boolean isHasIcon() {
		return hasIcon;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setExpires(int expires) {
		this.expires = expires;
	}

	public void setExpiresDay() {
		if (!createTime.isEmpty()) {
			try {
				// If parsing fails, the error is printed and expiresDay and hasExpire keep their
				// earlier values.
				calTime(Long.parseLong(createTime), expires);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setHasIcon(boolean hasIcon) {
		this.hasIcon = hasIcon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setIconData(String iconData) {
		this.iconData = iconData;
	}

	public void setName(String name) {
		this.name = name;
	}

}
