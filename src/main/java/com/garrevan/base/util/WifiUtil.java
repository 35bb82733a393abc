/*
 * Wraps the Android WifiManager to turn Wi-Fi on, scan, build and register network configurations,
 * and connect to an SSID, then poll until the device reports that SSID and an IP address.
 * updateWifiList caches a scan snapshot in mWifiList and mWifiSSIDList, and SSID lookups such as
 * getWifiTypeBySSID, checkWifiCipherIndex, foundSSIDByModel and isSSIDEnable read that cache, so a
 * scan must run before them. connectWifi is the main path: it enables Wi-Fi and waits for the
 * enabled state. It then either enables a saved configuration or scans, derives a cipher type and
 * calls addNetWork, which builds a configuration through CreateWifiInfo. connect,
 * isConnectWifiSuccess and isGetIpSuccess block the calling thread with one-second sleeps for up
 * to about thirty seconds each.
 */
package com.garrevan.base.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.garrevan.base.core.BaseHandler;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * WIFI工具类
 */
public class WifiUtil {

	public static final String TAG = "WifiUtil";
	// 定义WifiManager对象
	private WifiManager mWifiManager = null;
	// 定义WifiInfo对象
	private WifiInfo mWifiInfo = null;
	// 扫描出的网络连接列表
	private List<ScanResult> mWifiList = null;
	// 扫描出的网络连接SSID列表
	private List<String> mWifiSSIDList = null;
	/**
	 * Stays null until creatWifiLock runs, and both acquireWifiLock and releaseWifiLock
	 * dereference it, so creatWifiLock must be called first.
	 */
	WifiManager.WifiLock mWifiLock = null;
	Context mContext = null;

	public WifiUtil(Context context) {
		// 取得WifiManager对象
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// 取得WifiInfo对象
		mWifiInfo = mWifiManager.getConnectionInfo();
		// 获取上下文
		mContext = context;
		// Created once and then cleared and refilled in place by updateWifiList, so a list
		// obtained from getmWifiSSIDList reflects later scans.
		mWifiSSIDList = new ArrayList<String>();
	}

	/**
	 * Walks every interface and every address on it and returns the first address that is not
	 * loopback and whose text has no colon, which rules out IPv6 forms. A rejected address resets
	 * ip to null, so an interface with no match leaves null and the outer loop moves on. The
	 * result is null when nothing matches or listing the interfaces throws.
	 */
	public static InetAddress getLocalInetAddress() {
		InetAddress ip = null;
		try {

			Enumeration<NetworkInterface> en_netInterface = NetworkInterface.getNetworkInterfaces();
			while (en_netInterface.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) en_netInterface.nextElement();
				Enumeration<InetAddress> en_ip = ni.getInetAddresses();
				while (en_ip.hasMoreElements()) {
					ip = en_ip.nextElement();
					// 排除loopback回环类型地址（不管是IPv4还是IPv6 		只有wlan0类型才是有用的
					if (!ip.isLoopbackAddress() && !ip.getHostAddress().contains(":"))
						break;
					else
						ip = null;
				}
				if (ip != null)
					break;
				}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return ip;
	}

	// 支持的wifi类型
	public enum WifiCipherType {
		/**
		 * getWifiTypeByCapabilities yields only WEP, WPA or NOPASS, while
		 * getWifiTypeByCapabilitiesBak yields WEP, NOPASS and the PSK and EAP combinations.
		 * INVALID marks an SSID absent from the scan cache.
		 */
		WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS, WIFICIPHER_INVALID, WIFICIPHER_WPA_PSK_WPA2_PSK, WIFICIPHER_WPA_EAP_WPA2_EAP, WIFICIPHER_WPA_PSK, WIFICIPHER_WPA_EAP, WIFICIPHER_WPA2_PSK, WIFICIPHER_WPA2_EAP
	}

