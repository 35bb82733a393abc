/*
 * Downloads an APK whose URL arrives as the "update_url" extra, shows progress in notification
 * 101, then launches the installer. onStartCommand validates the URL, derives the file name and
 * save directory, and builds the one notification builder its SDK level uses. It then starts
 * DownloadTask on a worker thread. The worker posts message 0 for install or 1 for failure to a
 * handler created without a Looper, which runs on the thread that created the service. The
 * downloading flag is shared by both threads: it blocks repeat starts and tells a mid-transfer
 * failure from a failure to connect.
 */
package com.garrevan.lib.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.AppResource.DrawableRes;
import com.garrevan.lib.AppResource.StringRes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service
{

	/**
	 * Used in the notification title and text; it stays null if the package lookup fails.
	 */
	private String appName;

	private NotificationManager notificationManager;
	/**
	 * Only one builder is created, chosen by SDK_INT >= 26, and every later use checks the same
	 * condition.
	 */
	private Notification.Builder notificationBuilder;
	private NotificationCompat.Builder compatBuilder;
	private String updateUrl;
	
	/**
	 * savePath and fileName are set in onStartCommand and read by both downloadFile and
	 * installApk, so both name the same file.
	 */
	private String savePath;
	private String fileName;
	
	/**
	 * True from an accepted response until the handler processes the outcome message.
	 */
	private boolean downloading = false;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@SuppressLint("HandlerLeak") @Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
			{
				downloading = false;
				// Both branches install. On API 26+ without the install permission, Global.context
				// is also cast to Activity to request it, so it must be an Activity there.
				if (Build.VERSION.SDK_INT >= 26&&!PermissionUtil.checkPermission(Global.context, Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
					installApk();
					PermissionUtil.requestInstallPackagesPermission((Activity)Global.context);
				}else {
					installApk();
				}
			}
			break;
			case 1:
			{
				int msgId = 0;
				// If the transfer had started, a toast appears only for forced updates (getForce()
				// == 1). Otherwise the toast blames either no network or an unreachable server.
				if (downloading) {
					if (Global.appVersion.getForce() == 1) {
						msgId = StringRes.tip_app_download_fail;
						Util.showToast(msgId);
					}
				} else {
					if (!NetworkUtil.isNetworkAvailable(UpdateService.this)) {
						msgId = StringRes.tip_network_unavailable;
					} else {
						msgId = StringRes.tip_server_unconnect;
					}
					Util.showToast(msgId);
				}

				// Message 1033 is sent for every failure, and the flag is cleared so a new start
				// command can retry.
				BaseHandler.sendMsg(1033);
				downloading = false;
			}
				break;
			// Any other message code stops the service.
			default:
				stopSelf();
				break;
			}

		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private class DownloadTask implements Runnable {
		@Override
		public void run() {
			try
			{
				long downloadSize = downloadFile(updateUrl);
				Log.i("UpdateService", downloadSize / 1024 + "");
				// Only a non-empty download posts the install message; an empty body posts
				// nothing.
				if (downloadSize > 0)
				{
					// 下载完成通知安装
					Message message = handler.obtainMessage();
					message.what = 0;
					handler.sendMessage(message);

					notificationManager.cancel(101);
				}
			} catch (Exception e) {
				// Only a failure after streaming began swaps the notification for a tap-to-retry
				// one. Its one-shot PendingIntent restarts this service with the same URL.
				if (downloading) {
					Intent intent = new Intent(UpdateService.this, UpdateService.class); // 点击更新
					intent.putExtra("update_url", updateUrl);
					PendingIntent contentIntent = PendingIntent.getService(UpdateService.this, 0, intent,
							PendingIntent.FLAG_ONE_SHOT);
					if (Build.VERSION.SDK_INT >= 26) {
						notificationBuilder.setContentText(getString(StringRes.app_download_fail))
								.setContentIntent(contentIntent).setProgress(0, 0, true).setAutoCancel(true);
						notificationManager.notify(101, notificationBuilder.build());
					} else {
						compatBuilder.setContentText(getString(StringRes.app_download_fail)).setContentIntent(contentIntent)
								.setProgress(0, 0, true).setAutoCancel(true);
						notificationManager.notify(101, compatBuilder.build());
					}
				}

				// 下载错误弹出消息
				Message message = handler.obtainMessage();
				message.what = 1;
				handler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		
		// A second start during a download, such as tapping the notification, is ignored.
		if (downloading) {	// 已经开始下载了,点击通知也不会执行
			return START_NOT_STICKY;
		}
		
		updateUrl = intent.getStringExtra("update_url");
		Log.i("UpdateService", "url:" + updateUrl);
		try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			appName = getPackageManager().getApplicationLabel(packageInfo.applicationInfo).toString();
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		// The URL must contain ".apk"; otherwise the user sees a toast and nothing is downloaded.
		if (updateUrl == null || !updateUrl.contains(".apk"))
		{
			// app地址错误
			Util.showToast(this, StringRes.illegal_app_addr);
			Log.e("UpdateService", "illegal app url:" + updateUrl);
			return START_NOT_STICKY;
		}
		fileName = updateUrl.substring(updateUrl.lastIndexOf("/") + 1, updateUrl.indexOf(".apk") + 4);
		Log.i("UpdateService", "fileName:" + fileName);
		//保存路径
		savePath = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory() : getFilesDir()).getAbsolutePath();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// API 26+ requires a channel; channel "101" is created with high importance before the
		// builder uses it.
		if (Build.VERSION.SDK_INT >= 26){
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("101", "101", NotificationManager.IMPORTANCE_HIGH));
			notificationBuilder = new Notification.Builder(this, "101");
			// The bar starts indeterminate until downloadFile reports the first percentage.
			notificationBuilder.setSmallIcon(DrawableRes.ic_launcher).setAutoCancel(false)
					.setProgress(0, 0, true)
					.setContentTitle(getString(StringRes.app_download_update, appName))
					.setContentText(getString(StringRes.app_download_update, appName));
		} else{
			compatBuilder = new NotificationCompat.Builder(this);
			compatBuilder.setSmallIcon(DrawableRes.ic_launcher).setAutoCancel(false)
				.setProgress(0, 0, true).setContentTitle(getString(StringRes.app_download_update, appName))
				.setContentText(getString(StringRes.app_download_update, appName));
		}
		DownloadTask downloadTask = new DownloadTask();
		new Thread(downloadTask, "UpdateService").start();
		return START_NOT_STICKY;
	}

	private void installApk()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// The path must match where downloadFile wrote, which depends on the same storage-mounted
		// check.
		File apkfile = new File(savePath, fileName);
		if (Build.VERSION.SDK_INT >= 24) {
			// On API 24+ the file is shared through a FileProvider. The authority package +
			// ".fileProvider" must match a provider the app declares, and read access is granted
			// to the installer.
			Uri apkUri = FileProvider.getUriForFile(Global.context,
					getPackageName() + ".fileProvider", apkfile);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		}
		startActivity(intent);

		stopSelf();

		// The process exits right after handing the APK to the installer.
		System.exit(0);
	}

	/**
	 * 下载文件
	 * 
	 * @throws Exception
	 */
	private long downloadFile(String url) throws Exception
	{
		// Streams the response body to savePath/fileName and returns the byte count. The
		// connection and both streams are closed in finally, and any exception propagates to
		// DownloadTask.
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(20 * 1000);

			int fileSize = conn.getContentLength();
			int responseCode = conn.getResponseCode();
			// Only 404 is rejected here. For other error statuses, HttpURLConnection's
			// getInputStream throws an IOException, which also reaches DownloadTask.
			if (responseCode == 404)
				throw new Exception("fail!");

			// Set before streaming, so any later exception counts as a mid-transfer failure.
			downloading = true;
			is = conn.getInputStream();
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				File file = new File(savePath, fileName);
				if (file.exists() == false)
				{
					file.createNewFile();
				}
				fos = new FileOutputStream(file, false);
			} else
			{
				// openFileOutput writes into getFilesDir, the same directory savePath holds when
				// storage is unmounted.
				fos = openFileOutput(fileName, Context.MODE_PRIVATE);
			}
			byte[] buf = new byte[2048];
			int ch = 0;
			int lastProgress = 0;
			long downloadSize = 0;
			int progress = 0;
			while ((ch = is.read(buf)) > 0)
			{
				fos.write(buf, 0, ch);
				downloadSize += ch;
				// The percentage is taken of the declared content length. For example, 512000 of
				// 2048000 bytes gives 25.
				progress = (int) (downloadSize * 100 / (fileSize * 1.0));
				// Redraws only when the percentage changes and is a multiple of 4. That gives at
				// most 25 updates, at 4, 8, and so on up to 100.
				if (lastProgress != progress) {
					lastProgress = progress;
					if (progress % 4 == 0) {
						if (Build.VERSION.SDK_INT >= 26) {
							notificationBuilder.setProgress(100, progress, false).setContentText(getString(StringRes.app_download_progress, progress));
							notificationManager.notify(101, notificationBuilder.build());
						} else {
							compatBuilder.setProgress(100, progress, false).setContentText(getString(StringRes.app_download_progress, progress));
							notificationManager.notify(101, compatBuilder.build());
						}
					}
				}
			}
			return downloadSize;
		} finally
		{
			if (conn != null)
				conn.disconnect();
			if (is != null)
				is.close();
			if (fos != null)
				fos.close();
		}
	} 
}
