/*
 * Plain holder for one chart position: a float x coordinate with upper and lower y coordinates,
 * plus integer maximum and minimum values; it has no logic, and every field reads zero until its
 * setter runs.
 */
package com.garrevan.view.domain;

public class ChartTrend {

	private float coorX;
	private float coorYMax;
	private float coorYMin;
	private int maxValue;
	private int minValue;

	public float getCoorX() {
		return coorX;
	}

	public float getCoorYMax() {
		return coorYMax;
	}

	public float getCoorYMin() {
		return coorYMin;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public int getMinValue() {
		return minValue;
	}

	public void setCoorX(float coorX) {
		this.coorX = coorX;
	}

	public void setCoorYMax(float coorYMax) {
		this.coorYMax = coorYMax;
	}

	public void setCoorYMin(float coorYMin) {
		this.coorYMin = coorYMin;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

}
