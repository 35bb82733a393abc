/*
 * Holds int codes used across the program as public static final fields of a single class, grouped
 * by the @remark comments: update and request results from 10010, remote-upgrade states 0 to 8,
 * device value IDs from 1000, live and seven-day weather field IDs, and menu step IDs from 3000.
 * Nothing is computed here; other code compares stored or received ints against these fields. No
 * two fields share a value, so each code maps back to exactly one field, and any new field needs
 * an unused number to keep that true.
 */
package com.garrevan.base.define;

/**@remark 类型定义 */
public class TYPE {
	/**
	 * Negative and far below every other code in the class, so it cannot collide with any of them.
	 */
	public static final int INVALID = -100000;
	
	/**
	 * These nine codes run from 10010 to 10018 without gaps, a range no other group here enters.
	 */
	public static final int UPDATE_WIFI_OK = 10010;
	public static final int NO_UPDATE_NO_WIFI = 10011;
	public static final int NO_UPDATE_NO_NEED = 10012;
	public static final int NO_UPDATE_SELF_UPDATE = 10013;
	public static final int MD5_REQ_CODE = 10014;
	public static final int FILE_REQ_CODE = 10015;
	public static final int MD5S_REQ_CODE = 10016;
	public static final int SMART_ADDING_DEVICE_CONFIG = 10017;
	public static final int SMART_MOD_DEVICE_WIFI = 10018;
	
	/**@remark 远程升级控制消息 */
	public static final int  TYPE_NOT_IN_UPGRADE = 0;							//未在升级
	/**
	 * The upgrade states count up from 0 in the order of the phases their comments describe, so a
	 * later phase carries a larger number, ending at 8.
	 */
	public static final int	 TYPE_DOWNLOAD_BEGIN = 1;								//开始下载升级包
	public static final int	 TYPE_DOWNLOAD_GONING = 2;								//下载升级包
	@Deprecated
	public static final int	 TYPE_DOWNLOAD_SUCCESS = 3;								//下载成功
	@Deprecated
	public static final int	 TYPE_DOWNLOAD_FAIL = 4;								//下载失败
	public static final int	 TYPE_UPGRADE_BEGIN = 5;								//开始升级
	public static final int  TYPE_UPGRADE_GONING = 6;								//正在升级
	public static final int	 TYPE_UPGRADE_SUCCESS = 7;								//升级成功
	public static final int	 TYPE_UPGRADE_FAIL = 8;	
	
	/**@remark 控制语言的vid */
	public static final int DVID_LAN_CHANGE = 1001;				
	/**
	 * Declared after 1001 though smaller: the device IDs 1000 to 1011 form one unbroken run only
	 * when sorted, not in source order.
	 */
	public static final int DVID_NOTIFY_CHANGE = 1000;
	
	/**@remark 进入猜你喜欢 */
	public static final int DVID_ONLINE_CHANGE = 1002;							//在线或者离线推荐
	public static final int DVID_ONLY_LAN_ONLINE = 1003;						//是否只在局域网获取在线状态
	public static final int DVID_GUESS_PRODUCT = 1004;							//产品ID
	public static final int DVID_GUESS_KEY = 1005;							//秘钥
	public static final int DVID_GUESS_REPORT_RESULT = 1006;					//上报结果
	
	/**
	 * These fault and module IDs continue the same run at 1007 to 1009, without the DVID_ prefix.
	 */
	public static final int DEVICE_FAULT_ID = 1007;
	public static final int DEVICE_FAULT_CONTENT  = 1008;
	public static final int DEVICE_NEW_MODULE = 1009;
	
	public static final int LOCALE_LANG = 1010;									//获取区域
	public static final int DVID_BLE_OPEN = 1011;
	
	/**@remark 实况天气标识 */
	public static final int DVID_REAL_TIME_WEATHER_TEMP = 20001;				//气温
	/**
	 * Live weather fields take 20001 to 20004; the forecast days below build their IDs from the
	 * day number instead.
	 */
	public static final int DVID_REAL_TIME_WEATHER_CODE = 20002;				//天气图标
	public static final int DVID_REAL_TIME_WEATHER_DESC = 20003;				//天气描述
	public static final int DVID_REAL_TIME_WEATHER_PM25 = 20004;				//PM2.5
	
	/**@remark 未来第一天天气标识 */
	public static final int DVID_FUTURE1_WEATHER_TEMP_LOW = 200110;				//最低温度
	/**
	 * For day N, low and high temperature are six digits, 200 then N then 10 or 11 (day 1 high:
	 * 200111), while icon, description, week and date are five digits, 200 then N then 2 to 5 (day
	 * 1 icon: 20012).
	 */
	public static final int DVID_FUTURE1_WEATHER_TEMP_HIGH = 200111;			//最高温度
	public static final int DVID_FUTURE1_WEATHER_CODE = 20012;					//图标
	public static final int DVID_FUTURE1_WEATHER_DESC = 20013;					//天气描述
	public static final int DVID_FUTURE1_WEATHER_WEEK = 20014;					//星期
	public static final int DVID_FUTURE1_WEATHER_DATE = 20015;					//日期
	
