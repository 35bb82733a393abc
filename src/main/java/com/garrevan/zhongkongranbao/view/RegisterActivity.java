/*
 * Collects a phone number for one of three flows chosen by the "oper_type" extra: 1 (default)
 * registers, 2 resets a password, 3 changes the account phone. Tapping Done validates the number,
 * asks the user to confirm it unless it matches the device's own number, and requests an account
 * check. The outcome arrives in handleMessage, which sends a validation code or shows an error; a
 * later success message opens RegConfirmActivity with the phone and flow type. The paused flag
 * from onPause/onResume keeps late results from toasting or navigating while the screen is in the
 * background.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrevan.base.define.AppConfig;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.manager.CacheManager;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.core.WebViewActivity;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.request.tools.ValCodeSendRequest.ValCodeType;
import com.garrevan.lib.service.RequestSender;
import com.garrevan.lib.service.UserSession;
import com.garrevan.zhongkongranbao.R;

public class RegisterActivity extends BaseActivity implements TextWatcher,
		OnClickListener {
	private View backImg;
	private EditText phoneEdit;
	private Button doneButton;
	private ImageView protocolSelImage;
	private CloudDialog confirmDialog;
	private boolean protocolAgreed;
	private TextView titleView;
	// 1: 注册, 2: 找回密码, 3: 更换手机号
	private int operType;
	/**
	 * True between onPause and onResume; handleMessage checks it before showing results or
	 * starting the next screen.
	 */
	private boolean paused;
	/**
	 * Number last submitted from Done; sendValCode and startRegConfirmActivity read it rather than
	 * the edit box.
	 */
	private String mobilePhone;
	/**
	 * Device's own number, read only in flow 1; it stays null in flows 2 and 3, so the
	 * confirmation dialog is never skipped there.
	 */
	private String localPhone = null;
	private View changePhoneTip;
	private View protocolContainer;
	private View userServiceProtocolView;
	private View dataPrivateProtocolView;

	@Override
	protected void handleMessage(Message msg) {
		String errorMsg = null;
		switch (msg.what) {
		// For flows 1 and 3 this message continues by sending a validation code; flow 2 stops here
		// with a toast instead.
		case 1013:
			closeDialog();
			if (operType != 2) {
				sendValCode();
			} else {
				Util.showToast(R.string.tip_user_not_exists);
			}
			break;
		// The payload is either a String message or a string resource id.
		case 1014:
			errorMsg = null;
			if (msg.obj instanceof String) {
				errorMsg = (String) msg.obj;
			}
			// Only flow 2 with a String payload goes on to send a code. For any other case, a
			// String or Integer payload is shown as a toast; a null or other payload just closes
			// the progress dialog.
			if (operType != 2
					|| errorMsg == null) {
				closeDialog();
				if (errorMsg == null && msg.obj instanceof Integer) {
					errorMsg = Util.getString((Integer) msg.obj);
				}
				if (errorMsg != null) {
					Util.showToast(errorMsg);
					return;
				}
			} else {
				sendValCode();
			}
			break;
		case 1027:
			closeDialog();
			if (paused) {
				break;
			}
			errorMsg = (String)msg.obj;
			if (errorMsg != null) {
				Util.showToast(errorMsg);
			}
			break;
		case 1005:
		case 1015:
		case 1019:
		case 9023:
			finish();
			break;
		case 1028:
			closeDialog();
			if (paused) {
				break;
			}
			startRegConfirmActivity();
			break;
		default:
			break;
		}
	}

	private void startRegConfirmActivity() {
		// Both extras are needed by the next screen to continue the same flow with the same
		// number.
		Intent in = new Intent(this, RegConfirmActivity.class);
		in.putExtra("mobilePhone", mobilePhone);
		in.putExtra("oper_type", operType);
		startActivity(in);
	}

	private void sendValCode() {
		if (!NetworkUtil.isNetworkAvailable(this)) {
			Util.showToast(R.string.tip_network_unavailable);
			closeDialog();
		} else {
			// Maps the flow to the code type: 3 to change-phone, 2 to reset-password, anything
			// else to registration.
			ValCodeType type = ValCodeType.VALCODE_REGIST;
			if (operType == 3) {
				type = ValCodeType.VALCODE_CHANGE_PHONE;
			} else if (operType == 2) {
				type = ValCodeType.VALCODE_RESET_PASSWORD;
			}
			// An empty number sends nothing.
			if (!TextUtils.isEmpty(mobilePhone)) {
				RequestSender.sendValidationCode(mobilePhone, type,
						AppConfig.APP_ID);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	@Override
	protected void findViewById() {
		backImg = this.findViewById(R.id.back_img);
		phoneEdit = (EditText) this.findViewById(R.id.reg_phone_edit);
		doneButton = (Button) this.findViewById(R.id.done_btn);
		protocolSelImage = (ImageView) this.findViewById(R.id.img_protocol_sel);
		userServiceProtocolView = this
				.findViewById(R.id.tv_user_service_protocol);
		dataPrivateProtocolView = this
				.findViewById(R.id.tv_data_private_protocol);
		titleView = (TextView) this.findViewById(R.id.title);
		protocolContainer = this.findViewById(R.id.protocol_container);
		changePhoneTip = this.findViewById(R.id.change_phone_tip);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_register);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.back_img:
			this.finish();
			break;
		case R.id.tv_data_private_protocol:
			Intent intent2 = new Intent(this, WebViewActivity.class);
			intent2.putExtra("url", "http://static.example/protocol/privacy/user-privacy.html");
			intent2.putExtra("title", getString(R.string.data_private_protocol));
			startActivity(intent2);
			break;
		case R.id.tv_user_service_protocol:
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("url","http://portal.example/regist/register.html");
			intent.putExtra("title", getString(R.string.user_service_protocol));
			startActivity(intent);
			break;
		case R.id.img_protocol_sel:
			// Swaps the checkbox icon for the state it is about to take, then recomputes whether
			// Done may be pressed.
			if (protocolAgreed) {
				protocolSelImage.setImageResource(R.drawable.icon_register_unsel);
			} else {
				protocolSelImage.setImageResource(R.drawable.icon_register_sel);
			}
			protocolAgreed = !protocolAgreed;
			doneButton
					.setEnabled(protocolAgreed
							&& !TextUtils.isEmpty(Util.getText(phoneEdit)));
			break;
		case R.id.done_btn:
			// Stores the agreement flag the first time Done is pressed; later presses find it
			// already true and skip the write.
			if (!CacheManager.getBoolean("read_and_agree_protocol", false)) {
				CacheManager.addCache(new String[]{"read_and_agree_protocol"},new Boolean[]{true});
			}

			if (!NetworkUtil.isNetworkAvailable(this)) {
				Util.showToast(context,R.string.tip_network_unavailable,Toast.LENGTH_SHORT);
			} else if (3 == operType
					&& !CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
				Util.showToast(R.string.tip_server_unconnect);
			} else {
				mobilePhone = Util.getText(phoneEdit);
				// Each check below shows its own toast and breaks out, so no request is sent and
				// no dialog is opened.
				if (mobilePhone == null) {
					Util.showToast(this, R.string.tip_input_phone);
					break;
				}
				if (!Util.isMobileNO(mobilePhone)) {
					Util.showToast(this, R.string.tip_phone_error);
					break;
				}
				// A change-phone request for the number the logged-in user already has is refused.
				if (3 == operType
						&& mobilePhone.equals(UserSession.loginUser
								.getTelephone())) {
					Util.showToast(this, R.string.register_change_phone);
					break;
				}

				closeDialog();
				// A number equal to the device's own needs no confirmation, so the account check
				// starts at once.
				if (mobilePhone.equals(localPhone)) {
					showDialog(context.getResources().getString(
							R.string.tip_register_waiting));
					RequestSender.requestAccountCheck(mobilePhone);
				} else {
					confirmDialog = DialogUtil.createDialog(this,
							1);
					confirmDialog.setTitle(R.string.title_confirm_phone);
					confirmDialog
							.setContent(Html.fromHtml("<html><font>"
									+ getResources().getString(
											R.string.label_input_phone)
									+ "</font><hr>"
									+ "<font color=black>"
									+ mobilePhone
									+ "</font></html>"));
					confirmDialog.show();
					// Keeps the dialog open after a positive click, so the offline or
					// not-connected toasts below leave it up for a retry; it is dismissed only
					// once the request has been sent.
					confirmDialog.setClickPositiveButtonDismiss(false);
					confirmDialog
							.setNegativeButton(R.string.cancel, null);
					confirmDialog.setPositiveButton(
							R.string.confirm, new CloudDialog.DialogCallback() {
								@Override
								public void perform() {
									// Connectivity and server login are checked again because
									// either can change while the dialog is on screen.
									if (!NetworkUtil
											.isNetworkAvailable(RegisterActivity.this)) {
										Util.showToast(context,R.string.tip_network_unavailable,Toast.LENGTH_SHORT);
									} else if (3 == operType
											&& !CloudWindowApp.cloudServiceClient
													.isServerLoggedIn()) {
										Util.showToast(R.string.tip_server_unconnect);
									} else {
										showDialog(
												getString(R.string.tip_register_waiting),
												50, false);
										RequestSender
												.requestAccountCheck(mobilePhone);
										confirmDialog.dismiss();
									}
								}
							});
				}
			}
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		// Agreement is required only while the protocol row is shown; flows 2 and 3 hide it, so
		// there any non-empty text enables Done.
		doneButton
				.setEnabled(!TextUtils.isEmpty(Util.getText(phoneEdit))
						&& (protocolContainer.isShown() ? protocolAgreed
								: true));
	}

	@Override
	protected void processLogic() throws Exception {
		operType = this.getIntent().getIntExtra("oper_type", 1);
		if (2 == operType) {
			phoneEdit.setHint(R.string.tip_input_reg_phone);
			titleView.setText(R.string.forget_pwd);
			protocolContainer.setVisibility(View.GONE);
			doneButton.setText(R.string.next_step);
		} else if (3 == operType) {
			phoneEdit.setHint(R.string.tip_input_change_phone);
			titleView.setText(R.string.change_phone);
			doneButton.setText(R.string.change);
			changePhoneTip.setVisibility(View.VISIBLE);
			protocolContainer.setVisibility(View.GONE);
		} else {
			// A device number with a "+86" or "86" prefix keeps only its last 11 characters; for
			// example, a 14-character "+86" number drops its first three.
			localPhone = Util.getTelephoneNumber(this);
			if (localPhone != null && Util.isMobileNO(localPhone)) {
				if (localPhone.startsWith("+86") || localPhone.startsWith("86")) {
					localPhone = localPhone.substring(localPhone.length() - 11);
				}
			}
			// The trimmed number is validated again before it is used to pre-fill the field.
			if (!TextUtils.isEmpty(localPhone) && Util.isMobileNO(localPhone)) {
				phoneEdit.setText(localPhone);
			}
		}
	}

	@Override
	protected void setListener() {
		// The activity handles all the clicks and text changes itself, dispatching clicks by view
		// id in onClick.
		backImg.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		protocolSelImage.setOnClickListener(this);
		userServiceProtocolView.setOnClickListener(this);
		dataPrivateProtocolView.setOnClickListener(this);
		phoneEdit.addTextChangedListener(this);
	}
}
