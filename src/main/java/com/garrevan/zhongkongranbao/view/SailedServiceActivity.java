/*
 * Shows an after-sales service web site in a WebView and builds its start URL from the logged-in
 * user's uid. It registers a "nativeJs" bridge that lets page scripts close the screen, read the
 * location and signed credentials, open login or feedback screens, and hand back values that
 * change how the back key behaves. A WebViewClient checks page starts, resource loads and link
 * clicks. When the network is down, or the cloud service client is not logged in and the start URL
 * is no longer current, it records the failing URL and shows a failure layer with a header. The
 * fields failedUrl, loadedUrl, showingFailure, wentBack, divId and otherListUrl are shared state
 * between that client, the back-key listener and the click listener. Base-activity messages close
 * the loading dialog, continue after login, or reload the service page.
 */
package com.garrevan.zhongkongranbao.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.base.util.WebViewUtil;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.UserSession;
import com.garrevan.zhongkongranbao.R;
import com.garrevan.zhongkongranbao.config.UrlConfig;
import com.garrevan.zhongkongranbao.helper.ServiceHelper;

import java.util.Date;

public class SailedServiceActivity extends BaseActivity {

	private class ChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Grants every origin's geolocation request without asking the user, and asks WebView
			// to remember the grant.
			callback.invoke(origin, true, true);
			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}
	}

	/**
	 * One class serves both the failure layer and the header back button, dispatching on the view
	 * id.
	 */
	private class ClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_img:
				// If the failure is on the start page and no link was followed through
				// shouldOverrideUrlLoading, there is no page to fall back to, so the activity
				// finishes. Otherwise only the overlay is hidden, uncovering the page the client
				// went back to.
				if (failedUrl != null && failedUrl.equals(loadedUrl)
						&& navigationAllowed) {
					finish();
				} else {
					closeDialog();
					failLayout.setVisibility(View.GONE);
					topLayout.setVisibility(View.GONE);
				}
				break;
			case R.id.fail_layout:
				if (!NetworkUtil.isNetworkAvailable(SailedServiceActivity.this)) {
					Util.showToast(R.string.tip_network_unavailable);
				} else {
					// onPageStarted recomputes this flag for the retried URL, so it stays true
					// only if the load check fails again.
					showingFailure = true;
					webView.loadUrl(failedUrl);
				}
				break;
			}
		}
	}

	public class NativeJsInterface {
		@JavascriptInterface
		public void closeSailServiceWeb() {
			finish();
		}

		@JavascriptInterface
		public String getAddress() {
			Log.e(TAG, "传给js的定位信息==========" + ServiceHelper.address);
			return ServiceHelper.address;
		}

		/**
		 * 返回json数据
		 * 
		 * @return
		 */
		@JavascriptInterface
		public String getJson() {
			// The key is Util.md5 of the API key followed by the millisecond timestamp. With API
			// key "abc" and ts "12345", the hashed input is "abc12345".
			String ts = String.valueOf(new Date().getTime());
			String[] keys = new String[] { "uid", "ts", "key" };
			Object[] values = new Object[] {
					UserSession.loginUser.getUid(),
					ts,
					Util.md5(UserSession.loginUser.getAPIkey() + ts,
							32) };
			return Util.getJsonString(keys, values);
		}

		/**
		 * 返回用户uid
		 * 
		 * @return
		 */
		@JavascriptInterface
		public String getUid() {
			// Returns null unless the uid is set, the device list is non-null and the session
			// reports logged in.
			if (UserSession.loginUser.getUid() == null
					|| DeviceManager.getInstance().getDevices() == null
					|| !UserSession.isLoggedIn()) {
				return null;
			}
			return UserSession.loginUser.getUid();
		}

		@JavascriptInterface
		public void postDivId(String divId) {
			// A stored divId makes the next back press call the page's mobileBack with it instead
			// of navigating history.
			SailedServiceActivity.this.divId = divId;
		}

		/**
		 * 设置其他url
		 * 
		 * @param url
		 * @return
		 */
		@JavascriptInterface
		public String setOtherListUrl(String url) {
			// The back-key listener checks this URL for the other-list path and, if it matches,
			// jumps back three entries.
			otherListUrl = url;
			return "";
		}

		/**
		 * JS调用本地方法显示Toast
		 * 
		 * @param text
		 *            提示文字
		 * @param type
		 *            0:短时  1:长时
		 */
		@JavascriptInterface
		public void showToast(String text, int type) {
			// Any type other than 0 or 1 shows nothing.
			switch (type) {
			case 0:
				Util.showToast(text);
				break;
			case 1:
				Util.showLongToast(text);
				break;
			}
		}

		/**
		 * 进入意见反馈界面
		 */
		@JavascriptInterface
		public void startFeedbackActivity() {
			if (!NetworkUtil.isNetworkAvailable(SailedServiceActivity.this)) {
				Util.showToast(R.string.tip_network_unavailable);
				return;
			}
			Intent intent = new Intent(SailedServiceActivity.this,
					Feedback.class);
			startActivity(intent);
		}

		/**
		 * JS调用本地方法进入登录界面
		 */
		@JavascriptInterface
		public void startLoginActivity(String serviceType) {
			// Read later by handleMessage: "feedback" opens Feedback after message 2003, and any
			// other non-empty value picks the page loaded on message 1007.
			SailedServiceActivity.this.serviceType = serviceType;
			Intent intent = new Intent(SailedServiceActivity.this,
					LoginActivity.class);
			startActivity(intent);
		}
	}

	private class KeyListener implements OnKeyListener {
		private WebView webView;

		public KeyListener(WebView webView) {
			super();
			this.webView = webView;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// On the failed start page the key is not consumed, so the activity's default back
				// handling runs.
				if (failedUrl != null && failedUrl.equals(loadedUrl)
						&& keyCode == KeyEvent.KEYCODE_BACK) {
					return false;
				} else if (wentBack && keyCode == KeyEvent.KEYCODE_BACK) {
					closeDialog();
					failLayout.setVisibility(View.GONE);
					topLayout.setVisibility(View.GONE);
					wentBack = false;
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_BACK
						&& webView.canGoBack() && divId == null) {
					if (null != otherListUrl && !otherListUrl.isEmpty()
							&& otherListUrl.contains("wjl/repairSchedule/otherlist/")) {
						// Skips three history entries at once and clears otherListUrl, so the jump
						// happens once per value the page posts.
						webView.goBackOrForward(-3);
						otherListUrl = null;
						return true;
					}

					webView.goBack();
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_BACK
						&& SailedServiceActivity.this.webView != null
						&& divId != null) {
					// 由页面的mobileBack处理返回
					SailedServiceActivity.this.webView.loadUrl("javascript:mobileBack('" + divId + "')");
					// Cleared so that each posted divId produces one mobileBack call.
					divId = null;
					return true;
				}
			}
			// Key-up events and unmatched keys fall through to default handling.
			return false;
		}
	}

	private WebView webView;

	private RelativeLayout failLayout;
	private RelativeLayout topLayout;
	/**
	 * Last URL that failed to load. It is cleared when a page finishes while showingFailure is
	 * false.
	 */
	private String failedUrl = null;
	/**
	 * Assigned only in processLogic. The client compares it with currentUrl by reference.
	 */
	private String loadedUrl;
	private String currentUrl;
	private boolean showingFailure = false;
	/**
	 * Set when the client steps the WebView back after a failure; the next back press consumes it.
	 */
	private boolean wentBack = false;
	private ImageButton backButton;
	private TextView titleView;
	/**
	 * Becomes false once shouldOverrideUrlLoading loads a link itself; the header back button
	 * reads it.
	 */
	private boolean navigationAllowed = true;
	private String divId;

	private String otherListUrl;

	private String serviceType; // 登录成功后要跳转的页面标识

	@Override
	protected void findViewById() {
		webView = (WebView) findViewById(R.id.progressWebView);

		failLayout = (RelativeLayout) findViewById(R.id.fail_layout);
		topLayout = (RelativeLayout) findViewById(R.id.top);
		backButton=(ImageButton)findViewById(R.id.back_img);
		titleView=(TextView)findViewById(R.id.title);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_sailed_service);
	}

	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case 2003:
			if (serviceType != null && serviceType.equals("feedback")) {
				startActivity(new Intent(SailedServiceActivity.this, Feedback.class));
			}
			closeDialog();
			break;
		case 1007:
			// While a failure is recorded, the reload is skipped.
			if (failedUrl != null) {
				break;
			}
			// Taken for any non-empty serviceType other than "feedback". For example, serviceType
			// "abc" and uid "7" load serviceUrlPrefix + "abc7".
			if (serviceType != null && !serviceType.isEmpty()
					&& (serviceType == null || !serviceType.equals("feedback"))) {
				// Replacing currentUrl breaks the reference equality with loadedUrl, so later
				// loads also need the cloud client to be logged in.
				currentUrl = UrlConfig.serviceUrlPrefix + serviceType
						+ UserSession.loginUser.getUid();
				webView.loadUrl(currentUrl);
			} else {
				currentUrl = UrlConfig.defaultUrl
						+ UserSession.loginUser.getUid();
				webView.loadUrl(currentUrl);
				if (!dialog.isShowing()) {
					showDialog(getString(R.string.loading));
				}
			}
			if (webView == null) {
				break;
			}
			break;

		case 2008:
		case 2040:
			closeDialog();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		WebViewUtil.resumeBrowser(webView);
	}

	@Override
	protected void onStop() {
		super.onStop();
		webView.clearFocus();
		WebViewUtil.pauseBrowser(webView);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void processLogic() throws Exception {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		dialog = DialogUtil.getpProcessDialog(this);
		WebSettings settings = webView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);
		settings.setSupportMultipleWindows(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setLoadWithOverviewMode(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setAppCacheEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setGeolocationEnabled(true);
		if (Build.VERSION.SDK_INT >= 21) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		webView.requestFocus();
		settings.setGeolocationDatabasePath(this.getFilesDir().getPath());
		webView.addJavascriptInterface(new NativeJsInterface(), "nativeJs");
		// An empty or null uid gives defaultUrl alone; uid "42" gives defaultUrl + "42".
		currentUrl = null == UserSession.loginUser.getUid()
				|| UserSession.loginUser.getUid().isEmpty() ? UrlConfig.defaultUrl
				: UrlConfig.defaultUrl + UserSession.loginUser.getUid();
		if (!TextUtils.isEmpty(currentUrl)) {

			webView.loadUrl(currentUrl);
			// Holding the same String instance as currentUrl makes loadedUrl == currentUrl true in
			// the client until currentUrl is reassigned.
			loadedUrl = currentUrl;

		}
		failLayout.setVisibility(View.GONE);
		topLayout.setVisibility(View.GONE);
	}

	@Override
	protected void setListener() {
		webView.setWebChromeClient(new ChromeClient());
		webView.setWebViewClient(new ViewClient());
		webView.setOnKeyListener(new KeyListener(webView));
		failLayout.setOnClickListener(new ClickListener());
		// The two listeners are separate instances, but they act on the activity's fields, not
		// their own.
		backButton.setOnClickListener(new ClickListener());
	}

	private class ViewClient extends WebViewClient {

		@Override
		public void onLoadResource(WebView view, String url) {
			// Only resource URLs containing both this path fragment and ".html" trigger the
			// network check.
			if(url.contains("wap-ques-chinamacro/quesd") && url.contains(".html")){
				if (!NetworkUtil.isNetworkAvailable(context) ) {
					failLayout.setVisibility(View.VISIBLE);
					topLayout.setVisibility(View.VISIBLE);
					failedUrl = url;
					showingFailure = true;
					// Steps back so the previous page sits beneath the overlay, and sets wentBack
					// so the next back press only hides the overlay.
					if (view.canGoBack()) {
						view.goBack();
						wentBack = true;
					}
				} else {
					showingFailure = false;
				}
			}
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// A page that finishes without a failure clears failedUrl. After a failure, the
			// WebView steps back instead.
			if (!showingFailure) {
				failLayout.setVisibility(View.GONE);
				topLayout.setVisibility(View.GONE);
				failedUrl = null;
			} else if (view.canGoBack()) {

				view.goBack();
				wentBack = true;
			}
			closeDialog();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Requires network plus either a logged-in cloud client or a start URL that is still
			// current (a reference comparison).
			boolean loadStart = NetworkUtil.isNetworkAvailable(context)
					&& (CloudWindowApp.cloudServiceClient.isServerLoggedIn() || loadedUrl == currentUrl);
			if (!loadStart) {
				// While wentBack is set, failedUrl keeps the URL that caused the step back rather
				// than the page being returned to.
				if (!wentBack) {
					failedUrl = url;
				}
				showingFailure = true;
				failLayout.setVisibility(View.VISIBLE);
				topLayout.setVisibility(View.VISIBLE);
			} else {
				showingFailure = false;
				if (!dialog.isShowing()) {
					showDialog(getString(R.string.loading));
				}
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling refuses the page on any certificate error.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (WebViewUtil.openOffSite(context, url, UrlConfig.serviceUrlPrefix)) {
				return true; // 售后服务站点之外的页面不在开放 nativeJs 的 WebView 中加载
			}
			boolean shouldLoadMore = NetworkUtil.isNetworkAvailable(context)
					&& (CloudWindowApp.cloudServiceClient.isServerLoggedIn() || loadedUrl == currentUrl);
			if (shouldLoadMore) {
				// Loads the URL itself and returns true. This also clears navigationAllowed, so
				// the header back button later hides the overlay instead of finishing.
				view.loadUrl(url);
				showingFailure = false;
				navigationAllowed = false;
				return true;
			} else {
				failLayout.setVisibility(View.VISIBLE);
				topLayout.setVisibility(View.VISIBLE);
				failedUrl = url;
				showingFailure = true;
				// Returning false lets WebView load the URL itself, and onPageStarted then repeats
				// the same check.
				return false;
			}
		}
	}
}
