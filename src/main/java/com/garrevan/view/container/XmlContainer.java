/*
 * Turns one XML element tree into live widgets, and works out how design-space sizes map onto the
 * device screen. The constructor reads the screen size and then parses the root node. That step
 * fixes the scale and the scrolling ("expend") mode, and then builds the widget tree recursively.
 * It registers named widgets in a shared map and fills the shared action list and the relation map
 * through XmlParserUtil. Widgets then query this object by name for views, actions, groups and
 * scaled sizes. release() tears this state down, clearing variables and actions before destroying
 * the root widget.
 */
package com.garrevan.view.container;

import android.content.Context;
import android.webkit.WebView;

import com.garrevan.base.domain.Device;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.view.action.BaseAction;
import com.garrevan.view.action.TimerAction;
import com.garrevan.view.action.VarAction;
import com.garrevan.view.bridge.DataProvider;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.util.ViewGlobal;
import com.garrevan.view.util.XmlParserUtil;
import com.garrevan.view.widget.BaseView;
import com.garrevan.view.widget.BlockView;
import com.garrevan.view.widget.ChartView;
import com.garrevan.view.widget.LinearView;
import com.garrevan.view.widget.ListView;
import com.garrevan.view.widget.ViewView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * 所有的xml都会被解析成Container和View之间的互相引用；
 * 
 */
public class XmlContainer {

	/**
	 * 所有批加的组件
	 */
	private Map<String, BaseView> views = new HashMap<String, BaseView>();

	/**
	 * 关联关系： <dvidId, DvidInfo>
	 */
	private Map<String, DvidInfo> dvidInfos = null;

	/**
	 * 组组件对象： <group,View1...>
	 */
	private Map<String, List<BaseView>> groups = null;

	/**
	 * 所有的Action对象
	 */
	private List<BaseAction> actions = null;

	/**
	 * xml 上下文中的宽高;
	 */
	private float designWidth = 720;
	/**
	 * Defaults of 720 by 1234 apply unless the root element supplies designWidth or designHeight.
	 */
	private float designHeight = 1234;
	/**
	 * Both screen fields are filled by the constructor; screenHeight excludes the status bar.
	 */
	private float screenWidth = 0;
	private float screenHeight = 0;
	/**
	 * Equals screenHeight unless expend mode sets it to the full design height scaled to the
	 * screen width.
	 */
	private float contentHeight = 0;

	/**
	 * 是否允许放大
	 */
	private boolean allowZoom = false;

	/**
	 * xml上下文中的展开模式；
	 */
	private boolean expendMode = false;
	/**
	 * Design-to-screen factor used by scaleWidth and getLeftOffset, fixed once in parseAttributes.
	 */
	private float scale = 0;
	/**
	 * Both are set only by calcExpend, so they stay 0 for non-root containers.
	 */
	private float expendScale = 0;
	private float expendOffset = 0;

	/**
	 * 设备对象
	 */
	private Device device = null;

	/**
	 * 是否为根容器
	 */
	private boolean rootMode = false;

	/**
	 * Filled by addVisibleView and used only by setTextAll.
	 */
	private List<BaseView> visibleViews = new ArrayList<BaseView>();

	/**
	 * Captured when the object is created, so it is the context that Global held at that moment.
	 */
	private Context context = Global.context;

	public final static String LOG_TAG = "f";

	/**
	 * 构造方法 ；需要的参数包括 服务模式、设备对象、节点对象
	 */
	public XmlContainer(Device device, Node node, boolean rootMode) {

		// Screen sizes must be known before parseAttributes, because the scale calculation divides
		// by them.
		this.screenWidth = DeviceViewManager.getScreenWidth();
		this.screenHeight = DeviceViewManager.getScreenHeight() - DeviceViewManager.getStatusBarHeight();
		this.contentHeight = this.screenHeight;

		// The list must exist before parsing, because XmlParserUtil appends actions to it while
		// the tree is built.
		this.actions = new ArrayList<BaseAction>();
		this.device = device;
		this.rootMode = rootMode;
		parseAttributes(node);
	}

	/*--------------------------------XML 初始化(下面XmlContainer部分)   ------------------------------------*/

