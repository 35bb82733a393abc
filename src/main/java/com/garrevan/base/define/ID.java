/*
 * Collects integer codes that name results and events as public constants in one class with no
 * methods. The codes fall into numeric bands by leading digits. The 1000s cover account and login,
 * the 2000s devices, groups, scenes and third-party login, and the 3000s the event-center set. The
 * 9000s hold network and app-level notices, and the 10000s server messages and content results.
 * Declaration order does not follow numeric order, so a new code has to be chosen by checking
 * every constant in its band, not only the neighbouring lines.
 */
package com.garrevan.base.define;

/**
 * Every field is public static final int set from a literal, so each is a compile-time constant
 * that javac copies into the classes that read it. After a value changes here, those classes must
 * be recompiled or they keep the old number.
 */
public class ID {
	
	
	//server connect.
	public final static int CONNECT_SERVER_TIMEOUT = 1011;
	/**
	 * CONNECT_SERVER_TIMEOUT (1011) and this code sit numerically inside the login band, between
	 * LOGIN_TIMEOUT at 1010 and CHECK_PHONE_OK at 1013, even though they are declared first.
	 */
	public final static int CONNECT_ERROR = 1012;
	
	//regs
	public final static int CHECK_PHONE_OK = 1013;
	/**
	 * The registration and password codes 1013 to 1020 come in success/fail pairs. The success
	 * value is odd and the failure value is the next even number, for example FIND_PWD_SUCCESS
	 * 1015 and FIND_PWD_FAIL 1016.
	 */
	public final static int CHECK_PHONE_FAIL = 1014;
	public final static int FIND_PWD_SUCCESS = 1015;
	public final static int FIND_PWD_FAIL = 1016;
	public final static int MOD_PWD_SUCCESS = 1017;
	public final static int MOD_PWD_FAIL = 1018;
	public final static int USER_REG_SUCCESS = 1019;
	public final static int USER_REG_FAIL = 1020;
	//user login
	public final static int USER_LOGIN = 1000;
	/**
	 * USER_LOGIN at 1000 and USER_LOGOUT at 1001 are the lowest codes in the class, though they
	 * are declared after 1011 to 1020.
	 */
	public final static int USER_LOGOUT = 1001;
	public final static int USER_RELOGIN = 1002;  //terminal init reconnect to server.
	public final static int GET_USER_INFO_OK = 1003;
	public final static int GET_USER_INFO_FAIL = 1004;
	public final static int UPDATE_USER_INFO_OK = 1005;
	public final static int UPDATE_USER_INFO_FAIL = 1006;	
	/**
	 * The four login outcomes occupy 1007 to 1010. A range test from LOGIN_SUCCESS through
	 * LOGIN_TIMEOUT covers exactly these four only while no other code is given a value between
	 * them.
	 */
	public final static int LOGIN_SUCCESS = 1007;
	public final static int LOGIN_FAIL = 1008;
	public final static int LOGIN_AUTH_ERROR = 1009;
	public final static int LOGIN_TIMEOUT = 1010;
	public final static int USER_KICK_OUT = 1021;
	public final static int USER_EXIT = 1022;
	public static final int FEEDBACK_SUCCESS = 1023;
	public static final int FEEDBACK_FAIL = 1024;
	public static final int GET_HOST_USER_AVTAR_OK = 1025;
	public static final int TRY_RELOGIN = 1026;
	public static final int GET_VALIDATE_CODE_FAIL = 1027;
	public static final int GET_VALIDATE_CODE_SUCCESS = 1028;
	public static final int VALIDATE_CODE_SUCCESS = 1029;
	public static final int VALIDATE_CODE_FAIL = 1030;
	public static final int GET_USER_AVTAR_OK = 1031;
	public static final int GET_USER_AVTAR_FAIL = 1032;
	public static final int APP_DOWNLOAD_FAIL = 1033;
	public static final int REPORT_DEVICE_BRAND_MODEL_SUCCESS = 1034;
	public static final int REPORT_DEVICE_BRAND_MODEL_FAIL = 1035;
	public static final int DEVICE_KICKOUT = 1036;
	public static final int STEP_TARGET_CHANGED = 1037;
	public static final int FLAG_TRIGGER_LOGIN_BY_KICKOUT = 1038;
	public static final int USER_LOGOFF_SUCCESS = 1039;
	public static final int USER_LOGOFF_FAIL = 1040;
	public static final int USER_CAN_NOT_RECONNECT = 1041;   // user who has not regist really and do logout cant reconnect to server.
	/**
	 * Once all its scattered declarations are counted, the 1000s band is filled without gaps from
	 * 1000 through this value, 1042, so the next free code in it is 1043.
	 */
	public static final int USER_KICKOUT_TO_LOGIN = 1042;

