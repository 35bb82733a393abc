/*
 * Lets the user build one side of a smart-scene linkage rule: in condition mode (intent extra
 * "from" equal to 1) a single trigger on one device, otherwise up to ten actions on one device.
 * processLogic loads the eligible devices, picks the device named in the incoming "result" JSON
 * and restores its saved rules. Tapping a row opens a number picker or an option list, and the
 * confirm handler updates selectedIndexes, valueTexts and valueData, then calls addRule, which
 * stores the rule in dvidItems. These collections are keyed by row position as a string, so they
 * are cleared when the device changes and, in condition mode, when a new value is confirmed; the
 * finish button packs dvidItems into "fromData" or "toData" and returns the whole JSON as the
 * "data" result.
 */
package com.garrevan.zhongkongranbao.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.zhongkongranbao.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * processLogic writes into the views looked up by findViewById, so those must already be bound
 * when it runs.
 */
public class SmartConSettingActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener{

	private int mode; // 模式，1：条件；其他：动作
	private View backButton;
	private TextView titleText;
	private TextView deviceLabel;
	private TextView dvidLabel;
	private TextView curDeviceText;
	private ListView dvidList;
	private ConditionAdapter conditionAdapter;
	private JSONObject resultData; // 结果
	private View emptyView;
	private View finishButton;

	/**
	 * Holds only devices whose model has condition dvids (condition mode) or action dvids (action
	 * mode); loadDevices fills it, and selectedDeviceIndex and the device dialog positions index
	 * into it.
	 */
	private List<Device> devices = new ArrayList<Device>();
	private int selectedDeviceIndex = 0;
	/**
	 * Holds row positions as strings, e.g. "3", so contains and remove match by value; a confirm
	 * in condition mode leaves exactly one entry.
	 */
	private List<String> selectedIndexes; // 已选择的选项
	private Map<String, String> valueTexts; // 每个选项选择的值对应的显示文本
	private JSONObject valueData; // 枚举/开关类型的值
	/**
	 * Maps a row position string to the rule JSON built by addRule or read back by
	 * restoreSelection; its values are what the finish button returns.
	 */
	private Map<String, JSONObject> dvidItems; // 已选择选项对应的规则

	/**
	 * A rule's "opt" code is ordinal()+1: gt=1, lt=2, eq=3, ge=4, le=5, in the same order as the
	 * picker's operator strings.
	 */
	public static enum OPT {
		gt, lt, eq, ge, le
	};

