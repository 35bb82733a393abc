/*
 * Keeps an in-memory cache of recipe menus and keeps their on-disk copies under the menu folder of
 * SOFT_PATH, each stored as an id.zip archive with an extracted id folder holding cmd.json.
 * getMenu serves a menu from the cache or rebuilds it from disk, re-extracting an incomplete
 * archive or starting a download when the archive is absent. loadMenu compares the local archive's
 * MD5 with an expected one and either reports success to the page or drops the cached menu and
 * downloads again through MenuDownloadRequest. The singleton's shared state is the menus list, the
 * webView last passed to loadMenu (used by every JavaScript callback) and the menuLoaded flag.
 */
package com.garrevan.view.container;

import android.text.TextUtils;
import android.webkit.WebView;

import com.garrevan.base.core.RootActivity;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.Menu;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.base.util.ZipUtil;
import com.garrevan.view.util.ViewGlobal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuManager {

	private static final String TAG = "d";
	
	private static MenuManager instance = new MenuManager();
	private boolean menuLoaded = false;
	private List<Menu> menus = new ArrayList<Menu>();
	private WebView webView;

	public static MenuManager getInstance() {
		return instance;
	}

	/**
	 * Works out which step to report from a status JSON. With a menu, status "4" lifts realStep to
	 * the last step index (realStep 2, max 5 gives "5"), and any status but "1" lifts a realStep
	 * below the current step's index to that index (realStep 1, index 3 gives "3"). Without a
	 * menu, a realStep of "0" is replaced by the raw step unless status is "1". When a menu is
	 * given, "step" must be numeric, or Integer.valueOf throws.
	 */
	public static String getRealStep(Menu menu, JSONObject realStepJson) {
		if(realStepJson == null){
			return "0";
		}
		String realStep = realStepJson.optString("realStep", "0");
		String status = realStepJson.optString("status");

		if(menu != null){
			int stepIndex = menu.getStepIndex(Integer.valueOf(realStepJson.optString("step")));
			int maxStep = menu.getMaxStepIndex();
			Log.d(TAG, "getRealStep stepIndex,maxStep:" + stepIndex + "," + maxStep);

			if("4".equals(status) && Integer.valueOf(realStep) < maxStep){
				return String.valueOf(maxStep);
			}

			if(Integer.valueOf(realStep) < stepIndex && !"1".equals(status)){
				return String.valueOf(stepIndex);
			}
		} else {
			if("0".equals(realStep) && !"1".equals(status)){
				return realStepJson.optString("step");
			}

		}

		return realStep;
	}
	
	/**
	 * Treats the extraction as complete when the archive holds no more entries than the extracted
	 * folder has files. A missing, unreadable or corrupt archive counts as incomplete.
	 */
	public static boolean isZipComplete(String menuId) {
		String zipName = menuId + ".zip";
		File zipFile = new File(Constant.SOFT_PATH + File.separator + "menu", zipName);
		if (!zipFile.exists()) {
			return false;
		}
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipFile);
			long zipFiles = zip.size();
			long files = FileUtil.getFileCount(new File(Constant.SOFT_PATH + File.separator + "menu", menuId), true);
			if (zipFiles <= files) {
				return true;
			}
		} catch (ZipException e) {
			Log.e(TAG, "zip文件已损坏，或不是zip文件");
		} catch (IOException e) {
			Log.e(TAG, "读取zip文件出错");
		} finally {
			try {
				if (zip != null) {
					zip.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		Log.e(TAG, "菜谱文件夹中的文件个数与压缩包中的文件数不同，需要重新解压");
		return false;
	}

	/**
	 * 从新解压文件
	 */
	public static boolean replaceMenuFromZip(String zipFileName) throws Exception {
		String menuId = "";
		if (zipFileName.endsWith(".zip")) {
			menuId = zipFileName.substring(0, zipFileName.indexOf(".zip"));
		} else {
			menuId = zipFileName;
			zipFileName += ".zip";
		}

		// Every derived name must resolve to a direct child of the menu folder, so a name holding
		// separators or ".." is refused before any file is touched.
		if (!isInMenuFolder(zipFileName) || !isInMenuFolder(menuId) || !isInMenuFolder(menuId + "_bak")) {
			Log.e(TAG, "invalid menu file name: " + zipFileName);
			return false;
		}

		File zipFile = new File(Constant.SOFT_PATH + File.separator + "menu" + File.separator + zipFileName);
		if (!zipFile.exists()) {
			return false;
		}

		if (FileUtil.sdcardFileExist("menu", zipFileName)) {
			String destPath = Constant.SOFT_PATH + File.separator + "menu" + File.separator + menuId + "_bak";
			ZipUtil.unZipFolder(Constant.SOFT_PATH + File.separator + "menu" + File.separator + zipFileName,
					destPath);
			Log.i(TAG, "解压完成。");
			FileUtil.deleteSdcardFolder("menu", menuId);
			Log.i(TAG, "删除原文件。");
			FileUtil.renameFolder("menu", menuId + "_bak", menuId);
			Log.i(TAG, "移动文件。");
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Compares canonical paths, so "../x" and "a/b" both resolve outside the direct children of
	 * the menu folder and give false.
	 */
	private static boolean isInMenuFolder(String name) throws IOException {
		File menuDir = new File(Constant.SOFT_PATH + File.separator + "menu").getCanonicalFile();
		File target = new File(menuDir, name).getCanonicalFile();
		return menuDir.equals(target.getParentFile());
	}

	private void downloadMenuZip(String menuUrl) {
		Log.i(TAG, "download menu zip, URL=" + menuUrl);
		MenuDownloadRequest request = new MenuDownloadRequest(menuUrl);
		// An empty URL is reported through onFail at once, so the page still gets the failure
		// callback.
		if (TextUtils.isEmpty(menuUrl)) {
			request.onFail();
			return;
		}
		request.setPath("menu");
		HttpHelper.send(request);
	}

	/**
	 * 根据菜谱ID获取菜谱
	 */
	public Menu getMenu(String menuId, boolean retrieve) {
		Menu menu = null;
		for (Menu m : menus) {
			if (m.getId().equals(menuId)) {
				menu = m;
				break;
			}
		}
		if (menu == null && !TextUtils.isEmpty(menuId)) {
			int index = Integer.parseInt(menuId) - 1;
			if (index < 0) {
				Log.e(TAG, "menu id[" + menuId + "]not found");
				return null;
			}
			String downloadUrl = "";
			if (FileUtil.sdcardFileExist("menu", menuId + ".zip")) {
				if (!isZipComplete(menuId)) {
					try {
						// A failed re-extraction only notifies the page. Reading cmd.json below
						// still runs against whatever folder remains.
						replaceMenuFromZip(menuId);
					} catch (Exception e) {
						if (webView != null) {
							webView.loadUrl("javascript: appLoadMenuFailCallback()");
						}
						e.printStackTrace();
					}
				}
			} else {
				if (retrieve) {
					Log.e(TAG, "menu file [" + menuId + "] not found, need download");
					// Ids above 1077 use the cmd endpoint, while the rest fetch a zip. Either way
					// this call returns null, and the result arrives later through
					// MenuDownloadRequest.
					if (Integer.valueOf(menuId) > 1077) {
						downloadUrl = Constant.ADMIN_URL + "/cookbook/cmd/" + menuId;
					} else {
						downloadUrl = Constant.ADMIN_URL + "/cookbook/download/executeZip/" + menuId + ".zip";
					}
					// Passing a null WebView here replaces the stored one, so the download started
					// from getMenu notifies no page.
					loadMenu(downloadUrl, null, null, null);
					return null;
				}
			}

			String tempMenuJson = readMenuJson(menuId);
			Log.d(TAG, "getMenu json:" + tempMenuJson);
			if (tempMenuJson != null) {
				// JSON in the "acts" layout is rewritten into the "actsOpt" layout that the rest
				// of the code reads. If parsing fails part way, the original text is kept
				// unchanged.
				if (tempMenuJson.contains("actsType")) {
					try {
						JSONObject tempJson = new JSONObject(tempMenuJson);
						JSONObject acts = tempJson.optJSONObject("acts");
						if (acts == null) {
							Log.e(TAG, "菜谱错误，请检查平台上配置的菜谱：" + tempMenuJson);
							return null;
						}
						JSONObject json = new JSONObject();
						json.put("cmd", "actsOpt");
						json.put("id", acts.optString("actsid"));
						json.put("name", acts.optString("name"));
						json.put("total", acts.optString("totalStep"));
						JSONArray steps = new JSONArray();
						JSONArray tempSps = acts.optJSONArray("steps");
						if (tempSps != null) {
							for (int i = 0; i < tempSps.length(); i++) {
								Object tempStep = tempSps.get(i);
								// Null slots in the steps array are skipped, so the converted
								// steps can be fewer than the source steps.
								if (tempStep == null || tempStep.toString().equals("null")) {
									continue;
								}
								JSONObject tmpStep = tempSps.getJSONObject(i);
								JSONObject step = new JSONObject();
								// The flag is inverted: an "auto" of "1" becomes a pause of "0",
								// and any other value becomes a pause of "1".
								step.put("pause", "1".equals(tmpStep.optString("auto")) ? "0" : "1");
								step.put("notice", tmpStep.optString("startNotice"));
								step.put("time", tmpStep.optString("worktime"));
								step.put("mode", tmpStep.optString("mode"));
								step.put("targetTemp", tmpStep.optString("targetTemp"));

								JSONObject opts = new JSONObject();
								JSONArray tempOpts = tmpStep.optJSONArray("opts");
								if (tempOpts != null) {
									// The opts array of {dvid, value} pairs becomes one object
									// keyed by dvid. A repeated dvid keeps the last value.
									for (int j = 0; j < tempOpts.length(); j++) {
										JSONObject opt = tempOpts.getJSONObject(j);
										opts.put(opt.getString("dvid"), opt.getString("value"));
									}
									step.put("opts", opts);
								}

								steps.put(step);
							}
						}
						json.put("steps", steps);
						tempMenuJson = json.toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				menu = new Menu();
				menu.setId(menuId);
				menu.setMenuJson(tempMenuJson);
				try {
					JSONObject task = new JSONObject(tempMenuJson);
					menu.setName(task.optString("name"));
					menu.setTotalStep(Integer.parseInt(task.optString("total")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				addMenu(menu);
			} else {
				Log.e(TAG, "menu [" + menuId + "] not found");
			}
		}
		return menu;
	}
	
	/**
	 * Devices of the "dqrzuh" model skip the menu lookup entirely and get a single multi-value
	 * command. Otherwise the menu must already be readable without a download, because retrieve is
	 * false.
	 */
	public void startMenu(Device device, String menuId, String temp) {
		if (device == null) {
			Log.e(TAG, "设备不存在，无法执行");
			return;
		}
		
		if ("dqrzuh".equals(device.getModelId())) {
			ViewGlobal.viewAction.sendMultiValue(device.getId(), "2", temp);
			return;
		}

		Menu menu = getMenu(menuId, false);
		if (menu == null) {
			Log.e(TAG, "菜谱不存在，无法启动. id=" + menuId);
			return;
		}

		// For menus needing device 1, temp "1" starts the acts and any other value stops them.
		if (menu.needDevice(1)) {
			if("1".equals(temp)) {
				ViewGlobal.viewAction.startActs(device.getId());
			}else {
				ViewGlobal.viewAction.stopActs(device.getId());
			}
		} else {
			ViewGlobal.viewAction.sendActExpress(device.getId(), "1");
		}
		Log.d(TAG, "sendExecCmd set current speech index -1");
		// Runs after every command path except the early returns, resetting speech progress for
		// the new run.
		device.setCurrentSpeechIndex(-1);
	}
	
	public void addMenu(Menu menu) {
		menus.add(menu);
	}

	/**
	 * menuLoaded is cleared on every call and set to true again only by the UI-thread callback,
	 * and only when a page is current. A cached menu whose archive MD5 matches is reported without
	 * downloading. A mismatch evicts the cached menu, and a missing menu or a mismatch both fall
	 * through to the download.
	 */
	public void loadMenu(String menuUrl, WebView webView, final String menuId, String menuMd5) {
		this.menuLoaded = false;
		this.webView = webView;
		Menu menu = null;
		if (menuId != null) {
			menu = getMenu(menuId, false);
		}
		if (menu != null) {
			if (checkMenuMd5(menuId, menuMd5)) {
				if (this.webView != null && Global.context instanceof RootActivity) {
					((RootActivity) Global.context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (ViewGlobal.currentPage != null) {
								Log.i(TAG, "menu [" + menuId + "] exist, will not download, send menu json");
								MenuManager.this.webView.loadUrl("javascript: appLoadMenuSuccessCallback()");
								menuLoaded = true;
							}
						}
					});
				}
				return;
			} else {
				removeMenu(menu);
			}
		}
		downloadMenuZip(menuUrl);
	}

	public void sendMenuCommand(String id, String cmd) {
		ViewGlobal.viewAction.sendActsWithDvid(cmd, id, "send");
	}

	public void setMenuLoaded(boolean menuLoaded) {
		this.menuLoaded = menuLoaded;
	}

	public void removeMenu(Menu menu) {
		menus.remove(menu);
	}

	public boolean isMenuLoaded() {
		return menuLoaded;
	}

	/**
	 * False whenever the local digest is null or differs from the expected value, which sends
	 * loadMenu to download again.
	 */
	public boolean checkMenuMd5(String menuId, String md5) {
		File f = new File(Constant.SOFT_PATH + File.separator + "menu" + File.separator + menuId + ".zip");
		String fileMd5 = Util.md5(f);
		Log.i(TAG, "menu md5:old=" + fileMd5 + " new=" + md5);
		if (fileMd5 != null && fileMd5.equals(md5)) {
			Log.i(TAG, "menu [" + menuId + "]MD5相同");
			return true;
		} else {
			Log.i(TAG, "menu [" + menuId + "]MD5不相同");
			return false;
		}
	}

	public String readMenuJson(String menuId) {
		return FileUtil.readSdcardFileContent("menu" + File.separator + menuId, "cmd.json");
	}

	/**
	 * Handles the two response shapes of a menu download, sending the outcome to the page through
	 * the shared webView.
	 */
	private class MenuDownloadRequest extends BaseRequest {

		public MenuDownloadRequest(String url) {
			this.url = url;
		}

		/**
		 * The webView field is checked again inside the runnable because loadMenu can replace it
		 * between posting and running.
		 */
		private void notifyLoadResult(final boolean success) {
			// 通知界面加载完成
			if (webView != null && Global.context instanceof RootActivity) {
				((RootActivity) Global.context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ViewGlobal.currentPage != null && webView != null) {
							if (success) {
								webView.loadUrl("javascript: appLoadMenuSuccessCallback()");
							} else {
								webView.loadUrl("javascript: appLoadMenuFailCallback()");
							}
						}
					}
				});
			} 
		}
		
		@Override
		protected void onSuccess(JSONObject json) throws JSONException {
			boolean success = true;
			try {
				if (json.has("fileName")) {
					String fileName = json.getString("fileName");
					replaceMenuFromZip(fileName);
				} else if (json.has("data")) {
					JSONObject task = json.getJSONObject("data");
					if (task.has("cmd") && "actsOpt".equals(task.getString("cmd"))) {
						Menu menu = new Menu();
						menu.setId(task.optString("id"));
						menu.setMenuJson(task.toString());
						menu.setName(task.optString("name"));
						menu.setTotalStep(Integer.parseInt(task.optString("total")));
						addMenu(menu);
					} else {
						success = false;
					}
				} else {
					success = false;
				}
			} catch (Exception e) {
				Log.e(TAG, "down menu zip error");
				success = false;
				e.printStackTrace();
			}
			notifyLoadResult(success);
		}

		@Override
		protected void onFail() {
			Log.e(TAG, "down menu zip error");
			notifyLoadResult(false);
		}

		@Override
		public String getUrl() {
			return url;
		}
	}
}