	//device list.
	public final static int DEVICE_BIND = 2001;
	/**
	 * Device list, binding and presence codes start the 2000s band at 2001 and run unbroken to
	 * 2013 with DEVICE_SHOW.
	 */
	public final static int DEVICE_UNBIND = 2002;
	public final static int GET_DEVICE_LIST_OK = 2003;
	public final static int QUERY_DEVICE = 2004;
	public final static int DEVICE_ONLINE = 2005;
	public final static int DEVICE_OFFLINE = 2006;
	public final static int DEVICE_LOGO_REFRESH = 2007;
	public final static int GET_DEVICE_LIST_TIMEOUT = 2008;
	public final static int QUERY_DEVICE_FAIL = 2009;
	public final static int QUERY_DEVICE_TIMEOUT = 2010;	
	//device edit.
	public final static int DEVICE_EDIT_SUCCESS = 2011;
	public final static int DEVICE_EDIT_FAILED = 2012;
	//device page.
	public final static int DEVICE_SHOW = 2013;
	/**
	 * GET_DEVICE_LIST_FAIL is 2040, far from GET_DEVICE_LIST_OK at 2003 and
	 * GET_DEVICE_LIST_TIMEOUT at 2008, so the outcomes of the device-list request cannot be
	 * grouped by one numeric range.
	 */
	public final static int GET_DEVICE_LIST_FAIL = 2040;

	//smart home send speech command result.
	public final static int SEND_SPEECH_COMMAND_SUCCESS = 2051;
	public final static int SEND_SPEECH_COMMAND_FAIL = 2052;
	public final static int SEND_SPEECH_COMMAND_TIMEOUT = 2053;
	public final static int DEVICE_INFO_REPORT_PUSH = 2054;
	public final static int DEVICE_USERS = 2055;
	public final static int GET_DEVICE_USERS_SUCCESS = 2056;
	public final static int GET_DEVICE_USERS_FAIL = 2057;
	public final static int TRANSFER_HOST_SUCCESS = 2058;
	public final static int TRANSFER_HOST_FAIL = 2059;
	public final static int CLOSE_DEVICE_WEBVIEW = 2060;
	public final static int DEVICE_STATUS_CHANGE = 2061;
	public final static int MATCH_DEVICE_TYPE = 2062;
	public final static int MATCH_DEVICE_STATUS = 2063;
	public final static int DEVICE_GUESS_INFO_CHANGE = 2064;
	public final static int CAMERA_SERVER_INFO_SUCCESS = 2065;
	public final static int CAMERA_SERVER_INFO_FAIL = 2066;
	public final static int CAMERA_SCREENSHOT_SUCCESS = 2067;
	public final static int IR_CODE_LIB_MATCH_SUCCESS = 2068;
	public final static int IR_CODE_LIB_MATCH_FAIL = 2069;
	public final static int MSG_IR_GET_BRAND_LIST_SUCCESS = 2070;
	public final static int MSG_IR_GET_BRAND_LIST_FAILED = 2071;
	public final static int MSG_IR_GET_MATCH_CODE_SUCCESS = 2072;
	public final static int MSG_IR_GET_MATCH_CODE_FAILED = 2073;
	public final static int MSG_IR_GET_OPT_CODE_SUCCESS = 2074;
	public final static int MSG_IR_GET_OPT_CODE_FAILED = 2075;
	public final static int MSG_IR_GET_DEVICE_ID_SUCCESS = 2076;
	public final static int MSG_IR_GET_DEVICE_ID_FAILED = 2077;
	public final static int MSG_IR_GET_TIMER_TASK_COUNT_SUCCESS = 2078;
	public final static int MSG_IR_GET_SELF_MATCHED_LIST_SUCCESS = 2079;
	public final static int MSG_IR_GET_SELF_MATCHED_LIST_FAILED = 2080;
	public final static int DEVICE_MENU_STATUS_CHANGE = 2081;
	public final static int DEVICE_FAULT_CHANGE = 2082;
	public final static int EDIT_DEVICE_NAME_ACTION = 2083;
	