	/**
	 * 解析属性；屏幕和缩放比例计算
	 */
	private void parseAttributes(Node node) {
		// 取所有属性，解析出（设计宽、高，是否能改变大小）
		NamedNodeMap map = node.getAttributes();
		// Only designWidth, designHeight and allowZoom are read here; createView later passes
		// every attribute of the root to its widget as well.
		for (int i = 0; i < map.getLength(); i++) {
			Node attribute = map.item(i);
			if (attribute.getNodeName().equals("designWidth"))
				this.designWidth = Float.parseFloat(attribute.getNodeValue());
			else if (attribute.getNodeName().equals("designHeight"))
				this.designHeight = Float.parseFloat(attribute.getNodeValue());
			else if (attribute.getNodeName().equals("allowZoom"))
				this.allowZoom = Boolean.parseBoolean(attribute.getNodeValue());
		}

		// Design narrower than the screen. For example, a 720x1234 design on a 1080x1800 screen
		// compares 0.583 with 0.6, so this branch is taken.
		if ((designWidth / designHeight) < (screenWidth / screenHeight)) {

			// Root containers fit to height and others fit to width: 1800/1234 ≈ 1.459 versus
			// 1080/720 = 1.5.
			scale = rootMode ? (screenHeight / designHeight) : (screenWidth / designWidth);

			//比例差超过0.18且不允许缩放时采用滚动方式显示
			if (((designHeight / designWidth) - (screenHeight / screenWidth)) > 0.18F && !allowZoom) {

				Log.i(LOG_TAG, "由于比例失衡过于严重采用滚动方式显示");

				// For example, on a 1080x1500 screen the height ratios give 1.714 − 1.389 ≈ 0.325,
				// which is above 0.18. Content then becomes 1080/720 × 1234 = 1851 tall and
				// scrolls at width scale 1.5.
				this.expendMode = true;
				this.contentHeight = this.screenWidth / this.designWidth * this.designHeight;
				this.scale = this.screenWidth / this.designWidth;
			}
		} else {
			// Design as wide or wider relative to the screen, so width always governs.
			scale = screenWidth / designWidth;
		}

		// 创建根
		createView(node);

		// Runs after createView because calcExpend reads the registered root's children.
		if (rootMode) {
			calcExpend("root");
		}
	}

	/**
	 * 根据node创建View ：
	 * 	com.garrevan.view.widget 包下的所有类。
	 *  com.garrevan.view.widget + 节点名 + View
	 */
	private BaseView createView(Node node) {
		// Recursive builder; returns null when the element's widget class cannot be found or
		// constructed.
		BaseView parent = null;
		Class<?> viewClass = null;

		// root, page and tab need no reflective lookup and always become a LinearView; only root
		// gets a fixed name.
		if (node.getNodeName().equals("root")) {
			parent = new LinearView(context);
			parent.setName("root");
		} else if (node.getNodeName().equals("page") || node.getNodeName().equals("tab")) {
			parent = new LinearView(context);
		} else {
			// Looks the class up from the package, the element name and the "View" suffix, and
			// builds it with its Context constructor.
			viewClass = XmlParserUtil.loadClassByName("com.garrevan.view.widget", node.getNodeName(), "View");
			if (viewClass != null) {
				try {
					parent = (BaseView) viewClass.getConstructor(Context.class).newInstance(context);
				} catch (Exception e) {
					Log.e(LOG_TAG, e.getMessage() + node.getNodeName());
				}
			}
		}

		NamedNodeMap map = node.getAttributes();
		if (parent != null) {
			parent.setXmlContainer(this);
			for (int i = 0; i < map.getLength(); i++) {
				Node attr = map.item(i);
				parent.setAttribute(attr.getNodeName(), attr.getNodeValue());
			}

			//注册根
			registerView(parent);

			NodeList childs = node.getChildNodes();

			for (int i = 0; i < childs.getLength(); i++) {
				Node child = childs.item(i);
				if (child.getNodeType() != Node.ELEMENT_NODE)
					continue;

				if (child.getNodeName().equals("relation")) {

					// Each relation element replaces the whole map, so with several of them only
					// the last is kept.
					dvidInfos = XmlParserUtil
							.readRelation(child, this, actions);
					//dialog 和page 是独立取的
				} else if (child.getNodeName().equals("dialog") 
						|| child.getNodeName().equals("commonDialog") 
						|| child.getNodeName().equals("drop")
						|| child.getNodeName().equals("spinner") 
						|| child.getNodeName().equals("floatMenu")
						|| child.getNodeName().equals("page")) {
					// These elements are built and registered by name but not attached to parent;
					// they are looked up later by name.
					createView(child);
				} else if (isContainerTag(child.getNodeName())) {
					// Container tags recurse, so their whole subtree is parsed.
					BaseView childView = createView(child);
					if (childView != null) {
						parent.addChild(childView);
					}
				} else {
					BaseView childView = null;
					NamedNodeMap attrs = child.getAttributes();

					// listener, logic and callback configure the current parent rather than
					// producing a child widget.
					if (child.getNodeName().equals("listener")) {
						parent.addListener(XmlParserUtil.readListener(child, actions));
						continue;
					} else if (child.getNodeName().equals("logic")) {
						((ListView) parent).setLogic(XmlParserUtil.readConditions(child, actions));
						continue;
					} else if (child.getNodeName().equals("callback")) {
						((ChartView) parent).setCallback(XmlParserUtil.readConditions(child, actions));
						continue;
					} else {
						// Any other tag is treated as a leaf widget, and elements whose class
						// cannot be loaded are skipped silently. The leaf's own child elements are
						// read only through readListeners, not built as widgets.
						viewClass = XmlParserUtil.loadClassByName("com.garrevan.view.widget", child.getNodeName(),
								"View");
						if (viewClass == null)
							continue;
					}

					try {
						childView = (BaseView) viewClass.getConstructor(Context.class).newInstance(context);
					} catch (Exception e) {
						Log.e(LOG_TAG, e.getMessage() + child.getNodeName());
						continue;
					}

					if (childView != null) {
						childView.setXmlContainer(this);
						for (int j = 0; j < attrs.getLength(); j++) {
							Node attr = attrs.item(j);
							childView.setAttribute(attr.getNodeName(), attr.getNodeValue());
						}

						parent.addChild(childView);
						registerView(childView);
						//存放监听的链接对象
						childView.setListeners(XmlParserUtil
								.readListeners(child, actions));
					}
				}
			}
			return parent;
		} else {
			Log.e(LOG_TAG, "未能解析View.");
			return null;
		}
	}

