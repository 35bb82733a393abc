/*
 * Reads, writes, finds and deletes files under external storage, app assets and the app's private
 * files, and decodes images from them. Image loaders first check BitmapCache under a key each
 * loader builds, then resolve a file with fallback names (getSdcardFile, or assets for virtual
 * devices), decode it through loadBitmapFromFile with a sample size picked by setOptions, and
 * cache any non-null result. Recursive deletion works through delAllFile and delFolder calling
 * each other. The writers copy streams or strings into files, and one of them reports download
 * progress to a BaseRequest. initSdcard creates the base and software folders and needs mounted
 * storage and storage permission first.
 */
package com.garrevan.base.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;

import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.Device;
import com.garrevan.base.request.BaseRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtil {

	private static final String TAG = FileUtil.class.getSimpleName();

	/**
	 * Resources come from Global.context, so it must already be set when this runs.
	 */
	public static Drawable BitmapToDrawable(Bitmap bitmap) {
		return new BitmapDrawable(Global.context.getResources(), bitmap);
	}

	/**
	 * Only the last path segment of path is checked, directly under the external storage root.
	 * This is where loadNetFileToSdcard saves. A directory with that name counts as absent.
	 */
	public static boolean checkFileFromCache(String path) {
		File f = new File(Environment.getExternalStorageDirectory()
				.toString(), getFileName(path));
		if (f.exists() && !f.isDirectory()) {
			return true;
		}
		return false;
	}

	/**
	 * Decodes in two passes. The first pass sets inJustDecodeBounds, so only outWidth and
	 * outHeight are read. The second pass decodes using the power-of-two scale found in between. A
	 * missing file yields null.
	 */
	public static Bitmap decodeFile(File f) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			decodeStreamAndClose(f, o);

			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;

			// Halves both sides until either half would drop below 100. For example, 800x600 goes
			// to 400x300 (scale 2), then 200x150 (scale 4), and stops because 150/2 is 75. If the
			// bounds pass could not read a size, outWidth is negative, the loop stops at once and
			// the scale stays 1.
			while (true) {
				if (width_tmp / 2 < 100 || height_tmp / 2 < 100) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			return decodeStreamAndClose(f, o2);
		} catch (FileNotFoundException e) {
		}
		return null;
	}

	/**
	 * Opens a new stream on each call because each decode pass consumes its stream. The finally
	 * block closes it even when decoding throws, and close failures are only printed.
	 */
	private static Bitmap decodeStreamAndClose(File f, BitmapFactory.Options o)
			throws FileNotFoundException {
		FileInputStream in = new FileInputStream(f);
		try {
			return BitmapFactory.decodeStream(in, null, o);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decoding runs on the calling thread, and only the ImageView update is posted to the UI
	 * thread. A null bitmap leaves the view unchanged.
	 */
	public static void decodeFile(Activity act, final File f,
			final ImageView imageView) {
		final Bitmap bitmap = decodeFile(f);
		act.runOnUiThread(new Runnable() {
			public void run() {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
	}

	/**
	 * 删除指定路径下的文件
	 * 
	 * @param path
	 * @return
	 */
	public static boolean delAllFile(String path) {
		// Returns false for a missing path or a plain file. It is true only if at least one
		// subdirectory was removed, so a folder holding only files still gives false.
		boolean flag = false;
		File file = new File(path);
		if (!file.exists()) {
			return flag;
		}
		if (!file.isDirectory()) {
			return flag;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			// Avoids doubling the separator when path already ends with one.
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			// A file deleted just above no longer exists, so this branch only catches directories.
			// Each one is emptied by recursion and then removed by delFolder.
			if (temp.isDirectory()) {
				delAllFile(path + "/" + tempList[i]);// 先删除文件夹里面的文件
				delFolder(path + "/" + tempList[i]);// 再删除空文件夹
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 删除指定的文件夹包括文件夹本身
	 * 
	 * @param folderPath
	 */
	public static void delFolder(String folderPath) {
		// File.delete removes only empty directories, so the contents are cleared first. The
		// result of delete is not checked.
		try {
			delAllFile(folderPath); // 删除完里面所有内容
			File myFilePath = new File(folderPath);
			myFilePath.delete(); // 删除空文件夹
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 删除压缩文件
	 * 
	 * @param path 路径
	 */
	public static void delZipFolder(String path) {
		// Only a plain file or an empty folder can be removed this way. A failed delete is
		// silently ignored.
		File zipFilePath = new File(path);
		if (!zipFilePath.exists()) {
			return;
		}
		zipFilePath.delete(); // 删除
	}

	/**
	 * 删除SD卡中的指定文件
	 * 
	 * @param folder
	 * @param fileName
	 *            文件名或URL，URL截取带后缀的文件名
	 */
	public static void deleteSdcardFile(String folder, String fileName) {
		// The path is SOFT_PATH/folder/fileName with fileName used unchanged. Nothing happens if
		// it is absent.
		File cacheFile = new File(Constant.SOFT_PATH + File.separator + folder,
				fileName);
		if (cacheFile.exists()) {
			cacheFile.delete();
		}
		return;
	}

	/**
	 * 删除SD卡中的文件夹及文件
	 * 
	 * @param folder
	 * @param fileName
	 *            文件名或URL，URL截取带后缀的文件名
	 */
	public static void deleteSdcardFolder(String folder, String fileName) {
		// The folder name is derived with Util.getSimpleNameOfPic, and that folder is then removed
		// recursively with delFolder.
		String simpleName = Util.getSimpleNameOfPic(fileName);
		File cacheFile = new File(Constant.SOFT_PATH + File.separator + folder,
				simpleName);
		if (cacheFile.exists()) {
			delFolder(Constant.SOFT_PATH + File.separator + folder
					+ File.separator + simpleName);
		}
		return;
	}

	/**
	 * 获取Assets中的Bitmap图片文件
	 * 
	 * @param f
	 *            文件路径前缀
	 * @param fileName
	 *            文件路径
	 * @return
	 */
	public static Bitmap getAssetBitmapFile(String f, String fileName) {
		// The cache is looked up with fileName before ".png" is appended. This method never adds
		// to the cache; loadBitmapFromCache does that with its own key.
		Bitmap b = BitmapCache.instance().getBitmap(fileName);
		if (b == null) {
			InputStream is;
			try {
				// Names with no dot get ".png", so "fan" becomes "fan.png", while "a.b" is kept as
				// it is.
				if (!fileName.contains(".")) {
					fileName += ".png";
				}
				is = getAssetFile(f, fileName);
				// The length is read from a File at f/fileName on the file system, not from the
				// asset. File.length gives 0 when nothing is there, which setOptions maps to
				// sample size 1.
				b = BitmapFactory.decodeStream(is, null,
						setOptions(new File(f + "/" + fileName).length()));
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return b;
	}

	public static InputStream getAssetFile(String f, String fileName)
			throws IOException {
		// A null or empty folder opens fileName at the asset root. A missing asset throws
		// IOException.
		if (!TextUtils.isEmpty(f)) {
			fileName = f + File.separator + fileName;
		}
		return Global.context.getResources().getAssets().open(fileName);
	}

	/**
	 * 获取Assets中的图片Drawable
	 * 
	 * @param f
	 *            文件夹名称
	 * @param fileName
	 *            图片名称
	 * @return Drawable
	 */
	public static Drawable getAssetImg(String f, String fileName) {
		// Returns null when the asset is missing or cannot be decoded.
		Bitmap bitmap = getAssetBitmapFile(f, fileName);
		if (bitmap != null) {
			return new BitmapDrawable(Global.context.getResources(), bitmap);
		} else {
			return null;
		}
	}

	/**
	 * Counts entries recursively. Each subdirectory is counted once in listFile.length, and that
	 * count is taken back when incDir is false. For example, 2 files plus a folder with 3 files
	 * gives 6 with incDir true and 5 without. An unreadable path or a non-directory gives 0.
	 */
	public static long getFileCount(File f, boolean incDir) {
		File[] listFile = f.listFiles();
		if (listFile == null)
			return 0L;
		long count = listFile.length;
		for (int i = 0; i < listFile.length; i++) {
			if (listFile[i].isDirectory()) {
				count += getFileCount(listFile[i], incDir);
				if (!incDir)
					--count;
			}
		}
		return count;
	}

	/**
	 * With no '/', lastIndexOf is -1, so the whole string is returned. "h/a/b.png" gives "b.png",
	 * and a trailing slash gives "".
	 */
	public static String getFileName(String url) {
		if (url == null || url.length() == 0)
			return null;
		int n = url.lastIndexOf("/");
		return url.substring(n + 1);
	}

	/**
	 * 根据资源路径和文件名，获取本地文件，将优先选择带后缀文件，寻找不到则尝试去掉后缀，再尝试在文件名后增加png后缀名
	 * 
	 * @param foldName
	 * @param fileName
	 * @return
	 */
	public static File getSdcardFile(String foldName, String fileName) {
		if (!sdcardExist())
			return null;
		
		// A null foldName searches directly in SOFT_PATH.
		String filePath = Constant.SOFT_PATH;

		if (foldName != null) {
			filePath += File.separator + foldName;
		}
		
		// Candidates are tried in order: fileName as given, then
		// Util.getSimpleNameOfPic(fileName), then fileName + ".png" only if the name has no
		// ".png". For "fan" the last try is "fan.png".
		File cacheFile = new File(filePath, fileName);
		if (!cacheFile.exists()) {
			String simpleName = Util.getSimpleNameOfPic(fileName);
			cacheFile = new File(filePath, simpleName);
			if (!cacheFile.exists() && !fileName.contains(".png")) {
				cacheFile = new File(filePath, fileName + ".png");
			}
		}

		if (cacheFile.exists()) {
			return cacheFile;
		} else {
			return null;
		}
	}

	/**
	 * Returns false unless storage is mounted and write permission is granted.
	 */
	public static boolean initSdcard() {

		if (!sdcardExist()) {
			Log.i(TAG, "sdcard not exist!!");
			return false;
		}

		if (!PermissionUtil.selfStoragePermissionGranted(Global.context)) {
			Log.i(TAG, "sdcard has no WRITE_EXTERNAL_STORAGE permission!");
			return false;
		}

		Log.i(TAG, "app base path:" + Constant.BASE_PATH);
		// 检查应用根目录
		File f = new File(Constant.BASE_PATH);
		// mkdir creates one level only, so the base folder is made before the software folder.
		// Folders that already exist are left as they are.
		if (!f.isDirectory()) {
			boolean res = f.mkdir();
			if (!res) {
				Log.i(TAG, "create app base folder failed!");
				return false;
			}
		}
		Log.i(TAG, "app base folder exists...");

		// 检查应用软件目录
		f = new File(Constant.SOFT_PATH);
		if (!f.isDirectory()) {
			boolean res = f.mkdir();
			if (!res) {
				Log.i(TAG, "create software folder failed!" + Constant.SOFT_PATH);
				return false;
			}
		}

		return true;
	}

	/**
	 * 加载设备缩略图或图片，虚拟设备从Asset加载，其他设备从SD卡加载。如果fileName带文件夹就加载指定路径的文件
	 * 
	 * @param device
	 * @param fileName
	 *            文件路径或Url, 将优先根据提供的fileName加载，不能省略文件夹
	 * @return
	 */
	public static Bitmap loadBitmapFromCache(Device device, String fileName) {
		// A null or empty fileName, or a null device, gives null.
		if (TextUtils.isEmpty(fileName) == false) {
			if (device == null) {
				return null;
			}
			Bitmap b = null;
			// The key is the device id for virtual devices with an id, otherwise the model id,
			// plus fileName. For example, "v1" and "img.png" give "v1img.png". It is built before
			// fileName is split below.
			String cacheName = ((device.getId() != null && device.isVirtual()) ? device
					.getId() : device.getModelId()) + fileName;

			b = BitmapCache.instance().getBitmap(cacheName);

			if (b == null) {

				File cacheFile = null;
				// Virtual devices read from assets under "<id>/images", and all other devices read
				// from SOFT_PATH.
				if (device.isVirtual()) {
					b = getAssetBitmapFile(device.getId() + "/images", fileName);
				} else {
					String folderName = "";
					// A '/' after the first character splits fileName into folder and name, so
					// "a/b/c.png" becomes folder "a/b" and file "c.png". Otherwise the device
					// folder plus "images" is used.
					if (fileName.indexOf('/') > 0) {
						Log.i(TAG, "fileName=" + fileName);
						folderName = fileName.substring(0,
								fileName.lastIndexOf('/'));
						fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
					}else{
						folderName = device.getFolderName() + File.separator
								+ "images";
					}

					cacheFile = getSdcardFile(folderName, fileName);
					if (cacheFile == null) {
						return null;
					}

					b = loadBitmapFromFile(cacheFile);
				}

				// Only successful decodes are cached, so a failed load is retried on the next
				// call.
				if (b != null) {
					BitmapCache.instance().addCacheBitmap(b, cacheName);
				}

			}
			return b;
		}
		return null;
	}

	/**
	 * 读取文件内容为Bitmap
	 * 
	 * @param cacheFile
	 * @return
	 */
	private static Bitmap loadBitmapFromFile(File cacheFile) {
		// Decodes through the file descriptor, with a sample size chosen from the file's byte
		// length. Errors are logged and give null, and the stream is closed in finally.
		Bitmap bitmap = null;
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(cacheFile);
			bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(), null,
					setOptions(cacheFile.length()));
		} catch (FileNotFoundException e) {
			Log.i(TAG, "文件未找到：" + e.getMessage());
		} catch (IOException e) {
			Log.i(TAG, "读取文件异常：" + e.getMessage());
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * 从SD卡加载设备品类图
	 * 
	 * @param fileName
	 * @return
	 */
	public static JSONArray loadDeviceTypes(String fileName) {
		// Reads SOFT_PATH/products/fileName. Missing storage or a missing file gives an empty
		// array, not null.
		String data = readSdcardFileContent("products",
				fileName);
		if (data == null) {
			return new JSONArray();
		}
		JSONArray typess = null;
		try {
			JSONObject jsonObj = new JSONObject(data);
			if (jsonObj != null) {
				// Expects an object whose "data" array has a first element holding a "children"
				// array. Any other shape throws JSONException and ends in an empty array.
				JSONArray data2 = jsonObj.getJSONArray("data");
				typess = data2.getJSONObject(0).getJSONArray("children");
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			Log.e(TAG, "sd卡中的缓存的设备层级数据有误.");
			typess = new JSONArray();
		}
		return typess;
	}

	public static Drawable loadImg(String foldName, String fileName) {
		return BitmapToDrawable(loadImgBitmap(foldName, fileName));
	}

	public static Bitmap loadImgBitmap(String foldName, String fileName) {
		if (fileName == null) {
			return null;
		}

		Bitmap b = null;
		// The key joins folder and name, so "icons" and "a.png" give "iconsa.png". With a null
		// folder the key is just fileName.
		String cacheName = (foldName != null) ? (foldName + fileName)
				: fileName;

		b = BitmapCache.instance().getBitmap(cacheName);

		if (b == null) {
			File cacheFile = getSdcardFile(foldName, fileName);
			if (cacheFile == null) {
				return null;
			}

			b = loadBitmapFromFile(cacheFile);
			if (b != null) {
				BitmapCache.instance().addCacheBitmap(b, cacheName);
			}
		}
		return b;
	}

	public static Drawable loadImgFromCache(Device device, String fileName) {
		Bitmap b = loadBitmapFromCache(device, fileName);

		if (b == null) {
			return null;
		}
		return new BitmapDrawable(Global.context.getResources(), b);
	}

	/**
	 * 从URL地址获取图片，保存至sd卡
	 * 
	 * @param url
	 */
	public static void loadNetFileToSdcard(Context context, String url) {
		// Returns silently for a null url or unmounted storage.
		if (url == null) {
			return;
		}
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return;
		}

		// Saves under the external storage root using the URL's last segment, the same place
		// checkFileFromCache looks.
		File cacheFile = new File(Environment.getExternalStorageDirectory()
				.toString(), getFileName(url));

		FileOutputStream fo = null;
		InputStream imgInputStream = null;
		try {
			// The output file is created before the connection opens, so a failed download can
			// leave an empty or partial file.
			fo = new FileOutputStream(cacheFile);
			URL imageURL = new URL(url);
			imgInputStream = imageURL.openStream();
			int c;
			// Copies one byte per read until read returns -1 at end of stream.
			while ((c = imgInputStream.read()) != -1) {
				fo.write(c);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fo != null)
					fo.close();
				if (imgInputStream != null)
					imgInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static Bitmap loadProductBitmap(String path) {
		if (path == null) {
			return null;
		}

		Bitmap b = null;

		// path is both the cache key and the file name searched in SOFT_PATH/products/images, with
		// getSdcardFile's fallback names.
		b = BitmapCache.instance().getBitmap(path);
		if (b == null) {
			File cacheFile = getSdcardFile("products"
					+ File.separator + "images",
					path);
			if (cacheFile == null) {
				return null;
			}

			b = loadBitmapFromFile(cacheFile);
			if (b != null) {
				BitmapCache.instance().addCacheBitmap(b, path);
			}
		}
		return b;
	}

	public static Drawable loadProductDrawable(String fileName) {
		Bitmap b = loadProductBitmap(fileName);
		if (b == null) {
			return null;
		}

		return new BitmapDrawable(Global.context.getResources(), b);
	}

	/**
	 * Creates one level only. Failures and exceptions are ignored.
	 */
	public static void makeRootDirectory(String filePath) {
		try {
			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdir();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sizes the buffer with available() and decodes the text with the charset named by ec. Any
	 * error gives null.
	 */
	public static String readFile(Context ctx, String fileName, String ec) {
		try {
			InputStream in;
			in = ctx.getAssets().open(fileName);
			int lenght = in.available();
			byte[] buffer = new byte[lenght];
			in.read(buffer, 0, lenght);
			in.close();
			String result = new String(buffer, ec);
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 读取flash文件
	 * 
	 * @param fileName
	 * @return
	 */
	public static String readFlashFileData(String fileName) {
		// Reads from the app's private files through openFileInput. An error gives "" rather than
		// null.
		String result = "";
		try {
			FileInputStream in = Global.context.openFileInput(fileName);
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			result = new String(buffer, "UTF-8");
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 读取sdcard中的指定文件内容
	 * 
	 * @param folderName
	 * @param fileName
	 * @return
	 */
	public static FileInputStream readSdcardFile(String folderName,
			String fileName) throws FileNotFoundException {
		// Returns null instead of throwing when storage is unmounted or no candidate name exists.
		// The caller owns the returned stream and must close it.
		FileInputStream result;
		if (!sdcardExist()) {
			return null;
		}

		if (!sdcardFileExist(folderName, fileName)) {
			return null;
		}

		result = new FileInputStream(Constant.SOFT_PATH + File.separator
				+ folderName + File.separator + fileName);

		return result;
	}

	/**
	 * 读取sdcard中的指定文件内容
	 * 
	 * @param folderName
	 * @param fileName
	 * @return
	 */
	public static String readSdcardFileContent(String folderName,
			String fileName) {
		// Gives null when storage or the file is missing, "" when reading fails after the check,
		// and otherwise the UTF-8 text.
		String result = "";
		if (!sdcardExist()) {
			return null;
		}

		if (!sdcardFileExist(folderName, fileName)) {
			return null;
		}

		try {
			FileInputStream in = new FileInputStream(Constant.SOFT_PATH
					+ File.separator + folderName + File.separator + fileName);

			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			result = new String(buffer, "UTF-8");
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 重命名SD卡中指定文件夹下的文件或文件夹
	 * 
	 * @param folderName
	 * @param oldName
	 * @param newName
	 */
	public static void renameFolder(String folderName, String oldName,
			String newName) {
		// Nothing happens when oldName does not exist under SOFT_PATH/folderName.
		File cacheFile = new File(Constant.SOFT_PATH + File.separator
				+ folderName, oldName);
		if (cacheFile.exists() && cacheFile.renameTo(new File(Constant.SOFT_PATH + File.separator
					+ folderName, newName))) { // 重命名失败时保留原文件夹
			delFolder(Constant.SOFT_PATH + File.separator + folderName
					+ File.separator + oldName);
		}
		return;
	}

	/**
	 * 是否存在SDCARD
	 * 
	 * @return
	 */
	public static boolean sdcardExist() {
		// Only MEDIA_MOUNTED counts, so a read-only mount is treated as absent.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks candidates directly under SOFT_PATH. The ".png" fallback is added to the simple name,
	 * not to fileName as in getSdcardFile.
	 */
	public static boolean sdcardFileExist(String fileName) {
		File cacheFile = new File(Constant.SOFT_PATH, fileName);
		if (cacheFile.exists()) {
			return true;
		}

		String simpleName = Util.getSimpleNameOfPic(fileName);
		cacheFile = new File(Constant.SOFT_PATH, simpleName);
		if (cacheFile.exists()) {
			return true;
		}

		if (!fileName.contains(".png")) {
			simpleName += ".png";
			cacheFile = new File(Constant.SOFT_PATH, simpleName);
			if (cacheFile.exists()) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * 文件是否存在
	 * 
	 * @param folder
	 * @param fileName
	 * @return
	 */
	public static boolean sdcardFileExist(String folder, String fileName) {
		// A null name is reported as absent. The first candidate honours a null folder; the
		// fallbacks append the folder string directly.
		if (fileName == null) {
			return false;
		}

		String filePath = Constant.SOFT_PATH;
		if (folder != null) {
			filePath += File.separator + folder;
		}

		File cacheFile = new File(filePath, fileName);
		if (cacheFile.exists()) {
			return true;
		}

		String simpleName = Util.getSimpleNameOfPic(fileName);
		cacheFile = new File(Constant.SOFT_PATH + File.separator + folder,
				simpleName);
		if (cacheFile.exists()) {
			return true;
		}

		if (!fileName.contains(".png")) {
			simpleName += ".png";
			cacheFile = new File(Constant.SOFT_PATH + File.separator + folder,
					simpleName);
			if (cacheFile.exists()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Chooses the sample size from byte length: under 250 KB gives 1, under 300 KB gives 2, under
	 * 800 KB gives 4, under 1 MB gives 6, and larger gives 8. For example, 512000 bytes falls in
	 * the 4 band.
	 */
	private static BitmapFactory.Options setOptions(long l) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (l < 250 * 1024) {
			opts.inSampleSize = 1;
		} else if (l < 300 * 1024) {
			opts.inSampleSize = 2;
		} else if (l < 800 * 1024) {
			opts.inSampleSize = 4;
		} else if (l < 1024 * 1024) {
			opts.inSampleSize = 6;
		} else {
			opts.inSampleSize = 8;
		}
		return opts;
	}

	/*
	 * 重新设置成圆形
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		// Crops a centred square from the smaller side and masks it to a circle. For 300x200, left
		// is 50 and right is 250, so src is (50,0,250,200), the output is 200x200 and the radius
		// is 100.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float bitWidth = 0;
		float bitHeight = 0;
		float roundPx = 0;
		Rect src = null;
		Rect dst = null;
		if (width <= height) {
			bitWidth = width;
			bitHeight = width;
			// Integer division happens first, so a width of 101 gives a radius of 50.
			roundPx = width / 2;
			src = new Rect(0, 0, width, width);
			dst = new Rect(0, 0, width, width);
		} else {
			bitWidth = height;
			bitHeight = height;
			roundPx = height / 2;
			int left = (width - height) / 2;
			int right = width - left;
			src = new Rect(left, 0, right, height);
			dst = new Rect(0, 0, height, height);
		}
		Bitmap output = Bitmap.createBitmap((int) bitWidth, (int) bitHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = dst;
		final RectF rectF = new RectF(dst);
		paint.setAntiAlias(true);
		// Starts fully transparent so pixels outside the circle stay clear.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps the bitmap only where the circle was drawn. Only the circle's alpha
		// matters, not its colour.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, rect, paint);
		return output;
	}

	/**
	 * MODE_PRIVATE replaces any existing private file of that name. The copy goes one byte per
	 * read, and responseStream is left open for the caller.
	 */
	public static void writeFlashFile(String fileName, InputStream responseStream) throws IOException {
		FileOutputStream fo = Global.context.openFileOutput(fileName, Activity.MODE_PRIVATE);
		int c;
		while((c = responseStream.read()) != -1){
			fo.write(c);
		}
		fo.close();
	}

	/**
	 * 写SDCARD文件
	 * 
	 * @param bytes
	 * @param is
	 * @param request
	 * @throws IOException
	 */
	public static void writeSdcardFile(long bytes, InputStream is,
			BaseRequest request) throws IOException {
		// The target is SOFT_PATH/[path/]fileName, and mkdirs also creates any missing parents. If
		// folder creation fails, the method logs and returns without writing or throwing.
		String filePath = Constant.SOFT_PATH + File.separator;
		if (request.getPath() != null) {
			File folder = new File(filePath + request.getPath());
			if (!folder.isDirectory()) {
				boolean b = folder.mkdirs();
				if (!b) {
					Log.i(TAG, "Create folder failed!" + request.getPath());
					return;
				}
			}
			filePath += request.getPath() + File.separator;
		}

		filePath += request.getFileName();

		File cacheFile = new File(filePath);
		FileOutputStream fo = new FileOutputStream(cacheFile);
		byte[] bs = new byte[512];
		long totalBytes = 0;
		int c = 0;
		// An unknown length (-1) is replaced by 10000 so the percentage has a divisor. Larger
		// streams can then report above 100.
		if (bytes == -1)
			bytes = 10000;

		int lastPrecent = 0;
		int precent = 0;
		while ((c = is.read(bs)) != -1) {
			totalBytes = totalBytes + c;
			// With bytes 20000, the first 512-byte chunk gives 2 and is not reported. After three
			// chunks, 1536 bytes gives 7, which is more than 5 above the last report of 0, so 7 is
			// reported.
			precent = (int) ((totalBytes / (float) bytes) * 100);

			if (precent - lastPrecent > 5) {
				request.onProgress(precent);
				lastPrecent = precent;
			}

			fo.write(bs, 0, c);
		}

		fo.close();
	}

	/**
	 * 通过InputStream将文件写入SD卡
	 * 
	 * @param fileName
	 *            文件路径
	 * @param is
	 *            文件InputStream
	 * @throws IOException
	 */
	public static void writeSdcardFile(String fileName, InputStream is)
			throws IOException {
		// fileName is a full path whose parent must already exist. The copy stops when read
		// returns 0 or -1.
		FileOutputStream fo = new FileOutputStream(new File(fileName));

		int c;
		int len;
		byte[] buffer = new byte[1024];
		while ((c = is.read(buffer)) > 0) {
			len = c;
			fo.write(buffer, 0, len);
		}
		fo.close();
	}

	/**
	 * 写SDCARD文件
	 * 
	 * @param folder
	 * @param fileName
	 * @param context
	 * @throws IOException
	 */
	public static void writeSdcardFile(String folder, String fileName,
			String context) throws IOException {
		// getBytes uses the platform default charset, and an existing file is overwritten.
		// SOFT_PATH/folder must already exist.
		File cacheFile = new File(Constant.SOFT_PATH + File.separator + folder
				+ File.separator + fileName);
		FileOutputStream fo = new FileOutputStream(cacheFile);
		fo.write(context.getBytes());
		fo.close();
	}

}