	//siri.
	public final static int SPEECH_CONTROL_PARSE_SUCCESS = 2049;
	/**
	 * The speech-parse pair 2049 and 2050 is declared after 2083 but numerically comes just before
	 * SEND_SPEECH_COMMAND_SUCCESS at 2051.
	 */
	public final static int SPEECH_CONTROL_PARSE_FAIL = 2050;
	
	/**
	 * From here the band continues upward from 2084, where EDIT_DEVICE_NAME_ACTION at 2083 left
	 * off.
	 */
	public final static int DEVICE_DATA_REQ_SUCCESS = 2084;
	public final static int DEVICE_DATA_REQ_FAIL = 2085;
	public final static int SMS_SEND_REQ_SUCCESS = 2086;
	
	//sort group 
	public final static int SORT_DEVICE_GROUP_SUCCESS = 2087;
	//select device group
	public final static int SELECT_DEVICE_GROUP = 2088;
	public static final int START_SPEECH_SYNTHESIZE = 2089;
	public static final int MSG_CLOSE_WEB_ACTIVITY = 2090;
	public static final int DEVICE_AP_INTRO_SUCCESS = 2091;
	public static final int DEVICE_AP_INTRO_FAIL = 2092;
	public static final int GET_MODEL_INFO_BY_THIRD_SUCCESS = 2093;
	public static final int GET_MODEL_INFO_BY_THIRD_FAIL = 2094;
	public static final int WEIXIN_LOGIN_SUCCESS = 2095;
	public static final int WEIXIN_LOGIN_FAIL = 2096;
	public static final int SET_USER_PWD_SUCCESS = 2097;
	public static final int SET_USER_PWD_FAIL = 2098;
	public static final int BIND_PHONE_SUCCESS = 2097;
	public static final int BIND_PHONE_FAIL = 2098;
	public static final int UNBIND_WEIXIN_SUCCESS = 2099;
	public static final int UNBIND_WEIXIN_FAIL = 2100;
	
	public static final int WX_AUTH_SUCCESS = 2101;
	public static final int WX_AUTH_CANCEL = 2102;
	public static final int WX_AUTH_DENIED = 2103;
	/**
	 * WX_AUTH_FAIL at 2104 is the highest code in the 2000s band. Between 2001 and 2104 the only
	 * numbers not assigned anywhere in the class are 2014, 2047 and 2048.
	 */
	public static final int WX_AUTH_FAIL = 2104;
	
	//device share code and device types.
	public final static int DEVICE_SHARE_CODE_SUCCESS = 2015;
	/**
	 * Share-code and device-type codes 2015 to 2018, with the intro pair after them, fill the
	 * space above DEVICE_SHOW at 2013 and below the scene codes at 2021.
	 */
	public final static int DEVICE_SHARE_CODE_FAIL = 2016;
	public final static int DEVICE_TYPES_SUCCESS = 2017;
	public final static int DEVICE_TYPES_FAIL = 2018;
	
	//product intro.
	public static final int DEVICE_INTRO_SUCCESS = 2019;
	public static final int DEVICE_INTRO_FAIL = 2020;
	
