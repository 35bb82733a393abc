/*
 * Screen for entering a fail reason: it shows the layout, binds the back image and title, and sets
 * the title from the "oper_type" extra. It closes when the back image is tapped or when message
 * 3014 arrives.
 */
package com.garrevan.zhongkongranbao.view;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.garrevan.lib.core.BaseActivity;
import com.garrevan.zhongkongranbao.R;

public class AddFailReasonActivity extends BaseActivity implements View.OnClickListener{
	private int operType;
	private View backImg;
	private TextView titleTxt;
	
	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case 3014:
			finish();
			break;
		}
	}

	@Override
	protected void findViewById() {
		backImg=findViewById(R.id.back_img);
		titleTxt=(TextView) findViewById(R.id.title_txt);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_add_fail_reason);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			finish();
			break;
		}
	}

	@Override
	protected void processLogic() throws Exception {
		// A missing extra defaults to 1, which keeps the layout's own title; only 4 switches to
		// the reset text.
		operType=getIntent().getIntExtra("oper_type", 1);
		if(operType==4){
			titleTxt.setText(R.string.txt_reset_fail_reason);
		}
	}

	@Override
	protected void setListener() {
		backImg.setOnClickListener(this);
	}

}
