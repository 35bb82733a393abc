/*
 * Builds a new linked rule, or edits an existing one, out of a condition array ("fromData") and an
 * action array ("toData"), then sends it to the server. When a "scene_item" extra is present,
 * processLogic parses it into the arrays and cached JSON strings and shows each side whose device
 * is still known. Tapping either side opens SmartConSettingActivity with that side's cached JSON,
 * and onActivityResult replaces the side under request code 1000 or 1001. The finish button asks
 * for a name and calls requestRuleUpdate or requestRuleAdd. handleMessage closes the screen on the
 * success codes and shows the error on the failure codes.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.zhongkongranbao.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartSceneAddActivity extends BaseActivity implements View.OnClickListener {

	public static final String LOG_TAG = "SmartSceneAddActivity";
	
	private View conditionBtn;
	private View actionBtn;
	private View backImg;
	private View finishTxt;
	
	private TextView conDevName;
	private TextView conDevDesc;
	private TextView actionDevName;
	private TextView actionDevDesc;
	private TextView titleText;
	
	private View conditionBtnContainer;
	private View actionBtnContainer;
	private View actionDescContainer;
	
	/**
	 * Arrays that are sent with the rule; the finish click refuses to proceed while either one is
	 * null.
	 */
	private JSONArray fromData;
	private JSONArray toData;
	private JSONObject sceneObject;
	
	/**
	 * Set only when a "scene_item" extra arrives; it chooses update over add and pre-fills the
	 * name prompt.
	 */
	private boolean editing = false;
	/**
	 * Defaults to 0 when the extra is absent and is passed unchanged to the update request.
	 */
	private int sceneItemPos;
	/**
	 * Copied from the scene's "enable" value and sent back untouched on update.
	 */
	private int enabled;
	private String sceneId;
	private String sceneName;
	
	/**
	 * Each holds a JSON string with "dname", "did" and the data array, passed to the settings
	 * screen as its "result" extra; finish is enabled after a settings result only when both are
	 * non-null.
	 */
	private String conditionJson;
	private String actionJson;

	@Override
	protected void findViewById() {
		conditionBtn = findViewById(R.id.conditon_btn);
        actionBtn = findViewById(R.id.action_btn);
        backImg = findViewById(R.id.back_img);
        finishTxt = findViewById(R.id.finish_txt);
        
        conDevName = (TextView) findViewById(R.id.con_dev_name);
        conDevDesc = (TextView) findViewById(R.id.con_dev_desc);
        
        actionDevName = (TextView) findViewById(R.id.action_dev_name);
        actionDevDesc = (TextView) findViewById(R.id.action_dev_desc);
        
        titleText = (TextView) findViewById(R.id.title);
        
        conditionBtnContainer = findViewById(R.id.condition_btn_container);
        actionBtnContainer = findViewById(R.id.action_btn_container);
        actionDescContainer = findViewById(R.id.action_desc_container);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_smart_scene_add);
	}

	@Override
	protected void processLogic() throws Exception {
		String editJson = getIntent().getStringExtra("scene_item");
		sceneItemPos = getIntent().getIntExtra("scene_item_pos", 0);
		Log.i(LOG_TAG, "editJson=" + editJson);
		// A null extra means a new scene is being added, so every field keeps its default.
		if (editJson != null) {
			editing = true;
			// Enabled at once because both arrays come from the stored scene.
			finishTxt.setEnabled(true);
			titleText.setText(R.string.edit_smart_scene);
			JSONObject scene = new JSONObject(editJson);
			sceneId = scene.getString("id");
			sceneName = scene.getString("name");
			enabled = scene.getInt("enable");
			JSONObject fromJson = new JSONObject();
			fromData = scene.getJSONArray("fromData");
			// Only the first entry's "did" is looked up, and the shown device name comes from
			// DeviceManager, not from the scene.
			String did = fromData.getJSONObject(0).getString("did");
			Device device = DeviceManager.getInstance().findDevice(did);
			// When the device is unknown, fromData stays set so the rule can still be resent, but
			// conditionJson stays null and the condition area keeps its add button.
			if (device != null) {
				fromJson.put("fromData", fromData);
				fromJson.put("dname", device.getName());
				fromJson.put("did", did);
				conditionJson = fromJson.toString();
				showCondition(fromJson);
			}
			
			JSONObject toJson = new JSONObject();
			toData = scene.getJSONArray("toData");
			did = toData.getJSONObject(0).getString("did");
			device = DeviceManager.getInstance().findDevice(did);
			if (device != null) {
				toJson.put("toData", toData);
				toJson.put("dname", device.getName());
				toJson.put("did", did);
				actionJson = toJson.toString();
				showAction(toJson);
			}
		}
	}
	
	private void showCondition(JSONObject fromJson) throws JSONException {
		conditionBtnContainer.setVisibility(View.GONE);
		conDevName.setText(fromJson.getString("dname"));
		conDevDesc.setText(buildDescription(fromJson, 1));
	}
	
	/**
	 * Unlike showCondition, this also reveals the description container and the device name view,
	 * which start out hidden for the action side.
	 */
	private void showAction(JSONObject toJson) throws JSONException {
		actionBtnContainer.setVisibility(View.GONE);
		actionDescContainer.setVisibility(View.VISIBLE);
		actionDevName.setVisibility(View.VISIBLE);
		actionDevName.setText(toJson.getString("dname"));
		actionDevDesc.setText(buildDescription(toJson, 2));
	}
	
	// type 1 reads "fromData", any other type reads "toData"; one "info" per line
	private String buildDescription(JSONObject jsonObject, int type) throws JSONException {
		StringBuffer sb = new StringBuffer();
		JSONArray jsonArray = type == 1 ? jsonObject.getJSONArray("fromData") : jsonObject.getJSONArray("toData");
		for (int i = 0; i < jsonArray.length(); i++) {
			sb.append(jsonArray.getJSONObject(i).getString("info"));
			sb.append("\n");
		}
		
		// Drops the trailing newline: infos "A" and "B" give "A\nB\n", which becomes "A\nB". An
		// empty array yields "".
		if (sb.length() > 0) {
			sb.delete(sb.length() - 1, sb.length());
		}
		return sb.toString();
	}

	@Override
	protected void setListener() {
		conditionBtn.setOnClickListener(this);
		actionBtn.setOnClickListener(this);
		backImg.setOnClickListener(this);
		finishTxt.setOnClickListener(this);
    	conDevDesc.setOnClickListener(this);
		actionDevDesc.setOnClickListener(this);
        // Lets a long action list scroll inside its TextView.
        actionDevDesc.setMovementMethod(new ScrollingMovementMethod());
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// Returning here also skips the super call below.
    	if (data == null) {
    		return;
    	}

    	if (resultCode != RESULT_CANCELED) {
    		String result = data.getExtras().getString("data");
    		Log.i(LOG_TAG, "联动数据：" + result);
    		try {
    			// If parsing or a key lookup fails, the exception is printed and the earlier
    			// values remain; the button checks below still run.
    			JSONObject conditonJson = new JSONObject(result);
    			switch (requestCode) {
				case 1000:
					// conditionJson and fromData change only after the display and the array read
					// both succeed.
					showCondition(conditonJson);
					fromData = conditonJson.getJSONArray("fromData");
					conditionJson = result;
					break;
					
				case 1001:
					showAction(conditonJson);
					toData = conditonJson.getJSONArray("toData");
					actionJson = result;
					break;

				default:
					break;
				}
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		
    		// The action button becomes usable once a condition exists.
    		if (conditionJson != null) {
        		actionBtn.setEnabled(true);
        	}
        	finishTxt.setEnabled(conditionJson != null && actionJson != null ? true : false);
    	}
    	
    	// Reached for every non-null result, including cancelled ones.
    	super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.back_img:
			finish();
			break;
			
		case R.id.finish_txt:
			// Checks the arrays rather than the cached strings, so an edited scene whose device is
			// unknown can still be saved.
			if (fromData == null || toData == null) {
				Util.showToast(R.string.tip_not_set_condition);
				return;
			}
			
			// The inherited dialog field holds the name prompt so the callback below can read its
			// edit text.
			dialog = DialogUtil.createDialog(SmartSceneAddActivity.this, 6);
	    	dialog.setTitle(R.string.add_smart_scene_name);
	    	if (editing) {
	    		dialog.setContent(sceneName);
	    	}
	    	((CloudDialog.NormalDialog)dialog).setEditMaxLength(10);
	    	((CloudDialog.NormalDialog)dialog).getEdit().setSingleLine();
	    	Util.checkEditText(((CloudDialog.NormalDialog) dialog).getEdit(), 0);
			dialog.setPositiveButton(null, new CloudDialog.DialogCallback() {
				
				@Override
				public void perform() {
					String name = ((CloudDialog.NormalDialog)dialog).getEdit().getText().toString();
					if (TextUtils.isEmpty(name)) {
						Util.showToast(R.string.scene_name_not_null);
						return;
					}
					
					sceneObject = new JSONObject();
					try {
						sceneObject.put("fromData", fromData);
						sceneObject.put("toData", toData);
						sceneObject.put("name", name);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// The outcome arrives later through handleMessage.
					if (editing) {
						RequestSender.requestRuleUpdate(sceneId, sceneItemPos, name, fromData, toData, enabled);
					} else {
						RequestSender.requestRuleAdd(name, fromData, toData);
					}
				}
			});
	    	dialog.show();
			break;
			
		case R.id.con_dev_desc:
		case R.id.conditon_btn:
			// Logged in opens the settings screen; a login conflict only shows a toast; otherwise
			// the login screen opens.
			if (CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
				intent = new Intent(SmartSceneAddActivity.this, SmartConSettingActivity.class);
				intent.putExtra("result", conditionJson);
				// 1 marks the condition side and 2 the action side, the same values
				// buildDescription takes.
				intent.putExtra("from", 1);
				startActivityForResult(intent, 1000);
			} else if (CloudWindowApp.cloudServiceClient.isLoginConflict()) {
				Util.showToast(R.string.tip_connectting_server);
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;
			
		case R.id.action_btn:
		case R.id.action_dev_desc:
			if (CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
				intent = new Intent(SmartSceneAddActivity.this, SmartConSettingActivity.class);
				intent.putExtra("result", actionJson);
				intent.putExtra("from", 2);
				startActivityForResult(intent, 1001);
			} else if (CloudWindowApp.cloudServiceClient.isLoginConflict()) {
				Util.showToast(R.string.tip_connectting_server);
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
			// scene added / updated
			case 2021: 
			case 2027:
				finish();
			break;
			
			// adding / updating the scene failed
			case 2022:
			case 2028:
				showErrorMsg(msg.obj);
			break;

		default:
			break;
		}
		// Runs after the local handling for every message.
		super.handleMessage(msg);
	}
}
