/*
 * Pauses and resumes a WebView through its onPause/onResume methods, found reflectively, plus the
 * process-wide timers, guarded by one static flag. Pushes a device's LAN and online state into the
 * loaded page as JavaScript calls. Decides whether a link leaves the current site and, if so,
 * hands it to the system.
 */
package com.garrevan.base.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.garrevan.base.domain.Device;

import java.lang.reflect.Method;

public class WebViewUtil {
	
	/**
	 * Shared by every WebView, so a second pause without a resume, even on another view, does
	 * nothing.
	 */
	private static boolean sIsPaused;
	
	private static void callHiddenWebViewMethod(WebView obj,String name){
        try {
            // Any lookup or invoke failure is printed and ignored.
            Method method = WebView.class.getMethod(name);
            method.invoke(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public static void pauseBrowser(WebView webView) {
		if (!sIsPaused && webView != null) {
			WebViewUtil.callHiddenWebViewMethod(webView, "onPause");
			// Timers pause for all WebViews in the process, not just this one.
			webView.pauseTimers();
			sIsPaused = true;
		}
	}

	public static void resumeBrowser(WebView webView) {
		if (sIsPaused && webView != null) {
			WebViewUtil.callHiddenWebViewMethod(webView, "onResume");
			webView.resumeTimers();
			sIsPaused = false;
		}
	}
	
	public static void setOnlineStatus(Device aDev, WebView aWebView) {
		aWebView.loadUrl(aDev.isLanOnline() ? "javascript:lanOnline(1)"
				: "javascript:lanOnline(0)");
		// Example: LAN online, cloud offline gives lanOnline(1), online(), onlyLanOnline(1).
		aWebView.loadUrl(aDev.isLanOnline() ||  aDev.isOnline() ? "javascript:online()"
				: "javascript:offline()");
		aWebView.loadUrl(aDev.isLanOnline() && !aDev.isOnline() ? "javascript:onlyLanOnline(1)"
				: "javascript:onlyLanOnline(0)");
	}

	/**
	 * 开放了本地接口的页面只在本站内跳转: 链接与 siteUrl 不同站点(无主机时不同协议)时交给系统打开
	 * @return true 表示已交给系统, WebView 不加载
	 */
	public static boolean openOffSite(Context context, String url, String siteUrl) {
		Uri link = Uri.parse(url);
		Uri site = Uri.parse(siteUrl);
		// With both hosts null, for example two hostless links, only matching schemes count as the
		// same site.
		if (TextUtils.equals(link.getHost(), site.getHost())
				&& (link.getHost() != null || TextUtils.equals(link.getScheme(), site.getScheme()))) {
			return false;
		}
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, link));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		// Returns true even when no activity can open the link, so the WebView still skips it.
		return true;
	}
}
