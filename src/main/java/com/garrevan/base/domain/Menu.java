/*
 * Holds one menu as raw JSON plus an optional parsed list of MenuStep objects, and answers step
 * lookups by parsing that JSON again on each call. setMenuJson(JSONObject) stores the text and
 * builds the list, while setMenuJson(String) only stores the text. getStepIndex and
 * getMaxStepIndex share a lazily built table that skips steps with no device commands. getStepInfo
 * and needDevice read the stored text directly, so they work after either setter.
 */
package com.garrevan.base.domain;

import android.text.TextUtils;

import com.garrevan.base.define.Constant;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu {
	private String id;
	private String name;
	private String pic;
	/**
	 * Null until setMenuJson(JSONObject) runs, so getStep returns null after the String setter
	 * alone.
	 */
	private List<MenuStep> steps = null;
	private String menuJson;
	/**
	 * Set from outside and read only by getStepInfo, which compares it with the requested step to
	 * detect the last step.
	 */
	private int totalStep = 0;
	/**
	 * Maps a 1-based "real" step number, counting only steps that carry commands, to the
	 * zero-based position of that step in the JSON "steps" array, with both stored as strings.
	 */
	private Map<String, String> realStepMap;

	public String getId() {
		return id;
	}

	/**
	 * Returns the 1-based array position of the last step that carries commands, or 0 if there is
	 * none. For example, with four steps where only positions 0 and 2 qualify, the table is
	 * {1:"0", 2:"2"}, so size 2 looks up "2" and the method returns 3.
	 */
	public int getMaxStepIndex() {
		// The table is built once, on the first call of this method or getStepIndex, from whatever
		// menuJson holds at that moment.
		if (realStepMap == null) {
			if (menuJson == null) {
				return 0;
			}

			realStepMap = new HashMap<String, String>();
			Log.d("Menu", "getMaxStepIndex menuJson:" + menuJson);

			try {
				JSONArray jsonArray = new JSONObject(menuJson).optJSONArray("steps");
				int realIndex = 1;

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject stepJson = jsonArray.getJSONObject(i);
					JSONObject optsJson = stepJson.optJSONObject("opts");

					// optInt defaults to -1, so a missing needDevice field does not skip the step,
					// and only an explicit 0 does.
					if (stepJson.optInt("needDevice", -1) == 0) {
						continue;
					}

					if (optsJson == null || optsJson.length() == 0) {
						continue;
					}

					// The key counts only the steps kept, so real numbers stay consecutive even
					// when array positions jump.
					realStepMap.put(String.valueOf(realIndex), String.valueOf(i));
					realIndex++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Real numbers run from 1 to size, so the key equal to the size is the last step kept.
		String result = realStepMap.get(String.valueOf(realStepMap.size()));

		if (result != null) {
			int maxStepIndex = Integer.valueOf(result) + 1;

			return maxStepIndex;
		}

		return 0;
	}

	public String getMenuJson() {
		return menuJson;
	}

	public String getName() {
		return name;
	}

	public String getPic() {
		return pic;
	}

	public MenuStep getStep(int index) {
		if (steps == null || index > steps.size()) {
			return null;
		}

		return steps.get(index - 1);
	}

	/**
	 * Converts a real step number into a 1-based array position through the shared table, or
	 * returns 0 when the number is not in it. With the table {1:"0", 2:"2"}, an input of 2 returns
	 * 3.
	 */
	public int getStepIndex(int realIndex) {
		if (realStepMap == null) {
			if (menuJson == null) {
				return 0;
			}

			realStepMap = new HashMap<String, String>();
			Log.d("Menu", "getStepIndex menuJson:" + menuJson);

			try {
				JSONArray jsonArray = new JSONObject(menuJson).optJSONArray("steps");
				int realIndex1 = 1;

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject stepJson = jsonArray.getJSONObject(i);
					JSONObject optsJson = stepJson.optJSONObject("opts");

					if (stepJson.optInt("needDevice", -1) == 0) {
						continue;
					}

					if (optsJson == null || optsJson.length() == 0) {
						continue;
					}

					realStepMap.put(String.valueOf(realIndex1), String.valueOf(i));
					realIndex1++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String result = realStepMap.get(String.valueOf(realIndex));

		if (result != null) {
			int index = Integer.valueOf(result) + 1;
			return index;
		}

		return 0;
	}

	/**
	 * Returns {notice, pic, intro} for a step, or null when index is not numeric, no JSON is set,
	 * the position is out of range or parsing fails.
	 */
	public String[] getStepInfo(String index, String pause, boolean needDevice) {
		Log.d("Menu", "getStepInfo step,status,isNew:" + index + "," + pause + "," + needDevice);

		if (!Util.isNumeric(index)) {
			return null;
		}

		int intIndex;

		// The && binds first, so needDevice alone picks index-1. For example, index "3" with
		// needDevice false on a non-final step reads position 1, but with needDevice true it reads
		// position 2.
		if (totalStep == Integer.parseInt(index) && "4".equals(pause) || needDevice) {
			intIndex = Integer.parseInt(index) - 1;
		} else {
			intIndex = Integer.parseInt(index) - 2;
		}

		if (menuJson != null) {
			try {
				JSONObject json = new JSONObject(menuJson);
				JSONArray jsonArray = json.getJSONArray("steps");

				if (intIndex < jsonArray.length() && intIndex >= 0) {
					JSONObject json1 = jsonArray.getJSONObject(intIndex);
					String[] infos = new String[3];

					infos[0] = json1.optString("notice");
					String pic = json1.optString("pic");

					if (TextUtils.isEmpty(pic)) {
						// Without a picture, a local file path is built from the menu id and the
						// original index string, not from the adjusted position.
						pic = "file:///mnt/sdcard/garrevan" + Constant.MENU_PATH + "/" + json.optString("id") + "/" + index;
					}

					infos[1] = pic;
					String intro = json1.optString("intro");

					if (TextUtils.isEmpty(intro)) {
						// Without an intro, the notice text is used, so the third slot is empty
						// only when both are empty.
						intro = infos[0];
					}
					infos[2] = intro;
					return infos;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public int getTotalStep() {
		return totalStep;
	}

	/**
	 * Takes a 1-based step and returns true unless the step has a needDevice value other than 1,
	 * so a missing field counts as true. It returns false past the end of the array, with no JSON,
	 * or on a parse error.
	 */
	public boolean needDevice(int step) {
		if (menuJson != null) {
			try {
				JSONObject menuJson = new JSONObject(this.menuJson);
				JSONArray jsonArray = menuJson.getJSONArray("steps");

				if (step > jsonArray.length()) {
					return false;
				}

				JSONObject stepJson = jsonArray.getJSONObject(step - 1);

				if (stepJson.has("needDevice") && stepJson.getInt("needDevice") != 1) {
					return false;
				}

				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return false;
		}

		return false;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setMenuJson(String menuJson) {
		this.menuJson = menuJson;
	}

	/**
	 * The steps array is required, and getJSONArray throws if it is missing. Parsed steps are
	 * appended to any existing list. needDevice and pause become true only for the value 1, so a
	 * missing needDevice gives false here, unlike needDevice(int).
	 */
	public void setMenuJson(JSONObject json) throws JSONException {
		this.menuJson = json.toString();
		JSONArray arrSteps = json.getJSONArray("steps");

		if (arrSteps != null) {
			if (steps == null) {
				steps = new ArrayList<MenuStep>();
			}

			for (int i = 0; i < arrSteps.length(); i++) {
				JSONObject step = (JSONObject) arrSteps.get(i);
				MenuStep menuStep = new MenuStep();

				menuStep.setIndex(i + 1);
				menuStep.setNeedDevice(step.optInt("needDevice") == 1 ? true : false);
				menuStep.setPause(step.optInt("pause") == 1 ? true : false);
				menuStep.setNotice(step.optString("notice"));
				menuStep.setIntro(step.optString("intro"));
				menuStep.setPic(step.optString("pic"));
				menuStep.setTime(step.optInt("time"));

				JSONObject opts = step.optJSONObject("opts");

				if (opts != null) {
					Iterator it = opts.keys();

					while (it.hasNext()) {
						String key = (String) it.next();
						// Each key and value of "opts" becomes one command. getString throws for a
						// null value, which stops the rest of the parse.
						menuStep.addCmd(key, opts.getString(key));
					}
				}

				steps.add(menuStep);
			}
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public void setTotalStep(int totalStep) {
		this.totalStep = totalStep;
	}
}
