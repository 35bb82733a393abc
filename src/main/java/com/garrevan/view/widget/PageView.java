/*
 * Screen that hosts one named page of a device's layout container. processLogic reads pageName and
 * deviceId from the intent, looks up the container, attaches the page's root view to the frame
 * layout (optionally inside a ScrollView), and fires the page's "init" event. Lifecycle hooks
 * pause and resume the container's WebView and close or show the floating menu. exit closes
 * dialogs and finishes the screen, then 150 ms later fires "close", closes the view tree and
 * clears the layout. An unbind or reset notice for this device id or its pid also leads to exit.
 */
package com.garrevan.view.widget;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.DataUtil;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.WebViewUtil;
import com.garrevan.view.ResourceIds;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.util.ViewGlobal;

public class PageView extends BaseContainer {

	protected static String TAG = "PageView";
	private FloatMenuView menu;
	private BaseView view = null;
	private String pageName;
	private String deviceId = null;
	private String devicePid;
	private FrameLayout layout = null;

	private String scroll = "false";

	/**
	 * Entry time, refreshed in loadViewLayout and compared against in exit.
	 */
	private long time = System.currentTimeMillis();

	//沿首个子view向下寻找首个非空背景并返回，若无则返回null
	private String findFirstBkImg(BaseView view) {
		if(view != null && view.getBkImg() != null) {
			return view.getBkImg();
		}
		if(view.getChildren() == null || view.getChildren().size() <= 0) {
			return null;
		}
		return findFirstBkImg((BaseView) view.getChildren().get(0));
	}

	//沉浸式，修改状态栏
	private void setImmersionBar() {
		if(mImmersionBar != null) {
			// With no page view, bg is null and the half-transparent status bar is used.
			String bg = view != null ? findFirstBkImg(view) : null;
			if(bg == null || !bg.startsWith("#")) {
				//未找到颜色背景时使用半透明状态栏
				mImmersionBar.fitsSystemWindows(true).statusBarColor(ResourceIds.ColorRes.half_transparent).init();
				return;
			}
			if(bg.contains(",")) {
				//多个颜色值时取第一个
				bg = bg.split(",")[0];
			}
			boolean isBlack;
			// Seven characters is read as #RRGGBB, and any other length skips two more digits
			// after #. The rest is compared as a hex integer against a fixed threshold: "#FFFFFF"
			// parses to 16777215, which is above it, so the status bar gets dark font.
			if(bg.length() == 7) {
				isBlack = Integer.valueOf(bg.substring(1), 16) <= 16777160;
			}else{
				isBlack = Integer.valueOf(bg.substring(3), 16) <= 16777160;
			}
			if(!isBlack) {
				//接近白色的背景使用深色状态栏字体
				mImmersionBar.statusBarDarkFont(true);
			}
			Log.i(TAG,"page页面沉浸式状态栏颜色："+bg);
			mImmersionBar.fitsSystemWindows(true).statusBarColor(bg).init();
		}
	}

