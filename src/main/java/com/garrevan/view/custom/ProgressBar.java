/*
 * Arc progress control on ArcBar: the overridden tracking hooks store the value, redraw and tell
 * one optional listener, while circleNum is only stored and read back for callers.
 */
package com.garrevan.view.custom;

import android.content.Context;

/**
 * 圆弧进度条：起止角之间的圆弧与指针，可拖动（opera）；circleNum 记录多圈时的圈数
 */
public class ProgressBar extends ArcBar {

	public interface OnProgressChangeListener {
		void onProgressChanged(ProgressBar progressBar, int progress, boolean fromUser);

		void onStartTrackingTouch(ProgressBar progressBar);

		void onStopTrackingTouch(ProgressBar progressBar);
	}

	private int circleNum = 0;
	private OnProgressChangeListener listener;

	public ProgressBar(Context context) {
		super(context, 135, 45);
	}

	public void init(int w, int h, int stroke, String pointerName, String showPointer) {
		load(stroke, pointerName);
		if (showPointer != null) {
			// parseBoolean yields true only for "true" in any letter case; a null argument keeps
			// the current pointer setting.
			this.showPointer = Boolean.parseBoolean(showPointer);
		}
		invalidate();
	}

	public int getMax() {
		return max;
	}

	public int getProgress() {
		return progress;
	}

	public void setCircleNum(int num) {
		circleNum = num;
	}

	public int getCircleNum() {
		return circleNum;
	}

	public void setOnProgressChangeListener(OnProgressChangeListener l) {
		listener = l;
	}

	@Override
	protected void startTracking() {
		if (listener != null) {
			listener.onStartTrackingTouch(this);
		}
	}

	@Override
	protected void track(int p) {
		// p is stored without clamping, and the listener hears of it after the redraw is queued,
		// always with fromUser true.
		progress = p;
		invalidate();
		if (listener != null) {
			listener.onProgressChanged(this, progress, true);
		}
	}

	@Override
	protected void stopTracking() {
		if (listener != null) {
			listener.onStopTrackingTouch(this);
		}
	}
}
