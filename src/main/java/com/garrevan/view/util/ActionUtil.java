/*
 * Pushes device state into the dvid values of a device's XML-built screens and runs their scripted
 * actions. Most change and update methods look up the DeviceView for a device id and write one
 * value into both its main and preview containers through DvidInfo.updateValue. A missing view,
 * container or dvid is skipped without error. performAction and performNotifyAction walk a
 * Condition tree of if/elseIf/else branches: variable actions run at once and the rest on the UI
 * thread, or only alarm actions for notifications. addMask, disableView and dumpView share the
 * global cover view, so input is blocked while chosen widgets are copied above the mask.
 */
package com.garrevan.view.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.TYPE;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.Menu;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.view.action.AlarmAction;
import com.garrevan.view.action.BaseAction;
import com.garrevan.view.action.VarAction;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.container.MenuManager;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.widget.BaseView;
import com.garrevan.view.widget.BlockView;
import com.garrevan.view.widget.ButtonView;
import com.garrevan.view.widget.DropView;
import com.garrevan.view.widget.ImageView;
import com.garrevan.view.widget.PageView;
import com.garrevan.view.widget.SpinnerView;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionUtil {
	protected static String		TAG	= "ActionUtil";

	/**
	 * 
	 * @param container
	 * @param enable
	 * @param start
	 *            Y值开始值 -1为全部
	 * @param end
	 *            Y值结束值 -1为全部
	 */
	public static void addMask(final XmlContainer container, final boolean enable, final float start, float end) {
		// The mask is the shared cover view; with no cover view, or a cover not yet attached to a
		// parent, the call does nothing, not even a visibility change.
		final View mask = ViewGlobal.instance().getCoverView();
		if (mask == null) return;

		final ViewGroup vGrop = (ViewGroup) mask.getParent();
		if (vGrop == null) return;
		// Removes every child from index count-2 down to index 2, keeping the first two children
		// and the last one. With 6 children it removes indices 4, 3 and 2; with 4 or fewer
		// children nothing is removed. This clears copies left on top of the mask by an earlier
		// dumpView.
		for (int i = vGrop.getChildCount() - 2; i > 1; i--) {// 排除最底的视图和吐司
			vGrop.removeViewAt(i);
		}

		if (enable) {
			// Only a positive start moves and resizes the mask; -1 (the whole-screen case used by
			// disableAllView) leaves its current Y and height unchanged.
			if (start > 0) {
				mask.setY(start);

				if (end < 0) {
					// A negative end means down to the bottom of the content. For example, start
					// 100, end -1 and content height 800 give a mask height of about 700.
					end = container.getContentHeight();
				}

				ViewGroup.LayoutParams layoutParams = mask.getLayoutParams();
				if (layoutParams != null) {
					// The height is written into the existing LayoutParams object in place; it is
					// not set again through setLayoutParams.
					layoutParams.height = Util.getRound(end - start);
				}
			}
		}
		mask.setVisibility(enable ? View.VISIBLE : View.GONE);
		Log.e("zsf", "Enable " + enable + "start " + start + "end " + end);
	}

	public static void changeFaultInfo(Device device, String faultValue, String faultCode) {
		DeviceView dv = DeviceViewManager.getDeviceView(device.getId());
		if (dv == null) {
			return;
		}
		XmlContainer mainContainer = dv.getMainContainer();
		XmlContainer previewContainer = dv.getPreviewContainer();
		if (mainContainer != null) {
			// 有故障代码则显示
			if (!faultValue.equals("0") && !TextUtils.isEmpty(faultValue)) {
				updateDvidValue(mainContainer, 1008, faultCode);
			}
			// 更新故障dvid
			updateDvidValue(mainContainer, 1007, faultValue);
		}

		// The preview container gets the same two-step update as the main one, in the same order.
		if (previewContainer != null) {
			if (!faultValue.equals("0") && !TextUtils.isEmpty(faultValue)) {
				updateDvidValue(previewContainer, 1008, faultCode);
			}
			// 更新故障dvid
			updateDvidValue(previewContainer, 1007, faultValue);
		}
	}

	public static void changeGuessInfo(Device device, String require, String guessTime, String guessTimeout, String gameStatus) {
		DeviceView dv = DeviceViewManager.getDeviceView(device.getId());
		if (dv == null) {
			return;
		}
		Log.i(TAG,"我猜数据接收，更新界面显示dvid") ;
		XmlContainer mainContainer = dv.getMainContainer();
		XmlContainer previewContainer = dv.getPreviewContainer();
		if (mainContainer != null) {
			// The guess time dvid is written only when require is non-null; the timeout and game
			// status dvids are written on every call.
			if (require != null) {
				updateDvidValue(mainContainer, 1005, guessTime);
			}
			updateDvidValue(mainContainer, 1004, guessTimeout);
			updateDvidValue(mainContainer, 1006, gameStatus);
		}
		if (previewContainer != null) {
			if (require != null) {
				updateDvidValue(previewContainer, 1005, guessTime);
			}
			updateDvidValue(previewContainer, 1004, guessTimeout);
			updateDvidValue(previewContainer, 1006, gameStatus);
		}
	}

	public static void changeMenuInfo(Device device, JSONObject jsonObject) throws JSONException {
		// Only an actsPost command feeds the device status through processMenuInfo. That runs
		// before the DeviceView lookup, so the status object is updated even when no view exists
		// for the device.
		if ("actsPost".equals(jsonObject.optString("cmd"))) {
			processMenuInfo(device, jsonObject);
		}

		DeviceView dv = DeviceViewManager.getDeviceView(device.getId());
		if (dv == null) {
			return;
		}
		XmlContainer mainContainer = dv.getMainContainer();
		XmlContainer previewContainer = dv.getPreviewContainer();
		// The menu is resolved once and shared by both containers so they show the same step data.
		Menu menu = MenuManager.getInstance().getMenu(jsonObject.optString("id"), true);

		if (mainContainer != null) {
			updateMenuInfo(mainContainer, jsonObject, menu);
		}

		if (previewContainer != null) {
			updateMenuInfo(previewContainer, jsonObject, menu);
		}
	}

	/**
	 * 模组固件升级版本
	 * 
	 * @param deviceId
	 * @param version
	 */
	public static void changeModuleVersionFlag(String deviceId, String version) {
		DeviceView dv = DeviceViewManager.getDeviceView(deviceId);
		if (dv == null) {
			return;
		}
		XmlContainer mainContainer = dv.getMainContainer();
		if (mainContainer != null) {
			// Unlike most other updaters, only the main container is touched here; the preview
			// container keeps its old value.
			DvidInfo di = mainContainer.getDvidInfo(String.valueOf(TYPE.DEVICE_NEW_MODULE));// 模组固件升级版本
			if (di != null) {
				di.updateValue(version);
			}
		}
	}

	public static void changeOnlyLanOnline(Device device) {
		DeviceView dv = DeviceViewManager.getDeviceView(device.getId());
		if (dv == null) {
			return;
		}
		XmlContainer mainContainer = dv.getMainContainer();
		XmlContainer previewContainer = dv.getPreviewContainer();
		if (mainContainer != null) {
			DvidInfo di = mainContainer.getDvidInfo(String.valueOf(TYPE.DVID_ONLY_LAN_ONLINE));// 离线仅局域网
			if (di != null) {
				// "1" only when the device is offline on the cloud side but reachable on the LAN;
				// any other combination gives "0".
				di.updateValue(!device.isOnline() && device.isLanOnline() ? "1" : "0");
			}
		}
		if (previewContainer != null) {
			DvidInfo di = previewContainer.getDvidInfo(String.valueOf(TYPE.DVID_ONLY_LAN_ONLINE));
			if (di != null) {
				di.updateValue(!device.isOnline() && device.isLanOnline() ? "1" : "0");
			}
		}
	}

	public static void changeWeatherInfo(Device device, JSONObject deviceObj) throws JSONException {
		Log.i(TAG,"天气数据接收，更新界面显示dvid") ;
		DeviceView dv = DeviceViewManager.getDeviceView(device.getId());
		if (dv == null) {
			return;
		}
		XmlContainer mainContainer = dv.getMainContainer();
		XmlContainer previewContainer = dv.getPreviewContainer();
		// getJSONObject and getString throw JSONException when now, f1 or any of these five fields
		// is missing, so no container is updated for an incomplete payload. aqiDetail is optional
		// and only adds the PM2.5 dvid.
		JSONObject now = deviceObj.getJSONObject("now");
		JSONObject f1 = deviceObj.getJSONObject("f1");
		String temperature = now.getString("temperature");
		String weatherCode = now.getString("weather_code");
		String weather = now.getString("weather");
		String dayTemp = f1.getString("day_air_temperature");
		String nightTemp = f1.getString("night_air_temperature");
		JSONObject aqiDetailObj = now.optJSONObject("aqiDetail");
		if (mainContainer != null) {
			updateDvidValue(mainContainer, 20001, temperature);
			updateDvidValue(mainContainer, 20002, weatherCode);
			updateDvidValue(mainContainer, 20003, weather);

			if (aqiDetailObj != null) {
				updateDvidValue(mainContainer, 20004, aqiDetailObj.optString("pm2_5"));
			}
			// The forecast dvids are read from TYPE by name through getFieldValue; if a name
			// cannot be resolved, -1 is passed on as the dvid.
			updateDvidValue(mainContainer, getFieldValue("DVID_FUTURE1_WEATHER_TEMP_LOW"), nightTemp);
			updateDvidValue(mainContainer, getFieldValue("DVID_FUTURE1_WEATHER_TEMP_HIGH"), dayTemp);
		}
		if (previewContainer != null) {
			updateDvidValue(previewContainer, 20001, temperature);
			updateDvidValue(previewContainer, 20002, weatherCode);
			updateDvidValue(previewContainer, 20003, weather);

			if (aqiDetailObj != null) {
				updateDvidValue(previewContainer, 20004, aqiDetailObj.optString("pm2_5"));
			}
			updateDvidValue(previewContainer, getFieldValue("DVID_FUTURE1_WEATHER_TEMP_LOW"), nightTemp);
			updateDvidValue(previewContainer, getFieldValue("DVID_FUTURE1_WEATHER_TEMP_HIGH"), dayTemp);

		}
	}

	public static void closeDialog() {
		// The dialog check runs on the calling thread and the close on the UI thread; when
		// Global.context is not an Activity nothing is closed.
		if (ViewGlobal.instance().getDialog() == null) return;
		if (Global.context instanceof Activity) {
			((Activity) Global.context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ViewGlobal.instance().closeDialog();
				}
			});
		}
	}

	public static void closePage() {
		if (Global.context instanceof RootActivity) {
			((RootActivity) Global.context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// currentPage is read only when the runnable executes, so it targets whichever
					// page is current at that moment, and it must be a RootActivity for the cast.
					if (ViewGlobal.currentPage != null) ((RootActivity) ViewGlobal.currentPage).exit();
				}
			});
		}
	}

	public static void deviceLanChange(String deviceId, boolean lanOnline) {
		DeviceView view = DeviceViewManager.getDeviceView(deviceId);
		if (view == null) {
			return;
		}
		XmlContainer mainContainer = view.getMainContainer();
		XmlContainer previewContainer = view.getPreviewContainer();
		if (mainContainer != null) {
			DvidInfo dInfo = mainContainer.getDvidInfo(String.valueOf(TYPE.DVID_LAN_CHANGE));
			if (dInfo != null) {
				// Writes "1" for LAN online and "0" otherwise, to the main container first and
				// then the preview.
				dInfo.updateValue(lanOnline ? "1" : "0");
			}
		}
		if (previewContainer != null) {
			DvidInfo dInfo = previewContainer.getDvidInfo(String.valueOf(TYPE.DVID_LAN_CHANGE));
			if (dInfo != null) {
				dInfo.updateValue(lanOnline ? "1" : "0");
				return;
			}
		}
	}

	public static void deviceMsgChange(String deviceId) {
		DeviceView dv = DeviceViewManager.getDeviceView(deviceId);
		if (dv == null) {
			return;
		}
		XmlContainer mainContainer = dv.getMainContainer();
		XmlContainer previewContainer = dv.getPreviewContainer();
		// The unread count is taken from the database for the logged-in user's uid and the
		// typeDevice message type. It is queried even when both containers are null, and
		// Global.user must be set.
		int alarmCount = DBUtil.instance()
				.getUnReadMsgCount(deviceId, "typeDevice", Global.user.getUid());
		if (mainContainer != null) {
			DvidInfo dInfo = mainContainer.getDvidInfo(String.valueOf(TYPE.DVID_NOTIFY_CHANGE));
			if (dInfo != null) {
				dInfo.updateValue(String.valueOf(alarmCount));
			}
		}
		if (previewContainer != null) {
			DvidInfo dInfo = previewContainer.getDvidInfo(String.valueOf(TYPE.DVID_NOTIFY_CHANGE));
			if (dInfo != null) {
				dInfo.updateValue(String.valueOf(alarmCount));
			}
		}
	}

	/**
	 * 设置dvid的值
	 * 
	 * @param device
	 */
	public static void deviceOnlineChange(Device device) {
		DeviceView dv = DeviceViewManager.getDeviceView(device.getId());
		if (dv == null) {
			return;
		}
		XmlContainer mainContainer = dv.getMainContainer();
		XmlContainer previewContainer = dv.getPreviewContainer();
		if (mainContainer != null) {
			DvidInfo dInfo = mainContainer.getDvidInfo(String.valueOf(TYPE.DVID_ONLINE_CHANGE));
			if (dInfo != null) {
				// Unlike changeOnlyLanOnline, "1" here means reachable by either path, cloud or
				// LAN.
				dInfo.updateValue((device.isOnline() || device.isLanOnline()) ? "1" : "0");
			}
		}
		if (previewContainer != null) {
			DvidInfo dInfo = previewContainer.getDvidInfo(String.valueOf(TYPE.DVID_ONLINE_CHANGE));
			if (dInfo != null) {
				dInfo.updateValue((device.isOnline() || device.isLanOnline()) ? "1" : "0");
			}
		}
	}

	public static void disableAllView(XmlContainer container, boolean enable) {
		final BaseView root = container.getRootView();
		if (root == null) {
			return;
		}
		// Enabling only hides the mask and re-enables no widget. Disabling shows a mask over the
		// whole content (start -1 keeps its position) and then walks the tree without exceptions,
		// copying any back-flagged widget above the mask.
		if (enable) {
			addMask(container, false, -1, -1);
		} else {
			addMask(container, true, -1, -1);
			disableView(container.getDevice(), root, enable, null, true);
		}
	}

	/**
	 * 禁用视图View
	 * 
	 * @param device
	 * @param view
	 * @param enable
	 * @param except
	 *            例外name
	 * @param backDump
	 */
	public static void disableView(Device device, BaseView view, boolean enable, String[] except, boolean backDump) {
		if (view == null) {
			return;
		}
		// A view with no children ends the recursion, so leaf widgets are changed only by their
		// parent's loop.
		List<BaseView> childs = view.getChildren();
		if (childs == null) {
			return;
		}
		// The back-flagged widget is left enabled when disabling and is cloned above the mask if
		// backDump is set; when enabling it is handled like any other widget.
		for (BaseView widget : childs) {
			// 开启,不禁用返回键视图.关闭,禁用返回键视图
			if (widget.getFlag() != null && "back".equals(widget.getFlag()) && !enable) {
				// 把返回键显示在遮罩层的上层
				if (backDump) dumpView(device, widget);
				continue;
			}
			boolean ex = false;
			// Exception names are matched against widget names only while disabling; a match is
			// skipped together with its subtree and, with backDump, copied above the mask.
			if (except != null && !enable) {
				for (String name : except) {
					if (name.equals(widget.getName())) {
						if (backDump) dumpView(device, widget);
						ex = true;
						break;
					}
				}
			}
			if (ex) continue;
			// Widgets whose own enable flag is false are skipped with their whole subtree, so a
			// disable or enable pass never reaches beneath them.
			if (!widget.getEnable()) {
				continue;
			}
			widget.getView().setEnabled(enable);
			// The widget's Android view is switched first, then its children recurse with the same
			// except list and backDump flag.
			disableView(device, widget, enable, except, backDump);
		}
	}

	/**
	 * 在主线程中执行动作
	 * 
	 * @param container
	 * @param actions
	 * @param muParams
	 */
	public static void doActions(final XmlContainer container, final List<BaseAction> actions, final Object... muParams) {
		// A null or empty list returns before any thread hop.
		if (actions == null || actions.size() <= 0) {
			return;
		}
		Runnable run = new Runnable() {

			@Override
			public void run() {
				for (BaseAction action : actions) {
					// VarAction entries are skipped here because perform runs them synchronously
					// before calling this method.
					if (!(action instanceof VarAction)) {
						action.perform(container, Global.context, muParams);
					}
				}
			}
		};
		// runOnUiThread runs the block at once when already on the UI thread, otherwise it posts
		// it. Without an Activity context the main looper is checked directly, and the block is
		// posted through a Handler when called from another thread.
		if (Global.context instanceof Activity) {
			((Activity) Global.context).runOnUiThread(run);
		} else if (Looper.myLooper() == Looper.getMainLooper()) {
			run.run();
		} else {
			new Handler(Looper.getMainLooper()).post(run);
		}
	}

	/**
	 * @param device
	 * @param view
	 *            显示在在遮罩的上层
	 */
	private static void dumpView(Device device, BaseView view) {
		if (view == null) {
			return;
		}
		// Views that are BlockView instances are never copied.
		if (view instanceof BlockView) {// 哨兵不显示
			return;
		}
		// The copy goes into the RelativeLayout that holds the cover view, so it is drawn above
		// the mask; the cast needs that parent to be a RelativeLayout.
		RelativeLayout vGroup = (RelativeLayout) ViewGlobal.instance().getCoverView().getParent();
		if (vGroup == null) {
			return;
		}
		int[] location = new int[2];
		view.getView().getLocationOnScreen(location);
		String xtext = view.getText();
		View backButton = null;
		// Only ButtonView and ImageView widgets get a copy; for any other type backButton stays
		// null and the method returns before adding anything.
		if (view instanceof ButtonView) {
			backButton = new Button(Global.context);
			// The copy is display-only and not clickable, so clicks land on nothing through the
			// mask.
			backButton.setClickable(false);
			if (xtext != null) {
				((Button) backButton).setText(xtext);
				if (view.getColor() != null) ((Button) backButton).setTextColor(Color.parseColor(view.getColor()));
				// Text size is applied in raw pixels and only when the widget size is not
				// TYPE.INVALID; text colour and size are set only when the widget has text.
				if (view.getSize() != TYPE.INVALID) ((Button) backButton).setTextSize(
						TypedValue.COMPLEX_UNIT_PX, view.getSize());
			}
		} else if (view instanceof ImageView) {
			backButton = new android.widget.ImageView(Global.context);
			String img = view.getImg();
			if (img != null) {
				((android.widget.ImageView) backButton).setImageDrawable(FileUtil.loadImgFromCache(device, img));
			}
		}
		if (backButton == null) return;
		backButton.setX(location[0]);
		// Screen coordinates include the status bar, so its height is subtracted to map them into
		// the overlay's coordinate space. For example, a screen Y of 300 with a 60 px status bar
		// places the copy at 240.
		backButton.setY(location[1] - DeviceViewManager.getStatusBarHeight());
		vGroup.addView(backButton);
		// addView on a RelativeLayout gives the child layout params, so the params read back here
		// are non-null and get the widget's width and height.
		ViewGroup.LayoutParams bbParams = backButton.getLayoutParams();
		bbParams.height = view.getH();
		bbParams.width = view.getW();
		backButton.setLayoutParams(bbParams);
		String bgImg = view.getBkImg();
		if (bgImg != null && !bgImg.startsWith("#")) {
			if (bgImg.startsWith("#")) {
				backButton.setBackgroundColor(Color.parseColor(bgImg));
			} else {
				Util.setBackgroundCompatible(backButton, FileUtil.loadImgFromCache(device, bgImg));
			}
		}
	}

	private static int getFieldValue(String field) {
		try {
			// Reads a constant of TYPE by name through reflection. Creating an instance needs TYPE
			// to have a no-argument constructor, although getInt on a static field ignores the
			// instance. Any lookup or access failure is printed and yields -1.
			Class<?> t = Class.forName("com.garrevan.base.define.TYPE");
			Object obj = t.newInstance();
			Field myField = t.getDeclaredField(field);
			myField.setAccessible(true);
			return myField.getInt(obj);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return -1;
	}

	private static void perform(XmlContainer container, Condition root, Object... muParams) {
		if (root == null) {
			return;
		}

		// Variable actions run first on the calling thread, so their values are set before the
		// child conditions below are evaluated. The remaining actions go to doActions and may run
		// later on the UI thread.
		if (root.getActions() != null) {
			for (BaseAction action : root.getActions()) {
				if (action instanceof VarAction) {
					action.perform(container, Global.context, muParams);
				}
			}

			doActions(container, root.getActions(), muParams);
		}

		if (root.getConditions() != null) {
			// 标识state: -1 表示已满足条件（或初始状态），不再执行后续 elseIf 和 else; 0/1 表示前面的条件不满足
			int state = -1;
			for (Condition tmp : root.getConditions()) {
				if (tmp.getType().equals("if")) {
					if (ParserUtil.meetCondition(container, tmp, muParams)) {
						perform(container, tmp, muParams);
						state = -1;// 不再相应为false,elseIf和else不再执行
					} else {
						state = 0;
					}
				}
				// elseIf runs only after an unmet if or elseIf; a failed elseIf sets 1 so a later
				// elseIf or else can still be checked.
				if (tmp.getType().equals("elseIf") && (state == 0 || state == 1)) {
					if (ParserUtil.meetCondition(container, tmp, muParams)) {
						perform(container, tmp, muParams);
						state = -1;// 不再响应false,elseIf和else不再执行
					} else {
						state = 1;
					}
				}
				if (tmp.getType().equals("else") && (state == 0 || state == 1)) {
					// An else branch still evaluates its own condition before running, and resets
					// the state afterwards whether it ran or not.
					if (ParserUtil.meetCondition(container, tmp, muParams)) {
						perform(container, tmp, muParams);
					}
					state = -1;
				}
			}
		}
	}

	public static void performAction(XmlContainer container, Condition condition, Object... muParams) {
		if (condition == null) {
			return;
		}
		// The root condition gates the whole tree; its actions and children run only when it
		// holds.
		if (ParserUtil.meetCondition(container, condition, muParams)) {
			perform(container, condition, muParams);
		}
		return;
	}

	public static void performNotify(XmlContainer container, DvidInfo info, Condition root) {
		if (root == null) {
			return;
		}
		// Only AlarmAction entries run on a notify pass, and they get the changed DvidInfo instead
		// of the container; other action types in the same list are ignored here.
		if (root.getActions() != null && root.getActions().size() != 0) {
			// 提示添加
			for (BaseAction action : root.getActions()) {
				if (action instanceof AlarmAction) {
					((AlarmAction) action).perform(info);
				}
			}
		}

		if (root.getConditions() != null) {
			// 标识state: -1 表示已满足条件（或初始状态），不再执行后续 elseIf 和 else; 0/1 表示前面的条件不满足
			int state = -1;
			for (Condition tmp2 : root.getConditions()) {
				// A throwaway Condition holds only the expression with variables resolved against
				// the info's own container; the tree then recurses with the original child, so
				// nested actions and conditions come from the source tree. The branch state
				// follows the same rules as in perform.
				Condition tmp = new Condition();
				if (tmp2.getCondition() != null) tmp.setCondition(ParserUtil.explainVariable2(info.getXmlContainer(),
						tmp2.getCondition()));
				if (tmp2.getType().equals("if")) {
					if (ParserUtil.meetCondition(container, tmp)) {
						performNotify(container, info, tmp2);
						state = -1;// 不再相应为false,elseIf和else不再执行
					} else {
						state = 0;
					}
				}
				if (tmp2.getType().equals("elseIf") && (state == 0 || state == 1)) {
					if (ParserUtil.meetCondition(container, tmp)) {
						performNotify(container, info, tmp2);
						state = -1;// 不再响应false,elseIf和else不再执行
					} else {
						state = 1;
					}
				}
				if (tmp2.getType().equals("else") && (state == 0 || state == 1)) {
					if (ParserUtil.meetCondition(container, tmp)) {
						performNotify(container, info, tmp2);
					}
					state = -1;
				}
			}
		}
	}

	public static void performNotifyAction(XmlContainer container, DvidInfo info, Condition condition) {
		if (condition == null) {
			return;
		}
		Condition tmp = new Condition();
		// As in performNotify, the expression is resolved against the DvidInfo's container but
		// tested against the given container.
		if (condition.getCondition() != null) tmp.setCondition(ParserUtil.explainVariable2(info.getXmlContainer(),
				condition.getCondition()));
		if (ParserUtil.meetCondition(container, tmp)) {
			performNotify(container, info, condition);
		}
		return;
	}

	/**
	 * 解析处理设备的菜单信息
	 * 
	 * @param device
	 * @param deviceObj
	 * @throws JSONException
	 */
	public static void processMenuInfo(Device device, JSONObject deviceObj) throws JSONException {
		// A device without a status object, a null payload, or a status with no "as" object
		// returns without any change and without sending a message.
		if (device == null || device.getStatus() == null) {
			return;
		}
		if (deviceObj == null) {
			return;
		}
		JSONObject asObj = device.getStatus().optJSONObject("as");
		if (asObj == null) {
			return;
		}
		String id = deviceObj.optString("id");
		Menu menu = MenuManager.getInstance().getMenu(id, true);
		String step = MenuManager.getRealStep(menu, deviceObj);
		String status = deviceObj.optString("status");
		if (menu != null) {
			// The last flag is true when the menu id is above 1077 and the device model id does
			// not occur anywhere in the fixed list string; contains is a substring test on that
			// comma-joined string. A non-numeric id throws NumberFormatException here.
			String[] stepInfo = menu.getStepInfo(step, status, Integer.valueOf(id).intValue() > 1077
					&& !"dqrzuh,banfoo,gueqce".contains(device.getModelId()));
			asObj.put(String.valueOf(TYPE.DVID_MENU_NAME), menu.getName());
			deviceObj.put("name", menu.getName());
			deviceObj.put("totalStep", menu.getTotalStep());
			if (stepInfo != null) {
				asObj.put(String.valueOf(TYPE.DVID_MENU_STEP_NOTICE), stepInfo[0]);
				asObj.put(String.valueOf(TYPE.DVID_MENU_STEP_PIC), stepInfo[1]);
				asObj.put(String.valueOf(TYPE.DVID_MENU_STEP_INTRO), stepInfo[2]);
				deviceObj.put("stepInfo", stepInfo[2]);
				deviceObj.put("stepPic", stepInfo[1]);
			}
			asObj.put(String.valueOf(TYPE.DVID_MENU_TOTAL_STEP), menu.getTotalStep());
			asObj.put(String.valueOf(TYPE.DVID_MENU_NEXT_NEED_DEVICE),
					menu.needDevice(Integer.valueOf(step).intValue() + 1) ? 1 : 0);
		} else {
			// With no menu, string placeholders and -1 totals are written so views get explicit
			// blanks instead of stale values.
			asObj.put(String.valueOf(TYPE.DVID_MENU_NAME), "null");
			asObj.put(String.valueOf(TYPE.DVID_MENU_STEP_NOTICE), "");
			asObj.put(String.valueOf(TYPE.DVID_MENU_STEP_PIC), "");
			asObj.put(String.valueOf(TYPE.DVID_MENU_STEP_INTRO), "");
			asObj.put(String.valueOf(TYPE.DVID_MENU_TOTAL_STEP), "-1");
			asObj.put(String.valueOf(TYPE.DVID_MENU_NEXT_NEED_DEVICE), -1);
			deviceObj.put("totalStep", "-1");
			deviceObj.put("stepInfo", "");
			deviceObj.put("stepPic", "");
			deviceObj.put("name", "");
		}
		// These four keys are written whether or not a menu was found.
		asObj.put(String.valueOf(TYPE.DVID_MENU_ID), id);
		asObj.put(String.valueOf(TYPE.DVID_MENU_STEP), step);
		asObj.put(String.valueOf(TYPE.DVID_MENU_LEFT_TIME), deviceObj.optString("left"));
		asObj.put(String.valueOf(TYPE.DVID_MENU_STATUS), status);
		// Status "0" or "1" resets the device's speech index to -1.
		if ("0".equals(status) || "1".equals(status)) {
			device.setCurrentSpeechIndex(-1);
		}

		deviceObj.put("realStep", Integer.valueOf(step));
		deviceObj.put("from", device.getId());
		device.setMenuStatus(deviceObj);
		// The payload, now holding name, totals, step details, realStep and the device id as from,
		// is stored on the device and then sent as message 2081.
		BaseHandler.sendMsg(2081, deviceObj.toString());
	}

	public static void showCover(final int color) {
		if (Global.context instanceof Activity) {
			final Activity activty = (Activity) Global.context;
			activty.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					View cover = ViewGlobal.instance().getCoverView();
					if (cover == null) return;
					// Sets the colour and shows the cover, and does not touch its position or
					// size; addMask with enable false hides it again.
					cover.setBackgroundColor(color);
					cover.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * 展开下拉控件
	 * 
	 * @param container
	 * @param name
	 * @param page
	 */
	public static void showDrop(final XmlContainer container, final String name, final String page) {
		if (Global.context instanceof Activity) {
			((Activity) Global.context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The named view is looked up on the UI thread when the runnable runs; a
					// missing view or one that is neither a DropView nor a SpinnerView is ignored.
					BaseView target = container.getView(name);
					if (target != null) {
						if (target instanceof DropView) {
							((DropView) target).showDrop(container, page);
						} else if (target instanceof SpinnerView) {
							((SpinnerView) target).showDrop(container, page);
						}
					}
				}
			});
		}
	}

	public static void showPage(final XmlContainer container, final String name) {
		if (Global.context instanceof Activity) {
			final Activity activty = (Activity) Global.context;
			activty.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// A page name that does not exist in the container starts no activity.
					if (container.getView(name) == null) {// 不存在返回
						return;
					}
					// PageView is started as an activity and gets only the page name and device
					// id, so it has to find the device view again from that id.
					Intent intent = new Intent(activty, PageView.class);
					intent.putExtra("pageName", name);// 传递pagename
					intent.putExtra("deviceId", container.getDevice().getId()); // 传递device的ID
					activty.startActivity(intent);
				}
			});
		}
	}

	public static void showResponse(String msg) {
		ActionUtil.showToast(msg);
	}

	/**
	 * @param toast
	 *            显示内容
	 */
	public static void showToast(final String toast) {
		// A null message or a context that is not an Activity shows nothing.
		if (toast != null && Global.context instanceof Activity) {
			((Activity) Global.context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Util.showToast(Global.context, toast);
				}
			});
		}

	}

	public static void updateBLEEnable(Device device, int bleEnable) {
		DeviceView dv = DeviceViewManager.getDeviceView(device.getId());
		if (dv == null) {
			return;
		}
		XmlContainer mainContainer = dv.getMainContainer();
		XmlContainer previewContainer = dv.getPreviewContainer();
		if (mainContainer != null) {
			DvidInfo di = mainContainer.getDvidInfo(String.valueOf(TYPE.DVID_BLE_OPEN));
			if (di != null) {
				// The int flag is written as its decimal string, so 1 becomes "1" in both
				// containers.
				di.updateValue(String.valueOf(bleEnable));
			}
		}
		if (previewContainer != null) {
			DvidInfo di = previewContainer.getDvidInfo(String.valueOf(TYPE.DVID_BLE_OPEN));
			if (di != null) {
				di.updateValue(String.valueOf(bleEnable));
			}
		}
	}

	public static void updateDeviceName(final String deviceId, final String newName) {
		if (Global.context instanceof Activity) {
			((Activity) Global.context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The lookup runs on the UI thread, so a device view removed before the
					// runnable runs is skipped.
					DeviceView dv = DeviceViewManager.getDeviceView(deviceId);
					if (dv == null) {
						return;
					}
					if (dv.getMainContainer() != null) dv.getMainContainer().setTextAll(newName);

					if (dv.getPreviewContainer() != null) dv.getPreviewContainer().setTextAll(newName);
				}
			});
		}
	}

	public static void updateDvidValue(XmlContainer container, int dvid, String newValue) {
		if (container != null) {
			// The dvid is looked up by its decimal string; a null container or an unknown dvid is
			// ignored. Most writers in this class go through this helper.
			DvidInfo dInfo = container.getDvidInfo(String.valueOf(dvid));
			if (dInfo != null) {
				dInfo.updateValue(newValue);
			}
		}
	}

	private static void updateMenuInfo(XmlContainer container, JSONObject menuData, Menu menu) {
		// Mirrors processMenuInfo but writes straight to dvids 3000 to 3009 of one container
		// instead of the status object, with the same model and id test for the step lookup.
		String realStep = MenuManager.getRealStep(menu, menuData);
		String status = menuData.optString("status");

		if (menu != null && container != null && container.getDevice() != null) {
			// Unlike processMenuInfo, the 1077 test uses the menu's own id, not the payload id.
			String[] stepInfo = menu.getStepInfo(realStep, menuData.optString("status"),
					Integer.valueOf(menu.getId()).intValue() > 1077
							&& !"dqrzuh,banfoo,gueqce".contains(container.getDevice().getModelId()));
			updateDvidValue(container, 3002, menu.getTotalStep() + "");
			updateDvidValue(container, 3001, menu.getName());
			if (stepInfo != null) {
				updateDvidValue(container, 3005, stepInfo[0]);
				updateDvidValue(container, 3007, stepInfo[1]);
				updateDvidValue(container, 3008, stepInfo[2]);
			}
			updateDvidValue(container, 3009, menu.needDevice(Integer.valueOf(realStep)
					.intValue() + 1) ? "1" : "0");
		} else {
			updateDvidValue(container, 3002, "-1");
			updateDvidValue(container, 3001, "null");
			updateDvidValue(container, 3005, "");
			updateDvidValue(container, 3007, "");
			updateDvidValue(container, 3008, "");
			updateDvidValue(container, 3009, "-1");
		}
		// These four dvids are written in both branches, taken straight from the payload and the
		// computed real step.
		updateDvidValue(container, 3000, menuData.optString("id"));
		updateDvidValue(container, 3003, realStep);
		updateDvidValue(container, 3004, menuData.optString("left"));
		updateDvidValue(container, 3006, status);
	}
}
