/*
 * Shows a product manual page in a web view and, when the page starts a download, saves the file
 * into a "manual" folder under Constant.SOFT_PATH on a background task and opens it in another app
 * through a VIEW intent. loadViewLayout sets the layout, findViewById fetches the title and web
 * view, and processLogic uses those views, so it must run after them. Clicked links stay inside
 * the web view, while download events go through ManualDownloadListener to ManualDownloadTask. The
 * task returns an empty string when the viewer opened, or an error text that the UI thread shows
 * as a toast after closing the dialog. onDestroy empties the manual folder again.
 */
package com.garrevan.zhongkongranbao.view;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import androidx.core.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.base.define.Constant;
import com.garrevan.base.define.Server;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.base.util.WebViewUtil;
import com.garrevan.lib.core.BaseActivity;
import com.garrevan.view.custom.ProgressWebView;
import com.garrevan.zhongkongranbao.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 产品说明书展示界面
 */
public class ShowManualActivity extends BaseActivity {
	private static final String TAG = "ShowManualActivity";
	private ProgressWebView webView;
	private RelativeLayout backLayout;
	private TextView titleView;
	private String url;

	private String getMimeType(File file) {
		String type = "*/*";
		String fileName = file.getName();
		String end = fileName.substring(fileName.lastIndexOf(".") + 1,
				fileName.length()).toLowerCase();
		if (end.equals("pdf")) {
			type = "application/pdf";
		}
		return type;
	}

