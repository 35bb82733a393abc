package com.garrevan.zhongkongranbao.config;

/**
 * 售后服务页面地址
 */
public class UrlConfig {

    /** 售后服务页面前缀, 其后接服务类型和用户 uid */
    public static String serviceUrlPrefix = "http://service.iot-platform.example/service/";
    /** 售后服务首页, 其后接用户 uid */
    public static String defaultUrl = serviceUrlPrefix + "index.html?uid=";
}