	//smart scene
	public static final int DEL_SMART_SCENE_SUCCESS = 2025;
	public static final int DEL_SMART_SCENE_FAIL = 2026;
	/**
	 * The scene codes are declared out of order but pair up as add 2021/2022, view 2023/2024,
	 * delete 2025/2026 and edit 2027/2028, with the odd value for success and the even one for
	 * failure. REFRESH_SMART_SCENE_LIST at 2029 has no partner.
	 */
	public static final int VIEW_SMART_SCENE_SUCCESS = 2023;
	public static final int VIEW_SMART_SCENE_FAIL = 2024;
	public static final int ADD_SMART_SCENE_SUCCESS = 2021;
	public static final int ADD_SMART_SCENE_FAIL = 2022;
	public static final int EDIT_SMART_SCENE_SUCCESS = 2027;
	public static final int EDIT_SMART_SCENE_FAIL = 2028;
	public static final int REFRESH_SMART_SCENE_LIST = 2029;
	
	//device list
	public final static int DEVICE_LOAD_FINISHED = 2030;
	public final static int DEVICE_LOADING_PERCENT = 2031;
	public static final int DEVICE_TO_SHARE = 2032;
	public static final int DEVICE_TO_MESSAGE = 2033;
	
	public static final int SOCIAL_TO_SHARE = 2034;
	
	//device setting.
	public static final int DEVICE_EDIT_NAME = 2035;
	public static final int DEVICE_DELETE = 2036;
	public static final int DEVICE_CHANGE_WIFI = 2037;
	public static final int DEVICE_UPGRADE = 2038;
	public static final int DEVICE_TO_ABOUT = 2039;
	
