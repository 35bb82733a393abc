/*
 * Wraps a bare Android View as a widget node and holds string attributes (warning text, help and
 * question URLs, margin, upgrade and reset values) that other code stores and reads back through
 * plain getters and setters; nothing here applies them to the view.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.view.View;

public class ItemView extends BaseView {
	
	private String type = null;
	
	private String warn;
	private String helpUrl;
	private String questionUrl;
	private String margin;
	private String showUpgrade;
	private String showReset;

	public ItemView(Context context) {
		super(context);
		// The view is created before setId so the inherited id lands on the Android view this
		// widget exposes.
		view = new View(context);
		view.setId(id);
	}
	
	public String getHelpUrl() {
		return helpUrl;
	}
	
	public String getMargin() {
		return margin;
	}
	
	public String getQuestionUrl() {
		return questionUrl;
	}
	
	public String getShowReset() {
		return showReset;
	}
	
	public String getShowUpgrade() {
		return showUpgrade;
	}
	
	public String getType() {
		return type;
	}
	
	public String getWarn() {
		return warn;
	}
	
	public void setHelpUrl(String helpUrl) {
		this.helpUrl = helpUrl;
	}
	
    public void setMargin(String margin) {
		this.margin = margin;
	}
    
	public void setQuestionUrl(String questionUrl) {
		this.questionUrl = questionUrl;
	}
	
	public void setShowReset(String showReset) {
		this.showReset = showReset;
	}
	
	public void setShowUpgrade(String showUpgrade) {
		this.showUpgrade = showUpgrade;
	}
	
	public void setWarn(String warn) {
		this.warn = warn;
	}

}
