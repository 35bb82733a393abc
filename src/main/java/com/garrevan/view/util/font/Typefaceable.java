package com.garrevan.view.util.font;

/**
 * 可设置字体的控件
 */
public interface Typefaceable {
	void setFont(String fontname);
}
