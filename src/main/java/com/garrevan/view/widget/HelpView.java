/*
 * Shows a device's bundled help page in a WebView, with a back icon and back text that both close
 * the screen. The launching intent supplies a device id, which selects the container whose folder
 * name locates the page.
 */
package com.garrevan.view.widget;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.garrevan.base.define.Constant;
import com.garrevan.view.ResourceIds;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.container.XmlContainer;

/**
 * 帮助
 * 
 */
public class HelpView extends BaseContainer implements android.view.View.OnClickListener {
	@SuppressLint("SdCardPath")
	@Override
	protected void loadViewLayout() {
		setContentView(ResourceIds.LayoutRes.help_page);
		LinearLayout rl = (LinearLayout) findViewById(ResourceIds.IdRes.page_help);
		android.webkit.WebView content = (android.webkit.WebView) rl.findViewById(ResourceIds.IdRes.help_content);
		ImageButton backIcon = (ImageButton) rl.findViewById(ResourceIds.IdRes.btn_help_back);
		android.widget.TextView backText = (android.widget.TextView) rl.findViewById(ResourceIds.IdRes.text_help_back);
		backIcon.setOnClickListener(this);
		backText.setOnClickListener(this);

		Intent intent = getIntent();
		String did = intent.getStringExtra("deviceId");
		// If no container exists for the id, the WebView is left empty.
		XmlContainer xmlContainer = DeviceViewManager.getContainer(did, true);
		if (xmlContainer != null) {
			String url = Constant.SOFT_PATH + "/" + xmlContainer.getDevice().getFolderName() + "/help/" + "help.html";
			url = "file://" + url;
			WebSettings settings = content.getSettings();
			settings.setDefaultTextEncodingName("utf-8");
			// A plain WebViewClient keeps followed links inside this WebView instead of handing
			// them to another app.
			content.setWebViewClient(new WebViewClient());
			content.loadUrl(url);
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}

}