	/**@remark 未来第二天天气标识 */
	public static final int DVID_FUTURE2_WEATHER_TEMP_LOW = 200210;				//最低温度
	public static final int DVID_FUTURE2_WEATHER_TEMP_HIGH = 200211;			//最高温度
	public static final int DVID_FUTURE2_WEATHER_CODE = 20022;					//图标
	public static final int DVID_FUTURE2_WEATHER_DESC = 20023;					//天气描述
	public static final int DVID_FUTURE2_WEATHER_WEEK = 20024;					//星期
	public static final int DVID_FUTURE2_WEATHER_DATE = 20025;					//日期
	
	/**@remark 未来第三天天气标识 */
	public static final int DVID_FUTURE3_WEATHER_TEMP_LOW = 200310;				//最低温度
	public static final int DVID_FUTURE3_WEATHER_TEMP_HIGH = 200311;			//最高温度
	public static final int DVID_FUTURE3_WEATHER_CODE = 20032;					//图标
	public static final int DVID_FUTURE3_WEATHER_DESC = 20033;					//天气描述
	public static final int DVID_FUTURE3_WEATHER_WEEK = 20034;					//星期
	public static final int DVID_FUTURE3_WEATHER_DATE = 20035;					//日期	
		
	/**@remark 未来第四天天气标识 */
	public static final int DVID_FUTURE4_WEATHER_TEMP_LOW = 200410;				//最低温度
	public static final int DVID_FUTURE4_WEATHER_TEMP_HIGH = 200411;			//最高温度
	public static final int DVID_FUTURE4_WEATHER_CODE = 20042;					//图标
	public static final int DVID_FUTURE4_WEATHER_DESC = 20043;					//天气描述
	public static final int DVID_FUTURE4_WEATHER_WEEK = 20044;					//星期
	public static final int DVID_FUTURE4_WEATHER_DATE = 20045;					//日期
	
	/**@remark 未来第五天天气标识 */
	public static final int DVID_FUTURE5_WEATHER_TEMP_LOW = 200510;				//最低温度
	public static final int DVID_FUTURE5_WEATHER_TEMP_HIGH = 200511;			//最高温度
	public static final int DVID_FUTURE5_WEATHER_CODE = 20052;					//图标
	public static final int DVID_FUTURE5_WEATHER_DESC = 20053;					//天气描述
	public static final int DVID_FUTURE5_WEATHER_WEEK = 20054;					//星期
	public static final int DVID_FUTURE5_WEATHER_DATE = 20055;					//日期
	
	/**@remark 未来第六天天气标识 */
	public static final int DVID_FUTURE6_WEATHER_TEMP_LOW = 200610;				//最低温度
	public static final int DVID_FUTURE6_WEATHER_TEMP_HIGH = 200611;			//最高温度
	public static final int DVID_FUTURE6_WEATHER_CODE = 20062;					//图标
	public static final int DVID_FUTURE6_WEATHER_DESC = 20063;					//天气描述
	public static final int DVID_FUTURE6_WEATHER_WEEK = 20064;					//星期
	public static final int DVID_FUTURE6_WEATHER_DATE = 20065;					//日期
	
	/**@remark 未来第七天天气标识 */
	public static final int DVID_FUTURE7_WEATHER_TEMP_LOW = 200710;				//最低温度
	/**
	 * Day 7 traced through the same scheme: low 200710 and high 200711, then icon 20072 up to date
	 * 20075.
	 */
	public static final int DVID_FUTURE7_WEATHER_TEMP_HIGH = 200711;			//最高温度
	public static final int DVID_FUTURE7_WEATHER_CODE = 20072;					//图标
	public static final int DVID_FUTURE7_WEATHER_DESC = 20073;					//天气描述
	public static final int DVID_FUTURE7_WEATHER_WEEK = 20074;					//星期
	public static final int DVID_FUTURE7_WEATHER_DATE = 20075;					//日期
	
	/**@remark 菜单标识*/
	public static final int DVID_MENU_ID = 3000;							//ID
	/**
	 * The menu fields take 3000 to 3009 with no gaps, in the order they are declared.
	 */
	public static final int DVID_MENU_NAME = 3001;							//名字
	public static final int DVID_MENU_TOTAL_STEP = 3002;					//总步骤
	public static final int DVID_MENU_STEP = 3003;							//当前步骤
	public static final int DVID_MENU_LEFT_TIME = 3004;						//剩余时间
	public static final int DVID_MENU_STEP_NOTICE = 3005;					//步骤提示
	public static final int DVID_MENU_STATUS = 3006;						//状态
	public static final int DVID_MENU_STEP_PIC = 3007;						//显示当前步骤图片
	public static final int DVID_MENU_STEP_INTRO = 3008;					//当前步骤文字描述
	public static final int DVID_MENU_NEXT_NEED_DEVICE = 3009;				//下一步骤是否需要操作设备
}