	@Override
	protected void findViewById() {
		backButton = findViewById(R.id.back_img);
		titleText = (TextView) findViewById(R.id.title);
		deviceLabel = (TextView) findViewById(R.id.device_label);
		dvidLabel = (TextView) findViewById(R.id.dvid_label);
		curDeviceText = (TextView) findViewById(R.id.cur_device);
		dvidList = (ListView) findViewById(R.id.dvid_list);
		finishButton = findViewById(R.id.finish_txt);
		emptyView = findViewById(R.id.no_con);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_smart_con_setting);// 加载布局文件
	}

	@Override
	protected void processLogic() throws Exception {
		// Starts from fresh collections, so restoreSelection and selectDefaultValue always begin
		// with empty state.
		selectedIndexes = new ArrayList<String>();
		valueTexts = new HashMap<String, String>();
		dvidItems = new HashMap<String, JSONObject>();

		Intent intent = getIntent();
		// A missing "from" extra defaults to condition mode; "result" carries the rule JSON being
		// edited, or nothing for a new rule.
		mode = intent.getIntExtra("from", 1);
		String result = intent.getStringExtra("result");
		if (result == null) {
			resultData = new JSONObject();
		} else {
			resultData = new JSONObject(result);
		}

		valueData = new JSONObject();

		if (mode == 1) { // 条件
			titleText.setText(R.string.condition);
			deviceLabel.setText(R.string.label_con_device);
			dvidLabel.setText(R.string.label_set_con_device);
		} else { // 动作
			titleText.setText(R.string.action);
			deviceLabel.setText(R.string.label_action_device);
			dvidLabel.setText(R.string.label_set_action_device);
		}

		loadDevices();
		if (devices != null && devices.size() > 0) {
			// Falls back to the first device when "did" is absent or the saved device is not in
			// the eligible list.
			selectedDeviceIndex = indexOfDevice(resultData.optString("did"));
			if (selectedDeviceIndex == -1) {
				selectedDeviceIndex = 0;
			}
			Device device = devices.get(selectedDeviceIndex);
			curDeviceText.setText(device.getName());

			// Overwrites the device fields so the returned JSON names the device actually shown,
			// including after the fallback.
			resultData.put("dname", device.getName());
			resultData.put("did", device.getId());

			// getDeviceDvids returns null when the model or its dvid set is missing; then no
			// adapter is created and the list stays empty.
			JSONArray dvids = getDeviceDvids(device); // 拿到设备的dvid集合
			if (dvids != null && dvids.length() > 0) {
				// Runs before the adapter is set, so the first draw already shows the restored
				// values and ticks.
				restoreSelection(dvids, device.getId());
				conditionAdapter = new ConditionAdapter(dvids);
				dvidList.setAdapter(conditionAdapter);
			}

			// Enabled whenever a device exists, even if no row is selected; the finish handler
			// itself rejects an empty rule set.
			finishButton.setEnabled(true);
		} else { // 没有设备
			curDeviceText.setText(R.string.no_smart_scene_device);
			curDeviceText.setEnabled(false);
			curDeviceText.setCompoundDrawables(null, null, null, null);
			emptyView.setVisibility(View.VISIBLE);
			dvidList.setVisibility(View.GONE);
		}

	}

	@Override
	protected void setListener() {
		backButton.setOnClickListener(this);
		curDeviceText.setOnClickListener(this);
		dvidList.setOnItemClickListener(this);
		finishButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Breaks out to finish() below without setting a result.
		case R.id.back_img:
			break;
		case R.id.finish_txt: {
			try {
				JSONArray dvids = new JSONArray();
				int index = 0;
				// Rule order in the returned array follows the HashMap key iteration, not the row
				// order.
				for (String position : dvidItems.keySet()) {
					dvids.put(index++, dvidItems.get(position));
				}
				// With nothing selected a toast is shown and the screen stays open.
				if (dvids.length() <= 0) {
					Util.showToast(R.string.no_device_dvid_select);
					return;
				}
				if (mode == 1) {
					resultData.put("fromData", dvids);
				} else {
					resultData.put("toData", dvids);
				}
			} catch (JSONException e) {
				// A JSON failure is only printed; the result is still set from whatever resultData
				// holds.
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.putExtra("data", resultData.toString());
			setResult(Activity.RESULT_OK, intent);
			break;
		}
		case R.id.cur_device: {
			// Device chooser: a list dialog of device names with the current one ticked through
			// OptionAdapter.
			dialog = DialogUtil.createDialog(
					SmartConSettingActivity.this, 3);
			String[] names = new String[devices.size()];
			for (int i = 0; i < devices.size(); i++) {
				names[i] = devices.get(i).getName();
			}
			if (mode == 1) { // 条件
				dialog.setTitle(R.string.label_select_con_device);
			} else { // 动作
				dialog.setTitle(R.string.label_select_action_device);
			}

			dialog.getListView().setOnItemClickListener(
					new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Re-picking the current device only dismisses the dialog; a different
							// device discards every selection and rebuilds the default rule.
							if (selectedDeviceIndex != position) {
								selectedDeviceIndex = position;
								selectedIndexes.clear(); // 清除已选择的项
								valueTexts.clear(); // 清除每个选项选择的值对应的显示文本
								dvidItems.clear(); // 清除已选择的选项
								valueData = new JSONObject(); // 枚举/开关类型的值
								Device device = devices.get(position);
								curDeviceText.setText(device.getName());
								try {
									resultData.put("dname", device.getName());
									resultData.put("did", device.getId());
									JSONArray dvids = getDeviceDvids(device); // 拿到设备的dvid集合
									// The rows are refreshed only if an adapter was created in
									// processLogic; the first dvid is given its default before the
									// data swap so the redraw shows it.
									if (conditionAdapter != null) {
										if (dvids != null && dvids.length() > 0) {
											JSONObject dvid = dvids
													.getJSONObject(0);
											selectDefaultValue(dvid,
													device.getId()); // 将第一个dvid设为默认值
											conditionAdapter.setData(dvids);
										} else {
											dvidItems.clear();
											conditionAdapter
													.setData(new JSONArray());
										}

									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							dialog.dismiss();
						}
					});
			dialog.getListView().setAdapter(
					new OptionAdapter(names, selectedDeviceIndex));
			dialog.show();
			return;
		}
		default:
			return;
		}
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		try {
			// Adapter positions match ListView positions because each row is one dvid object.
			final JSONObject item = (JSONObject) conditionAdapter.getData()
					.getJSONObject(position);
			// Action mode treats rows as toggles: tapping a selected row removes its entry from
			// all four collections, and finish is disabled once none remain.
			if (mode != 1) { // 不是条件模式,能设置多个选项
				if (selectedIndexes.contains("" + position)) { // 取消选择
					selectedIndexes.remove("" + position);
					valueTexts.remove("" + position);
					dvidItems.remove("" + position);
					try {
						valueData.remove(item.getString("dvid")); // 删除对应的属性值
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if (selectedIndexes.size() == 0){
						finishButton.setEnabled(false);
					}
					conditionAdapter.notifyDataSetChanged();
					return;
				}
				// New selections stop at ten, but existing ones can still be removed.
				if (selectedIndexes.size() >= 10) { // 只能设置10个动作选项
					Util.showToast(R.string.tip_max_action);
					return;
				}

			}

			// Enabled before a value is chosen; the rule itself is stored only when a dialog
			// confirm handler runs.
			finishButton.setEnabled(true);
			final Device device = devices.get(selectedDeviceIndex);

			// dvtype 1 opens a number picker and 5 (enum) or 2 (switch) opens an option list; any
			// other type only refreshes the list.
			int dvtype = item.getInt("dvtype");
			if (dvtype == 1) { // 整数型
				final NumberPickerDialog picker = new NumberPickerDialog(
						SmartConSettingActivity.this, item.getInt("max"),
						item.getInt("min"));
				picker.setTitle(item.getString("dvname"));
				picker.setSymbol(item.optString("symbol"));
				if (mode == 1) { // 条件
					picker.setRelationVisibility(View.VISIBLE);
				} else {
					picker.setRelationVisibility(View.GONE);
				}
				picker.setPositiveButton(null,
						new CloudDialog.DialogCallback() {
							@Override
							public void perform() {
								// Runs on confirm; value is the number sent in the rule and text
								// is what is shown, and they differ only when the picker uses
								// displayed strings for a negative range.
								int opt = -1;
								String text = picker.getSelectedText();
								String value = picker.getValue() + "";
								if (text == null){
									text = value;
								}
								if (mode == 1) { // 条件
									// Relation index 0..4 plus 1 gives the OPT code, e.g. ">=" at
									// index 3 becomes 4 (ge).
									opt = picker.getRelationIndex() + 1;
									// Condition mode is single-select, so confirming replaces any
									// previous condition row.
									selectedIndexes.clear();
									valueTexts.clear();
									dvidItems.clear();
									selectedIndexes.add(0, position + "");
									valueTexts.put(position + "",
											picker.getOperatorSymbol()
													+ text);
								} else { // 动作
									selectedIndexes.add(position + "");
									valueTexts.put(position + "", "=" + text);
									// Actions always assign a value, so opt is eq (3); addRule
									// leaves opt out of action rules.
									opt = OPT.eq.ordinal() + 1;
								}
								
								// Stored under the tapped row, replacing any earlier rule for that
								// row.
								addRule(position,
										device.getId(), item, opt,
										value, text);

								conditionAdapter.notifyDataSetChanged();
							}
						});
				picker.show();
				return;
			} else if (dvtype == 5 || dvtype == 2) { // 枚举或开关型
				dialog = DialogUtil.createDialog(
						SmartConSettingActivity.this, 3);
				final List<String> values = new ArrayList<String>();
				final List<String> valueNames = new ArrayList<String>();
				// Switch rows get off/on with values "0"/"1"; enum rows take value/text pairs from
				// valuelist.
				collectOptions(item, values, valueNames);
				final String[] valueNameArray = new String[valueNames.size()];
				final String[] valueArray = new String[values.size()];
				valueNames.toArray(valueNameArray);
				values.toArray(valueArray);
				dialog.setTitle(item.getString("dvname"));
				dialog.getListView().setOnItemClickListener(
						new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int index, long id) {
								// Same single-select rule as the number picker in condition mode.
								if (mode == 1) {
									selectedIndexes.clear();
									dvidItems.clear();
									valueTexts.clear();
									selectedIndexes.add(0, position + "");
								} else {
									selectedIndexes.add(position + "");
								}
								try {
									valueTexts.put(position + "",
											valueNameArray[index]);
									// valueData remembers the raw value so that reopening the list
									// can tick it.
									valueData.put(item.getString("dvid"),
											valueArray[index]);
									addRule(position,
											device.getId(), item, OPT.eq.ordinal() + 1,
											valueArray[index], valueNameArray[index]);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
								conditionAdapter.notifyDataSetChanged();
							}
						});
				// Defaults to 0 when the dvid has no remembered value or it is not an integer, so
				// the option with value 0 is ticked.
				int value = 0;
				try {
					value = valueData.getInt(item.getString("dvid"));
				} catch (Exception e) {

				}
				int selectedIndex = -1;
				// Scans for the option equal to value; if a non-numeric value comes before a
				// match, it is logged and the method returns without showing the dialog.
				for (int i = 0; i < valueArray.length; i++) {
					if (Util.isNumeric(valueArray[i])) {
						if (Integer.valueOf(valueArray[i]) == value) {
							selectedIndex = i;
							break;
						}
					} else {
						Log.e(TAG, "枚举值只能设置整数，请到服务器修改，model:"
								+ device.getFolderName() + " name=" + valueNameArray[i]);
						return;
					}

				}
				dialog.getListView().setAdapter(
						new OptionAdapter(valueNameArray, selectedIndex));
				dialog.show();
				return;
			}

			// Reached only for dvtypes other than 1, 2 and 5.
			conditionAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@SuppressWarnings("static-access")
	class NumberPickerDialog extends CloudDialog implements View.OnClickListener {

		private NumberPicker valuePicker;
		private NumberPicker relationPicker;
		/**
		 * The order matters: each operator's index plus 1 is its OPT code.
		 */
		private String[] operators = { ">", "<", "=", ">=", "<=" };
		private String[] displayedValues;
		private TextView symbolText;

		public NumberPickerDialog(Context context, int max, int min) {
			super(context);
			isTimer = false;
			dialog.setContentView(R.layout.number_relation_dialog);

			title = (TextView) dialog.findViewById(R.id.title);
			symbolText = (TextView) dialog.findViewById(R.id.symbol);
			positive = (TextView) dialog.findViewById(R.id.confirm);
			positive.setOnClickListener(this);
			relationPicker = (NumberPicker) dialog
					.findViewById(R.id.relation_picker);
			relationPicker.setDisplayedValues(operators);
			relationPicker.setMinValue(0);
			relationPicker.setMaxValue(operators.length - 1);
			// Blocking descendant focus keeps the wheel's inner text field from taking focus, so
			// values are chosen only by scrolling.
			relationPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			// 更改分割线
			setPrivateField(relationPicker, "mSelectionDivider",
					SmartConSettingActivity.this.getResources().getDrawable(
							R.drawable.divider_number_picker));

			valuePicker = (NumberPicker) dialog
					.findViewById(R.id.value_picker);
			// On an invalid range the value wheel is left unconfigured and its divider is not
			// restyled.
			if (max < min) { // 最大值必须大于等于最小值
				Log.e(TAG,
						"最大值<最小值，无法渲染数值选择dialog，请到服务器上修改属性配置:max=" + max + " min=" + min);
				return;
			} else if (max >= 0 && min >= 0) {
				valuePicker.setMaxValue(max);
				valuePicker.setMinValue(min);
			} else {
				// NumberPicker rejects negative bounds, so a range with a negative min is shown as
				// strings indexed from 0; e.g. min -5 and max 5 give 11 entries "-5".."5".
				displayedValues = buildValueRange(min, max, 1);
				valuePicker.setMaxValue(displayedValues.length - 1);
				valuePicker.setMinValue(0);
				valuePicker.setDisplayedValues(displayedValues);
			}

			valuePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			// 更改分割线
			setPrivateField(valuePicker, "mSelectionDivider",
					SmartConSettingActivity.this.getResources().getDrawable(
							R.drawable.divider_number_picker));
			dialog.setCanceledOnTouchOutside(true);
		}

		/**
		 * Searches only the fields declared by the object's exact class; if no field has that name
		 * nothing changes, and a failed set is only printed.
		 */
		private void setPrivateField(Object obj, String attribute, Object value) {
			Field[] fields = obj.getClass().getDeclaredFields();
			for (Field field : fields) {
				if (field.getName().equals(attribute)) {
					field.setAccessible(true);
					try {
						field.set(obj, value);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}

		/**
		 * count covers every step from min, plus one clamped end value when max is not on a step;
		 * e.g. min 0, max 5, step 2 gives 4 entries "0","2","4","5".
		 */
		private String[] buildValueRange(int min, int max, int step) {
			int count = 0;
			if ((max - min) % step == 0) {
				count = (max - min) / step + 1;
			} else {
				count = (max - min) / step + 2;
			}
			String[] range = new String[count];
			for (int i = 0; i < range.length; i++) {
				int value = step * i + min;
				if (value <= max) {
					range[i] = String.valueOf(value);
				} else {
					range[i] = String.valueOf(max);
				}
			}
			return range;
		}

		public String getOperatorSymbol() {
			return operators[relationPicker.getValue()];
		}

		public void setRelationVisibility(int visibility) {
			relationPicker.setVisibility(visibility);
		}

		public void setSymbol(String symbol) {
			symbolText.setText(symbol);
		}

		public int getRelationIndex() {
			return relationPicker.getValue();
		}

		/**
		 * In displayed-string mode the result is the 1-based position in the list rather than the
		 * shown number; e.g. with min -5 the entry "-5" returns 1.
		 */
		public int getValue() {
			if (displayedValues == null) {
				return valuePicker.getValue();
			} else {
				return valuePicker.getValue() + 1;
			}
		}

		/**
		 * Returns null in plain numeric mode, which tells the caller to show getValue instead.
		 */
		public String getSelectedText() {
			if (displayedValues != null) {
				return displayedValues[valuePicker.getValue()];
			}
			return null;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.confirm: {
				// The callback runs before dismissal so it can still read the wheel values.
				if (positiveCallback != null) {
					positiveCallback.perform();
				}
				if (dialog != null) {
					dismiss();
				}
				break;
			}
			}

		}
	}

	/**
	 * 加载已经设置的规则
	 */
	private void restoreSelection(JSONArray dvids, String did) {
		// For each saved rule, finds the dvid row with the same id and refills its tick, display
		// text and rule; with no saved rule array, the first row gets a default instead.
		try {
			JSONArray rules = null;
			// Condition rules live under "fromData" and action rules under "toData", the same keys
			// the finish button writes.
			if (mode == 1) { // 条件
				rules = resultData.optJSONArray("fromData");
			} else {
				rules = resultData.optJSONArray("toData");
			}

			if (rules == null) {
				selectDefaultValue(dvids.getJSONObject(0), did);
				return;
			}

			for (int i = 0; i < rules.length(); i++) {
				JSONObject rule = rules.getJSONObject(i);
				int dvid = rule.getInt("dvid");
				String value = rule.getString("value");

				for (int j = 0; j < dvids.length(); j++) {
					JSONObject dvidItem = dvids.getJSONObject(j);
					// Every matching row is marked, so a saved set with several rules restores
					// several ticks, even in condition mode.
					if (dvidItem.getInt("dvid") == dvid) { // 找到已经设置的dvid,进行数据恢复
						selectedIndexes.add(j + "");
						// Enum text is looked up in valuelist, whose objects each hold one
						// value-to-text pair; switch text depends on whether the value is "0";
						// integers show the raw value.
						if (dvidItem.getInt("dvtype") == 5) { // 枚举型
							valueData.put(dvid + "", value);
							JSONArray valuelist = dvidItem
									.getJSONArray("valuelist"); // 取出所有的枚举值
							for (int k = 0; k < valuelist.length(); k++) {
								JSONObject valueItem = valuelist.getJSONObject(k);
								String item = valueItem.keys().next();
								if (value.equals(item)) {
									valueTexts
											.put(j + "", valueItem.getString(item));
								}
							}
						} else if (dvidItem.getInt("dvtype") == 2) { // 开关型
							valueTexts.put(j + "",
									"0".equals(value) ? getString(R.string.switch_off) : getString(R.string.switch_on));
						} else { // 其他（整数型）
							valueTexts.put(j + "", value);
						}

						// Keeps the saved rule object itself, so an untouched row is returned
						// unchanged.
						dvidItems.put(j + "", rule);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the rule {did, dvid, opt (condition mode only), value, info} and stores it in
	 * dvidItems under the row position; info is a readable phrase made of dvname, a comparison
	 * word and valueStr.
	 */
	private void addRule(int position, String did, JSONObject dvid, int opt,
			String value, String valueStr) {
		// 生成联动规则
		try {
			JSONObject rule = new JSONObject();
			rule.put("did", did);
			rule.put("dvid", dvid.getString("dvid"));
			if (mode == 1) { // 条件
				rule.put("opt", opt);
			}
			rule.put("value", value);

			// Any code other than 1 to 4 falls into the last branch and gets the "less than or
			// equal" wording.
			String info;
			if (opt == OPT.gt.ordinal() + 1) {
				info = dvid.getString("dvname") + "大于" + valueStr;
			} else if (opt == OPT.lt.ordinal() + 1) {
				info = dvid.getString("dvname") + "小于" + valueStr;
			} else if (opt == OPT.eq.ordinal() + 1) {
				info = dvid.getString("dvname") + "等于" + valueStr;
			} else if (opt == OPT.ge.ordinal() + 1) {
				info = dvid.getString("dvname") + "大于等于" + valueStr;
			} else {
				info = dvid.getString("dvname") + "小于等于" + valueStr;
			}
			rule.put("info", info);
			dvidItems.put(position + "", rule);
		} catch (JSONException e) {
			Log.e(TAG, "拼装联动规则出错");
			e.printStackTrace();
		}
	}

	/**
	 * 默认选中第一个值
	 */
	private void selectDefaultValue(JSONObject item, String did)
			throws JSONException {
		// Seeds row 0 as selected: integer rows use min, and enum and switch rows use their first
		// option, always with opt eq.
		int opt = -1;
		String value = null;
		String valueStr = null;
		int dvtype = item.getInt("dvtype");
		if (dvtype == 1) { // 整数型
			selectedIndexes.add("0");
			valueTexts.put("0", item.getString("min"));
			// A negative min is stored as "1", the value the picker's getValue gives for the first
			// entry of its displayed list; the shown text stays min.
			value = item.getString("min").startsWith("-") ? "1" : item.getString("min");
			valueStr = item.getString("min");
		} else { // 枚举或开关
			final List<String> values = new ArrayList<String>();
			final List<String> valueNames = new ArrayList<String>();
			collectOptions(item, values, valueNames);
			final String[] valueNameArray = new String[valueNames.size()];
			final String[] valueArray = new String[values.size()];
			valueNames.toArray(valueNameArray);
			values.toArray(valueArray);
			selectedIndexes.add("0");
			valueTexts.put("0", valueNameArray[0]);
			if (dvtype == 5) { // 枚举
				valueData.put(item.getString("dvid"), valueArray[0]);
			} else if (dvtype == 2) { // 开关
				// Switch rows store 0, the value of the first option, "off".
				valueData.put(item.getString("dvid"), 0);
			}
			value = valueArray[0];
			valueStr = valueNameArray[0];
		}

		opt = OPT.eq.ordinal() + 1;
		addRule(0, did, item, opt, value, valueStr);
	}

	/**
	 * Fills the two parallel lists in the same order, so an index in one names the same option in
	 * the other; other dvtypes leave both lists empty.
	 */
	private void collectOptions(JSONObject item, final List<String> values,
			final List<String> valueNames) throws JSONException {
		final JSONArray valuelist;
		if (item.getInt("dvtype") == 2) { // 开关型
			valueNames.add(getString(R.string.switch_off)); // 显示文本
			valueNames.add(getString(R.string.switch_on));
			values.add("0");
			values.add("1");
		} else if (item.getInt("dvtype") == 5) { // 枚举型
			valuelist = item.getJSONArray("valuelist"); // 取出所有的枚举值
			for (int j = 0; j < valuelist.length(); j++) {
				// Each valuelist entry is a one-key object whose key is the value and whose string
				// is the label.
				String value = valuelist.getJSONObject(j).keys().next();
				valueNames.add(valuelist.getJSONObject(j).getString(value)); // 显示文本
				values.add(value);
			}
		}
	}

	/**
	 * 通过设备的modelId获取对应的dvid集合
	 */
	private JSONArray getDeviceDvids(final Device device) throws JSONException {
		JSONArray dvids = null;
		// Unknown models, and models with no dvids for the current mode, yield null.
		DeviceType type = DeviceTypeManager.getInstance().findByModelId(device.getModelId());
		if (type == null)
			return null;

		if (mode == 1) {// 条件模式
			if (type.isConditionEmpty()) {  
				return null;
			}
			dvids = type.getConditionDvids(); 
		} else { // 动作模式
			if (type.isActionEmpty()) {
				return null;
			}
			dvids = type.getActionDvids();
		}
		return dvids;
	}

	/**
	 * 加载所有可以用作智能场景的设备
	 */
	private void loadDevices() {
		// Keeps the devices whose model is known and has dvids usable in the current mode, in the
		// manager's order.
		ArrayList<Device> allDevices = DeviceManager.getInstance().getDevices();
		synchronized (allDevices) { // 同步块，防止遍历时设备列表被修改
			for (Device device : allDevices) {
				DeviceType type = DeviceTypeManager.getInstance()
						.findByModelId(device.getModelId());
				if (type == null) {
					continue;
				}
				if (mode == 1) {// 条件模式
					if (type.isConditionEmpty()) { // 该model没有设置可做为条件的dvid
						continue;
					}
					devices.add(device);
				} else { // 动作模式
					if (type.isActionEmpty()) {
						continue;
					}
					devices.add(device);
				}
			}
		}
	}

	/**
	 * Rows are dvid objects; each draw reads the activity's valueTexts and selectedIndexes by
	 * position, so callers must call notifyDataSetChanged after changing them.
	 */
	public class ConditionAdapter extends BaseAdapter {

		private JSONArray data;

		public ConditionAdapter(JSONArray data) {
			this.data = data;
		}

		public JSONArray getData() {
			return data;
		}

		/**
		 * Replaces the rows and redraws; the caller clears the selection state first because its
		 * keys are row positions.
		 */
		public void setData(JSONArray data) {
			this.data = data;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.length();
		}

		@Override
		public Object getItem(int position) {
			if (data != null) {
				try {
					return data.get(position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ConditionViewHolder viewHolder;
			// Recycled rows reuse the child views found the first time through the stored holder.
			if (view == null) {
				view = View.inflate(context, R.layout.condition_list_item,
						null);
				viewHolder = new ConditionViewHolder();
				viewHolder.nameText = (TextView) view
						.findViewById(R.id.dvid_name);
				viewHolder.valueText = (TextView) view
						.findViewById(R.id.dvid_value);
				viewHolder.flagIcon = (ImageView) view
						.findViewById(R.id.flag_select);
				viewHolder.secondSelectIcon = view
						.findViewById(R.id.icon_second_select);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ConditionViewHolder) view.getTag();
			}

			try {
				JSONObject item = (JSONObject) data.getJSONObject(position);
				viewHolder.nameText.setText(item.getString("dvname"));
				String valueText = valueTexts.get(position + "");
				if (valueText != null) {
					viewHolder.valueText.setText(valueText);
				} else {
					viewHolder.valueText.setText("");
				}
			} catch (JSONException e) {
				Log.e(TAG, "智能场景设置过程中，解析值属性失败");
				e.printStackTrace();
			}

			// Condition mode shows a tick only on selected rows; action mode always shows a
			// checkbox, pressed or not.
			if (mode == 1) {
				viewHolder.flagIcon.setImageResource(R.drawable.icon_selected);
				if (selectedIndexes.contains(position + "")) {
					viewHolder.flagIcon.setVisibility(View.VISIBLE);
				} else {
					viewHolder.flagIcon.setVisibility(View.INVISIBLE);
				}
			} else {
				viewHolder.flagIcon.setVisibility(View.VISIBLE);
				viewHolder.flagIcon
						.setImageResource(selectedIndexes
								.contains(position + "") ? R.drawable.checkbox_pressed
								: R.drawable.checkbox_normal);
			}

			return view;
		}

		class ConditionViewHolder {
			public TextView nameText;
			public TextView valueText;
			public ImageView flagIcon;
			public View secondSelectIcon;
		}

	}

	/**
	 * Linear search by id; returns -1 when no eligible device matches.
	 */
	private int indexOfDevice(String did) {
		for (int i = 0; i < devices.size(); i++) {
			Device device = devices.get(i);
			if (device.getId().equals(did)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 选项列表适配器
	 */
    public class OptionAdapter extends BaseAdapter{
        private String[] items;
        /**
         * Position to tick; -1 ticks none.
         */
        private int selectedIndex = -1;
        public class OptionViewHolder{
            public TextView nameText;
            public ImageView iconView;
        }
        public OptionAdapter(String[] items, int selectedIndex) {
            this.items = items;
            this.selectedIndex = selectedIndex;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            OptionViewHolder viewHolder;
            if(view == null){
                view = View.inflate(context, R.layout.listview_item, null);
                viewHolder = new OptionViewHolder();
                viewHolder.nameText = (TextView) view.findViewById(R.id.listview_item_name);
                viewHolder.iconView = (ImageView) view.findViewById(R.id.icon);
                view.setTag(viewHolder);
            }else{
                viewHolder = (OptionViewHolder) view.getTag();
            }
            viewHolder.nameText.setText(items[position]);
            viewHolder.iconView.setImageResource(R.drawable.icon_selected); // 选中图片
            // Unselected rows use GONE, so their icon takes no space.
            viewHolder.iconView.setVisibility(position == selectedIndex ? View.VISIBLE : View.GONE);

            return view;
        }

    }

}
