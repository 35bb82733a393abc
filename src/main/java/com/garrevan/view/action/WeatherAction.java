/*
 * Fetches weather data and passes the outcome to a callback action. perform starts a worker thread
 * that gets the weather from requestWeather, writes it into the container's device through
 * ActionUtil, sets value to "1" or "0", and then runs the callback action. getWeather only
 * refreshes the shared cache. requestWeather serves the cache in ViewGlobal while it is recent
 * enough and otherwise makes a blocking HTTP GET.
 */
package com.garrevan.view.action;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import com.garrevan.base.define.Server;
import com.garrevan.base.request.HttpBlockRequest;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.Log;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.util.ActionUtil;
import com.garrevan.view.util.ViewGlobal;

/**
 * 天气：取天气（半小时内用缓存），推送到天气 dvid（20001-20004、明日高低温），然后执行回调
 * 天气数据格式 {now:{temperature,weather_code,weather,aqiDetail{pm2_5}},f1:{day_air_temperature,night_air_temperature}}
 */
public class WeatherAction extends BaseAction {
	private static final String TAG = WeatherAction.class.getSimpleName();
	/** 天气缓存有效期 */
	private static final long CACHE_TIME = 30 * 60 * 1000L;
	private Condition callback;

	public void setCallback(Condition callback) {
		this.callback = callback;
	}

	@Override
	public boolean perform(final XmlContainer container, Context context, Object... objects) {
		// perform returns true immediately; the callback runs later on this worker thread, not on
		// the caller's thread.
		new Thread() {
			@Override
			public void run() {
				JSONObject weather = requestWeather();
				if (weather == null) {
					// No weather at all, whether from cache or network, reports "0" to the
					// callback.
					value = "0";
					ActionUtil.performAction(container, callback, name);
					return;
				}
				try {
					ActionUtil.changeWeatherInfo(container.getDevice(), weather);
					value = "1";
				} catch (JSONException e) {
					Log.e(TAG, "天气数据格式错误：" + weather);
					value = "0";
				}
				ActionUtil.performAction(container, callback, name);
			}
		}.start();
		return true;
	}

	/**
	 * 刷新天气缓存（H5 页面随后从缓存读取）
	 */
	public static void getWeather(Context context) {
		new Thread() {
			@Override
			public void run() {
				requestWeather();
			}
		}.start();
	}

	private static JSONObject requestWeather() {
		ViewGlobal global = ViewGlobal.instance();
		long now = System.currentTimeMillis();
		JSONObject cached = global.getWeatherInfo();
		// Example: data cached at 10:00 is reused at 10:29 and refetched at 10:31.
		if (cached != null && now - global.getWeatherReqTime() < CACHE_TIME) {
			return cached;
		}
		HttpBlockRequest request = new HttpBlockRequest(Server.httpServer_V20 + "/app/weather", "GET");
		HttpHelper.sendRequest(request);
		if (!request.isSuccess() || request.getData() == null) {
			Log.e(TAG, "天气获取失败：" + request.getError());
			// On failure this returns the stale cache even if it is older than 30 minutes, or null
			// if nothing was ever fetched.
			return cached;
		}
		JSONObject data = request.getData();
		// Uses the "data" member when the response wraps the weather in one, and the whole
		// response otherwise.
		JSONObject weather = data.optJSONObject("data") != null ? data.optJSONObject("data") : data;
		// The stored time is when the request started, not when the reply arrived.
		global.setWeatherInfo(weather, now);
		return weather;
	}
}
