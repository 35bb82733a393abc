/*
 * Shows a shop site in a WebView inside a fragment, with a title bar that shows only the title on
 * the home page and shows back and refresh buttons on any other page. onCreateView inflates the
 * view once, and initWebView sets up settings, cookies and the first load. MallWebViewClient then
 * records each finished URL in currentUrl, which the back button, the refresh button and
 * processMessage all read. Messages passed through the BaseHandler can reload the home page
 * without session cookies, reload the current page, or jump back to home with history cleared. A
 * page script can open the login screen through the bridge object.
 */
package com.garrevan.zhongkongranbao.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import androidx.fragment.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.WebViewUtil;
import com.garrevan.zhongkongranbao.R;

/**
 * 商城
 */
@SuppressLint("JavascriptInterface")
public class MallFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = MallFragment.class.getSimpleName();
	private View rootView;
	private WebView webView;
	private TextView titleText;
	private ImageView backImg;
	private ImageView refreshImg;
	private RelativeLayout refreshLayout;
	private RotateAnimation refreshAnimation;

	private boolean httpLinkOpened;
	private WebSettings webSettings;
	private CookieManager cookieManager;
	private String currentUrl;
	private String homeUrl;
	
	/**
	 * 供H5调用的接口：跳转到APP登录页
	 */
	private class AppLoginBridge {
		
		@JavascriptInterface
		public void toAppLogin() {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		}
		
	}

	/**
	 * Must run before bindListeners and initWebView, which both use these fields.
	 */
	private void bindViews(View view) {
		webView = (WebView) view.findViewById(R.id.mall_web);
		
		titleText = (TextView) view.findViewById(R.id.title_txt);
		backImg = (ImageView) view.findViewById(R.id.back_img);
		refreshImg = (ImageView) view.findViewById(R.id.refresh_img);
		refreshLayout = (RelativeLayout) view.findViewById(R.id.refresh_layout);
	}
	
	private void bindListeners() {
		
		webView.setOnKeyListener(new BackKeyListener());
		backImg.setOnClickListener(this);
		refreshLayout.setOnClickListener(this);
	}
	
	/**
	 * Takes the back key only on key-down and only when the WebView has history, so one press goes
	 * back one page; otherwise it returns false and the hosting activity handles back as usual.
	 */
	class BackKeyListener implements View.OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
				if (webView.canGoBack()) {
					webView.goBack();
					return true;
				}
			}
			return false;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_img:
			// On the home page the back arrow does nothing; on other pages it steps back one entry
			// if there is one.
			if (currentUrl.equals(homeUrl)) {
				return;
			}
			if (webView.canGoBack()) {
				webView.goBack();
			}
			break;
		case R.id.refresh_layout:
			// Spins the icon once and reloads the last finished URL, which may differ from the URL
			// first requested.
			refreshImg.startAnimation(refreshAnimation);
			webView.loadUrl(currentUrl);
			break;
		}
	}
	
	/**
	 * Every message is passed to processMessage and reported as handled by returning true.
	 */
	private BaseHandler handler = new BaseHandler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			processMessage(msg);
			return true;
		}
	});
	
	/**
	 * Session cookies (those with no expiry) are removed and synced before the load, so the page
	 * is fetched without the old session while persistent cookies stay. createInstance must come
	 * first because CookieSyncManager.getInstance throws if no instance exists.
	 */
	private void loadUrlWithCookies(String url) {
		// 清除session cookie后加载页面
		CookieSyncManager.createInstance(getActivity());
		cookieManager.removeSessionCookie();// 移除所有session cookie
		CookieSyncManager.getInstance().sync();
		webView.loadUrl(url);
	}
	
	private void processMessage(Message msg) {

		switch (msg.what) {
		// Logged as a logout: any query string is cut from homeUrl, so "…/mall?sess_id=abc"
		// becomes "…/mall", and that page loads without session cookies. It returns early if the
		// fragment is detached or not yet initialised.
		case 1001:
			Log.i(TAG, "MallWeb logout");
			if (getActivity() == null || webView == null) {
				return;
			}
			if (homeUrl == null) {
				return;
			}
			String url = homeUrl;
			if (url.contains("?")) {
				url = url.substring(0, url.indexOf("?"));
			}
			loadUrlWithCookies(url);
			break;
		case 9004:
			// httpLinkOpened is set when the page follows an http(s) link and cleared when a load
			// fails.
			if (!httpLinkOpened && webView != null) {// 未通过链接打开网页时重新加载当前页
				webView.loadUrl(currentUrl);
			}
			break;
		case 9019:
			// The title bar is switched to its home state right away instead of waiting for
			// onPageFinished.
			if (!currentUrl.equals(homeUrl)) {// 当前不在mall首页，跳转到mall首页
				webView.clearHistory();
				webView.loadUrl(homeUrl);
				titleText.setVisibility(View.VISIBLE);
				backImg.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.GONE);
			}
			break;
		case 9022:
			Log.i(TAG, "MallWeb get sessid and refresh");
			if (getActivity() == null || webView == null) {
				return;
			}
			if (homeUrl == null) {
				return;
			}
			// A homeUrl that already has a query loads unchanged. Otherwise the global session id
			// is appended, e.g. "…/mall" becomes "…/mall?sess_id=<id>".
			if (homeUrl.contains("?")) {
				loadUrlWithCookies(homeUrl);
				Log.i(TAG, "load currentUrl: " + currentUrl);
			} else {
				loadUrlWithCookies(homeUrl + "?sess_id=" + Global.galanzSession);
				Log.i(TAG, "load currentUrl: " + homeUrl + "?sess_id=" + Global.galanzSession);
			}
			break;
		}

	}
	
	/*
	 * webViewClient与webView进行交互
	 */
	class MallWebViewClient extends WebViewClient {

		/**
		 * Network images, blocked in initWebView so text shows first, are turned back on here. The
		 * home check uses exact string equality, so the home URL with an added query (such as the
		 * sess_id one) counts as another page and shows back and refresh.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (webSettings != null) {
				webSettings.setBlockNetworkImage(false);
			}
			currentUrl = url;

			if (homeUrl.equals(currentUrl)) {
				titleText.setVisibility(View.VISIBLE);
				backImg.setVisibility(View.GONE);
				refreshLayout.setVisibility(View.GONE);
			} else {
				titleText.setVisibility(View.GONE);
				backImg.setVisibility(View.VISIBLE);
				refreshLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Clearing the flag lets the reload message reload the current page again after a
			// failed load.
			httpLinkOpened = false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url == null)
				return false;

			try {
				// http and https links stay in this WebView. Any other scheme goes to the system
				// as an ACTION_VIEW intent in a new task. If no app handles it, startActivity
				// throws, the exception is caught, and false lets the WebView try the URL itself.
				if (url.startsWith("http:") || url.startsWith("https:")) {
					view.loadUrl(url);
					httpLinkOpened = true;
					return true;
				}
				// 处理自定义scheme
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		handler.addSelf(handler);
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Keeping the inflated view keeps the WebView and its page across view recreation. It is
		// first removed from its old parent, because adding a view that still has a parent throws
		// IllegalStateException.
		if (rootView != null) {// 复用已创建的视图
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = inflater.inflate(R.layout.fragment_mall, null);
			bindViews(rootView);
			bindListeners();
			initWebView();
		}
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		// Cache, history and all cookies are cleared, then the WebView's child views are removed
		// and the WebView is destroyed.
		super.onDestroy();
		if (webView != null) {
			clearWebData();
			webView.removeAllViews();
	        webView.destroy();
		}
	}
	
	/**
	 * 清除WebView缓存、历史记录和所有cookie
	 */
	private void clearWebData() {
		webView.clearCache(true);
		webView.clearHistory();
		// From API 22 on, cookies are removed and flushed directly; older versions go through
		// CookieSyncManager, which needs createInstance before use.
		if (Build.VERSION.SDK_INT >= 22) {
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		} else {
			CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getActivity());
			cookieSyncManager.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncManager.stopSync();
			cookieSyncManager.sync();
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		
		// homeUrl comes from a string resource and is the reference for every home-page check;
		// currentUrl equals it until the first page finishes.
		homeUrl = getResources().getString(R.string.url_mall);
		currentUrl = homeUrl;
		webSettings = webView.getSettings();
		webSettings.setAppCacheEnabled(true);
		webSettings.setBlockNetworkImage(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new AppLoginBridge(), "myInterfaceName");// 共享接口
		webView.setWebViewClient(new MallWebViewClient());
		if (Build.VERSION.SDK_INT > 19) {
		try {
			float scale = Settings.System.getFloat(getActivity().getContentResolver(), Settings.System.FONT_SCALE);//获取字体大小
			Log.i(TAG, "fontScale=" + scale);
			
			// Shrinks web text when the system font is enlarged: a scale of 1.1 gives 95%, 1.15 or
			// more gives 90%, and 1.0 or less keeps the default. This only runs above API 19.
			if (scale > 1.0f && scale < 1.15) {
				webSettings.setTextZoom(95);
			} else if (scale >= 1.15) {
				webSettings.setTextZoom(90);
			}
		} catch (Settings.SettingNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		}
		if (Build.VERSION.SDK_INT >= 19) {
			// Remote debugging of web contents is on only in debuggable builds.
			WebView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}

		// 混合内容使用兼容模式
		if (Build.VERSION.SDK_INT >= 21) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		} 
		
		// Cookie同步到WebView
		CookieSyncManager.createInstance(getActivity());
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true); // 设置是否允许WebView使用Cookies
		cookieManager.removeSessionCookie(); // 移除所有session cookie
		CookieSyncManager.getInstance().sync(); // 同步cookie

		Log.i(TAG, "load currentUrl: " + currentUrl);
		webView.loadUrl(currentUrl);
		createRefreshAnimation();
	}
	
	private void createRefreshAnimation() {

		// One full turn around the icon's own centre (pivot at half its width and height), lasting
		// 1000 ms, played once and not held at the end.
		refreshAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, 
				Animation.RELATIVE_TO_SELF, 0.5f);
		refreshAnimation.setDuration(1000);
		refreshAnimation.setFillAfter(false);
		refreshAnimation.setRepeatCount(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the first, after onCreateView has created the WebView.
		WebViewUtil.resumeBrowser(webView);
	}
}
