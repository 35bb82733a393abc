/*
 * Resolves localized strings for devices from per-device properties tables kept in a static cache.
 * Tables for virtual devices are read lazily from the app's assets and cached by device id. Other
 * devices are looked up by model id, so their tables must first be put in the cache through
 * loadResources, which reads them from external storage. Both readers try the current locale's
 * file first, then zh_CN.properties.
 */
package com.garrevan.view.container;

import com.garrevan.base.domain.Device;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DeviceResources {

	/** properties缓存列表 */
	private static Map<String, Properties> propertiesCache = new HashMap<String, Properties>();
	private static final String TAG = "c";

	public static String getLocalizedText(Device device, String text) {
		Properties p;
		if (device.isVirtual()) {
			// 根据sid取对应的Properties
			p = propertiesCache.get(device.getId());
			// Only a successful read is cached, so a table that failed to read is tried again on
			// each later call.
			if (p == null) {
				p = readAssetProperties(device.getId());
				if(p!=null)
				    propertiesCache.put(device.getId(), p);
			}
		} else {
			// 异常处理
			if (device == null || propertiesCache == null) {
				return null;
			}
			if (text == null) {
				return null;
			}
			// 根据sid取对应的Properties
			p = propertiesCache.get(device.getModelId());
		}
		// 不存在sid对应的Properties
		if(p == null){
			return null;
		}else{
			// 根据id(去掉首字符)取text
			String val = p.getProperty(text.substring(1));
			// 不存在text
			if (val == null){
				return null;
			}else{
				try {
					// Properties.load decodes the file as ISO-8859-1; turning those chars back
					// into bytes and decoding them as UTF-8 recovers text stored as UTF-8.
					return new String(val.getBytes("ISO-8859-1"), "utf-8");
				} catch (UnsupportedEncodingException e) {
				}
				return null;
			}
		}
	}
	
	private static Properties readProperties(String path){
		Properties p = new Properties();
		InputStream in = null;
		try {
			in = FileUtil.readSdcardFile(path + File.separator + "resources",
					Global.locale().toString() + ".properties");
			// With locale en_US the reader tries <path>/resources/en_US.properties, and when that
			// cannot be opened it tries zh_CN.properties from the same folder.
			if(in == null){
				// 如果当前locale对应的properties不存在，降级到zh_CN
				Log.e(TAG, "Device i18n[" + Global.locale().toString()
						+ "] load fail. Try load zh_CN");
				in = FileUtil.readSdcardFile(path + File.separator + "resources",
						 "zh_CN.properties");
			}
			if (in != null) {
				p.load(in);
			}else{// 打开文件失败
				// Neither file opened, so null makes loadResources report failure.
				return null;
			}
		} catch (Exception e) {
		// 读取出错时重新读取当前locale对应的properties
			try {
				in = FileUtil.readSdcardFile(path + File.separator + "resources",
						 Global.locale().toString() + ".properties");
				// A failed read is retried once, with the current locale's file only and not the
				// zh_CN fallback; a second failure yields null.
				p.load(in);
			} catch (Exception e1) {
				e1.printStackTrace();
				return null;
			}finally{
				if(in != null){
					try{
						in.close();
					}catch(IOException e2){
						e2.printStackTrace();
					}
				}	
			}
		}finally{
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}
		return p;
	}
	
	public static boolean loadResources(String key, String path) {
		if (propertiesCache == null)
			propertiesCache = new HashMap<String, Properties>();
		Properties p = readProperties(path);
		if(p == null)
			return false;
		// The old entry for the key is replaced only after a successful read, so a failed reload
		// keeps the previous table.
		propertiesCache.remove(key);
		propertiesCache.put(key, p);
		// 设备的属性文件存在并且成功读入
		return true;
	}
	
	private static Properties readAssetProperties(String path) {
		Properties p = new Properties();
		InputStream in = null;
		try {
			in = Global.context.getAssets().open(path + "/resources/" + Global.locale().toString()
					+ ".properties");
			if(in == null){
				// 如果当前locale对应的properties不存在，降级到zh_CN
				Log.e(TAG, "Device i18n[" + Global.locale().toString()
						+ "] load fail. Try load zh_CN");
				in = Global.context.getAssets().open(path + "/resources/zh_CN.properties");
			}
			if (in != null) {
				p.load(in);
			}else{// 打开文件失败
				return null;
			}
		} catch (Exception e) {
			// A null stream means opening the locale asset threw, so the zh_CN asset is tried
			// next; if that also throws, the empty table p is still returned and gets cached.
			if (in == null) {
				try {
					Log.e(TAG, "Device i18n[" + Global.locale().toString()
							+ "] load fail. Try load zh_CN");
					in = Global.context.getAssets().open(path + "/resources/zh_CN.properties");
					if (in == null)
						return null;
					p.load(in);
				} catch (IOException e1) {
					e1.printStackTrace();
				}finally{
					if(in != null){
						try {
							in.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}	
				}
			}
		}finally{
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}
		return p;
	}
}
