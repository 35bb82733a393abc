/*
 * Screen for naming a new group. Typing filters the name and enables the add button only while the
 * field is non-empty. selectDevices checks the network and server login, then sends an add-group
 * request. handleMessage takes the outcome: on success it opens device selection for the new group
 * id, on failure it shows the returned message.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.zhongkongranbao.R;

public class EditGroupNameActivity extends BaseActivity implements
		TextWatcher{
	private EditText groupNameEdit;
	private Button addGroupButton;
	@Override
	public void handleMessage(Message msg) {
		// Message 2041 carries the new group's Integer id in obj and 2042 carries an error String;
		// both close the dialog opened in selectDevices.
		switch(msg.what){
		case 2041:
			closeDialog();
			 Intent intent = new Intent(context, SelectDeviceActivity.class);
			 intent.putExtra("isAddGroup", true);
			 intent.putExtra("groupId", (Integer)msg.obj);
			 startActivity(intent);
			 finish();
			break;
		case 2042:
			closeDialog();
			Util.showToast((String)msg.obj);
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void back(View v) {
		onBackPressed();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	protected void findViewById() {
		groupNameEdit = (EditText)findViewById(R.id.group_name);
		addGroupButton = (Button)findViewById(R.id.add_group_btn);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.edit_group_name);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(groupNameEdit.hasFocus() && !TextUtils.isEmpty(s.toString())){
			String str = Util.stringFilter(s.toString(), 0);
			if(!s.toString().equals(str)){
				// Setting the text runs this callback again, and the caret is then put at the end
				// of the filtered name.
				groupNameEdit.setText(str);
				groupNameEdit.setSelection(str.length());
			}
		}
		// Uses the field's current text after any filtering above, not the raw s.
		if(!TextUtils.isEmpty(Util.getText(groupNameEdit))){
			addGroupButton.setEnabled(true);
		}else{
			addGroupButton.setEnabled(false);
		}
	}

	public void selectDevices(View v){
		if(!NetworkUtil.isNetworkAvailable(EditGroupNameActivity.this)){
			Util.showToast(R.string.tip_network_unavailable);
	        return;
		}
		//如果和服务器的长连接没有成功建立，提示并返回
		if (!CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
			Util.showToast(R.string.tip_server_unconnect);
			return;
		}
		// The dialog stays open until handleMessage receives a reply.
		showDialog(getString(R.string.operating), 30, false);
		RequestSender.addGroup(groupNameEdit.getText().toString(),null);
	}
	
	@Override
	protected void setListener() {
		// Relies on findViewById having already assigned groupNameEdit.
		groupNameEdit.addTextChangedListener(this);
	}

}
