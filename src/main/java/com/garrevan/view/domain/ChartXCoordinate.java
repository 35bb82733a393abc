/*
 * Plain holder for one x-axis entry of a chart: a date string, a separate label string, an integer
 * date type and a show flag.
 */
package com.garrevan.view.domain;

public class ChartXCoordinate{
	private String date;
	private String labelDate;
	private int dateType;
	/**
	 * Starts false, so isShowFlag reports false until setShowFlag(true) runs; unlike the others
	 * this field is package-visible.
	 */
	boolean showFlag = false;
	
	public String getDate() {
		return date;
	}
	public int getDateType() {
		return dateType;
	}
	public String getLabelDate() {
		return labelDate;
	}
	
	public boolean isShowFlag() {
		return showFlag;
	}
	public void setDate(String date) {
		this.date = date;
	}
	
	public void setDateType(int dateType) {
		this.dateType = dateType;
	}
	
	public void setLabelDate(String labelDate) {
		this.labelDate = labelDate;
	}

	public void setShowFlag(boolean showFlag) {
		this.showFlag = showFlag;
	}

}
