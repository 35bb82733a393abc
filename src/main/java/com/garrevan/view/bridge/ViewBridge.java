package com.garrevan.view.bridge;

/**
 * 为XML解析提供本地方法支持
 *
 */
public interface ViewBridge {
    /**
     * 执行SET类接口
     * @param jsonString  json格式的字符串
     */
    void invokeAction(String jsonString);

    /**
     * 执行SET类接口
     * @param jsonString  json格式的字符串
     * @param value 多段控制时value的值
     */
    void invokeActionWithValue(String jsonString, String value);

    /**
     * 执行SET类接口
     * @param jsonString  json格式的字符串
     * @param value 多段控制时value的值
     * @param value2 自定义控制时value值
     */
    void invokeActionWithTwoValues(String jsonString, String value, String value2);

    /**
     * 执行SET类接口
     * @param jsonString  json格式的字符串
     * @param value 多段控制时value的值
     * @param value2 自定义控制时value值
     * @param value3 noSetValue值
     */
    void invokeActionWithThreeValues(String jsonString, String value, String value2, String value3);

    /**
     * 执行SET类接口
     * @param jsonString  json格式的字符串
     * @param value 多段控制时value的值
     * @param value3 noSetValue值
     */
    void invokeActionWithArrays(String jsonString, String[] value, String[] value3);

    void queryValue(String json);

    void queryValueWithParams(String json, String begin, String end);

    boolean isConnected();

    void releaseValue(String json);
}
