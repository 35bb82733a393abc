/*
 * Sends HTTP requests described by BaseRequest objects through one shared, cached OkHttp client,
 * either queued or on the calling thread. Both entry points number the request and build it with
 * buildRequest, which adds signed login headers through setHeaders and may abort the call. The
 * response then goes to getResponse, which chooses by content type. Text or JSON bodies go to the
 * request's handle, HTML yields handle(null), and any other type is saved as a file whose name
 * reaches handle as a small JSON object. Outcomes are reported through the request's handle, fail
 * and timeout callbacks.
 */
package com.garrevan.base.util;

import com.garrevan.base.R;
import com.garrevan.base.define.Constant;
import com.garrevan.base.request.BaseRequest;
import com.garrevan.base.request.GalanzMallLoginRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

public class OkHttpUtil {
	private static final String TAG = OkHttpUtil.class.getSimpleName();

	/**
	 * Incremented once per request and stored on it, so the log lines for one exchange share a
	 * bracketed number.
	 */
	public static int serial = 0;

	private OkHttpClient mHttpClient;
	/**
	 * Content type for the raw string bodies of POST, PUT and DELETE.
	 */
	private static final MediaType MEDIA_TYPE_APP = MediaType
			.parse("application/octet-stream");

	/**
	 * Keyed by the string computed in requestAsync; an entry is added when a call is queued and
	 * removed when it responds or fails.
	 */
	private static List<String> loadingList = new ArrayList<String>();

	/**
	 * Created when the class loads, so the client and its cache are built once.
	 */
	private static OkHttpUtil mInstance = new OkHttpUtil();

	private OkHttpUtil() {
		// 设置缓存文件目录和大小（10M）
		File cacheDirectory = new File(Constant.LOG_PATH + "/cache");
		Cache cache = new Cache(cacheDirectory, 10 * 1024 * 1024);
		mHttpClient = new OkHttpClient();
		// Timeouts and cache are set on a builder derived from a default client, and the built
		// result replaces mHttpClient.
		OkHttpClient.Builder mBuilder = mHttpClient.newBuilder();
		mBuilder.connectTimeout(10L, TimeUnit.SECONDS);
		mBuilder.readTimeout(10L, TimeUnit.SECONDS);
		mBuilder.writeTimeout(30L, TimeUnit.SECONDS);
		mBuilder.cache(cache);
		mHttpClient = mBuilder.build();
	}

	/**
	 * Returns null when setHeaders refuses the request, and callers then send nothing. An
	 * unrecognised method adds no body and keeps OkHttp's default GET.
	 */
	private Request buildRequest(BaseRequest aRequest,
			Map<String, String> aHeaders) {
		Request.Builder builder = new Request.Builder()
				.url(aRequest.getUrl());
		String method = aRequest.getMethod();
		String params = aRequest.getContent();
		// A null content becomes an empty string, so PUT, POST and DELETE bodies can always be
		// created.
		if (params == null)
			params = "";
		Log.i(TAG, "params=" + params);
		if ("POST".equalsIgnoreCase(method)) {
			RequestBody body;
			// For this request type the body is form-encoded from its params map, and getContent
			// is ignored.
			if (aRequest instanceof GalanzMallLoginRequest) {
				GalanzMallLoginRequest req = (GalanzMallLoginRequest) aRequest;
				Map<String, String> map = req.getParams();
				body = builderFormData(map);
			} else {
				body = RequestBody.create(MEDIA_TYPE_APP, params);
			}
			builder.post(body);
		} else if ("DELETE".equalsIgnoreCase(method)) {
			// Tests the original content rather than params, because params has already been
			// replaced by an empty string; a null content sends DELETE without a body.
			if (aRequest.getContent() == null) {
				builder.delete();
			} else {
				builder.delete(RequestBody.create(MEDIA_TYPE_APP, params));
			}
		} else if ("PUT".equalsIgnoreCase(method)) {
			builder.put(RequestBody.create(MEDIA_TYPE_APP, params));
		} else if ("GET".equalsIgnoreCase(method)) {
			builder.get();
		}
		if (!setHeaders(builder, aRequest, aHeaders)) {
			return null;
		}
		return builder.build();
	}

