/*
 * Debug-only logging helpers: every method returns at once unless Setting.DEBUG is true.
 * logVerbose also needs debugEnabled, which this class only initializes to false.
 */
package com.iflytek.cloud.log;

import android.util.Log;

import com.iflytek.cloud.Setting;

/**
 * Msc SDK 内部日志接口类。
 */
public class SpeechLogger {

	private static boolean debugEnabled = false;
	private static String TAG = "MscSpeechLog";
	
	public static void logDebug(String msg){
		if (! Setting.DEBUG)return;
		
		Log.d(TAG, msg);
	}
	
	
	/**
	 * Logs under the caller's tag instead of TAG.
	 */
	public static void logDebugTagged(String tag, String msg){
		if (! Setting.DEBUG)return;
		
		Log.d(tag, msg);
	}
	
	
	
	public static void logError(String msg){
		if (! Setting.DEBUG)return;
		
		Log.e(TAG, msg);
	}
	

	
	public static void logVerbose(String msg){
		if (! Setting.DEBUG)return;
		
		if (debugEnabled){
			Log.d(TAG, msg);
		}
		
	}
	
}
