/*
 * Builds and reads recipe-run commands for one device. getJson builds a start, stop, pause, step
 * or menu-send payload, chosen from the action given to setAction or from the cmd field. handle
 * turns incoming status reports into an actsPost record and applies it to the device. For an older
 * device reachable on the LAN, start, stop and pause go out as a generic acts command with an
 * actsType. Every other device gets the dedicated actsStart, actsStop or actsPause command.
 * Sending a menu needs setMenuId first; it copies the stored menu JSON and strips display-only
 * fields and steps the device does not run.
 */
package com.garrevan.lib.message.query;

import android.text.TextUtils;

import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.Menu;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.message.CommandMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.view.container.MenuManager;
import com.garrevan.view.util.ActionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActsMessage extends CommandMessage {
	private static final String TAG = "f";
	private String action;
	/** actsStep 指令发送的步骤 */
	private String realStep;
	private String menuId;

	public ActsMessage(String did) {
		this.to = did;
	}

	/** 设置 menuId for 菜单发送 */
	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}

	/**
	 * <p>设置菜谱动作类型。</p>
	 * <ul> 
	 * <li>停止菜谱：stop,actsStop</li>
	 * <li>暂停菜谱：pause,actsPause</li>
	 * <li>恢复菜谱：start,actsStart</li>
	 * <li>发送菜单：send,actsOpt</li>
	 * </ul> 
	 * */
	public void setAction(String action) {
		this.action = action;
	}
	
	/** 设置菜谱步骤  for "actsStep";*/
	public void setRealStep(String step)
	{
		this.realStep = step;
	}
	
	@Override
	public String getJson() {
		// An unknown target gives an empty payload, and so does any action/cmd pair that matches
		// no branch.
		Device device = DeviceManager.getInstance().findDevice(to);
		if (device == null) {
			return "";
		}
		
		String[] keys;
		Object[] values;

		// The branches are tested in order: start, stop, pause, step, send. The first match wins,
		// so action "stop" with cmd "actsStart" still sends start.
		if ("start".equals(action) || "actsStart".equals(cmd)) {
			// Example: an old device online on the LAN gets {to, cmd:"acts", actsType:"start",
			// mid}; any other device gets {to, cmd:"actsStart", mid}.
			if (device.isOld() && device.isLanOnline()) {
				keys = new String[] { "to", "cmd", "actsType", "mid" };
				values = new Object[] { to, "acts", "start", mid };
			} else {
				keys = new String[] { "to", "cmd", "mid" };
				values = new Object[] { to, "actsStart", mid };
			}
		} else if ("stop".equals(action) || "actsStop".equals(cmd)) {
			if (device.isOld() && device.isLanOnline()) {
				keys = new String[] { "to", "cmd", "actsType", "mid" };
				values = new Object[] { to, "acts", "stop", mid };
			} else {
				keys = new String[] { "to", "cmd", "mid" };
				values = new Object[] { to, "actsStop", mid };
			}
		} else if ("pause".equals(action) || "actsPause".equals(cmd)) {
			if (device.isOld() && device.isLanOnline()) {
				keys = new String[] { "to", "cmd", "actsType", "mid" };
				values = new Object[] { to, "acts", "pause", mid };
			} else {
				keys = new String[] { "to", "cmd", "mid" };
				values = new Object[] { to, "actsPause", mid };
			}
		} else if ("actsStep".equals(cmd)){
			// A missing step is logged and sent as an empty string; the message is not aborted.
			if(realStep == null)
			{
				realStep = "";
				Log.e(TAG, "菜谱下一步指令出错，无步骤。");
			}
			keys = new String[] { "to", "cmd", "realStep", "mid"};
			values = new Object[] { to, "actsStep", realStep, mid};
		} else if ("send".equals(action) || "actsOpt".equals(cmd)) {
			Menu menu = MenuManager.getInstance().getMenu(menuId, true);
			if (menu == null) {
				return "";
			}
			// If the menu is missing, has no JSON, or its JSON fails to parse, the result is an
			// empty payload.
			String json = menu.getMenuJson();
			if (json != null) {
				try {
					JSONObject root = new JSONObject(json);
					root.put("to", to);
					root.put("mid", mid);

					if (root.has("name")) {
						root.remove("name");
					}

					// A step is kept only if needDevice is not 0 and opts is a non-empty object. A
					// missing needDevice reads as -1, so that step is kept.
					JSONArray steps = root.optJSONArray("steps");
					JSONArray newSteps = new JSONArray();
					for (int i = 0; i < steps.length(); i++) {
						JSONObject step = steps.getJSONObject(i);
						JSONObject optJSONObject = step.optJSONObject("opts");
						/** 跳过不需要设备或没有操作的步骤 */
						if(step.optInt("needDevice", -1) == 0 || optJSONObject == null || optJSONObject.length() == 0 )
						{
							continue;
						}
						// These removals act on the copy parsed from the menu string. The stored
						// menu JSON is left unchanged.
						if (step.has("notice")) {
							step.remove("notice");
						}
						if (step.has("pic")) {
							step.remove("pic");
						}
						if (step.has("intro")) {
							step.remove("intro");
						}
						if (step.has("needDevice")) {
							step.remove("needDevice");
						}
						newSteps.put(step);
					}
					root.put("steps", newSteps);
					return root.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Log.e(TAG, "menu[" + menuId + "] not found, send failed");
			}
			return "";
		} else {
			return "";
		}

		return Util.getJsonString(keys, values);
	}

	@Override
	public boolean handle(JSONObject root) throws JSONException {
		// Older-style replies nest their state under acts. It is flattened into the actsPost
		// shape, with step copied into both step and realStep, and left and curTemp added only
		// when non-empty. Both formats then take the same path below.
		if (root.has("acts")) {
			JSONObject acts = root.getJSONObject("acts");
			root.remove("actsType");
			root.remove("acts");
			root.put("cmd", "actsPost");
			root.put("id", acts.optString("actsid"));
			root.put("status", acts.optString("status"));
			root.put("step", acts.optString("step"));
			root.put("realStep", acts.optString("step"));
			if (!TextUtils.isEmpty(acts.optString("leftTime"))) {
				root.put("left", acts.optString("leftTime"));
			}
			if (!TextUtils.isEmpty(acts.optString("curTemp"))) {
				root.put("curTemp", acts.optString("curTemp"));
			}
		}

		// cmd is overwritten with the reply's command, or with an empty string if the reply has
		// none.
		cmd = root.optString("cmd");

		// Only actsPost updates state. The device is looked up by the reply's from, and an unknown
		// sender is ignored. Every reply returns true, including those not acted on.
		if ("actsPost".equals(cmd)) {
			from = root.optString("from");
			Device device = DeviceManager.getInstance().findDevice(from);
			if (device != null) {
				device.updateStatus(root);
				ActionUtil.changeMenuInfo(device, root);
			}
		}

		return true;
	}
}
