/*
 * Shows reset guidance for one device whose model, model name and id come from the launching
 * intent. Back simply closes the screen; next opens AddGuideActivity with those values and
 * operation type 4, then closes. A 9017 message reporting a reset or unbind of the same device
 * also closes it.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;

import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.DataUtil;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.zhongkongranbao.R;

public class ResetGuide extends BaseActivity implements OnClickListener {

	private View backButton;
	private View nextButton;
	private String deviceModel;
	private String deviceModelName;
	private String deviceId;

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case 9017: {
			// Non-string payloads become null, so the checks below skip them.
			Msg jsonObj = msg.obj instanceof String ? DataUtil.getMsgWithId((String) msg.obj) : null;
			if(jsonObj != null && ("reset".equals(jsonObj.getOfficialId()) || ("unbind").equals(jsonObj.getOfficialId()))){
				// Only a matching device id closes the screen; a null id never matches.
				if(jsonObj !=null && deviceId != null && deviceId.equals(jsonObj.getDeviceId())){
					finish();
				}
			}
		}
		}
	}

	@Override
	protected void findViewById() {
		backButton = this.findViewById(R.id.back_img);
		nextButton = this.findViewById(R.id.next_btn);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.reset_guide);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			break;

		case R.id.next_btn:
			Intent intent = new Intent(this, AddGuideActivity.class);
			intent.putExtra("device_model", deviceModel);
			intent.putExtra("device_model_name", deviceModelName);
			intent.putExtra("deviceId", deviceId);
			intent.putExtra("oper_type", 4);
			startActivity(intent);
			break;

		// Any other view returns here, so only the two buttons reach finish.
		default:
			return;
		}
		finish();
	}

	@Override
	protected void processLogic() throws Exception {
		// Missing extras stay null and are forwarded as null by the next button.
		deviceModel = getIntent().getStringExtra("device_model");
		deviceModelName = getIntent().getStringExtra("device_model_name");
		deviceId = getIntent().getStringExtra("deviceId");
	}

	@Override
	protected void setListener() {
		backButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
	}
}