	/**
	 * Group add, modify and delete pairs use 2041 to 2046, directly after GET_DEVICE_LIST_FAIL at
	 * 2040.
	 */
	public static final int ADD_DEVICE_GROUP_SUCCESS = 2041;
	public static final int ADD_DEVICE_GROUP_FAIL = 2042;
	public static final int MOD_DEVICE_GROUP_SUCCESS = 2043;
	public static final int MOD_DEVICE_GROUP_FAIL = 2044;
	public static final int DEL_DEVICE_GROUP_SUCCESS = 2045;
	public static final int DEL_DEVICE_GROUP_FAIL = 2046;


	
	//for event center.
	public final static int MSG_DEVICE_WIFI_CONFIG_MODEL_NOT_MATCH = 3055;
	/**
	 * The highest value in the 3000s band is 3055, declared on the line above, and from there the
	 * list runs mostly downward.
	 */
	public final static int MSG_GET_JD_ACCESS_TOKEN_SUCCESS = 3053;
	public final static int MSG_GET_JD_ACCESS_TOKEN_FAILED = 3054;
	public final static int MSG_GET_THIRD_CLOUD_DEVICE_MODEL_SUCCESS = 3051;
	public final static int MSG_GET_THIRD_CLOUD_DEVICE_MODEL_FAILED = 3052;
	public final static int MSG_GET_SHARED_DEVICES_OF_FAMILY_SUCCESS = 3049;
	public final static int MSG_GET_SHARED_DEVICES_OF_FAMILY_FAILED = 3050;
	public final static int MSG_FAMILY_SHARE_DEVICE_SUCCESS = 3047;
	public final static int MSG_FAMILY_SHARE_DEVICE_FAILED = 3048;
	/**
	 * The family codes pair as success odd and failure even: search 3033/3034, add 3035/3036,
	 * delete 3037/3038, list 3039/3040, query 3041/3042, edit 3043/3044 and validate 3045/3046.
	 */
	public final static int MSG_FAMILY_VALIDATE_SUCCESS = 3045;
	public final static int MSG_FAMILY_VALIDATE_FAILED = 3046;
	public final static int MSG_FAMILY_EDIT_SUCCESS = 3043;
	public final static int MSG_FAMILY_EDIT_FAILED = 3044;
	public final static int MSG_FAMILY_QUERY_SUCCESS = 3041;
	public final static int MSG_FAMILY_QUERY_FAILED = 3042;
	public final static int MSG_FAMILY_LIST_SUCCESS = 3039;
	public final static int MSG_FAMILY_LIST_FAILED = 3040;
	public final static int MSG_FAMILY_DELETE_SUCCESS = 3037;
	public final static int MSG_FAMILY_DELETE_FAILED = 3038;
	public final static int MSG_FAMILY_ADD_SUCCESS = 3035;
	public final static int MSG_FAMILY_ADD_FAILED = 3036;
	public final static int MSG_SEARCH_FAMILY_SUCCESS = 3033;
	public final static int MSG_SEARCH_FAMILY_FAILED = 3034;
	public final static int MSG_DEVICE_SHARE_FAILED = 3032;
	public final static int MSG_DEVICE_UNBIND_CLIENT_SUCCESS = 3030;
	public final static int MSG_DEVICE_UNBIND_CLIENT_FAILED = 3031;
	public final static int MSG_DEVICE_REORDER_SUCCESS = 3028;
	public final static int MSG_DEVICE_REORDER_FAIL = 3029;
	public final static int MSG_ADD_EXCEPTION = 3027;
	public final static int MSG_WPS_ON_FAIL = 3026;
	public final static int MSG_WPS_ON_OK = 3025;
	public final static int MSG_CHECK_ADD_TIMEOUT = 3024;
	/**
	 * MSG_SOCKET_RELOGIN_FAILED is 3013 although it is declared among the 3020s. Its companion
	 * MSG_SOCKET_RELOGIN further down is 3002.
	 */
	public final static int MSG_SOCKET_RELOGIN_FAILED = 3013;
	public final static int MSG_MOD_BIND_TIP = 3023;
	public final static int MSG_CHECK_DEVICE_EXIST = 3022;
	public final static int MSG_CHECK_DEVICE_TYPE_FAIL = 3021;
	public final static int MSG_DEVICE_BIND_TIMEOUT = 3018;
	public final static int MSG_CHECK_ADD_FAIL = 3020;
	public static final int MSG_CHECK_ADD_OK = 3019;
	public final static int DEVICE_SEARCH_FAILURE = 3017;
	public final static int DEVICE_SEARCH_SUCCESS = 3016;
	/**
	 * Within 3001 to 3055, the values 3006 and 3007 are not used by any constant in the class.
	 */
	public final static int MSG_DEVICE_WIFI_UPDATE = 3005;
	public static final int DEVICE_WIFI_NOT_OPEN = 3008;
	public static final int ROUTE_WIFI_NOT_OPEN = 3009;
	public final static int CONNECT_ROUTE_WIFI_FAILED = 3010;
	public final static int CONNECT_DEVICE_WIFI_FAILED = 3011;
	public final static int RECONNECT_ROUTE_WIFI_FAILED = 3012;
	/**
	 * MSG_WIFI_CONFIG_FAILED at 3001 is the lowest code of the 3000s band.
	 */
	public static final int MSG_WIFI_CONFIG_FAILED = 3001;
	public final static int MSG_DEVICE_UNBIND_SUCCESS = 3003;
	public final static int MSG_DEVICE_UNBIND_FAILED = 3004;
	public final static int MSG_SOCKET_RELOGIN = 3002;
	public final static int MSG_DEVICE_BIND_SUCCESS = 3014;          
	public final static int MSG_DEVICE_BIND_FAILED = 3015;  
	
	//time out.
	public static final int MSG_SEND_TIMEOUT = 10006;

	
	//net state
	public static final int LOAD_AD_FINISHED = 9005;
	public static final int LOAD_AD_FAIL = 9006;
	public static final int LOAD_IMG_OK = 9007;
	public static final int LOAD_IMG_FAIL = 9008;
	public static final int MSG_MODULE_PROGRESS = 9009;
	public static final int MSG_ALARM = 9002;
	/**
	 * The 9000s band begins with CHECK_VERSION_OK at 9000, declared near the end of the class, and
	 * NETWORK_ERROR at 9001 here. Its members are split across three separate runs of
	 * declarations.
	 */
	public static final int NETWORK_ERROR = 9001;
	public static final int MSG_SHOW_MENU = 9003;
	public static final int TAB_MALL = 9019;
	public static final int TAB_COMMUNITY = 9020;
	