	@Override
	public void exit() {
		ViewGlobal.instance().closeDialog();
		ViewGlobal.instance().closeAppDialog();
		// An exit within one second of entering blocks the UI thread for a full second before
		// finishing.
		if(System.currentTimeMillis() - time < 1000){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		finish();
		
		// Cleanup is posted 150 ms after finish(); the container is looked up again by deviceId,
		// and if none is found nothing is cleaned.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				XmlContainer xmlContainer = DeviceViewManager.getContainer(deviceId, true);
				
				if(xmlContainer != null){
					xmlContainer.triggerEvent("close", pageName);
					if(view != null) {
						view.close();
					}
					if(layout != null) {
						layout.removeAllViews();
					}
					WebView webView = xmlContainer.getWebView();
					if (webView!=null) {
						webView.loadUrl("");
					}
				}
			}
		}, 150);
	}

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		case 9017:
			// Only string payloads are handled; each is resolved to a Msg by id.
			if (msg.obj instanceof String) {
				Msg msgdata = DataUtil.getMsgWithId((String) msg.obj);
				// 当通知消息为reset(pid)或unbind，则关闭页面
				if(deviceId != null && msgdata != null 
						&& (deviceId.equals(msgdata.getDeviceId()) || msgdata.getDeviceId().equals(devicePid))
						&& ("unbind".equals(msgdata.getOfficialId()) || "reset".equals(msgdata.getOfficialId()))){
					Log.i(TAG, "device has been deleted by host, finish");
					exit();
				}
			}
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(ResourceIds.LayoutRes.page);
        // 保存进页面时间，防止退出页面过快问题
		this.time = System.currentTimeMillis();
	}

	@Override
	public void onAttachedToWindow() {
		// The navigation bar is hidden before the base attach runs.
		DeviceViewManager.hideNavigationBar(getWindow().getDecorView());
		super.onAttachedToWindow();
	}

	@Override
	public void onBackPressed() {
		exit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The menu and the container's WebView are paused here and brought back in onResume,
		// following the screen's visibility.
		if(menu != null)
		{
			menu.close();
		}
		XmlContainer xmlContainer = DeviceViewManager.getContainer(deviceId, true);
		if (xmlContainer != null) {
			WebViewUtil.pauseBrowser(xmlContainer.getWebView());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Marks this page as the current one in the global view state each time it comes to the
		// front.
		ViewGlobal.currentPage = this;
		if(menu != null)
		{
			menu.show();
		}
		
		XmlContainer xmlContainer = DeviceViewManager.getContainer(deviceId, true);
		if (xmlContainer != null) {
			WebViewUtil.resumeBrowser(xmlContainer.getWebView());
		}
	}
	
	@Override
	protected void processLogic() throws Exception {

		layout = (FrameLayout)findViewById(ResourceIds.IdRes.page_frame_layout);
		Intent intent = getIntent();
		pageName = intent.getStringExtra("pageName");
		deviceId = intent.getStringExtra("deviceId");
        XmlContainer xmlContainer = DeviceViewManager.getContainer(deviceId, true);
		// An unknown deviceId finishes the screen at once; later hooks then find no container and
		// skip their WebView work.
		if (xmlContainer == null) {
			Log.e(TAG, "Invalid deviceId = " + deviceId);
			finish();
			return;
		}
		device = xmlContainer.getDevice();
		if(device != null){
			devicePid = device.getPid();
		}
		view = xmlContainer.getView(pageName);

		// The ScrollView path needs a LinearView whose scroll is not "false" and this page's own
		// scroll flag set to true.
		if(view instanceof LinearView && !((LinearView)view).getScroll().equals("false") && Boolean.parseBoolean(scroll)){
			android.widget.ScrollView scrollView = new android.widget.ScrollView(context);
			layout.addView(scrollView, 0);
			ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			scrollView.setVerticalScrollBarEnabled(false);
			if(view != null) {
				// The root view is detached from any earlier parent first, because addView throws
				// for a child that already has a parent.
				ViewGroup vg = (ViewGroup)(view.getView().getParent());
				if(vg != null) {
					vg.removeView(view.getView());
				}
				scrollView.addView(view.getView());
				view.show();
			}
		} else if(view != null) {
			ViewGroup vg = (ViewGroup)(view.getView().getParent());
			if(vg != null) {
				vg.removeView(view.getView());
			}
			layout.addView(view.getView());
			view.show();
		}
		
		// The floating menu is registered under the page name plus "FloatMenu"; if none exists,
		// menu stays null, which onPause and onResume check.
		menu = (FloatMenuView)xmlContainer.getView(pageName + "FloatMenu");
		// "init" fires only after the root view is attached and shown, and the status bar is
		// styled last from that view's background.
		xmlContainer.triggerEvent("init", pageName);

		//沉浸式状态栏
		setImmersionBar();
	}

}