	/**
	 * A null map yields an empty form body.
	 */
	private RequestBody builderFormData(Map<String, String> aParams) {
		FormBody.Builder builder = new FormBody.Builder();
		if (aParams != null) {
			for (Map.Entry<String, String> entry : aParams.entrySet()) {
				builder.add(entry.getKey(), entry.getValue());
			}
		}
		return builder.build();
	}

	public static OkHttpUtil getInstance() {
		return mInstance;
	}

	/**
	 * Strips any directory part, whichever separator is used, e.g. "dl\\img/a.png" gives "a.png";
	 * returns null for null, "." or "..", and an empty string when the name ends with a separator.
	 */
	private static String baseFileName(String aName) {
		if (aName == null) {
			return null;
		}
		int index = Math.max(aName.lastIndexOf('/'), aName.lastIndexOf('\\'));
		String name = aName.substring(index + 1);
		if (".".equals(name) || "..".equals(name)) {
			return null;
		}
		return name;
	}

	private void getResponse(Response response, BaseRequest aRequest)
			throws IOException {
		String result;
		MediaType type = response.body().contentType();
		if (type != null) {
			String contentType = type.toString();
			Log.i(TAG, "contentType=" + contentType);
			// Non-text, non-JSON types and text/html enter this branch; plain text and JSON fall
			// to the else, which hands the body string to handle.
			if (!contentType.contains("text")
					&& !contentType.contains("/json")
					|| contentType.contains("text/html")) {
				boolean b = contentType.contains("text/html");
				if (b) {
					Log.e(TAG, "[" + aRequest.getSerial() + "]Resp:返回内容为网页类型.");
					try {
						aRequest.handle(null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// An unknown length of -1 becomes 0 here.
					long len = response.body().contentLength() + 1;
					String fileName = null;
					String cd = response.header("Content-Disposition");
					Log.i(TAG, "dispositionHeader=" + cd);
					if (cd != null) {
						// Takes everything after the last '=', trims it, drops surrounding quotes
						// and keeps the base name, e.g. attachment; filename="a/b.png" gives
						// b.png.
						if (cd.toLowerCase(Global.locale()).contains("filename")) { // 判断是响应中是否包含文件名称
							// 截取文件名称
							fileName = cd.substring(cd.lastIndexOf("=") + 1).trim();
							if (fileName.startsWith("\"") && fileName.endsWith("\"")) {
								fileName = fileName.substring(1, fileName.length() - 1);
							}
							fileName = baseFileName(fileName);
						}
					} else { // 如果响应头缺少Content-Disposition字段，则从RequestURL中获取文件名
						// The last URL path segment is used, including any query string.
						fileName = aRequest.getUrl().substring(aRequest.getUrl().lastIndexOf("/") + 1);
					}
					String name = Util.getSimpleNameOfPic(fileName);

					InputStream in = response.body().byteStream();
					// When the request allows skipping and the file already exists, the stream is
					// closed unread and handle receives the existing name.
					if (aRequest.isExsitNoDown()
							&& FileUtil.sdcardFileExist(aRequest.getPath(), name)) {
						Log.i(TAG, "[" + aRequest.getSerial() + "]Resp:文件"
								+ name + "存在无需下载.");
						in.close();
						try {
							aRequest.handle("{\"fileName\":\"" + name + "\"}");
							return;
						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}
					}

					if (name != null) {
						try {
							// A save value of 0 writes to the sdcard path through the request, so
							// its file name must be set first; any other value writes to flash.
							if (aRequest.getSave() == 0) {
								aRequest.setFileName(name);
								FileUtil.writeSdcardFile(len, in, aRequest);
							} else {
								FileUtil.writeFlashFile(name, in);
							}
							aRequest.handle("{\"fileName\":\"" + name + "\"}");
							Log.i(TAG, "[" + aRequest.getSerial() + "]Resp:文件"
									+ name + "下载成功.");
						} catch (Exception e) {
							e.printStackTrace();
							Log.e(TAG, "writeSdcardFile error:" + e.getMessage());
							// A failed write removes the partial file and reports the
							// server-unreachable tip.
							FileUtil.deleteSdcardFile(aRequest.getPath(), name);
							aRequest.fail(Util.getString(R.string.tip_server_unconnect));
						}
					} else {
						aRequest.fail("HTTP响应为文件类型，但未返回文件名称.");
						Log.i(TAG, "[" + aRequest.getSerial() + "]Resp:HTTP响应为文件类型，但未返回文件名称.");
					}
					// Runs after both a successful write and a caught write failure.
					in.close();
				}
			} else {
				if (response.body() != null) {
					result = response.body().string();
					Log.i(TAG, "[" + aRequest.getSerial() + "]Resp:" + result);
					try {
						aRequest.handle(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					aRequest.fail("no response body from server");
				}
			}
		} else {
			Log.e(TAG, "[" + aRequest.getSerial()
					+ "]Resp:no contentType from server");
			aRequest.fail("no content type from server");
		}
	}

	/**
	 * Returns false only when login is required, the app is not connected and the request is not a
	 * LogoutRequest; fail has then already been called.
	 */
	private boolean setHeaders(Request.Builder aRequest, BaseRequest aHttpRequest,
			Map<String, String> aHeaders) {
		if (aHttpRequest.isNeedLogin()) {
			// 非已连接状态不允许操作设备
			if (!Global.isConnected
					&& !"LogoutRequest".equals(aHttpRequest.getClass().getSimpleName())) {
				aHttpRequest.fail(Util.getString(R.string.tip_server_unconnect));
				return false;
			}
			// ts is milliseconds since the epoch; key is the 32-character MD5 of the device key or
			// user API key followed by that ts, and is sent alongside did or uid.
			String ts = String.valueOf(new Date().getTime());
			aRequest.header("ts", ts);
			String loginKey;
			String idName;
			String idValue;
			if (Global.isDeviceUser) {
				loginKey = Util.md5(Global.deviceUser.getKey() + ts, 32);
				idName = "did";
				idValue = Global.deviceUser.getId();
			} else {
				loginKey = Util.md5(Global.user.getAPIkey() + ts, 32);
				idName = "uid";
				idValue = Global.user.getUid();
			}
			aRequest.header(idName, idValue);
			aRequest.header("key", loginKey);
		}

		if (aHttpRequest.isLocale() && !Global.notSupportMultiLan) {
			aRequest.header("locale", Global.locale().toString());
		}

		// Applied last with header(), which replaces earlier values, so caller headers can
		// override ts, key or locale.
		if (aHeaders != null) {
			for (Map.Entry<String, String> entry : aHeaders.entrySet()) {
				aRequest.header(entry.getKey(), entry.getValue());
			}
		}
		return true;
	}

	/**
	 * Callbacks run on OkHttp's worker threads, so handle, fail and timeout are not called on the
	 * caller's thread.
	 */
	public void requestAsync(final BaseRequest aRequest) {
		String key = aRequest.getUrl() + aRequest.getContent() == null ? ""
				: aRequest.getContent();
		final String data = key;
		aRequest.setSerial(serial++);
		loadingList.add(key);

		Log.i(TAG, "[" + aRequest.getSerial() + "]Load "
				+ aRequest.getMethod() + " url:" + aRequest.getUrl());
		Request request = buildRequest(aRequest, null);
		if (request == null) {
			return;
		}
		Log.i(TAG, "headers=" + request.headers().toString());
		mHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				loadingList.remove(data);
				// Any IOException, whether a refused connection or a timeout, is reported as
				// timeout.
				aRequest.timeout();
				Log.i(TAG, "[" + aRequest.getSerial()
						+ "]Resp:无法连接到服务器，请检查网络及服务是否正常");
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				loadingList.remove(data);
				getResponse(response, aRequest);
			}
		});

	}

	/**
	 * Blocks until the response has been handled; aFileDatas are sent as extra headers, and an
	 * IOException from the call propagates to the caller.
	 */
	public void requestSync(final BaseRequest aRequest,
			Map<String, String> aFileDatas) throws IOException {
		aRequest.setSerial(serial++);
		Log.i(TAG, "[" + aRequest.getSerial() + "]Load "
				+ aRequest.getMethod() + " url:" + aRequest.getUrl());
		Request request = buildRequest(aRequest, aFileDatas);
		if (request == null) {
			return;
		}
		Log.i(TAG, "headers=" + request.headers().toString());
		Response response = mHttpClient.newCall(request).execute();
		getResponse(response, aRequest);
	}

}