	public static final int MODEULE_UPDATE_CHECK = 9015;
	public static final int MODEULE_UPDATE_POST = 9016;
	
	public static final int NO_NETWORK = 9010;
	public static final int NETWORK_RECOVER = 9011;
	public static final int NET_RECONNECTING = 9004;
	public static final int NET_RECONNECTING_CANCLE = 9012;
	/**
	 * The 10000s band runs without gaps from MSG_RECV_FROM_SERVER at 10000 to H5_ASYNC_RESULT at
	 * 10043, counting MSG_SEND_TIMEOUT, which is declared alone under the time-out heading as
	 * 10006. The next free code there is 10044.
	 */
	public static final int MSG_RECV_FROM_SERVER = 10000;
	/**
	 * MSG_USER_KICKOUT (10004), USER_KICK_OUT (1021), DEVICE_KICKOUT (1036) and
	 * USER_KICKOUT_TO_LOGIN (1042) are four distinct numbers, so a switch case on one does not
	 * match the others.
	 */
	public final static int MSG_USER_KICKOUT = 10004;
	public final static int MSG_DEVICE_MSG_CHANGE = 10005;
	// 所有设备离线 
	public final static int MSG_ALL_DEVICE_OFFLINE = 10002;
	// 局域网设备离线
	public final static int MSG_LAN_DEVICE_OFFLINE = 10003;
	public final static int MSG_CHANNEL_RESULT = 10001;
	/**
	 * The news codes pair with success even and failure odd, the reverse of the registration
	 * pairs: list 10030/10031, detail 10032/10033 and latest 10034/10035.
	 * MSG_INFOR_FIND_CARDS_SUCCESS at 10036 has no failure code.
	 */
	public final static int MSG_INFOR_FIND_CARDS_SUCCESS = 10036;
	// 最新资讯成功
	public final static int MSG_INFOR_LATEST_SUCCESS = 10034;
	// 资讯详情成功
	public final static int MSG_INFOR_DETAIL_SUCCESS = 10032;
	// 资讯列表成功
	public final static int MSG_INFOR_LIST_SUCCESS = 10030;
	// 执行场景成功
	public final static int MSG_ACTION_SCENE_SUCCESS = 10028;
	// 删除情景成功
	public final static int MSG_DEL_SCENE_SUCCESS = 10026;
	// 编辑情景成功
	public final static int MSG_EDIT_SECENE_SUCCESS = 10024;
	// 添加情景成功
	public final static int MSG_ADD_SCENE_SUCCESS = 10020;
	// 查询情景成功
	public final static int MSG_SERCH_SCENE_SUCCESS = 10022;
	// 获取情景列表成功
	public final static int MSG_GET_SCENE_SUCCESS = 10011;
	// 获取食谱列表成功
	public final static int MSG_FOODLIST_SUCCESS = 10007;
	// 图片加载成功
	public final static int MSG_LOAD_IMG_SUCCESS = 10009;
	// 情景查询失败
	public final static int MSG_GET_SCENE_FAIL = 10012;
	// 图片加载失败
	public final static int MSG_LOAD_IMG_FAIL = 10010;
	// 查询食谱失败
	public final static int MSG_FOODLIST_FAIL = 10008;
	// 查询留言列表成功
	public final static int MSG_LEAVE_MSG_SUCCESS = 10013;
	// 查询留言失败
	public final static int MSG_LEAVE_MSG_FAIL = 10014;
	// 标记留言为已读失败
	public final static int MSG_LEAVE_READ_FAIL = 10015;
	// 查询留言详情失败
	public final static int MSG_LEAVE_DETAIL_FAIL = 10017;
	// 留言详情成功
	public final static int MSG_LEAVE_DETAIL_SUCCESS = 10016;
	// 获取留言图片失败
	public final static int MSG_LEAVE_PIC_FAIL = 10019;
	// 获取留言图片成功
	public final static int MSG_LEAVE_PIC_SUCCESS = 10018;
	// 添加情景失败
	public final static int MSG_ADD_SCENE_FAIL = 10021;
	// 查询情景失败
	public final static int MSG_SERCH_SCENE_FAIL = 10023;
	// 编辑情景失败
	public final static int MSG_EDIT_SCENE_FAIL = 10025;
	// 删除情景失败
	public final static int MSG_DEL_SCENE_FAIL = 10027;
	// 执行情景失败
	public final static int MSG_ACTION_SCENE_FAIL = 10029;
	// 获取资讯列表失败
	public final static int MSG_INFOR_LIST_FAIL = 10031;
	// 获取资讯详情失败
	public final static int MSG_INFOR_DETAIL_FAIL = 10033;
	// 获取最新资讯失败
	public final static int MSG_INFOR_LATEST_FAIL = 10035;
	// 获取周期统计成功
	public final static int MSG_GET_PERIODIC_STATISTICS_SUCCESS = 10039;
	// 获取周期统计失败
	public final static int MSG_GET_PERIODIC_STATISTICS_FAIL = 10040;
	// 设备绑定失败重新扫描
	public final static int MSG_DEVICE_BIND_FAILED_RESCAN = 10038;
	// 定位成功
	public final static int LOC_PERMISSON_SUCCESS = 10037;
	// 截屏成功
	public final static int MSG_IMAGE_CAPTURE_FINISH = 9037;
	// 自动切换wifi
	public final static int MSG_AUTO_CHANGE_WIFI = 9038;
	// 故障提醒
	public final static int MSG_FAULT = 9035;
	// 返回到主页
	public final static int MSG_BACK_TO_MAIN = 9036;
	// 设置未读消息
	public final static int SET_MESSAGE_NUMBER = 10042;
	// 获取城市的天气数据
	public final static int GET_WEATHER_DATA = 10041;
	// H5调用Natvie方法后异步线程中返回结果时的通知。
	public static final int H5_ASYNC_RESULT = 10043;