	public Intent getFileIntent(File param) {
		Uri uri = null;
		if (Build.VERSION.SDK_INT >= 24) {
			uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider",
					param);
		} else {
			uri = Uri.fromFile(param);
		}
		String type = getMimeType(param);
		Log.i(TAG, "getFileIntent type=" + type + "," + uri);
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, type);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	/**
	 * Loads every clicked link in this same web view instead of an outside browser, and returning
	 * true marks the URL as handled.
	 */
	private class ManualWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	/**
	 * Opens a progress dialog and starts the download task; showResult closes the dialog when the
	 * task ends.
	 */
	private class ManualDownloadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
									String contentDisposition, String mimetype, long contentLength) {
			showDialog(getResources().getString(R.string.operating),
					300, false);
			new ManualDownloadTask().execute(url);
		}
	}

	/**
	 * downloadFile runs off the UI thread, and its string decides what showResult does on the UI
	 * thread: empty means the viewer was opened, anything else is a message to show.
	 */
	private class ManualDownloadTask extends
			AsyncTask<String, Void, String> {

		protected String doInBackground(String... params) {
			return downloadFile(params);
		}

		protected void onProgressUpdate(Void... progress) {
			updateProgress(progress);
		}

		protected void onPostExecute(String result) {
			showResult(result);
		}

		/**
		 * stringId starts as the download-fail message and is switched to open-fail or
		 * server-unreachable as steps fail; every path that does not open the viewer returns the
		 * text for the current stringId.
		 */
		private String downloadFile(String[] params) {
			String result = "";
			int stringId = R.string.manual_download_fail;
			try {
				String urlString = params[0];
				String fileName = urlString
						.substring(urlString.lastIndexOf("/") + 1);
				Log.i(TAG, "fileName=" + fileName);
				// Lower-cases the last path segment and drops anything after the first ".pdf", so
				// "Guide.PDF?v=2" becomes "guide.pdf", which getMimeType then recognises.
				fileName = fileName.toLowerCase();
				if (fileName.contains(".pdf")) {
					int index = fileName.indexOf(".pdf");
					String fileName_end = ".pdf";
					fileName = fileName.substring(0, index) + fileName_end;
				}

				Log.i(TAG, "fileName=" + fileName);
				String rootPath = Constant.SOFT_PATH
						+ File.separator
						+ "manual";
				File file = new File(rootPath);
				if (!file.exists()) {
					file.mkdir();
				}
				File soFile = new File(rootPath + File.separator + fileName);
				// Resolves the canonical path and refuses the name unless the file sits directly
				// in the manual folder; a segment of ".." would resolve above it and returns the
				// download-fail text.
				File soParent = soFile.getCanonicalFile().getParentFile();
				if (soParent == null
						|| !soParent.getPath().equals(file.getCanonicalPath())) {
					Log.e(TAG, "doInBackground 文件名无效");
					return getResources().getString(stringId);
				}
				// Deletes an older copy of the same name so the new download replaces it.
				if (soFile.exists()) {
					Log.i(TAG, "DownloaderTask The file has already exists.");
					soFile.delete();
				}

				URL url = new URL(urlString);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.connect();
				Log.d(TAG, "connection.getResponseCode()="
						+ connection.getResponseCode());
				// Only a 200 reply is saved; any other code falls through to the download-fail
				// message.
				if (connection.getResponseCode() == 200) {
					InputStream is = connection.getInputStream();
					byte[] buf = new byte[1024];
					int len = -1;
					// The whole body is held in memory and written in one go, so a read error
					// throws before the file is created.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					BufferedOutputStream bos = new BufferedOutputStream(baos);
					while ((len = is.read(buf)) != -1) {
						bos.write(buf, 0, len);
					}
					bos.close();
					FileOutputStream fos = new FileOutputStream(soFile);
					fos.write(baos.toByteArray());
					fos.close();
					connection.disconnect();
					Log.i(TAG, "doInBackground 下载完成");
					if (soFile.exists()) {
						// 弹出文件
						Log.i(TAG,"doInBackground 打开");
						// If no installed app accepts this type, the exception switches the
						// message to open-fail.
						Intent it = getFileIntent(soFile);
						try {
							startActivity(it);
							return "";
						} catch (Exception e) {
							Log.e(TAG,"doInBackground 打开失败");
							stringId = R.string.manual_open_fail;
							e.printStackTrace();
						}
					}
				} else {
					Log.e(TAG, "doInBackground 下载失败");
				}
			} catch (IOException e) {
				Log.e(TAG, "Exception:" + e.getMessage());
				stringId = R.string.tip_server_unconnect;
			}
			result = getResources().getString(stringId);
			return result;
		}

		private void showResult(String result) {
			super.onPostExecute(result);
			closeDialog();
			// An empty result means the viewer was started, so no toast is shown.
			if (!"".equals(result)) {
				Util.showToast(result);
			}
		}

		private void updateProgress(Void... progress) {
			super.onProgressUpdate(progress);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Deletes the files in the manual folder when the screen is destroyed, so downloaded
		// manuals are not kept.
		String folderPath = Constant.SOFT_PATH
				+ File.separator + "manual";
		File folder = new File(folderPath);
		if(folder.exists()){
			File[] childs = folder.listFiles();
			for(File file:childs){
				file.delete();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key steps back through web history first, and only without history falls to the
		// default behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops focus and pauses the web view while hidden; onResume resumes it through the same
		// helper.
		webView.clearFocus();
		WebViewUtil.pauseBrowser(webView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		WebViewUtil.resumeBrowser(webView);
	}

	@Override
	protected void processLogic() throws Exception {
		Intent intent = getIntent();
		if (null != intent) {
			String model_id = intent.getStringExtra("manual_type");
			titleView.setText(intent.getStringExtra("title"));
			url = Server.httpServer_V20 + "/intro/317/" + model_id;
			url = "http://docs.example/manual-help/index.html";
			Log.i(TAG, "url:" + url);
		}
		// Enables JavaScript and turns off the cache, so each visit loads the page from the
		// network.
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
		webView.setWebViewClient(new ManualWebViewClient());
		backLayout = (RelativeLayout) findViewById(R.id.back_layout);
		// 给回退按钮绑定点击事件
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 如果webView已经无法回退，就退出当前activity
				if (webView.canGoBack()) {
					webView.goBack();
					return;
				}
				// 退出当前界面
				finish();
			}
		});
		// Sends download links in the page to ManualDownloadListener instead of the web view.
		webView.setDownloadListener(new ManualDownloadListener());
	}

	@Override
	protected void findViewById() {
		// These views must exist before processLogic runs, since it uses both.
		titleView = (TextView) findViewById(R.id.title);
		webView = (ProgressWebView) findViewById(R.id.progressWebView);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_manual_layout);
	}
}
