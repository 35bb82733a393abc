/*
 * Fetches app base information by POSTing appId, "android", cid and the current locale to "/base"
 * without login. On success it stores the server's app version in Global.appVersion. It then
 * compares the error-code and catalog MD5s with MD5s of the local files: a match loads the local
 * copy, and a mismatch requests a download. Failure and timeout only log.
 */
package com.garrevan.lib.request.common;

import com.garrevan.base.domain.AppVersion;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.tools.Errors;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.lib.service.ProductCatalog;
import com.garrevan.lib.service.RequestSender;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoRequest extends BaseRequest
{
	public static final String TAG = "a";
	private String appId;
	private String cid;
	
	public AppInfoRequest(String appid,String cid)
	{
		super();
		method = "POST";
		this.url = "/base";
		this.needLogin = false;
		this.appId = appid;
		this.cid = cid;
		//是否携带语言信息
		isLocale = true;
	}
	
	@Override
	public String getContent()
	{
		// The key and value arrays are in matching order.
		return Util.getJsonString(new String[]{"appId","osName","cid","lang"}, new Object[]{appId,"android",cid,Global.locale().toString()});
	}
	
	@Override
	protected void onFail()
	{
		Log.e(TAG,"APP基本信息请求失败 - "+ error);
	}
	
	@Override
	protected void onSuccess(JSONObject jObj) throws JSONException
	{
		// All three keys are required; if any is missing, the method logs and returns, leaving
		// Global.appVersion unchanged.
		if(!(jObj.has("version") && jObj.has("errorMd5") && jObj.has("catalogMd5")))
			{
				Log.e(TAG,"查询APP基本信息结果异常.");
				return;
			}

		AppVersion version = new AppVersion();
		version.setVersion(jObj.optString("version"));
		version.setVersionCode(jObj.optInt("versionCode"));
		version.setNote(jObj.optString("note"));
		version.setDownloadUrl(jObj.optString("url"));
		version.setMd5(jObj.optString("versionMd5"));
		version.setForce(jObj.optInt("force"));
		//保存服务器最新客户端版本信息
		Global.appVersion = version;

		//更新错误码和产品分类
		String errMd5 = jObj.optString("errorMd5");
		String earMd5 = jObj.optString("catalogMd5");
		
		if(errMd5 != null)
		{
			// The local error file's content is hashed as a 32-character MD5. A match reloads the
			// local errors; otherwise a download is requested by appId.
			if(errMd5.equals(Util.md5(FileUtil.readSdcardFileContent("", Errors.ERROR_FILE_NAME), 32)))
			{
				//如果MD5一致，加载错误码文件
				Log.i(TAG, "本地错误码文件已经是最新版本.");
				Errors.instance().readErrors();
			}
			else
			{
				//否则，需要下载更新错误码文件
				Log.i(TAG, "错误码文件有更新，需要下载.");
				RequestSender.requestErrorCodeFile(appId);
			}
		}
		
		if(earMd5 != null)
		{
			// The catalog is compared against the MD5 of "<cid>.zip"; for example, cid "c1" checks
			// "c1.zip".
			if(earMd5.equals(Util.md5(FileUtil.getSdcardFile("", cid + ".zip"))))
			{
				//如果MD5一致，使用本地产品分类包
				Log.i(TAG, "本地产品分类包文件已经是最新版本.");
				ProductCatalog.getInstance().unzipIfNeeded();
			}
			else
			{
				Log.i(TAG, "产品分类文件有更新，需要下载.");
				RequestSender.requestCatalogZip(cid);
			}
		}
	}
	
	@Override
	protected void onTimeout()
	{
		// Timeout logs the same message as failure, and nothing is retried here.
		Log.e(TAG,"APP基本信息请求失败 - "+ error);
	}
}