	/**
	 * Widgets with a null name are not registered, and a duplicate name keeps the first widget.
	 */
	private void registerView(BaseView view) {
		if (views == null) {
			views = new HashMap<String, BaseView>();
		}

		if (view == null) {
			Log.e(LOG_TAG, "Add viewAction is null");
			return;
		}

		String name = view.getName();
		if (name != null) {
			if (!views.containsKey(name)) {
				views.put(name, view);
			}
		}
	}

	private boolean isContainerTag(String tag) {
		return tag.equals("linear") || tag.equals("list") || tag.equals("chart") || tag.equals("frame")
				|| tag.equals("block") || tag.equals("scroll") || tag.equals("tabs")
				|| tag.equals("tab") || tag.equals("relative") || tag.equals("flow");
	}

	/*----------------------------------------------------*/

	/**
	 * 根据名字 查找 actions中对应的Action对象
	 * @param srcName
	 */
	public BaseAction findAction(String srcName) {
		if (actions != null) {
			if (srcName == null) {
				return null;
			}
			for (BaseAction act : actions) {
				// Actions of type VarAction are never returned by name lookup.
				if ((act instanceof VarAction)) {
					continue;
				}
				if (srcName.equals(act.getName())) {
					return act;
				}
			}
		}
		return null;
	}
	
	/**
	 * 清除所有的Actions对象
	 */
	public void clearActions() {
		if (actions != null) {
			for (BaseAction act : actions) {
				act.clear();
			}
		}
	}
	
	public void addVisibleView(BaseView view) {
		this.visibleViews.add(view);
	}
	
	/**
	 * A null name and the name "root" both go to the root widget; unknown names do nothing.
	 */
	public void triggerEvent(String eventName, String viewName) {
		BaseView view = null;
		if (viewName == null || "root".equals(viewName)) {
			view = getRootView();
		} else {
			view = getView(viewName);
		}

		if (view != null) {
			view.trigger(eventName);
		}
	}
	
	/**
	 * Keeps insertion order within each group, and adding the same widget twice lists it twice.
	 */
	public void addGroup(String groupName, BaseView childView) {
		if (groups == null) {
			groups = new HashMap<String, List<BaseView>>();
		}
		if (groups.containsKey(groupName)) {
			groups.get(groupName).add(childView);
		} else {
			List<BaseView> children = new ArrayList<BaseView>();
			children.add(childView);
			groups.put(groupName, children);
		}
	}
	
	/**
	 * 按名字先查找View，再查找Action
	 */
	public DataProvider findTarget(String targetName) {
		DataProvider provider = null;
		// Views take precedence over actions that share the same name.
		if (getView(targetName) != null) {
			provider = (DataProvider) getView(targetName);
		} else if (findAction(targetName) != null) {
			provider = (DataProvider) findAction(targetName);
		}

		return provider;
	}
	
