/*
 * Base for widgets built from parsed layout attributes. setAttribute sends each key by reflection
 * either to a same-named one-String method or straight into a same-named String field. The methods
 * (single-letter keys, size, stroke, group, text) scale, register or localise the value through
 * the XmlContainer. layout() turns the stored centre coordinates into top-left ones and, for
 * top-level containers, applies the container's offset and expansion scale, once per instance.
 * show() runs layout(), pushes position, enabled state, visibility, background and size into the
 * Android View, then wires the listeners. The set*(value, parse) methods store the value only when
 * parse is false, so show() can apply resolved variables without overwriting the raw attribute
 * text.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garrevan.base.define.TYPE;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.view.action.BackAction;
import com.garrevan.view.action.BaseAction;
import com.garrevan.view.container.DeviceResources;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.util.ParserUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseView {

	protected Context context;
	protected XmlContainer xmlContainer;
	
	private static final String TAG = "BaseView";
	
	protected String			name = null;				// 视图名
	
	/**
	 * Until layout() runs, x and y hold the centre of the view as scaled from the layout; layout()
	 * moves them by half of w and height to the top-left corner.
	 */
	protected float				x = TYPE.INVALID;				// TYPE.INVALID 表示未设置
	protected float				y = TYPE.INVALID;				// 
	protected float				w = TYPE.INVALID;							
	protected float				height = TYPE.INVALID;						
	protected float				size = TYPE.INVALID;						
	protected float				stroke = TYPE.INVALID;						
	
	protected String			enable = "true";			// 默认为true
	protected String			visiable = "true";			// 默认为true
	protected String			gravity = null;
	protected String			weight = "0";				// 默认为0
	
	protected String			bkImg = null;
	protected String            isGradient = "false";
	protected String            gOrientation = "bottom_top";
	protected String 			text = null;
	protected String			min = null;
	protected String			max = null;
	protected String			step = "1";
	protected String			color = null;
	protected String			style = null;
	protected String			img = null;
	/**
	 * Raw value text, which may reference variables; show() resolves it into operaValue, and
	 * getValue returns that resolved form.
	 */
	protected String			value = null;
	protected String			operaValue = null;			// 处理后结果value
	
	protected boolean			hasLayout = false;			// 是否已完成布局
	protected boolean 			isShowing = false;
	/**
	 * When this is "back", attachEvent adds a BackAction to the click handling during layout().
	 */
	protected String			flag = null;
	
	protected String			group = null;
	protected String			groupBkImg = null;
	protected String			groupColor = null;
	
	protected String			downImg = null;
	protected String			upImg = null;
	/**
	 * Shared by every instance: each constructor increments it and subclasses use it as the
	 * Android view id; destory() resets it to zero, so later ids start again from 1.
	 */
	protected static int id;
	
	/**
	 * Created lazily by addChild, so it stays null until the first child is added.
	 */
	protected List<BaseView>    children;
	protected View				view = null;

	// Action
	protected List<Listener>    listeners = null;
	
	public BaseView(Context context) {
		this.context = context;
		id++;
	}
	
	/**
	 * 绑定相关事件
	 */
	private void attachEvent() {
		// Called once from layout(). For flag "back" it builds a Condition holding one BackAction
		// and appends it as a sub-condition to the first click listener's condition. If there is
		// no click listener, it registers a new one around that condition, creating the list first
		// if it is null.
		if (flag == null) return;
		if (flag.equals("back")) {
			Condition c = new Condition();
			List<BaseAction> list = new ArrayList<>();
			BackAction back = new BackAction();
			list.add(back);
			c.setActions(list);
			
			boolean isReg = false;
			if (listeners != null) {
				for (Listener l : listeners) {
					if (l.getType().equals("click")) {
						if (l.getCondition().getConditions() != null) {
							l.getCondition().getConditions().add(c);
						} else {
							ArrayList<Condition> list2 = new ArrayList<>();
							list2.add(c);
							l.getCondition().setConditions(list2);
						}
						isReg = true;
						break;
					}
				}
				// Stop once an existing click listener took the back condition, so no second click
				// listener is added.
				if (isReg) return;
			} else {
				listeners = new ArrayList<>();
			}
			
			Listener l = new Listener();
			l.setType("click");
			l.setCondition(c);
			listeners.add(l);
		}
	}
	
	public void addChild(BaseView p) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(p);
	}
	
	/**
	 * 添加Action
	 * @param a
	 */
	public void addListener(Listener a) {
		if (a == null) {
			return;
		}
		if (listeners == null) {
			listeners = new ArrayList<>();
		}
		listeners.add(a);
	}
	
	/**
	 * 根据按钮背景色和颜色制作按钮样式
	 * @param bkColor 按钮背景色
	 * @param bkColorPress 按钮点击的背景色
	 * @return 按钮样式
	 */
	protected Drawable buildDrawable(String bkColor, String bkColorPress) {
		StateListDrawable sd = new StateListDrawable();
		Drawable drawableNormal;
		Drawable drawablePress;
		// Each argument is either a '#' colour parsed with Color.parseColor or an image name
		// loaded from the device cache.
		if(bkColor.startsWith("#")){
			drawableNormal = new ColorDrawable(Color.parseColor(bkColor));
		}
		else{
			drawableNormal = loadImg(bkColor);
		}
		
		if(bkColorPress.startsWith("#")){
			drawablePress = new ColorDrawable(Color.parseColor(bkColorPress));
		}
		else{
			drawablePress = loadImg(bkColorPress);
		}
		// The pressed entry must come before the empty state set, because StateListDrawable uses
		// the first matching entry and an empty set matches every state.
		sd.addState(new int[] { android.R.attr.state_pressed }, drawablePress);// 设置状态		
        sd.addState(new int[] {}, drawableNormal);
		return sd;
	}
	
	/**
	 * 回收释放资源
	 */
	public void clear() {
		close();
	}
	
	public void close() {
		
	}
	
	public void destory() {
		// Clearing hasLayout lets the next show() run layout() again; hasFit is left as it is.
		id = 0;
		hasLayout = false;
		close();
		if (children != null) {
			children.clear();
		}
	}
	
	public String getBkImg() {
		return bkImg;
	}
	
	public List<BaseView> getChildren() {
		return children;
	}
	
	public String getColor() {
		return color;
	}
	
	public boolean getEnable() {
		// Only the exact text "true" gives true; "TRUE" or "1" give false.
		return enable.equals("true");
	}
	
	public String getFlag() {
		return flag;
	}
	
	public String getGravity() {
		return gravity;
	}
	
	public String getGroupBkImg() {
		return groupBkImg;
	}
	
	public String getGroupColor() {
		return groupColor;
	}
	
	public int getH() {
		return Util.getRound(height);
	}
		
	public String getImg() {
		return img;
	}

	public String getName() {
		return name;
	}
	
	public int getSize() {
		return Util.getRound(size);
	}
	
	public int getStatus() {
		return status;
	}
	
	public String getStyle() {
		return style;
	}
	
	public String getText() {
		return text;
	}
	
	public String getValue() {
		// Returns the resolved operaValue, not the raw value field.
		return operaValue;
	}
	
	public View getView() {
		return view;
	}
	
	public String getVisiable() {
		return visiable;
	}
	
	public int getW() {
		return Util.getRound(w);
	}
	
	public XmlContainer getXmlContainer() {
		return xmlContainer;
	}
	
	public int getY() {
		return Util.getRound(y);
	}
	
	/**
	 * 视图分组
	 * @param group 视图所在分组的标签名
	 */
	public void group(String group) {
		this.group = group;
		// Registering with the container lets setGroupBkImg and setGroupColor reach the other
		// members of the group.
		xmlContainer.addGroup(group, this);
	}
	
	/**
	 * 视图高度
	 * @param v 视图高度
	 */
	public void h(String v) {
		float value;
		// An '@' prefix passes the rest to scaleHeight; any other value is scaled with scaleWidth,
		// the same as widths.
		if (v.startsWith("@")) {
			value = xmlContainer.scaleHeight(v.substring(1));
		} else {
			value = xmlContainer.scaleWidth(v);
		}
		
		height = value;
	}
	
	protected int status;

	public boolean hasLayout() {
		return hasLayout;
	}
	
	/**
	 * Set by the long-click handler so that the click Android delivers after an unconsumed long
	 * press is skipped once.
	 */
	protected boolean longClick = false;

	/**
	 * 视图显示图片
	 * @param v 视图显示图片
	 */
	public void img(String v) {
		this.img = v;
	}
	
	/**
	 * 视图是否在分组内
	 * @return 可以重写实现是否在分组内
	 */
	public boolean inGroup() {
		return group != null;
	}
	
	public boolean isShowing() {
		return isShowing;
	}
	
	/**
	 * hasFit keeps the left offset and expansion from being applied to x twice; needFit is cleared
	 * by an '@' value in w() or x(), which skips both the x fit and the width scaling.
	 */
	protected boolean hasFit = false;
	protected boolean needFit = true;

	/**
	 * 根据具体视图解析出相关控件的布局
	 */
	public void layout() {
		// Guarded so the conversion happens once, even though show() calls layout() each time.
		if (hasLayout == false) {
			hasLayout = true;

			// Child or expanded containers only move from centre to top-left: x 100 with w 40
			// becomes 80.
			if (xmlContainer.isChild() || xmlContainer.isExpend()) {
				// 使用界面的原始坐标
				if (x != TYPE.INVALID && w != TYPE.INVALID) x -= w / 2;
				if (y != TYPE.INVALID && height != TYPE.INVALID) y -= height / 2;
			} else {
				// 换算成实际界面上的坐标
				if (x != TYPE.INVALID && y != TYPE.INVALID) {
					if (w != TYPE.INVALID) {
						x -= w / 2;
						// Top-level example: x 100, w 40, left offset 10, expand scale 0.5, expand
						// offset 5 gives (100 - 20 + 10) * 1.5 - 5 = 130.
						if (!hasFit && needFit) {
							x += xmlContainer.getLeftOffset();
							x = (x)*(1+xmlContainer.getExpendScale())-xmlContainer.getExpendOffset();
							hasFit = true;
						}
					}
					// y is shifted only when both x and y are set, but the scaling below runs even
					// when x or y is unset.
					if (height != TYPE.INVALID) y -= height / 2;
				}
				// y is scaled after its half-height shift, and that shift used the height before
				// it was scaled on the next line.
				if(y != TYPE.INVALID) y *= 1+xmlContainer.getExpendScale();
				if (height != TYPE.INVALID) height *= 1+xmlContainer.getExpendScale();
				// Width is left unscaled when an '@' reference was given to w() or x().
				if (w != TYPE.INVALID && needFit) {
					w *= 1+xmlContainer.getExpendScale();
				}
			}
			
			// Inside the once-only block, so the back action is attached at most once per layout
			// pass.
			attachEvent();
		}
	}
	
	/**
	 * 从缓存中加载图片，名称为空时返回null
	 * @param img 图片名
	 * @return
	 */
	protected Drawable loadImg(String img) {
		Drawable drawable = null;
		// Null or empty names return null without touching the cache.
		if (!TextUtils.isEmpty(img)) {
			drawable = FileUtil.loadImgFromCache(xmlContainer.getDevice(), img);
		}
		return drawable;
	}
	
	/**
	 * 根据解析的字段的名称自动设置BaseView字段
	 * 
	 * @param key 解析的字段名
	 * @param value 对应的字段的解析属性
	 */
	public void setAttribute(final String key, String value) {
		// designWidth and designHeight are accepted but ignored here.
		if ("designWidth".equals(key)) {
			
		} else if ("designHeight".equals(key)) {
			
		} else {
			try {
				Method m;
				Field f;
				// Single-letter keys such as x, y, w and h, and also size, stroke and group, go to
				// same-named methods that scale or register the value. text goes through text()
				// for localisation. Any other key is written as a raw string into a field declared
				// on BaseView.
				if (key.length() == 1 || key.equals("size") || key.equals("stroke") || key.equals("group")) {
					m = BaseView.class.getDeclaredMethod(key, new Class[] { String.class });
					m.invoke(this, value);
				} else if (key.equals("text")) {
					m = BaseView.class.getDeclaredMethod(key, new Class[] { String.class });
					m.invoke(this, value);
				} else {
					f = BaseView.class.getDeclaredField(key);
					f.setAccessible(true);
					f.set(this, value);
				}
				
			} catch (NoSuchFieldException e) {
				// A field not declared on BaseView is searched in the runtime class and its
				// superclasses below BaseView; if none declares it, the failure is caught and
				// logged.
				try {
					Field f = null;
					for (Class<?> c = getClass(); f == null && c != BaseView.class; c = c.getSuperclass()) {
						try { f = c.getDeclaredField(key); } catch (NoSuchFieldException e3) { }
					}
					f.setAccessible(true);
					f.set(this, value);
				} catch (Exception e2) {
					Log.e(TAG, name + "   " + key +"没有找到对应的字段信息。");
				}
			} catch (NoSuchMethodException e) {
				// A method missing on BaseView, such as a subclass-only single-letter key, is
				// searched as a one-String method in the runtime class hierarchy below BaseView.
				try {
					Method m = null;
					for (Class<?> c = getClass(); m == null && c != BaseView.class; c = c.getSuperclass()) {
						try { m = c.getDeclaredMethod(key, new Class[] { String.class }); } catch (NoSuchMethodException e3) { }
					}
					m.invoke(this, value);
				} catch (Exception e2) {
					Log.e(TAG, name + "   " + key +"没有找到对应的方法。");
				}
			} catch (Exception e) {
				Log.e(TAG, name + "   " + key +"反射的字段无法访问。" + e.getMessage());
			}
		}
	}
	
	/**
	 * 视图背景图片
	 * @param img 颜色值、图片名，或以逗号分隔的正常与点击状态组合
	 */
	public void setBkImg(String img, boolean parse) {
		// parse true means img is a value already resolved by show(); the raw bkImg text is kept
		// only when parse is false.
		if (!parse) {
			this.bkImg = img;
		}
		
		Drawable d;
		// indexOf > 0 means a leading comma is not read as a pair.
		if (img.indexOf(",") > 0) {
			String[] bkImgs = img.split(",");
				// With isGradient each entry is a colour: "#FF0000,#00FF00" with gOrientation
				// "top_bottom" gives red at the top fading to green below.
				if (Boolean.parseBoolean(isGradient)) {
					int[] colors = new int[bkImgs.length];
					for (int i = 0; i < bkImgs.length; i++) {
						if (bkImgs[i].startsWith("#")) {
							colors[i] = Color.parseColor(bkImgs[i]);
						} else {
							Log.e(TAG, bkImgs[i]+ " can not parse, should set color string when isGradient is true for bkImg");
							break;
						}
						
					}
					// Unrecognised gOrientation text keeps BOTTOM_TOP.
					GradientDrawable.Orientation orientation = GradientDrawable.Orientation.BOTTOM_TOP;
					if ("top_bottom".equals(gOrientation)) {
						orientation = GradientDrawable.Orientation.TOP_BOTTOM;
					} else if ("right_left".equals(gOrientation)) {
						orientation = GradientDrawable.Orientation.RIGHT_LEFT;
					} else if ("left_right".equals(gOrientation)) {
						orientation = GradientDrawable.Orientation.LEFT_RIGHT;
					} else if ("bottom_top".equals(gOrientation)) {
						orientation = GradientDrawable.Orientation.BOTTOM_TOP;
					} else if ("tr_bl".equals(gOrientation)) {
						orientation = GradientDrawable.Orientation.TR_BL;
					} else if ("br_tl".equals(gOrientation)) {
						orientation = GradientDrawable.Orientation.BR_TL;
					} else if ("bl_tr".equals(gOrientation)) {
						orientation = GradientDrawable.Orientation.BL_TR;
					} else if ("tl_br".equals(gOrientation)) {
						orientation = GradientDrawable.Orientation.TL_BR;
					}

						GradientDrawable gradientDrawable = new GradientDrawable(orientation, colors);
						Util.setBackgroundCompatible(view, gradientDrawable);
					
					return;
				} else {
					// Without gradient, the first entry is the normal background and the second is
					// the pressed one; show() rebuilds from these when bkImg is null.
					upImg = bkImgs[0];
					downImg = bkImgs[1];
					d = buildDrawable(upImg, downImg);
					Util.setBackgroundCompatible(view, d);
				}
		} else {
			// A single value is a '#' colour, the literal "null" to clear the background, or an
			// image name; an unparseable colour is logged and the background is left unchanged.
			if (img.startsWith("#")) {
				try {
					view.setBackgroundColor(Color.parseColor(img));
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "无效的颜色值" + img);
				}
				return;
			} else if (img.equals("null")) {
				Util.setBackgroundCompatible(view, null);
			} else {
				d = loadImg(img);
				Util.setBackgroundCompatible(view, d);
			}
		}
	}
	
	public void setBkRGBColor(int r, int g, int b) {
		view.setBackgroundColor(Color.rgb(r, g, b));
	}
	
	/**
	 * 视图颜色
	 * @param color 视图颜色
	 */
	public void setColor(String color, boolean parse) {
		if (!parse) {
			this.color = color;
		}
	}

	public void setEnable(String enable, boolean parse) {
		if (!parse) {
			this.enable = enable;
		}
		// Applies the argument rather than the stored field, so a call with parse true changes the
		// view without storing the value.
		view.setEnabled(enable.equals("true"));
	}
	
	/**
	 * 设置视图相关事件
	 */
	public void setEventListener() {
		// View.setOnClickListener replaces any earlier handler, so only the last click and the
		// last long-click listener in the list stay active; other types go to the overridable
		// setEventListener(Listener).
		if (listeners != null) {
			for (final Listener l : listeners) {
				if (l.getType().equals("click")) {
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// 进行长按后setOnClickListener会执行
							if (longClick) {
								longClick = false;
								return;
							}
							ActionUtil.performAction(xmlContainer, l.getCondition(), l.getBind());
						}
					});
				} else if (l.getType().equals("longClick")) {
					view.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							longClick = true;
							ActionUtil.performAction(xmlContainer, l.getCondition(), l.getBind());
							// Returning false leaves the long press unconsumed, so Android still
							// delivers a click on release, which the longClick flag turns away.
							return false;
						}
					});
				} else {
					setEventListener(l);
				}
			}
		}
	}
	
	// 注册到子类的自定义复杂事件，需要子类完成相应的绑定
	protected void setEventListener(Listener l) {
		
	}

	public void setGravity(String gravity) {
		this.gravity = gravity;
	}
	
	public void setGroupBkImg(String groupBkImg, boolean parse) {
		// Applies the given background here, then each other group member reapplies its own
		// groupBkImg through the one-argument overload, which does not recurse.
		if (groupBkImg != null) {
			setBkImg(groupBkImg, parse);
			if (group != null) {
				List<BaseView> group = xmlContainer.getGroup(this.group);
				if (group != null && group.size() != 0) {
					for (BaseView v : group) {
						if (v != this) {
							v.setGroupBkImg(parse);
						}
					}
				}
			}
		}
	}
	
	public void setGroupBkImg(boolean parse) {
		if (groupBkImg != null) {
			setBkImg(groupBkImg, parse);
		}
	}
	
	public void setGroupColor(String groupColor, boolean parse) {
		if (groupColor != null) {
			// Other members receive their own groupColor rather than this one.
			setColor(groupColor, parse);
			if (group != null) {
				List<BaseView> group = xmlContainer.getGroup(this.group);
				if (group != null && group.size() != 0) {
					for (BaseView v : group) {
						if (v != this) {
							v.setColor(v.getGroupColor(), parse);
						}
					}
				}
			}
		}
	}

	public void setHasFit(boolean hasFit) {
		this.hasFit = hasFit;
	}
	
	/**
	 * 视图显示图片
	 * @param img 视图显示图片
	 */
	public void setImg(String img, boolean parse) {
		if (!parse) {
			this.img = img;
		}
	}

	public void setListeners(List<Listener> listeners) {
		this.listeners = listeners;
	}

	/**
	 * 视图最大值
	 * @param max 视图最大值
	 */
	public void setMax(String max, boolean parse) {
		if (!parse) {
			this.max = max;
		}
	}

	/**
	 * 视图最小值
	 * @param min 视图最小值
	 */
	public void setMin(String min, boolean parse) {
		if (!parse) {
			this.min = min;
		}
	}

	/**
	 * 给视图设置名字
	 * @param n 视图名
	 */
	public void setName(String n) {
		this.name = n;
	}
	
	public void setSize(String v, boolean parse) {
		if (!parse) {
			// Scaled with scaleWidth and stored only when parse is false.
			size = xmlContainer.scaleWidth(v);
		}
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setStep(String step, boolean parse) {
		if (!parse) {
			this.step = step;
		}
	}
	
	public void setStyle(String style, boolean parse) {
		if (!parse) {
			this.style = style;
		}
	}
	
	/**
	 * 视图显示文字
	 * @param text 视图显示文字
	 */	
	public void setText(String text, boolean parse) {
		if (!parse) {
			this.text = text;
		}
	}
	
	public void setValue(String value, boolean parse) {
		if (!parse) {
			this.value = value;
		}
		// operaValue always takes the argument, even when the raw value is kept.
		operaValue = value;
	}
	
	public void setVisiable(String visiable, boolean parse) {
		if (!parse) {
			this.visiable = visiable;
		}
		
		// "false" gives INVISIBLE, which keeps the view's space, and "gone" frees it; any other
		// text leaves visibility unchanged.
		if (visiable.equals("true")) {
			view.setVisibility(View.VISIBLE);
		} else if (visiable.equals("false")) {
			view.setVisibility(View.INVISIBLE);
		} else if (visiable.equals("gone")) {
			view.setVisibility(View.GONE);
		}
	}

	public void setX(String v) {
		// Scaled and applied to the view at once, with no centre-to-corner shift; setY also uses
		// scaleWidth.
		x = xmlContainer.scaleWidth(v);
		view.setX(x);
	}
	
	/**
	 * 设置XmlContainer容器
	 * @param v 视图所基于的XmlContainer容器（即这个视图是哪个布局文件的）
	 */
	public void setXmlContainer(XmlContainer v) {
		this.xmlContainer = v;
	}

	public void setY(String v) {
		y = xmlContainer.scaleWidth(v);
		view.setY(y);
	}
	
	public void show() {
		// layout() runs first so the coordinates applied below are already top-left; a plain View
		// is created if no subclass supplied one.
		layout();

		if (view == null) {
			view = new View(context);
		}
		
		// Negative x is clamped to 0, but the unset sentinel is kept.
		if (x < 0 && x != TYPE.INVALID) {
			x = 0;
		}
		
		if (x != TYPE.INVALID && y != TYPE.INVALID) {
			view.setX(x);
			view.setY(y);
		}
		
		// Sizes in (0, 1] are raised to 2 before reaching the layout params; for example, w 0.6
		// becomes 2.
		if (w > 0 && w <= 1) {
			w = 2;
		}
		if (height > 0 && height <= 1) {
			height = 2;
		}
		
		if (enable != null) {
			if (enable.equals("true")) {
				view.setEnabled(true);
			} else {
				view.setEnabled(false);
			}
		}

		if (visiable != null) {
			// Here the visibility text is resolved through explainVariable, so it can name a
			// container variable; setVisiable uses its argument as given.
			String visibility = ParserUtil.explainVariable(xmlContainer, visiable);
			if (visibility.equals("true")) {
				view.setVisibility(View.VISIBLE);
			} else if (visibility.equals("false")) {
				view.setVisibility(View.INVISIBLE);
			} else if (visibility.equals("gone")) {
				view.setVisibility(View.GONE);
			}
		}
		
		if (bkImg != null) {
			// Passed with parse true, so the raw bkImg text stays available for the next show().
			setBkImg(ParserUtil.explainVariable(xmlContainer, bkImg), true);
		}
		
		if (upImg != null && downImg != null && bkImg == null) {
			Drawable d = buildDrawable(upImg, downImg);
			Util.setBackgroundCompatible(view, d);
		}

		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Params are null until the view has been given some, for example by being added to a
		// parent, and then no size is set here; an unset dimension becomes MATCH_PARENT.
		if (lp != null) {
			if (w != TYPE.INVALID) {
				lp.width = Util.getRound(w);
			} else {
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			if (height != TYPE.INVALID) {
				lp.height = Util.getRound(height);
			} else {
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			// An exact class check, so subclasses of LinearLayout.LayoutParams get no weight;
			// weight defaults to "0".
			if (lp.getClass() == LinearLayout.LayoutParams.class) {
				((LinearLayout.LayoutParams) lp).weight = Float.parseFloat(weight);
			}
		}
		if (value != null) {
			operaValue = ParserUtil.explainVariable(xmlContainer, value);
		}
		// Runs on every show(), so handlers are set again each time.
		setEventListener();
	}
	
	public void size(String v) {
		size = xmlContainer.scaleWidth(v);
	}
	
	public void stroke(String v) {
		stroke = xmlContainer.scaleWidth(v);
	}
	
	/**
	 * 如果文字是@开头，那么表示这是文字与资源id，需要进行一次替换
	 * @param v 视图显示文字
	 */
	public void text(String v) {
		// An '@' key is looked up in the device's localised texts, falling back to the key itself
		// when none is found.
		String text = Util.getParserString(v);
		// 加载翻译文件
		if (text.startsWith("@")) {
			String resource = DeviceResources.getLocalizedText(xmlContainer.getDevice(), text);
			if (resource == null) {
				this.text = text;
			} else {
				this.text = resource;
			}
		} else {
			this.text = text;
		}
		
		// 设备名占位符，登记到容器
		if ("{_DNAME_}".equals(text)) {
			xmlContainer.addVisibleView(this);
		}
	}
	
	public void trigger(String type) {
		// Only the first listener of the matching type runs, and without the bind argument that
		// click handlers pass.
		if (listeners != null) {
			for (Listener l : listeners) {
				if (l.getType().equals(type)) {
					ActionUtil.performAction(xmlContainer, l.getCondition());
					break;
				}
			}
		}
	}
	
	/**
	 * 绑定新的视图并重新显示
	 */
	public View updateView(View nview) {
		// show() runs again, but layout() is skipped if it already ran.
		this.view = nview;
	
		show();
		
		return view;
	}
	
	public void w(String v) {
		// 以@开头时取引用的宽度，且不再做适配
		if (v.startsWith("@")) {
			needFit = false;
			w = xmlContainer.widthRatio(v.substring(1));
		} else {
			w = xmlContainer.scaleWidth(v);
		}
	}
	
	public void x(String v) {
		// 以@开头时取引用的值，且不再做适配
		if (v.startsWith("@")) {
			// Unlike w() and x(), y() does not clear needFit for an '@' value.
			needFit = false;
			x = xmlContainer.widthRatio(v.substring(1));
		} else {
			x = xmlContainer.scaleWidth(v);
		}
	}
	
	public void y(String v) {
		if (v.startsWith("@")) {
			y = xmlContainer.widthRatio(v.substring(1));
		} else {
			y = xmlContainer.scaleWidth(v);
		}
	}
}