	/**
	 * 创建wifi信息。添加网络
	 *
	 * @param ssid
	 * @param password
	 * @param type
	 * @return
	 */
	public WifiConfiguration CreateWifiInfo(String ssid, String password,
			WifiCipherType type) {
		WifiConfiguration config = new WifiConfiguration();
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();
		// Quoted because saved configurations hold the SSID in quotes, which is also the form
		// isExsits compares against.
		config.SSID = "\"" + ssid + "\"";

		// Any saved configuration for this SSID is removed from the system here, before the type
		// is checked, so even a call that returns null deletes it.
		WifiConfiguration tempConfig = this.isExsits(ssid);
		if (tempConfig != null) {
			mWifiManager.removeNetwork(tempConfig.networkId);
		}

		// Example: WIFICIPHER_WPA2_PSK with password abc12345 gives preSharedKey "abc12345" in
		// quotes, OPEN authentication, WPA_PSK key management, and TKIP plus CCMP as both group
		// and pairwise ciphers.
		switch (type) {
		case WIFICIPHER_NOPASS:
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			break;
		case WIFICIPHER_WEP:
			config.hiddenSSID = true;
			// A quoted WEP key is read as an ASCII key rather than hex digits, and wepTxKeyIndex 0
			// makes this first slot the transmit key.
			config.wepKeys[0] = "\"" + password + "\"";
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.SHARED);
			config.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.WEP104);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
			break;
		case WIFICIPHER_WPA:
		case WIFICIPHER_WPA_PSK:
		case WIFICIPHER_WPA2_PSK:
		case WIFICIPHER_WPA_PSK_WPA2_PSK:
			config.preSharedKey = "\"" + password + "\"";
			config.hiddenSSID = true;
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.CCMP);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			config.allowedPairwiseCiphers
					.set(WifiConfiguration.PairwiseCipher.TKIP);
			config.status = WifiConfiguration.Status.ENABLED;
			break;
		// INVALID and the four EAP types land here, so the caller receives null.
		default:
			return null;
		}
		return config;
	}

	// 锁定WifiLock
	public void acquireWifiLock() {
		mWifiLock.acquire();
	}

	/**
	 * 添加并启用网络
	 *
	 * @param ssid
	 *            wifi名字
	 * @param password
	 *            wifi密码
	 * @param type
	 *            wifi类型
	 * @return true 成功
	 */
	public boolean addNetWork(String ssid, String password,
			WifiCipherType type) {
		// Three paths. If a saved configuration existed and removal succeeded, a fresh one is
		// added. If one exists but could not be removed, its networkId is reused and the password
		// is ignored. Otherwise a fresh one is added. Enabling with true disables other networks,
		// and on success message 9038 is sent through BaseHandler.
		int wcgID = -1;
		if (removeWifi(ssid)) {
			Log.i(TAG, "addNetWork 1");
			wcgID = mWifiManager.addNetwork(CreateWifiInfo(ssid, password,
					type));
		} else if (getExitsWifiConfig(ssid) != null) {
			wcgID = getExitsWifiConfig(ssid).networkId;
			Log.i(TAG, "addNetWork 2");
		} else
			wcgID = mWifiManager.addNetwork(CreateWifiInfo(ssid, password,
					type));
		boolean bRet = mWifiManager.enableNetwork(wcgID, true);
		if (bRet) {
			BaseHandler.sendMsg(9038);
		}

		return bRet;
	}
	
	/**
	 * 将网络连接进行连接。
	 * @param config
	 * @return
	 */
	public boolean addNetwork(WifiConfiguration config) {
		// The id returned by the system is passed straight to enableNetwork without a check.
		int wcgID = mWifiManager.addNetwork(config);
		
		boolean bRet = mWifiManager.enableNetwork(wcgID, true);
		if (bRet) {
			BaseHandler.sendMsg(9038);
		}

		return bRet;
	}

	// 获得wifi的状态
	public int checkState() {
		return mWifiManager.getWifiState();
	}

	/**
	 * 获得索引
	 *
	 * @param ssid
	 * @return
	 */
	public int checkWifiCipherIndex(String ssid) {
		// Reads only the cached scan and compares SSIDs with quotes stripped, using the first
		// match. It returns 0 both for an open network and for an SSID not in the cache.
		if (mWifiList != null) {
			for (ScanResult result : mWifiList) {
				if (result.SSID.replaceAll("\"", "").equals(ssid)) {
					return getWifiCipherIndex(result.capabilities);
				}
			}
		}
		return 0;

	}

	/**
	 * 关闭wifi
	 *
	 * @return
	 */
	public boolean closeWifi() {
		// Reports true when Wi-Fi is already off; otherwise returns the result of the disable
		// request.
		if (mWifiManager.isWifiEnabled()) {
			return mWifiManager.setWifiEnabled(false);
		}
		return true;
	}

	/**
	 * 连接wifi
	 *
	 * @param ssid
	 *            wifi名字
	 * @param pwd
	 *            wifi密码
	 * @return
	 */
	public boolean connect(String ssid, String pwd) {
		int count = 0;
		// connectWifi runs before the count test, so it can run up to 31 times. The result is true
		// only if a call succeeds while count is still below 30: success on the first try leaves
		// count 0, while success on the 31st call leaves count 30 and returns false. An interrupt
		// returns false at once.
		for (; !connectWifi(ssid, pwd) && count < 30; count++) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		return count < 30;
	}

	/**
	 * 连接wifi， 如果本地已有配置且pwd为null则直接启用该配置，否则扫描后按加密类型添加网络
	 *
	 * @param ssid
	 * @param pwd
	 * @return
	 */
	public boolean connectWifi(String ssid, String pwd) {
		// Fails at once if the enable request is refused.
		if (!this.openWifi()) {
			return false;
		}

		// 等待wifi开启完成
		// 开启wifi才能获取的连接配置，否则为空
		while (this.checkState() != WifiManager.WIFI_STATE_ENABLED
				&& this.checkState() != WifiManager.WIFI_STATE_UNKNOWN) {
			// Polls every 100 ms until the state is ENABLED or UNKNOWN, with no upper bound. An
			// interrupt is swallowed and polling continues.
			try {
				Thread.currentThread().sleep(100);
			} catch (InterruptedException ie) {
			}
		}
		// The saved configuration is enabled directly only when pwd is null. A non-null password
		// always takes the scan path, where addNetWork replaces the saved entry.
		WifiConfiguration wifiConfig = this.isExsits(ssid);
		// 配置文件中有，并且传入的密码为null
		if (wifiConfig != null && pwd == null) {
			Log.d(TAG, "connectWifi ssid, networkId : " + ssid + ","
					+ wifiConfig.networkId);
			boolean bRet = mWifiManager.enableNetwork(wifiConfig.networkId,
					true);
			if (bRet) {
				BaseHandler
						.sendMsg(9038);
			}

			return bRet;
		} else {
			// 如果配置文件中没有，但找不到设备，会导致扫描列表没有SSID
			// 先查找设备，扫描
			this.startScan();
			// 如果没有，返回错误
			WifiCipherType ct = this.getWifiTypeBySSID(ssid);
			// startScan returns before new results arrive and reads whatever results the system
			// already holds, so an SSID missing from them yields INVALID and false.
			if (ct == WifiCipherType.WIFICIPHER_INVALID) {
				Log.i(TAG, "WifiCipherType:WIFICIPHER_INVALID" + ct);
				return false;
			}

			boolean bRet = false;
			// The type comes from getWifiTypeByCapabilitiesBak, so an EAP type can reach
			// CreateWifiInfo, which returns null for it.
			bRet = this.addNetWork(ssid, pwd, ct);
			Log.i(TAG, "connectWifi addNetwork : " + bRet);
			if (bRet) {
				// The cached mWifiInfo is refreshed only here. getBSSID, getIPAddress,
				// getMacAddress, getNetworkId and getWifiInfo otherwise read the copy taken in the
				// constructor.
				mWifiInfo = mWifiManager.getConnectionInfo();
			}
			return bRet;
		}
	}

	/**
	 * 初始化WifiLock
	 */
	public void creatWifiLock() {
		mWifiLock = mWifiManager.createWifiLock("Test");
	}

	/**
	 * 根据指定的networkid断开连接
	 *
	 * @param nId
	 */
	public void disconnectWifi(int nId) {
		// Disables the given network, then drops the current association.
		mWifiManager.disableNetwork(nId);
		mWifiManager.disconnect();
	}

	/**
	 * Returns null for a null or empty model. Otherwise it scans and splits each cached SSID on
	 * underscores, returning the first whose second piece equals model, ignoring case. Example:
	 * AB_x100_7F matches model X100, while x100 alone has one piece and is skipped.
	 */
	public String foundSSIDByModel(String model) {
		if(TextUtils.isEmpty(model)) {
			return null;
		}
		
		this.startScan();
		if (mWifiSSIDList != null) {
			Iterator<String> iterator = mWifiSSIDList.iterator();
			while (iterator.hasNext()) {
				String ssid = iterator.next();
				// SSID格式：前缀_型号_其它，第二段为型号
				String[] subStrings = ssid.split("_");
				if (subStrings.length > 1 && subStrings[1].equalsIgnoreCase(model))
					return ssid;
			}
		}
		return null;
	}

	// 取得BSSID
	public String getBSSID() {
		// Reads the cached info and returns the literal text NULL when there is none.
		return (mWifiInfo == null) ? "NULL" : mWifiInfo.getBSSID();
	}

	/**
	 * 获取Wifi配置
	 *
	 * @return
	 */
	public List<WifiConfiguration> getConfiguration() {
		return mWifiManager.getConfiguredNetworks();
	}

	public WifiInfo getCurrWifiInfo() {
		return mWifiManager.getConnectionInfo();
	}

	/**
	 * 获得当前连接的SSID
	 */
	public String getCurrentSSID() {
		// Reads live connection info only while Wi-Fi is enabled and strips quotes, so a reported
		// SSID of "Home" in quotes becomes Home. 0x and <unknown ssid> map to null, as does a
		// disabled radio.
		if(checkState() == WifiManager.WIFI_STATE_ENABLED){
			String ssid = mWifiManager.getConnectionInfo().getSSID();
            if(ssid != null) {
                Log.e(TAG, "Current wifi ssid is " + ssid);
                ssid = ssid.replaceAll("\"", "");
                if("0x".equals(ssid) || "<unknown ssid>".equalsIgnoreCase(ssid)) {
                    ssid = null;
                }
            }
			return ssid;
		}
		return null;
	}

	/**
	 * 
	 * @return The DHCP information to be used.
	 */
	public DhcpInfo getDhcpInfo() {
		return mWifiManager.getDhcpInfo();
	}

	/**
	 * 获取指定SSID的已有配置
	 *
	 * @param SSID
	 * @return 没有则返回null
	 */
	public WifiConfiguration getExitsWifiConfig(String SSID) {
		// Same lookup as isExsits: it compares against the quoted SSID and returns the first
		// match, or null.
		List<WifiConfiguration> existingConfigs = mWifiManager
				.getConfiguredNetworks();
		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
				return existingConfig;
			}
		}
		return null;
	}

	/**
	 * @return The current IP address as an integer, or 0 if there is no valid
	 *         connection.
	 */
	public int getIPAddress() {
		// 0 when no cached info exists; the value comes from the constructor or the last
		// successful connectWifi.
		return (mWifiInfo == null) ? 0 : mWifiInfo.getIpAddress();
	}

	// 取得Mac地址
	public String getMacAddress() {
		return (mWifiInfo == null) ? "NULL" : mWifiInfo.getMacAddress();
	}

	/**
	 * 取得连接的ID
	 *
	 * @return
	 */
	public int getNetworkId() {
		return (mWifiInfo == null) ? 0 : mWifiInfo.getNetworkId();
	}

	/**
	 * 得到网络列表
	 */
	public List<ScanResult> getScanResults() {
		return mWifiManager.getScanResults();
	}

	/**
	 * 根据capabilities获得加密类型索引
	 *
	 * @param capabilities
	 * @return 0 无加密，1 WEP，2 WPA-PSK，3 WPA2-PSK，4 WPA-PSK和WPA2-PSK
	 */
	public int getWifiCipherIndex(String capabilities) {
		// WEP wins over any WPA flag, and the tests are plain substring checks. Example:
		// [WPA2-PSK-CCMP][ESS] does not contain WPA-PSK, so only bWPA2 is set and the index is 3.
		// Adding [WPA-PSK-TKIP] makes it 4.
		boolean bWEP = capabilities.contains("WEP");
		boolean bWPA1 = capabilities.contains("WPA-PSK");
		boolean bWPA2 = capabilities.contains("WPA2-PSK");
		int index = 0;
		if (bWEP) {
			index = 1;
		} else if (bWPA1 && bWPA2) {
			index = 4;
		} else if (bWPA2) {
			index = 3;
		} else if (bWPA1) {
			index = 2;
		}

		return index;
	}

	// 取得WifiInfo的所有信息包
	public String getWifiInfo() {
		return (mWifiInfo == null) ? "NULL" : mWifiInfo.toString();
	}

	// 查看扫描结果
	public List<ScanResult> getWifiList() {
		return mWifiList;
	}

	/**
	 * 获得WIFI类型
	 * @param capabilities
	 * @return
	 */
	public WifiCipherType getWifiTypeByCapabilities(String capabilities) {
		// A coarser test: any WPA text, including WPA2 and EAP, maps to WIFICIPHER_WPA after WEP
		// is checked first. INVALID is never returned, and the early returns skip the second log
		// line.
		Log.i(TAG, "capabilities:" + capabilities);
		WifiCipherType type = WifiCipherType.WIFICIPHER_INVALID;
		boolean bWEP = capabilities.contains("WEP");
		boolean bWPA = capabilities.contains("WPA");
		if(bWEP) {
			return WifiCipherType.WIFICIPHER_WEP;
		} else if(bWPA) {
			return WifiCipherType.WIFICIPHER_WPA;
		} else {
			type = WifiCipherType.WIFICIPHER_NOPASS;
		}

		Log.i(TAG, "WifiCipherType:" + type);
		return type;
	}
	/**
	 * Checked in order WEP, then PSK combinations, then EAP combinations, and never returns
	 * INVALID. Example: [WPA-PSK-TKIP][WPA2-PSK-CCMP] gives WPA_PSK_WPA2_PSK, and
	 * [WPA2-EAP-CCMP][ESS] gives WPA2_EAP.
	 */
	public WifiCipherType getWifiTypeByCapabilitiesBak(String capabilities) {
		WifiCipherType type = WifiCipherType.WIFICIPHER_INVALID;
		boolean bWEP = capabilities.contains("WEP");
		boolean bWPA = capabilities.contains("WPA-PSK");
		boolean bWPA2 = capabilities.contains("WPA2-PSK");
		boolean bWPA_EAP = capabilities.contains("WPA-EAP");
		boolean bWPA2_EAP  = capabilities.contains("WPA2-EAP");
		if (bWEP)
			type = WifiCipherType.WIFICIPHER_WEP;
		else 
		if(bWPA && bWPA2)
			type = WifiCipherType.WIFICIPHER_WPA_PSK_WPA2_PSK;
		else
		if(bWPA2)
			type = WifiCipherType.WIFICIPHER_WPA2_PSK;
		else
		if(bWPA)
			type = WifiCipherType.WIFICIPHER_WPA_PSK;
		else
		if(bWPA_EAP && bWPA2_EAP)
			type = WifiCipherType.WIFICIPHER_WPA_EAP_WPA2_EAP;
		else
		if(bWPA2_EAP)
			type = WifiCipherType.WIFICIPHER_WPA2_EAP;
		else
		if(bWPA_EAP)
			type = WifiCipherType.WIFICIPHER_WPA_EAP;
		else
			type = WifiCipherType.WIFICIPHER_NOPASS;
		
		return type;
	}

	/**
	 * 获得wifi的类型信息
	 *
	 * @param ssid
	 *            wifi信息
	 * @return
	 */
	public WifiCipherType getWifiTypeBySSID(String ssid) {
		// Stays INVALID when no scan is cached or no cached SSID, with quotes stripped, equals
		// ssid. Only the first match is used.
		WifiCipherType type = WifiCipherType.WIFICIPHER_INVALID;
		if (mWifiList != null) {
			Iterator<ScanResult> iterator = mWifiList.iterator();
			while (iterator.hasNext()) {
				ScanResult result = iterator.next();
				if (result.SSID.replaceAll("\"", "").equals(ssid)) {
					type = getWifiTypeByCapabilitiesBak(result.capabilities);
					break;
				}
			}
		}
		return type;
	}

	// 获得wifi的名字列表
	public List<String> getmWifiSSIDList() {
		return mWifiSSIDList;
	}

	/**
	 * 是否连接上指定的WiFi
	 *
	 * @param ssid
	 *            将跟当前正在连接的Wifi的SSID比对。如果为Null。则返回false
	 * @return true 连接上指定的Wifi；否则false
	 */
	public boolean isConnectWifiSuccess(String ssid) {
		if (ssid == null)
			return false;

		// Reads the current SSID up to 31 times, one second apart. A match counts only before
		// count reaches 30: a match on the third read leaves count 2 and goes on to the IP check,
		// while a match on the 31st read returns false. The total wait can reach about sixty
		// seconds including isGetIpSuccess.
		int count = 0, sum = 30;
		while (true) {
			String curSsid = this.getCurrentSSID();
			if (ssid.equals(curSsid) || count >= sum) {
				break;
			}
			Log.i(TAG, "target ssid=" + ssid + " curSsid="
					+ curSsid);
			count++;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				return false;
			}
		}

		return count < sum && isGetIpSuccess();
	}

	/**
	 * 检查是否已有该SSID的配置
	 *
	 * @param SSID
	 * @return
	 */
	public WifiConfiguration isExsits(String SSID) {
		// Returns the first saved configuration whose stored SSID equals the quoted ssid, or null.
		List<WifiConfiguration> existingConfigs = mWifiManager
				.getConfiguredNetworks();
		for (WifiConfiguration existingConfig : existingConfigs) {
			if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
				return existingConfig;
			}
		}
		return null;
	}

	/**
	 * 是否获得IP
	 * true，获得IP；其它，未获得IP
	 */
	public boolean isGetIpSuccess() {
		WifiInfo info = this.getCurrWifiInfo();
		int ipInt = info.getIpAddress();
		Log.i(TAG, "isGetIpSuccess Address 1 =" + ipInt);
		// The local address and the DHCP server address are only logged and do not affect the
		// result.
		InetAddress ipv4 = WifiUtil.getLocalInetAddress();
		if(ipv4 != null)
			Log.i(TAG, "isGetIpSuccess inetAddress 1 =" + ipv4.getHostAddress());
		else
			Log.i(TAG, "isGetIpSuccess inetAddress null" );
		DhcpInfo dhcpInfo = this.getDhcpInfo();
		String apServerAddress = com.garrevan.base.util.Util
				.intToIp(dhcpInfo.serverAddress);
		Log.i(TAG, "AP server address :" + apServerAddress);

		int count = 0, nSum = 30;

		// Re-reads the Wi-Fi IP once per second while it is 0. A non-zero IP at the start leaves
		// count 0 and returns true. One that appears only on the 30th poll leaves count 30 and
		// returns false.
		while (ipInt == 0 && count < nSum) {
			count++;
			try {
				Thread.sleep(1000);
				info = this.getCurrWifiInfo();
				ipInt = info.getIpAddress();
				Log.i(TAG, "isGetIpSuccess Address 2 =" + ipInt);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				return false;
			}

		}

		if (count >= nSum) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 判断ssid是否可用
	 *
	 * @param ssid
	 *            设备wifissid
	 * @return
	 */
	public boolean isSSIDEnable(String ssid) {
		if (ssid == null) {
			return false;
		}
		this.startScan();
		// Exact match against the raw scan SSIDs just refreshed by startScan.
		if (mWifiSSIDList.contains(ssid)) {
			return true;
		}
		return false;
	}

	/**
	 * wifi是否启动
	 *
	 * @return
	 */
	public boolean isWifiEnable() {
		return mWifiManager.isWifiEnabled();
	}

	// 查看扫描结果
	public StringBuilder lookUpScan() {
		StringBuilder sb = new StringBuilder();
		// Needs a prior scan, since mWifiList starts as null. Entries are numbered from 1.
		for (int i = 0; i < mWifiList.size(); i++) {
			sb.append("Index_" + Integer.valueOf(i + 1).toString() + ":");
			// 将ScanResult信息转换成一个字符串包
			// 其中把包括：BSSID、SSID、capabilities、frequency、level
			sb.append(mWifiList.get(i).toString());
			sb.append("/n");
		}
		return sb;
	}

	/**
	 * 打开wifi
	 *
	 * @return
	 */
	public boolean openWifi() {
		// Reports true when Wi-Fi is already on; otherwise returns the result of the enable
		// request.
		boolean bRet = true;
		if (!mWifiManager.isWifiEnabled()) {
			bRet = mWifiManager.setWifiEnabled(true);
		}
		return bRet;
	}

	// 解锁WifiLock
	public void releaseWifiLock() {
		// 判断时候锁定
		if (mWifiLock.isHeld()) {
			mWifiLock.release();
		}
	}

	public boolean removeWifi(int networkId) {
		return mWifiManager.removeNetwork(networkId);
	}

	/**
	 * 删除wifi
	 *
	 * @param ssid
	 * @return
	 */
	public boolean removeWifi(String ssid) {
		// False when no saved configuration exists; otherwise the result of removing it by
		// networkId.
		if (this.getExitsWifiConfig(ssid) != null) {
			return removeWifi(this.getExitsWifiConfig(ssid).networkId);
		}
		return false;
	}

	// 扫描wifi
	public void startScan() {
		// The results are read immediately after the scan request, so they may predate it.
		mWifiManager.startScan();
		// 得到扫描结果
		this.updateWifiList();
	}

	public void updateWifiList() {
		// 得到扫描结果
		mWifiList = mWifiManager.getScanResults();
		// When the system returns null, both caches keep their previous contents. Otherwise the
		// SSID list is rebuilt with one entry per scan result, so an SSID heard from several
		// access points appears more than once.
		if (mWifiList != null) {
			mWifiSSIDList.clear();
			for (int i = 0; i < mWifiList.size(); i++) {
				mWifiSSIDList.add(mWifiList.get(i).SSID);
			}
		}

	}
}
