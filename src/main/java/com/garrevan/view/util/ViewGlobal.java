/*
 * Holds view-wide state behind one lazily created instance: variable values grouped by id and kept
 * in two separate maps chosen by an isMain flag, the dialogs currently shown, a cover view, and
 * weather and air-quality data. Weather data is kept in memory and also written through
 * CacheManager as a JSON string with its request time, so getWeatherInfo can rebuild it when the
 * in-memory copy is null. Air-quality data lives only in memory, and only its request time is
 * persisted. The close methods clear their dialog reference, so a later set call installs a fresh
 * dialog.
 */
package com.garrevan.view.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.manager.CacheManager;
import com.garrevan.base.util.Log;
import com.garrevan.view.bridge.ViewBridge;
import com.garrevan.view.action.BaseAction;
import com.garrevan.view.action.VarAction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全局中间件
 */
public class ViewGlobal {

    private static ViewGlobal global;

    public static ViewBridge viewAction;
    public static Context currentPage;
    private JSONArray airQualityInfo;
    private JSONObject weatherInfo;
    private View coverView;

    private CloudDialog dialog = null;

    private Dialog appDialog = null;

    private Map<String /*groupId*/, Map<String /*varName*/, String /*varValue*/ >> mainVarMap;
    private Map<String /*groupId*/, Map<String /*varName*/, String /*varValue*/ >> previewVarMap;

    private ViewGlobal() {
        mainVarMap = new HashMap<>();
        previewVarMap = new HashMap<>();
    }

    /**
     * The instance is created on the first call and the same object is returned after that, so
     * both variable maps persist for the life of the process.
     */
    public static ViewGlobal instance() {
        if (global == null) {
            global = new ViewGlobal();
        }
        return global;
    }

    /**
     * 为变量分组添加变量值
     */
    public void addVar(String varName, String varValue, String groupId, boolean isMain) {
        // isMain picks the namespace, so a value added with isMain true is never visible to getVar
        // with isMain false, and the reverse.
        Map<String, Map<String, String>> map = isMain ? mainVarMap : previewVarMap;
        // A group's inner map is created on first use; adding the same name again in a group
        // overwrites the earlier value.
        Map<String, String> varMap = map.get(groupId) == null ? new HashMap<String, String>() : map.get(groupId);
        varMap.put(varName, varValue);
        map.put(groupId, varMap);
    }

    /**
     * 清除一组变量值
     */
    public void clearVars(List<BaseAction> actions, String groupId, boolean isMain) {
        // When actions is null nothing is removed, not even the group.
        Map<String, Map<String, String>> map = isMain ? mainVarMap : previewVarMap;
        if (actions != null) {
            Map<String, String> varMap = map.get(groupId);
            for (BaseAction action : actions) {
                if (action instanceof VarAction) {
                    // A group with no stored vars ends the loop early, since there are no names to
                    // remove.
                    if (varMap == null) {
                        break;
                    }
                    varMap.remove(action.getName());
                }
            }
            // The whole group is dropped after the per-name removals, so no variables of that
            // group remain, including ones not named by a VarAction.
            if (map.get(groupId) != null) {
                map.remove(groupId);
            }
        }
    }

    /**
     * cancel is used here while closeDialog uses dismiss; in both, nulling the field makes a
     * second call a no-op.
     */
    public void closeAppDialog() {
        if (appDialog == null) {
            return;
        }
        appDialog.cancel();
        appDialog = null;
    }

    public void closeDialog() {
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
        dialog = null;
    }

    public JSONArray getAirQualityInfo() {
        return airQualityInfo;
    }

    public long getAirQualityReqTime() {
        return CacheManager.getLong("air_quality_req_time");
    }

    public View getCoverView() {
        return coverView;
    }

    public CloudDialog getDialog() {
        return dialog;
    }

    public String getVar(String varName, String groupId, boolean isMain) {
        Map<String, Map<String, String>> map = isMain ? mainVarMap : previewVarMap;
        String varValue = null;
        // Returns null when the group or the name is absent, so callers cannot tell a missing
        // group from a missing variable.
        Map<String, String> varMap = map.get(groupId);
        if (varMap != null) {
            varValue = varMap.get(varName);
        }
        return varValue;
    }

    public JSONObject getWeatherInfo() {
        // Parses the cached "weather" string only while the in-memory object is null; a parse
        // failure leaves it null, so the next call tries again.
        if (weatherInfo == null) {
            String weatherInfoStr = CacheManager.getString("weather", null);
            if (weatherInfoStr != null) {
                try {
                    weatherInfo = new JSONObject(weatherInfoStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return weatherInfo;
    }

    public long getWeatherReqTime() {
        try {
            // The time is stored as a string by setWeatherReqTime and setWeatherInfo; an absent
            // key yields "0", so this returns 0.
            return Long.valueOf(CacheManager.getString("weather_req_time", "0"));
        } catch (Exception e) {
            // Used when the stored value cannot be parsed as a number, reading the same key as a
            // long instead.
            return CacheManager.getLong("weather_req_time");
        }
    }

    public void setAirQualityInfo(JSONArray airQualityInfo) {
        this.airQualityInfo = airQualityInfo;
    }

    public void setAirQualityReqTime(long time) {
        // Air-quality time is stored as a Long, unlike the weather time, which is stored as a
        // string.
        CacheManager.addCache(new String[]{"air_quality_req_time"}, new Long[]{time});
    }

    public void setAppDialog(Dialog appDialog) {
        this.appDialog = appDialog;
    }

    public void setCoverView(View coverView) {
        this.coverView = coverView;
    }

    public void setDialog(CloudDialog dialog) {
        this.dialog = dialog;
    }

    public void setWeatherInfo(JSONObject weatherInfo, long currTime) {
        // A null argument is only logged, so the previous in-memory and cached weather stay in
        // place.
        if (weatherInfo == null) {
            Log.e("ViewGlobal", "天气信息为null，不能缓存");
        } else {
            this.weatherInfo = weatherInfo;
            // Object and time are written in one addCache call, keeping the cached JSON and its
            // request time paired.
            CacheManager.addCache(new String[]{"weather", "weather_req_time"}, new String[]{weatherInfo.toString(), String.valueOf(currTime)});
        }
    }

    public void setWeatherReqTime(long time) {
        CacheManager.addCache(new String[]{"weather_req_time"},   // 用于存放天气缓存时间
                new String[]{String.valueOf(time)});
    }
}
