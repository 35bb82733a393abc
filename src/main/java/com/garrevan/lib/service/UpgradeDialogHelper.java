/*
 * Shows an app-upgrade prompt built from the version info held in Global, and reads the installed
 * version code. The static dialog field is shared by the show method and its button callbacks. In
 * a forced upgrade, the update callback swaps that field for a progress dialog. The download
 * starts through UpdateService, with the URL passed as the "update_url" extra.
 */
package com.garrevan.lib.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.util.DialogUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.AppResource;
import com.garrevan.lib.CloudWindowApp;

public class UpgradeDialogHelper {

	/**
	 * Kept across calls, so a later call first dismisses a dialog from an earlier call that is
	 * still showing.
	 */
	private static CloudDialog upgradeDialog;

	/**
	 * 显示升级对话框
	 */
	public static void showUpgradeDialog(final Context context) {
		if (Global.appVersion == null) {
			return;
		}
		if (!CloudWindowApp.appInForeground) {
			return;
		}
		// The context must be an Activity, because the cast fails otherwise.
		if (!((Activity) context).isFinishing()) {
			if (upgradeDialog != null && upgradeDialog.isShowing()) {
				upgradeDialog.dismiss();
			}
			upgradeDialog = DialogUtil.createDialog(context, 1);
			upgradeDialog.setTitle(AppResource.string.app_upgrade_dialog_title);
			upgradeDialog.setContent(context.getString(AppResource.string.app_upgrade_content, Global.appVersion.getVersion(),
					Global.appVersion.getNote()));
			upgradeDialog.show();
            // 如果强制升级的话，就不让取消对话框，并隐藏取消按钮
			if (Global.appVersion.getForce() == 1) {
				upgradeDialog.setCancelable(false);
				upgradeDialog.hideNegativeButton();
			}
			upgradeDialog.setPositiveButton(context.getString(AppResource.string.update), new CloudDialog.DialogCallback() {

				@Override
				public void perform() {
					if (NetworkUtil.isNetworkAvailable(context)) {
						// Set before the service starts, so this click closes the prompt.
						upgradeDialog.setClickPositiveButtonDismiss(true);
						Intent updateIntent = new Intent(context, UpdateService.class);
						updateIntent.putExtra("update_url", Global.appVersion.getDownloadUrl());
						context.startService(updateIntent);
                        // 如果强制升级的话，就显示正在下载对话框
						if (Global.appVersion.getForce() == 1) {
							// From here on, upgradeDialog refers to the progress dialog rather
							// than the prompt.
							upgradeDialog = DialogUtil.getpProcessDialog(context);
							upgradeDialog.hideTitle();
							upgradeDialog.setContent(context.getString(AppResource.string.app_updating));
                            // 不让取消
							upgradeDialog.setCancelable(false);
							upgradeDialog.show();
                        }
                    } else {
                        // 如果强制升级的话，并且网络不可用时，就点击后不让取消对话框
						if (Global.appVersion.getForce() == 1) {
							upgradeDialog.setClickPositiveButtonDismiss(false);
                        // 如果非强制升级的话，并且网络不可用时，就点击后让取消对话框并弹出提示用户网络不可用
						} else {
							upgradeDialog.setClickPositiveButtonDismiss(true);
                        }
						// The toast appears whether or not the upgrade is forced.
						Util.showToast(AppResource.string.tip_network_unavailable);
                    }
                }
            });
			upgradeDialog.setNegativeButton(context.getString(AppResource.string.app_upgrade_update_later), new CloudDialog.DialogCallback() {

				@Override
				public void perform() {
					upgradeDialog.dismiss();
                }
            });
        }
    }

	/**
	 * Returns the installed versionCode, or 0 when the context is null or the package lookup
	 * throws NameNotFoundException.
	 */
	public static int getVersionCode(Context context) {
		if (context == null) {
			return 0;
		}
		int verCode = 0;
		try {
			verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verCode;
	}
}