	/**
	 * GET_SESSID (9022) resumes the 9000s band after the 10000s codes above. This last run mixes
	 * 9000 with values from 9013 to 9034, out of order.
	 */
	public static final int GET_SESSID = 9022;

	public static final int SUBSCRIBE_SUCCESS = 9014;

	public static final int PERSON_NICK_CHANGE = 9013;

	public static final int MSG_NOTIFY = 9017;

	public static final int MSG_NEW_DEVICE = 9018;

	public static final int UPDATE_CHANGE_PHONE_SUCCESS = 9023;

	public static final int UPDATE_CHANGE_PHONE_FAIL = 9024;

	public static final int UPDATE_CHANGE_AVATAR_SUCCESS = 9025;

	public static final int UPDATE_CHANGE_AVATAR_FAIL = 9026;

	public static final int SUBSCRIBE_FAIL = 9021;

	public static final int RESET_DEVICE_SUCCESS = 9027;

	public static final int RESET_DEVICE_FAIL = 9028;

	/**
	 * CHECK_VERSION_OK takes 9000 while its failure code CHECK_VERSION_FAIL is 9029, so the two
	 * are not adjacent.
	 */
	public static final int CHECK_VERSION_OK = 9000;

	public static final int CHECK_VERSION_FAIL = 9029;

	public static final int GET_MSG_DETAIL_SUCCESS = 9030;

	public static final int GET_MSG_DETAIL_FAIL = 9031;

	public static final int GET_DEVICE_VERSION_SUCCESS = 9032;

	public static final int GET_DEVICE_VERSION_FAIL = 9033;

	/**
	 * Counting all three runs, the 9000s band is filled from 9000 to 9038, the highest being
	 * MSG_AUTO_CHANGE_WIFI, so the next free code there is 9039.
	 */
	public static final int GET_DEVICE_AS_SUCCESS = 9034;
}
