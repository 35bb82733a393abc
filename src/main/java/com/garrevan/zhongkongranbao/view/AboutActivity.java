/*
 * Shows the app version and a QR code for a fixed download page, and lets the user share that
 * page's address as plain text or close the screen. processLogic fills the version label, stores
 * the address in downloadUrl and renders the QR bitmap. onClick reads the same downloadUrl when
 * sharing, so a share before processLogic runs would send a null text. setListener routes clicks
 * on the back and share views to onClick.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.scanlib.encoding.QrCodeEncoder;
import com.garrevan.zhongkongranbao.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	private View backImg;
	private View shareButton;
	private TextView versionText;
	private TextView codeImageView;

	private String downloadUrl;
	private Bitmap qrBitmap;
	@Override
	protected void findViewById() {
		backImg = findViewById(R.id.back_img);
		versionText = (TextView) findViewById(R.id.about_version_txt);
		codeImageView = (TextView) findViewById(R.id.about_code_img);
		shareButton = findViewById(R.id.btn_share);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_about);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			finish();
			break;
		case R.id.btn_share:
			// Sharing is refused with a toast when no network is available, since the recipient
			// needs it to open the address.
			if (!NetworkUtil.isNetworkAvailable(this)) {
				Util.showToast(this, R.string.tip_network_unavailable);
			} else {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, downloadUrl);
				// A null chooser title leaves the system's default title in place.
				startActivity(Intent.createChooser(share, null));
			}
			break;
		}
	}

	@Override
	protected void processLogic() throws Exception {
		String version = Util.getVersion(this);
		versionText.setText(getResources().getString(R.string.me_version)+version);
		downloadUrl = "https://download.example/v1/downloadApp/page/317";
		if (!TextUtils.isEmpty(downloadUrl)) {
			// The timestamp query makes the encoded text differ on each call, while the shared
			// text stays the bare address.
			qrBitmap = QrCodeEncoder.encode(downloadUrl + "?" +System.currentTimeMillis(), Util.dp2px(this, 200), Util.dp2px(this,200));
			// The QR code is drawn as the TextView's top compound drawable rather than in an
			// ImageView.
			codeImageView.setCompoundDrawablesWithIntrinsicBounds(null,new BitmapDrawable(getResources(), qrBitmap), null, null);
		}
	}

	@Override
	protected void setListener() {
		// Both views must already be bound by findViewById, or these calls fail on null.
		backImg.setOnClickListener(this);
		shareButton.setOnClickListener(this);
	}
}
