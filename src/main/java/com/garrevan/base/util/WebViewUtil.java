/*
 * Pauses and resumes a WebView by calling its onPause and onResume through reflection plus the
 * timer switch, and pushes a device's online state to page scripts.
 */
package com.garrevan.base.util;

import android.webkit.WebView;

import com.garrevan.base.domain.Device;

import java.lang.reflect.Method;

public class WebViewUtil {
	
	/**
	 * One flag shared by all WebViews: after any view is paused, further pause calls do nothing
	 * until a resume.
	 */
	private static boolean sIsPaused;
	
	private static void callHiddenWebViewMethod(WebView obj,String name){
        try {
            Method method = WebView.class.getMethod(name);
            method.invoke(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public static void pauseBrowser(WebView webView) {
		if (!sIsPaused && webView != null) {
			WebViewUtil.callHiddenWebViewMethod(webView, "onPause");
			// pauseTimers affects every WebView in the process, not only this one.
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
		// Three script calls are made; e.g. LAN online with isOnline false gives lanOnline(1),
		// online() and onlyLanOnline(1).
		aWebView.loadUrl(aDev.isLanOnline() ||  aDev.isOnline() ? "javascript:online()"
				: "javascript:offline()");
		aWebView.loadUrl(aDev.isLanOnline() && !aDev.isOnline() ? "javascript:onlyLanOnline(1)"
				: "javascript:onlyLanOnline(0)");
	}
	
}
