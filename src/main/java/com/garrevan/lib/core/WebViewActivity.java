/*
 * Shows a web page under an optional title bar. loadViewLayout creates the webView field that
 * processLogic later configures, so it has to run first. With a device id, the page gets a
 * DeviceBridge as the script object cloud, and each link is screened by WebViewUtil.openOffSite
 * against the starting address. Without one, every link loads in place.
 */
package com.garrevan.lib.core;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevan.base.util.WebViewUtil;
import com.garrevan.lib.device.DeviceBridge;

/**
 * 网页: extras url、title、needTitle(是否显示标题栏, 默认显示)、deviceId(设备页面时注入 cloud 接口)
 */
public class WebViewActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void loadViewLayout() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("title"));
        title.setVisibility(getIntent().getBooleanExtra("needTitle", true) ? View.VISIBLE : View.GONE);
        webView = new WebView(this);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the web view all the height the title leaves.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override
    protected void processLogic() throws Exception {
        webView.getSettings().setJavaScriptEnabled(true);
        final String deviceId = getIntent().getStringExtra("deviceId");
        final String url = getIntent().getStringExtra("url");
        webView.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load the link itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // 注入了 cloud 接口时只在所给页面的站点内跳转, 其它链接交给系统打开
                return !TextUtils.isEmpty(deviceId) && WebViewUtil.openOffSite(WebViewActivity.this, link, url);
            }
        });
        if (!TextUtils.isEmpty(deviceId)) {
            webView.addJavascriptInterface(new DeviceBridge(deviceId, this), "cloud");
        }
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
