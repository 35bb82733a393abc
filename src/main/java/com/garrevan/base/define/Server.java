package com.garrevan.base.define;

public class Server {

	public static int SERVER_TYPE_DEFAULT = 0;
	public static int SERVER_TYPE_TEST = 1;
	public static int SERVER_TYPE_DEVELOP = 2;
	public static int SERVER_TYPE_ESURFING = 3;
	
	/**for net connect**/
	public static String httpServer = "http://newapi.iot-platform.example";	
	public  static String httpServer_V20 = httpServer + "/v2.0";	
	public static String loginAddr = "nls.iot-platform.example"; //登入服務器地址	
	public static int loginPort = 6779;  //登入服務器端口
	public static String applyAddr =  "ds.iot-platform.example"; //地址提供服務器	
	public static int applyPort = 10080; //地址提供服務器端口	
	public static String broadcastAddr = "255.255.255.255"; //局域网广播地址(设备发现)
	public static String mallServer = "http://mall.example"; //商城服务器
	private Server(){
	}
	
	public static void init(int type) {
		if (type == SERVER_TYPE_DEFAULT) {
            //default
    		httpServer = "http://newapi.iot-platform.example";	
    		httpServer_V20 = httpServer + "/v2.0";	
    		loginAddr = "nls.iot-platform.example"; //登入服務器地址	
    		loginPort = 6779;  //登入服務器端口
    		applyAddr =  "ds.iot-platform.example"; //地址提供服務器	
    		applyPort = 10080; //地址提供服務器端口	
            	
        } else if (type == SERVER_TYPE_TEST) {
        	//server where it is for test environment
    		httpServer = "http://test.iot-platform.example:10001";
    		httpServer_V20 = httpServer + "/v2.0";	
    		loginAddr = "test.iot-platform.example"; //登入服務器地址	
    		loginPort = 10006;  //登入服務器端口
    		applyAddr =  "test.iot-platform.example"; //地址提供服務器	
    		applyPort = 10088; //地址提供服務器端口
        } else if (type == SERVER_TYPE_DEVELOP) {
        	//server where it is for kinds of debug
    		httpServer ="http://192.168.0.188:2022";	
    		httpServer_V20 = httpServer + "/v2.0";	
    		loginAddr = "192.168.0.188"; //登入服務器地址	
    		loginPort = 7778;  //登入服務器端口
    		applyAddr =  "demo.iot-platform.example"; //地址提供服務器	
    		applyPort = 7777; //地址提供服務器端口	
        }else if(type == SERVER_TYPE_ESURFING){
            //apply server is left unchanged for this type
    		httpServer ="http://203.0.113.148:11086";	
    		httpServer_V20 = httpServer + "/v2.0";	
    		loginAddr = "203.0.113.148"; //登入服務器地址	
    		loginPort = 6779;  //登入服務器端口
    		
        }
	}
	
}