	/**
	 * 释放当前Container对象
	 */
	public void release() {
		if (device != null) {
			// Runs while the action list is still populated, since clearVars receives it.
			ViewGlobal.instance().clearVars(getActions(), device.getId(), this.rootMode);
		}		
		
		// 清除所有的Action
		if (this.actions != null) {
			for (BaseAction action : this.actions) {
				
				// A non-root container releasing a running timer marks the device for a new query
				// before the timer is cleared.
				if (isChild()
						&& (action instanceof TimerAction)
						&& ((TimerAction) action).isRunning()
						&& (device != null)) {
					device.setNeedReQuery(true);
				}
				
				action.clear();
			}
			this.actions.clear();
		}
		
		if (groups != null) {
			groups.clear();
		}
		
		if (views != null) {
			// root clear 
			BaseView rootView = views.get("root");
			if (rootView != null) {
				rootView.destory();
			}
			
			views.clear();
		}
		
		if (dvidInfos != null) {
			dvidInfos.clear();
		}
	}
	
	
	/*--------------------------------get set   ------------------------------------*/

	public BaseView getRootView() {
		return this.views.get("root");
	}
	
	public BaseView getView(String name) {
		if (name == null) {
			return null;
		}
		
		return this.views.get(name);
	}
	
	public DvidInfo getDvidInfo(String name) {
		if (name == null) {
			return null;
		}
		if (dvidInfos == null) {
			return null;
		}
		return this.dvidInfos.get(name);
	}
	
	public boolean hasRunningTimer() {
		if (actions == null) {
			return false;
		}
		
		for (BaseAction action : this.actions) {
			if ((action instanceof TimerAction)
					&& ((TimerAction) action).isRunning()) {
				return true;
			}
		}
		
		return false;
	}
	
	public WebView getWebView() {
		BaseView view = null;
		for (String key : this.views.keySet()) {
			view = this.getView(key);
			// HashMap order is unspecified, so with several web widgets any one of them may be
			// returned.
			if ((view instanceof com.garrevan.view.widget.WebView)) {
				return (WebView) view.getView();
			}
		}
		return null;
	}
	
	public void setTextAll(String text) {
		for (BaseView view : this.visibleViews) {
			view.setText(text, false);
		}
	}
	
	public float getExpendOffset() {
		return this.expendOffset;
	}
	
	public List<BaseView> getGroup(String groupName) {
		return groups.get(groupName);
	}
	
	/**
	 * Uses the mode-dependent scale, unlike widthRatio and scaleHeight, which always use plain
	 * screen-to-design ratios.
	 */
	public float scaleWidth(String v) {
		return Float.parseFloat(v) * this.scale;
	}
	
	public Device getDevice() {
		return this.device;
	}
	
	public float widthRatio(String v) {
		return Float.parseFloat(v) * this.screenWidth / designWidth;
	}

	/**
	 * Centers the scaled design horizontally. With root scale 1.459 on 1080 width: (1080 −
	 * 1050.4)/2 → 14.
	 */
	public int getLeftOffset() {
		return (int) ((screenWidth - designWidth * this.scale) / 2);
	}

	public float getExpendScale() {
		return this.expendScale;
	}

	public float scaleHeight(String v) {
		return Float.parseFloat(v) * this.screenHeight / designHeight;
	}

	public void calcExpend(String name) {
		// Sums getH of visible BlockView and ViewView direct children, then takes the smaller of
		// the aspect shortfall and the free-space ratio. For example, with count 1500 and content
		// 1800: free is 0.2 and need is 1.714 − 1.667 ≈ 0.047. That gives scale ≈ 0.0236 after
		// halving and offset 1800 × 0.0236 / 2 ≈ 21.
		List<BaseView> widgets = views.get(name).getChildren();
		if (widgets == null)
			return;
		int count = 0;
		for (BaseView w : widgets) {

			if (((w.getClass() == BlockView.class) || (w.getClass() == ViewView.class))
					&& !w.getVisiable().equals("gone")) {

				count += w.getH();
			}
		}
		float NeedExpend = designHeight / designWidth - screenHeight / screenWidth;
		float calcExpend = (this.contentHeight - count) / count;

		this.expendScale = (NeedExpend > calcExpend ? calcExpend : NeedExpend);

		Log.i(LOG_TAG, "NeedExpend=" + NeedExpend + "  calcExpend=" + calcExpend + "  expendScacle="
				+ this.expendScale);

		this.expendScale /= 2;
		this.expendOffset = this.screenHeight * this.expendScale / 2;

	}

	public boolean isChild() {
		return !this.rootMode;
	}
	
	public boolean isExpend() {
		return this.expendMode;
	}
	
	public float getContentHeight() {
		return this.contentHeight;
	}
	
	public List<BaseAction> getActions() {
		return this.actions;
	}
	
	public boolean isAllowZoom() {
		return allowZoom;
	}

}
