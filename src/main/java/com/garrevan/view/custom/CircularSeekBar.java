/*
 * Full-circle slider built on ArcBar (0 to 360, so the sweep is 360) that also counts turns.
 * Dragging across the join between the end and the start of the circle adds or removes a turn, and
 * the listener gets every tracking event with fromUser set to true.
 */
package com.garrevan.view.custom;

import android.content.Context;

/**
 * 多圈圆形拖动条：在起止角之间拖动指针，越过终点进入下一圈（turns 从 1 开始）
 */
public class CircularSeekBar extends ArcBar {

	public interface OnCircularSeekBarChangeListener {
		void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser, int turns);

		void onStartTrackingTouch(CircularSeekBar seekBar);

		void onStopTrackingTouch(CircularSeekBar seekBar, int progress, boolean fromUser, int turns);
	}

	private int turns = 1;
	private OnCircularSeekBarChangeListener listener;

	public CircularSeekBar(Context context) {
		super(context, 0, 360);
	}

	public void init(int w, int h, int stroke, String pointerName) {
		load(stroke, pointerName);
		invalidate();
	}

	public void setOnCircularSeekBarChangeListener(OnCircularSeekBarChangeListener l) {
		this.listener = l;
	}

	@Override
	protected void startTracking() {
		if (listener != null) {
			listener.onStartTrackingTouch(this);
		}
	}

	@Override
	protected void track(int p) {
		// A jump from the top quarter to the bottom quarter counts as passing the end. With 0..100
		// (quarter 25), going from 90 to 10 adds a turn; going from 10 to 90 removes one, but
		// turns never drops below 1.
		if (progress > max - (max - min) / 4 && p < min + (max - min) / 4) {
			turns++;
		} else if (progress < min + (max - min) / 4 && p > max - (max - min) / 4 && turns > 1) {
			turns--;
		}
		// p comes from ArcBar.onTouchEvent, so it is already within min..max.
		progress = p;
		invalidate();
		if (listener != null) {
			listener.onProgressChanged(this, progress, true, turns);
		}
	}

	@Override
	protected void stopTracking() {
		if (listener != null) {
			listener.onStopTrackingTouch(this, progress, true, turns);
		}
	}
}
