/*
 * Wraps an Android web view in the app's view framework and picks what it shows: a local help
 * file, a configured URL, or a search page built from text. The constructor builds a progress bar
 * and a ProgressWebView on the UI thread; show() then applies settings, registers one bridge class
 * under two JavaScript names and loads the page. Pages call the bridge to store a div id, read
 * location and signing data, and drive cloud menus through MenuManager. The back-key listener
 * reads that stored div id and MenuManager's menu-loaded flag to send back to script, to history,
 * or nowhere.
 */
package com.garrevan.view.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import com.garrevan.base.core.RootActivity;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.view.ResourceIds;
import com.garrevan.view.container.MenuManager;
import com.garrevan.view.custom.ProgressWebView;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.util.ParserUtil;
import com.garrevan.view.util.ViewGlobal;
import com.garrevan.view.util.ViewUtil;

import java.util.Date;

/**
 * The base view's view field is only set once the posted constructor task runs on the UI thread,
 * so the casts in setText and show rely on that having happened.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebView extends BaseView { 
    
    private static final String TAG = WebView.class.getSimpleName();
    /**
     * Page address; show() resolves it through ParserUtil before loading, while setText uses it
     * unresolved as the prefix.
     */
    private String url;
    /**
     * Resolved through ParserUtil and placed between the base address and the text in both setText
     * and the search branch of show().
     */
    private String searchPre;
    private ProgressBar progressbar;
    /**
     * When non-null, show() loads this file from the device's help folder and ignores url.
     */
    private String fileName;
    /**
     * Only checked for null before menu commands run; transmitMenuCmd also resolves it through
     * ParserUtil to get the target device id.
     */
    private String did;
    /**
     * Written by page script through postDivId and cleared by the back-key listener after being
     * handed back to mobileBack.
     */
    private String divId = null;
    /**
     * Shared by every instance and returned as-is by getAddress; it starts as JSON whose code is
     * "0".
     */
    public static String mAddressJson = Util.getJsonString(new String[]{"code"}, new Object[]{"0"});
    
    public WebView(final Context context) {
        super(context);
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                // runOnUiThread runs this at once when already on the UI thread, otherwise it is
                // posted to run later.
                progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
                progressbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                progressbar.setIndeterminateDrawable(context.getResources().getDrawable(ResourceIds.DrawableIds.progress));
                progressbar.requestLayout();
                view = new ProgressWebView(context, null, progressbar);
            }
        });
    }
    
    public void setText(String text, boolean isDyna) {
        super.setText(text, isDyna);
        String search = ParserUtil.explainVariable(this.xmlContainer, this.searchPre);
        search = search == null ? "" : search;
        ((android.webkit.WebView)view).loadUrl((this.url == null ? "" : this.url) + search + text);
    }
    
    /**
     * Only attached in the configured-URL branch of show(), so help files and search pages get
     * default back handling.
     */
    private class WebKeyListener implements View.OnKeyListener {  
        private android.webkit.WebView web;
        
        public WebKeyListener(android.webkit.WebView view) {  
            this.web = view;  
        }  
    
        public boolean onKey(View v, int keyCode, KeyEvent event) {  
            if(event.getAction() == KeyEvent.ACTION_DOWN){  
                //back返回键，当含有divId的情况下，调用js的mobileBack处理
                if(keyCode == KeyEvent.KEYCODE_BACK && web != null && divId != null){
                    web.loadUrl("javascript:mobileBack('" + divId + "')");
                    // Clearing it makes the next back press fall through to history navigation
                    // unless the page posts a new id.
                    divId = null;
                    return true;
                }
                //back返回键，当网页可以回退，并且js没有爆出back事件的时候，执行back下返回
                if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack() && divId == null) {
                    // While a cloud menu is loaded the press is consumed, so neither the page nor
                    // the activity goes back.
                    if (MenuManager.getInstance().isMenuLoaded()) {
                        Log.i(TAG, "云菜谱菜单已下发，禁止back返回");
                        return true;
                    }
                    web.goBack();
                    return true;
                }
            }  
            // Returning false leaves the key, including back with no history, to the view's
            // default handling.
            return false;  
        }
    }
    
    public void show() {
        super.show();
        android.webkit.WebView webView = (android.webkit.WebView)view;
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.addJavascriptInterface(new MenuJsInterface(), "nativeJs");
        webView.addJavascriptInterface(new MenuJsInterface(), "menuJs");
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Storage was turned off a few lines up; this later call is the one in effect for the
        // page.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.requestFocus();
        String urlTem = ParserUtil.explainVariable(this.xmlContainer, this.url);
        String pageUrl;

        if (this.fileName != null) {
            Device device = xmlContainer.getDevice();
            if (device == null) {
                // With no device the help path cannot be built, so nothing is loaded at all.
                return;
            }
            pageUrl = "file://" + Constant.SOFT_PATH + "/" + device.getFolderName() + "/help/" + this.fileName;
        } else if (!TextUtils.isEmpty(urlTem)){
            Log.i(TAG, "url=" + urlTem);
            webView.loadUrl(urlTem);
            webView.setOnKeyListener(new WebKeyListener(webView)); 
            return;
        } else {
            // A null text would otherwise appear as the word null in the query.
            if (this.text == null) {
                this.text = "";
            }
            String search = ParserUtil.explainVariable(this.xmlContainer, this.searchPre);
            search = search == null ? "" : search;
            pageUrl = "http://m.baidu.com/ssid=0/from=0/bd_page_type=1/uid=0/s?tn_1=middle"
                    + "&tn_2=middle"
                    + "&ct_2=%E6%90%9CWap"
                    + "&word=" + search + this.text;
            // 搜索结果页不是本应用的页面, 不向其开放本地接口
            webView.removeJavascriptInterface("nativeJs");
            webView.removeJavascriptInterface("menuJs");
        }
        
        // Reached only by the help-file and search branches; the configured-URL branch loads and
        // returns earlier.
        webView.loadUrl(pageUrl);
    }
    
    /**
     * Its methods are called from page script, not from the UI thread, so they touch shared state
     * without UI-thread guarantees.
     */
    private class MenuJsInterface {
        @JavascriptInterface
        //保存js传来的divId，back键时回传给js
        public void postDivId(String jsonString) {
            divId = jsonString;
        }
        
        @JavascriptInterface
        //返回定位信息给h5页面
        public String getAddress() {
            Log.e(TAG, "传给js的定位信息==========" + mAddressJson);
            return mAddressJson;
        }

        @JavascriptInterface
        // 获取签名校验参数
        public String getJson() {
            // The key is a 32-character md5 of the API key followed by the millisecond timestamp,
            // so with ts "12345" it hashes apiKey + "12345"; both ts and key go back so the
            // receiver can recompute it.
            Date date = new Date();
            String ts = String.valueOf(date.getTime());
            String key = Util.md5(Global.user.getAPIkey() + ts, 32);
            return Util.getJsonString(new String[] { "uid", "ts", "key" }, new Object[] { Global.user.getUid(), ts, key });
        }

        @JavascriptInterface
        //获取netjson串，开始执行菜谱
        public void execMenuCmd(String title, String moduleId, String eventId, String netJsonString) {
            Log.e(TAG, "cloud menu:execMenuCmd");
            // The menu starts on the container's device; did only gates whether it may run.
            if (did != null) {
                MenuManager.getInstance().startMenu(xmlContainer.getDevice(), title, netJsonString);
            } else {
                Log.e(TAG, "device id is null, menu can not execute");
            }

            // Cleared whether or not the menu started, which frees the back key again.
            MenuManager.getInstance().setMenuLoaded(false);
        }

        @JavascriptInterface
        //获取netjson串，发送命令
        public void transmitMenuCmd(String jsonString) {
            Log.i(TAG, "cloud menu:transmitMenuCmd");
            if (did != null) {
                // did may hold a variable reference, so it is resolved against the container
                // before sending.
                String deviceId = ParserUtil.explainVariable(xmlContainer, did);
                MenuManager.getInstance().sendMenuCommand(jsonString, deviceId);
            } else {
                Log.e(TAG, "device id is null, menu can not execute");
            }
        }
        
        @JavascriptInterface
        //显示toast，0为短时，1为长时
        public void showToast(String jsonString, int action) {
            switch (action) {
            case 0:
                Util.showToast(jsonString);
                break;
            case 1:
                Util.showLongToast(jsonString);
                break;
            default:
                break;
            }
        }

        @JavascriptInterface
        //加载云功能菜谱
        public boolean loadMenu(String title, String mid, String ver) {
            Log.i(TAG, "cloud menu:loadMenu");
            Device device = xmlContainer.getDevice();
            if (device != null) {
                //该型号特殊处理
                if ("dqrzuh".equals(device.getModelId())) {
                    DvidInfo dvidInfo = ViewUtil.getDvid(xmlContainer, "7");
                    if (dvidInfo != null && dvidInfo.getValue().equals("1")) {
                        return true;
                    }
                }
                // The menu is handed the same underlying web view this widget displays.
                MenuManager.getInstance().loadMenu(title, (android.webkit.WebView)view, mid, ver);
            }

            return false;
        }
        
        /**
         * Exiting a page must happen on the UI thread, so both the exit and the flag reset are
         * posted to the current page's activity.
         */
        @JavascriptInterface
        public void closeMenuWeb() {
            ((RootActivity) ViewGlobal.currentPage).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ((RootActivity) ViewGlobal.currentPage).exit();
                    MenuManager.getInstance().setMenuLoaded(false);
                }

            });
        }
    }
    
}
