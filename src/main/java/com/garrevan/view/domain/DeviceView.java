/*
 * Pairs a main and an optional preview XmlContainer for a device, with their XML root nodes and an
 * HTML5 flag, and forwards show, trigger and size calls to each container's root BaseView. The
 * preview's size, show and detach calls dereference the preview container directly, so hasPreview
 * should be checked first; getPreview returns null instead.
 */
package com.garrevan.view.domain;

import android.view.View;
import android.view.ViewGroup;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.BaseView;

import org.w3c.dom.Node;

public class DeviceView {

	private XmlContainer mainContainer;
	private XmlContainer previewContainer;

	private boolean isHTML5 = false;

	private Node mainRoot;
	private Node previewRoot;

	public XmlContainer getMainContainer() {
		return this.mainContainer;
	}

	public Node getMainRoot() {
		return mainRoot;
	}

	public View getMainView() {
		return this.mainContainer.getRootView().getView();
	}

	public View getPreview() {
		if (this.previewContainer == null) {
			return null;
		}
		return this.previewContainer.getRootView().getView();
	}

	public XmlContainer getPreviewContainer() {
		return previewContainer;
	}

	public int getPreviewHeight() {
		return this.previewContainer.getRootView().getH();
	}

	public Node getPreviewRoot() {
		return this.previewRoot;
	}

	public int getPreviewWith() {
		return this.previewContainer.getRootView().getW();
	}

	public boolean hasPreview() {
		return this.previewContainer != null
				&& this.previewContainer.getRootView() != null;
	}
	
	public boolean hasShowPreview() {
		return this.previewContainer.getRootView().hasLayout();
	}

	public void initPreview() {
		BaseView rootView = this.previewContainer.getRootView();
		// An Android View can have only one parent, so the root view is detached from any current
		// parent so that it can be added to another layout.
		ViewGroup parentView = (ViewGroup) rootView.getView().getParent();
		if (parentView != null) {
			parentView.removeView(rootView.getView());
		}

	}

	public boolean isAllowZoom() {
		return this.mainContainer.isAllowZoom();
	}

	public boolean isHTML5() {
		return isHTML5;
	}

	public boolean needRequery() {
		// Without a main container there are no timers, so no requery is needed.
		if (this.mainContainer != null) {
			return this.mainContainer.hasRunningTimer();
		}
		return false;
	}

	public void setIsHTML5(boolean isHTML5) {
		this.isHTML5 = isHTML5;
	}

	public void setMainContainer(XmlContainer mainContainer) {

		// Passing null releases the current container before clearing it; a non-null argument
		// simply replaces the field without releasing the old one.
		if (mainContainer == null && this.mainContainer != null) {
			this.mainContainer.release();
			this.mainContainer = null;
			mainContainer = null;
		}
		this.mainContainer = mainContainer;
	}

	public void setMainRoot(Node mainRoot) {
		this.mainRoot = mainRoot;
	}

	public void setPreviewContainer(XmlContainer previewContainer) {

		// Same rule as setMainContainer: null releases the old preview, a new container just
		// replaces it.
		if (previewContainer == null && this.previewContainer != null) {
			this.previewContainer.release();
			this.previewContainer = null;
			previewContainer = null;
		}

		this.previewContainer = previewContainer;
	}

	public void setPreviewRoot(Node previewRoot) {
		this.previewRoot = previewRoot;
	}

	public void showMain() {
		this.mainContainer.getRootView().show();
	}

	public void showPreview() {
		this.previewContainer.getRootView().show();
	}

	public void trigger(String type, String id) {

		BaseView baseViews = null;
		if (this.mainContainer != null) {
			// A null id or "root" targets the root view; otherwise the view is looked up by id,
			// and with no main container or no match nothing happens.
			if (id == null || "root".equals(id)) {
				baseViews = this.mainContainer.getRootView();
			} else {
				baseViews = this.mainContainer.getView(id);
			}
		}
		if (baseViews != null) {
			baseViews.trigger(type);
		}
	}

}
