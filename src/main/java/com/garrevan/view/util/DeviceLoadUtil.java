/*
 * Finds, checks, unpacks and loads zipped device resource packs kept under Constant.SOFT_PATH.
 * localCheck first deletes older zips for the folder, then compares the zip's entry count with the
 * extracted folder. If they match, it loads resources and config at once; otherwise it re-extracts
 * on a background thread. unZipConfig extracts a pack, and loadFinished then sets the DeviceType
 * status. compareMd5 and checkAllDetail send HTTP requests that fetch a new pack or its details.
 */
package com.garrevan.view.util;

import com.garrevan.base.define.Constant;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.base.util.ZipUtil;
import com.garrevan.view.container.ConfigLoader;
import com.garrevan.view.container.DeviceResources;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.request.DeviceConfigRequest;
import com.garrevan.view.request.DeviceListRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class DeviceLoadUtil {
	private static final String TAG = DeviceLoadUtil.class.getSimpleName();
	/**检查本地设备资源包
	 * @param zipName
	 * @param folder
	 * @param modelId
	 */
	public static boolean localCheck(final String zipName, final String folder, final String modelId) {
		// Cleanup runs before the existence check, so stale zips are removed even when the current
		// zip is absent.
		deleteOldVersionZip(folder, zipName);
		File file = new File(Constant.SOFT_PATH + File.separator + zipName);
		if (!file.exists()) {
			return false;
		}
		if (checkFile(folder, zipName)) {
			DeviceResources.loadResources(modelId, folder);
			ConfigLoader.loadConfig(modelId, folder);
			return true;
		}
		if (FileUtil.sdcardFileExist("", zipName)) {
			new Thread("UnzipThread") {
				@Override
				public void run() {
					try {
						// Extracting into a "_bak" folder first keeps the old folder intact until
						// the new copy is complete. Only then is the old folder deleted and the
						// new one renamed into its place.
						ZipUtil.unZipDeviceRes(Constant.SOFT_PATH + File.separator + zipName, Constant.SOFT_PATH + File.separator + folder + "_bak");
						Log.i(TAG, "解压完成。");
						FileUtil.deleteSdcardFolder("", folder);
						Log.i(TAG, "删除原文件。");
						FileUtil.renameFolder("", folder + "_bak", folder);
						Log.i(TAG, "移动文件。");
						String indexHtml = FileUtil.readSdcardFileContent(folder, "index.html");
						if (indexHtml != null) {
							// Drops the leading slash so the script path in index.html resolves
							// relative to the extracted folder.
							indexHtml = indexHtml.replace("/js/machtalk_ws_sdk.js", "js/machtalk_ws_sdk.js");
							FileUtil.writeSdcardFile(folder, "index.html", indexHtml);
						}
						DeviceResources.loadResources(modelId, folder);
						ConfigLoader.loadConfig(modelId, folder);
						Log.i(TAG, "设备配置压缩包解压完成！");
					} catch (IOException e) {
						Log.e(TAG, e.getMessage());
					}
				}
			}.start();
			return true;
		}
		return false;
	}

	/** 删除旧版本的配置文件
	 * @param folder
	 * @param zipName
	 */
	private static void deleteOldVersionZip(final String folder, final String zipName) {
		File[] files = new File(Constant.SOFT_PATH).listFiles();
		if (files != null) {
			for (File file : files) {
				// Any file whose name starts with the folder name, other than the current zip, is
				// deleted. For example, with folder "lamp" and zip "lamp_3.zip", the file
				// "lamp_2.zip" is removed.
				if (file.isFile() && file.getName().startsWith(folder) && !file.getName().equals(zipName)) {
					Log.i(TAG, "delete old version zip:" + file.getName());
					file.delete();
				}
			}
		}
	}
	/**检查压缩包中的文件和解压文件夹中的文件数是否相同
	 * @param folder
	 * @param zipName
	 * @return
	 */
	public static boolean checkFile(final String folder, final String zipName) {
		File zip = new File(Constant.SOFT_PATH + File.separator + zipName);
		if (!zip.exists()) {
			return false;
		}
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zip);
			long count = zipFile.size();
			long fileCount = FileUtil.getFileCount(new File(Constant.SOFT_PATH + File.separator + folder), true);
			// Passes when the folder holds at least as many files as the zip has entries, so extra
			// files in the folder still count as a match.
			if (count <= fileCount) {
				return true;
			}
		} catch (ZipException e) {
			Log.e(TAG, "zip文件已损坏，或不是zip文件");
		} catch (IOException e) {
			Log.e(TAG, "读取zip文件出错");
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// A corrupt or unreadable zip also reaches this point and returns false.
		Log.e(TAG, "文件夹中的文件个数与压缩包中的文件数不同，需要重新解压");
		return false;
	}
	/**配置包源文件md5校验
	 * @param type
	 * @param md5
	 */
	public static void compareMd5(DeviceType type, String md5) {
		String resMd5 = Util.md5(new File(Constant.SOFT_PATH + File.separator + type.getZipFileName()));
		// A null hash, as when the zip cannot be read, also triggers a new download of the pack.
		if (resMd5==null||!resMd5.equals(md5)) {
			Log.e(TAG, "设备["+type.getFolder()+"]的配置信息有有变动，需要重新下载！"+resMd5+"   "+md5);
			HttpHelper.send(new DeviceConfigRequest(type));
		}
	}
	/**配置包处理结束后加载资源并更新设备状态
	 * @param type
	 * @param success
	 */
	public static void loadFinished(DeviceType type, boolean success) {
		DeviceType.Status status;
		if (success) {
			DeviceResources.loadResources(type.getModelId(), type.getFolder());
			ConfigLoader.loadConfig(type.getModelId(), type.getFolder());
			status = DeviceType.Status.Normal;
		} else {
			// On failure the detail-check flag is cleared and the status is set to None, while
			// success sets it to Normal.
			type.setCheckDetail(false);
			status = DeviceType.Status.None;
		}
		type.setStatus(status);
	}
	/**解压配置包
	 * @param type
	 * @param zipFileName  压缩包名  type.zipFileName  或者  啊啊啊_abc.zip
	 */
	public static void unZipConfig(DeviceType type, String zipFileName) {
		if (!FileUtil.sdcardFileExist("", zipFileName)) {
			Log.e(TAG, zipFileName + "不存在！");
			loadFinished(type, false);
			return;
		}
		// The folder name is the zip name up to its last underscore, so "lamp_3.zip" gives "lamp".
		// A name without an underscore makes substring throw.
		String folder = zipFileName.substring(0, zipFileName.lastIndexOf("_"));
		try {
			// If the type's folder already exists, it is replaced through the "_bak" swap;
			// otherwise the zip is extracted straight into the folder.
			if(FileUtil.sdcardFileExist("", type.getFolder())){
				ZipUtil.unZipDeviceRes(Constant.SOFT_PATH + File.separator + zipFileName, Constant.SOFT_PATH + File.separator + folder + "_bak");
				Log.i(TAG, "解压完成。");
				FileUtil.deleteSdcardFolder("", folder);
				Log.i(TAG, "删除原文件。");
				FileUtil.renameFolder("", folder + "_bak", folder);
				Log.i(TAG, "移动文件。");
				String indexHtml = FileUtil.readSdcardFileContent(type.getFolder(), "index.html");
				if (indexHtml != null) {
					indexHtml = indexHtml.replace("/js/machtalk_ws_sdk.js", "js/machtalk_ws_sdk.js");
					FileUtil.writeSdcardFile(type.getFolder(), "index.html", indexHtml);
				}
			}else{
				long st = System.currentTimeMillis();
				ZipUtil.unZipDeviceRes(Constant.SOFT_PATH + File.separator + zipFileName, Constant.SOFT_PATH + File.separator + folder);
				Log.i(TAG, "设备[" + type.getFolder() + "]配置压缩包解压完成！用时："+(System.currentTimeMillis()-st)+"ms");
			}
			loadFinished(type, true);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "设备[" + type.getFolder() + "]的配置压缩包解压失败！");
			loadFinished(type, false);
		}
	}
	/**获取设备列表时，获取配置zip包的相关信息
	 * @param types
	 */
	public void checkAllDetail(List<DeviceType> types) {
		// A null or empty list sends no request.
		if(types==null||types.size()==0)
			return;
		HttpHelper.send(new DeviceListRequest(types));
	}
}
