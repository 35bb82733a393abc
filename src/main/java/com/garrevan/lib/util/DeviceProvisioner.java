/*
 * Provisions devices onto a home Wi-Fi network by one of three paths and reports each outcome
 * through BaseHandler message codes. startAddDevice uses EasyLink for category 101 products; for
 * other products it starts BroadcastSendThread, which encodes the phone's IP, a listening port,
 * the router password and the SSID into UDP datagram lengths and multicast addresses.
 * AddWaitThread and BroadcastReceiveThread then wait for the device's JSON reply over TCP or UDP.
 * startAp instead runs BindDeviceThread, which joins the network named deviceSsid, sends a
 * checksummed config packet over TCP and switches back to the router. The threads share stopped,
 * serverSocket and port, and each startAp run is tagged in threadStates so that later starts or
 * stopConfig silence older runs.
 */
package com.garrevan.lib.util;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.Server;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.base.util.WifiUtil;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.device.TreeNode;
import com.garrevan.lib.message.query.AddDeviceMessage;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.service.ProductCatalog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备配网相关工具类
 */
public class DeviceProvisioner {
	private static final String LOG_TAG = "a";
	/** 配网等待设备响应的超时(毫秒) */
	public static int addTimeout = 60 * 1000;
	/*添加用户锁定*/
	private final int authErrorCode = 2301;
	
	/**
	 * Exists only while an EasyLink run for a 101 code is active; stopConfig, the FTC callback and
	 * the timeout task each stop it and set it back to null.
	 */
	private com.mxchip.easylink.EasyLinkAPI easyLink;

	/**
	 * Timeout timer of the EasyLink path; stopConfig cancels it so no late timeout message is
	 * posted.
	 */
	private Timer addTimer = null;

	/**
	 * Shared stop flag for the send, receive and wait threads; success, timeout or stopConfig sets
	 * it, and startAp or startAddDevice clears it.
	 */
	private boolean stopped = false;

	/**
	 * Opened by BroadcastSendThread; AddWaitThread polls until it is set, and whichever thread
	 * finishes first closes it, which ends a pending accept.
	 */
	private ServerSocket serverSocket = null;

	/**
	 * TCP listening port; the UDP receive socket uses port + 1, and the port is also encoded into
	 * the payload sent to the device.
	 */
	private int port = 0;

	private Context context = null;

	private String routerSsid = null;
	private String routerPassword = null;

	private WifiUtil wifiUtil = null;

	private String bindMode = "bind";
	private String scanCode = null;

	/**
	 * Maps a BindDeviceThread name to whether it may still act; a new start or stopConfig flips
	 * every entry to false instead of interrupting threads.
	 */
	private Map<String, Boolean> threadStates = new HashMap<String, Boolean>(6);
	/**
	 * Incremented on each startAp, so each BindDeviceThread gets a unique name that serves as its
	 * key in threadStates.
	 */
	private int threadSeq = 0;
	/**
	 * True only on the startAp path; startAddDevice clears it so stopConfig skips the router
	 * reconnection branch.
	 */
	private boolean started = false;
	private String deviceSsid;

	public DeviceProvisioner(Context context) {
		this.context = context;
	}

	public DeviceProvisioner(Context context, String routerSsid,
			String routerPassword) {
		this.context = context;
		this.routerSsid = routerSsid;
		this.routerPassword = routerPassword;
	}

	/**
	 * 匹配产品编码
	 * 
	 * @param sCode
	 *            扫描到的产品编码
	 * @param pCode
	 *            设备上报的产品编码
	 * @return 最终的产品编码，如果错误返回null
	 */
	public static String matchProductCode(String sCode, String pCode) {
		// Returns the code to use after checking that the scanned code and the device-reported
		// code belong together, or null when they do not.
		Log.e(LOG_TAG, "Scan code = " + sCode + "    product code = " + pCode);
		// "noScan" means nothing was scanned, so the device's own code is accepted as is.
		if (sCode.equals("noScan")) {
			return pCode;
		}
		// 如果为扫码设备
		if (sCode.length() == 6) {
			// A six-character scan code is a catalog model key; an unknown key falls through to
			// null.
			TreeNode sNode = ProductCatalog.getInstance().getModel(sCode);
			if (null != sNode) {
				// 如果不是智能宽带路由器（即常规设备）
				if (!sNode.getValue().equals("300")) {
					// The reported code may be a model key (six chars) or a longer id, so the
					// lookup method is chosen by length; both nodes must agree on value, path and
					// url.
					TreeNode pNode = null;
					if (pCode.length() == 6) {
						pNode = ProductCatalog.getInstance().getModel(pCode);
					} else {
						pNode = ProductCatalog.getInstance().getModelById(pCode);
					}
					if (null != pNode && sNode.getValue().equals(pNode.getValue()) 
							&& sNode.getPath().equals(pNode.getPath()) 
							&& sNode.getUrl().equals(pNode.getUrl())) {
						return sCode;
					}
				} else {/*如果是智能宽带路由器*/
					//扫码方式
					if(sCode.equals(pCode)){
						// For a 300-valued model, either the same code was reported, or a code
						// starting with "300" must equal the node's value, path, url and icon
						// joined in that order.
						return pCode;
					}
					//连接路由器
					if(pCode.startsWith("300")){
						String allCodeNumber = sNode.getValue() + sNode.getPath() + sNode.getUrl() + sNode.getIcon();
						if(pCode.equals(allCodeNumber)){
							return sCode;
						}
					}
				}
			}
			return null;
		}else if(sCode.startsWith("300")){
			// Other codes beginning with "300" must match exactly.
			return sCode.equals(pCode)? pCode : null;
		}else {/*比较前9位*/
			// Remaining codes match on their first nine characters; a code shorter than nine
			// throws inside substring, which is caught and yields null.
			try {
				String pCodePre = pCode.substring(0, 9);
				String sCodePre = sCode.substring(0, 9);
				if(pCodePre.equals(sCodePre)){
					return sCode;
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "getRealCode exception:" + e.getMessage());
			}
		}

		return null;
	}

	/**
	 * 通知设备添加结果
	 * 
	 * @param message
	 */
	private void notifyAddResult(AddDeviceMessage message) {
		// Clears the flagged command first, then posts 3022 when DeviceManager already knows the
		// returned did, else 3019, with the message as payload.
		CloudWindowApp.cloudServiceClient.sendFlaggedCommand(false, null);
		String did = message.getDid();
		boolean exists = DeviceManager.getInstance().findDevice(did) != null;
		BaseHandler.sendMsg(exists ? 3022 : 3019, message);
	}

	/**
	 * 配网包的目标地址: 局域网广播设置(Server.broadcastAddr)为全网广播时用原地址, 否则发往该设置
	 */
	private static InetAddress target(String address) throws UnknownHostException {
		return InetAddress.getByName("255.255.255.255".equals(Server.broadcastAddr) ? address : Server.broadcastAddr);
	}

	/**
	 * 发送广播包信息
	 * 
	 * @param packet
	 */
	private void sendBroadcastPackets(int[] packet) {
		// Carries data only in datagram lengths: three empty lead-in datagrams on port 7683, then
		// three-datagram groups from buildBroadcastPackets, 5 ms apart.
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			byte[] data = new byte[0];
			DatagramPacket rcvpkt = new DatagramPacket(data, 0,
					target("255.255.255.255"), 7683);
			socket.send(rcvpkt);
			socket.send(rcvpkt);
			socket.send(rcvpkt);
			Thread.sleep(5);
			// Group i = 0 carries the payload length with sequence 1; group i carries packet[i -
			// 1] with sequence i + 1, so a 20-value payload sends 21 groups.
			for (int i = 0; i <= packet.length; i++) {
				// Only groups 0 to 63 are sent; values past index 62 of a longer payload are not
				// transmitted here.
				if (i <= 63) {
					DatagramPacket[] dpkt = null;
					if (i == 0) {
						dpkt = buildBroadcastPackets(packet.length, 0 + 1);
					} else {
						dpkt = buildBroadcastPackets(packet[i - 1], i + 1);
					}
					socket.send(dpkt[0]);
					Thread.sleep(5);
					socket.send(dpkt[1]);
					Thread.sleep(5);
					socket.send(dpkt[2]);
					Thread.sleep(5);
				}
			}
			Thread.sleep(100);
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			if (socket != null) {
				socket.close();
			}
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	/**
	 * 判断设备Id格式是否正确
	 * @param deviceId
	 * @return
	 */
	public static boolean isValidDeviceId(String deviceId) {
		if (Pattern.compile("^[a-zA-Z0-9]{12}-[a-zA-Z0-9]{18}-[a-zA-Z0-9]{32}$")
				.matcher(deviceId).matches()) 
			return true;
		return false;
	}

	/**
	 * 创建配网用Socket数据包
	 * 
	 * @param ssid
	 * @param password
	 * @param mode
	 *            wifi加密方式
	 * @param userCode
	 * @return
	 */
	private byte[] buildConfigPacket(String ssid, String password, int mode, String userCode) {
		// Returns null when ssid or userCode is empty, so callers must check before sending.
		if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(userCode)) {
			return null;
		}
		int ssidLen = ssid.getBytes().length;
		int passwordLen = 0;
		if (!TextUtils.isEmpty(password)) {
			passwordLen = password.getBytes().length;
		}
		int userCodeLen = userCode.getBytes().length;
		// Payload layout: ssid length, ssid bytes, password length, password bytes, mode byte,
		// userCode length, userCode bytes; the four single bytes account for the 4.
		int payloadLen = 4 + ssidLen + passwordLen + userCodeLen;
		byte[] payload = new byte[payloadLen];
		// Header: two marker bytes, the value 23, the payload length, a checksum slot at index 4
		// and two zero bytes; each length is truncated to one byte, so parts above 255 bytes do
		// not fit.
		byte[] header = new byte[] { (byte) 0xaa, (byte) 0xbb, (byte) 23,
				(byte) payload.length, 0, 0, 0 };
		int index = 0;
		payload[index] = (byte) (ssidLen & 0xff);
		System.arraycopy(ssid.getBytes(), 0, payload, index + 1, ssidLen);
		index += ssidLen + 1;
		payload[index] = (byte) (passwordLen & 0xff);
		if (passwordLen > 0) {
			System.arraycopy(password.getBytes(), 0, payload, index + 1,
					passwordLen);
		}
		index += passwordLen + 1;
		payload[index] = (byte) mode;
		payload[index + 1] = (byte) (userCodeLen & 0xff);
		System.arraycopy(userCode.getBytes(), 0, payload, index + 2, userCodeLen);
		// Checksum is the low byte of header bytes 5 and 6 plus every payload byte. Example: ssid
		// "abc", password "12", userCode "xyz" gives a 12-byte payload and a 19-byte packet.
		int sum = 0;
		for (int i = 5; i < 7; i++) {
			sum += (header[i] & 0xff);
		}
		for (int i = 0; i < payload.length; i++)
			sum += (payload[i] & 0xff);
		header[4] = (byte) (sum & 0xff);
		byte[] packet = new byte[header.length + payload.length];
		System.arraycopy(header, 0, packet, 0, header.length);
		System.arraycopy(payload, 0, packet, header.length, payload.length);
		return packet;
	}

	/**
	 * 创建广播包
	 * 
	 * @param length
	 * @param sn
	 * @return
	 * @throws UnknownHostException
	 */
	private DatagramPacket[] buildBroadcastPackets(int length, int sn)
			throws UnknownHostException {
		// Encodes one value in the lengths of three datagrams: the sequence number, the value
		// itself, and a check length.
		DatagramPacket[] dpkt = new DatagramPacket[3];
		// Values of 128 or more add 64 to the sequence, so the receiver can tell them from values
		// under 128, which get 128 added instead.
		if (length >= 128) {
			sn += 64;
		}
		byte[] buf = new byte[sn];
		dpkt[0] = new DatagramPacket(buf, buf.length,
				target("255.255.255.255"), 7683);
		if (length < 128) {
			length += 128;
		}
		buf = new byte[length];
		dpkt[1] = new DatagramPacket(buf, buf.length,
				target("255.255.255.255"), 7683);
		// Check length is the low seven bits of sequence XOR value with the top bit set. Example:
		// value 50, sn 2 gives lengths 2, 178 and 176; value 200, sn 3 gives 67, 200 and 139.
		int ln = ((sn ^ length) & (0x7F)) | 0x80;
		buf = new byte[ln];
		dpkt[2] = new DatagramPacket(buf, buf.length,
				target("255.255.255.255"), 7683);
		return dpkt;
	}

	/**
	 * 发送组播包
	 * 
	 * @param packet
	 */
	private void sendMulticastPackets(int[] packet) {
		// Carries data in destination addresses: each one-byte datagram goes to port 1234 at an
		// address whose last octets hold payload values, 5 ms apart.
		MulticastSocket socket = null;
		try {
			socket = new MulticastSocket();
			InetAddress addr = target("234.126."
					+ packet.length + ".170");
			DatagramPacket pkt = new DatagramPacket(" ".getBytes(), 1, addr,
					1234);

			for (int j = 0; j < packet.length; j += 2) {
				if (j == 0) {
					pkt.setAddress(addr);
					socket.send(pkt);
					Thread.sleep(5);
					socket.send(pkt);
					Thread.sleep(5);
				}
				// Each address holds the index j and two payload values; an odd-length payload
				// pads its last address with 0. Example: j = 2 gives 234.2.packet[2].packet[3].
				if ((j + 1) >= packet.length) {
					addr = target("234." + j + "."
							+ packet[j] + ".0");
				} else {
					addr = target("234." + j + "."
							+ packet[j] + "." + packet[j + 1]);
				}
				pkt.setAddress(addr);
				socket.send(pkt);
				Thread.sleep(5);
			}
			Thread.sleep(100);
			if (socket != null) {
				socket.close();
			}
		} catch (UnknownHostException e) {
			Log.e(LOG_TAG, "UnknownHostException." + e.getMessage());
		} catch (IOException e) {
			Log.e(LOG_TAG,
					"sendMuiltcast===>Communication exception." + e.getMessage());
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	/**
	 * 判断是否为32位字母数字串
	 * @param deviceId
	 * @return
	 */
	public static boolean isValidToken(String deviceId) {
		// Checks for exactly 32 ASCII letters or digits; the parameter name does not limit what is
		// validated.
		return Pattern.compile("^[a-zA-Z0-9]{32}$").matcher(deviceId).matches();
	}

	/**
	 * 创建用于广播的数据包
	 * 
	 * @param ip
	 * @param port
	 * @return
	 */
	private int[] buildPayload(int ip, int port) {
		// Layout: four IP bytes lowest first, two port bytes high first, password, a zero byte,
		// SSID, a zero byte, a flag byte and an XOR byte. Example: port 40001 (0x9C41) gives 156
		// and 65.
		int[] ip_and_port = new int[6];
		ip_and_port[0] = ip & 0xFF;
		ip_and_port[1] = (ip >> 8) & 0xFF;
		ip_and_port[2] = (ip >> 16) & 0xFF;
		ip_and_port[3] = (ip >> 24) & 0xFF;
		ip_and_port[4] = (port >> 8) & 0xFF;
		ip_and_port[5] = port & 0xFF;
		// A null password or SSID becomes the text "null" through string concatenation.
		String tail = routerPassword + (char) (0) + routerSsid;
		int[] payload = new int[ip_and_port.length + tail.getBytes().length + 3];
		int index = 0;
		int length = tail.getBytes().length + ip_and_port.length;
		while (index < length) {
			if (index < ip_and_port.length) {
				payload[index] = ip_and_port[index];
			} else {
				payload[index] = tail.getBytes()[index - ip_and_port.length];
			}
			// Converts signed bytes of the UTF-8 tail to 0..255, since the values become datagram
			// lengths and address octets.
			if (payload[index] < 0)
				payload[index] += 256;
			index++;
		}
		payload[index++] = 0;
		byte bindValue = 0;
		// Bit 5 of the flag byte is set only when AppState.loadCount equals 10018.
		if (AppState.loadCount == 10018) {
			bindValue |= 0x1 << 5; // 提供bind标志
		}
		payload[index] = bindValue;
		// 最后一位为前面所有数据的异或校验
		for (int i = 0; i < payload.length - 1; i++) {
			// The last slot starts at 0, so after this loop it holds the XOR of every preceding
			// value.
			payload[payload.length - 1] ^= payload[i];
		}

		return payload;
	}

	/**
	 * 根据设备品类判断品类码是否存在
	 * 
	 * @param productCode
	 *            sn码或者设备品类码
	 * @return
	 */
	public static boolean isKnownProductCode(String productCode) {
		// Returns true only when the code matches the pattern and is found in ProductCatalog
		// either as a model key or as an id.
		if (productCode == null) {
			return false;
		}
		
		TreeNode professionalTreeNode=null;
		Pattern pattern = Pattern.compile("^[1-9][0-9]{2}[a-zA-Z0-9]{9}||[a-zA-Z]{6}$");
		if (pattern.matcher(productCode).matches()) {
			professionalTreeNode = ProductCatalog.getInstance().getModel(productCode);
			if (professionalTreeNode == null) {
				professionalTreeNode = ProductCatalog.getInstance().getModelById(productCode);
			}
			Log.i(LOG_TAG, productCode + "在设备品类列表中是否存在："
					+ (professionalTreeNode != null));
		}

		return professionalTreeNode != null;
	}

	/**
	 * 字符串处理，去除?，如在二维码扫码结果中，扫描遇到“？”则去，保留“？”后面的数字，即为需要正常显示的数字！
	 * 
	 * @param string
	 * @return
	 */
	public static String stripQueryPrefix(String string) {
		// Keeps the text after the last "?", e.g. "a?b?123" gives "123"; strings without "?" come
		// back unchanged.
		if (string.contains("?")) {
			return string.substring(string.lastIndexOf("?") + 1);
		}
		return string;
	}

	/**
	 * 获取品类码对应的设备类型
	 * 
	 * @param productCode
	 * @return
	 */
	public static int getDeviceType(String productCode) {
		// Prefix "200" maps to 10013, "400" or "500" to 10011, and anything else to 10010.
		if (productCode.startsWith("200"))
			return 10013;
		else if (productCode.startsWith("400") || productCode.startsWith("500"))
			return 10011;
		else
			return 10010;
	}

	/**
	 * 发送设备退出配网广播
	 * 
	 * @param did
	 */
	private void sendExitBroadcast(final String did) {
		// A null did only logs; otherwise a background thread frames the did with command byte
		// 0x14 via Util.makeDataForLocal and sends it three times, 200 ms apart, to UDP port 7680.
		if (did == null) {
			Log.d(LOG_TAG, "设备id为空，无法发送退出配网包");
			return;
		}
		Log.i(LOG_TAG, "退出配网设备id:" + did);
		new Thread() {
			@Override
			public void run() {
				DatagramSocket socket = null;
				try {
					byte[] dataContent = new byte[did.getBytes().length];
					System.arraycopy(did.getBytes(), 0, dataContent, 0,
							dataContent.length);
					byte[] udpData = Util.makeDataForLocal((byte) 0x14,
							dataContent);
					Log.i(LOG_TAG, "发送广播包");
					socket = new DatagramSocket();
					socket.setSoTimeout(2000);
					DatagramPacket dp = new DatagramPacket(udpData,
							udpData.length,
							target("255.255.255.255"), 7680);
					for (int i = 0; i < 3; i++) {
						socket.send(dp);
						Thread.sleep(200);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (socket != null)
						socket.close();
				}
			}
		}.start();
	}

	/**
	 * Waits on the UDP socket bound to port + 1 for the device's JSON announcement while stopped
	 * is false.
	 */
	class BroadcastReceiveThread extends Thread {
		private DatagramSocket socket;

		public BroadcastReceiveThread(DatagramSocket ds) {
			socket = ds;
		}

		@Override
		public void run() {
			// 如果接收异常，不再处理,防止产生空指针。
			if (socket == null) {
				// BroadcastSendThread passes null when the UDP socket could not be opened.
				return;
			}

			Log.i(LOG_TAG, "接收添加设备广播包");
			// One message object is reused for every datagram; only a datagram that handle accepts
			// ends the loop.
			AddDeviceMessage message = new AddDeviceMessage();
			byte[] data = new byte[512];
			while (!DeviceProvisioner.this.stopped) {
				DatagramPacket dp = new DatagramPacket(data, data.length);
				try {
					// The five-second socket timeout lands in the catch below, so the loop
					// rechecks stopped regardless of whether anything arrived.
					socket.receive(dp);
					String receiveData = new String(dp.getData(), 0,
							dp.getLength());
					Log.i(LOG_TAG, receiveData);
					JSONObject object = new JSONObject(receiveData);
					if (message.handle(object)) {
						Log.i(LOG_TAG, "Receive add success broadcast.");
						notifyAddResult(message); /*添加用户成功后的通知*/
						// Setting stopped ends the send loop as well; closing serverSocket makes
						// AddWaitThread's accept fail and exit.
						DeviceProvisioner.this.stopped = true;
						
						//成功添加，将server端口关闭
						if(serverSocket != null){
							try {
								serverSocket.close();
								serverSocket = null;
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
						break;
					}
				} catch (Exception e) {
					Log.i(LOG_TAG, "Broadcast recv exception " + e.getMessage());
				}
			}
			if (socket != null)
				socket.close();
		}
	}

	/**
	 * Opens the listening sockets, starts the receiver, then alternates broadcast and multicast
	 * rounds until stopped or addTimeout expires.
	 */
	class BroadcastSendThread extends Thread {
		@Override
		public void run() {
			int tryCount = 5;
			DatagramSocket socket = null;
			while (tryCount-- > 0) {
				try {
					// Up to five random ports in 10000..49999 are tried; both TCP port and UDP
					// port + 1 must open for the attempt to count.
					DeviceProvisioner.this.port = (int) (40000 * Math.random())
							+ 10000;
					DeviceProvisioner.this.serverSocket = new ServerSocket(port);
					socket = new DatagramSocket((port + 1));
					socket.setSoTimeout(5 * 1000);
					break;
				} catch (Exception e) {
					Log.e(LOG_TAG, "Can not listen to:" + e);
				}
			}

			if (port == 0) {// 如果服务不能启动，直接不能进行配网
				stopped = true;
				CloudWindowApp.cloudServiceClient.sendFlaggedCommand(false, null);
				BaseHandler.sendMsg(3027);
				return;
			}

			// Started only after the UDP socket exists, so the receiver never polls an unbound
			// port.
			new BroadcastReceiveThread(socket).start();

			WifiUtil wifiUtil = new WifiUtil(context);
			int ip = wifiUtil.getIPAddress();
			int[] packet = buildPayload(ip, port);
			long startSend = System.currentTimeMillis();
			int count = 0;
			// Every fourth round is a broadcast round and the other three are multicast rounds,
			// repeating the same payload.
			while (!stopped) {
				/* 发送广播包60秒 */
				if ((System.currentTimeMillis() - startSend) > addTimeout) {
					// Timeout is measured from the start of sending; it posts 3024 after clearing
					// the flagged command.
					stopped = true;
					CloudWindowApp.cloudServiceClient.sendFlaggedCommand(false, null);
					/* 超时 */
					BaseHandler.sendMsg(3024);
					break;
				}

				if ((count % 4) == 0) {
					Log.e(LOG_TAG, "添加设备之广播包");
					sendBroadcastPackets(packet);
				} else {
					Log.e(LOG_TAG, "添加设备之多播包");
					sendMulticastPackets(packet);
				}
				count++;
			}
			
			// Closing here also unblocks AddWaitThread if it is still in accept.
			if(serverSocket != null){
				try {
					serverSocket.close();
					serverSocket = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Receives the device's single JSON line over TCP and answers with the add-over bytes.
	 */
	class AddWaitThread extends Thread {
		@Override
		public void run() {
			Socket sc = null;
			DataOutputStream os = null;
			BufferedReader is = null;
			try {
				// 等待变量server Socket的初始化
				while (serverSocket == null) {
					// serverSocket is created by BroadcastSendThread, started just before this
					// thread, so this polls once a second until it exists.
					Thread.sleep(1000);
				}
				// accept gives up after addTimeout, and the exception is logged like any other
				// failure.
				serverSocket.setSoTimeout(addTimeout);
				sc = serverSocket.accept();
				Log.i(LOG_TAG, "Accept success, device connecting.");
				os = new DataOutputStream(sc.getOutputStream());
				is = new BufferedReader(new InputStreamReader(sc.getInputStream()));
				// Only the first line is read; a null or malformed line throws and ends the
				// attempt.
				String response = is.readLine();
				JSONObject resObject = new JSONObject(response);
				AddDeviceMessage message = new AddDeviceMessage();
				if (message.handle(resObject)) {
					// The reply is written and flushed before notifying, so the device gets its
					// answer even if the handler is slow.
					os.write(message.toAddOverBytes());
					os.flush();
					notifyAddResult(message); //添加用户成功后的通知
					stopped = true;
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Accept exception " + e.getMessage());
			}
			Log.i(LOG_TAG, "AddWaitThread over.");
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
				if (sc != null) {
					sc.close();
				}
				if (serverSocket != null) {
					serverSocket.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Creates the helper once, turning Wi-Fi on and starting a scan; later calls return the same
	 * instance without rescanning.
	 */
	public WifiUtil getWifiUtil() {
		if (wifiUtil == null) {
			wifiUtil = new WifiUtil(context);
			wifiUtil.openWifi();
			wifiUtil.startScan();
		}
		return wifiUtil;
	}

	/**
	 * Requires a non-empty scanCode and routerSsid, otherwise posts 3027; on success it records
	 * the settings and starts a fresh BindDeviceThread.
	 */
	public void startAp(final String scanCode, final String routerSsid, 
			final String routerPassword, String deviceSsid) {
		Log.d(LOG_TAG, "startAP scanCode,ssid,password,deviceSSID : " + scanCode + ","
				+ routerSsid + "," + "******" + "," + deviceSsid);
		if (!TextUtils.isEmpty(scanCode) && !TextUtils.isEmpty(routerSsid)) {
			stopped = false;
			this.routerSsid = routerSsid;
			this.routerPassword = routerPassword;
			this.scanCode = scanCode;
			this.deviceSsid = deviceSsid;
			started = true;
			if (wifiUtil == null) {
				wifiUtil = new WifiUtil(context);
				wifiUtil.openWifi();
			}
			CloudWindowApp.cloudServiceClient.sendFlaggedCommand(false, scanCode);
			// Marks every earlier run inactive before registering the new one, so an older thread
			// still running stops posting results.
			for (Map.Entry<String, Boolean> entry : threadStates.entrySet()) {
				entry.setValue(false);
			}
			threadSeq++;
			threadStates.put(String.valueOf(threadSeq), true);
			// The thread name is the sequence key; its methods pass getName() to isThreadActive to
			// find out whether they were superseded.
			Thread bindThread = new BindDeviceThread();
			bindThread.setName(String.valueOf(threadSeq));
			bindThread.start();
		} else {
			BaseHandler.sendMsg(3027);
		}
	}

	/**
	 * Needs wifiUtil to be set first, by startAp or getWifiUtil.
	 */
	public boolean connectWifiWithRetry(String ssid, String password, String name) {
		boolean ret = false;
		int retry = 0;
		// Retries once a second; returns true only when one of the first 30 attempts connects, and
		// false at once on interrupt or when run name is no longer active.
		while(!wifiUtil.connectWifi(ssid, password)){
			 if(retry >= 30){//连接wifi最多重试30次
				 break;
			 }
			 retry ++;
			 try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}
			if(!isThreadActive(name)){
				return false;
			}
		}
		
		if (retry < 30) {
			ret = true;
		} 
		return ret;
	}

	/**
	 * Ends any provisioning run and posts nothing itself, but always sends the exit broadcast when
	 * did is non-null.
	 */
	public void stopConfig(String eCode, String did) {
		Log.i(LOG_TAG, "停止发送配网协议包。");
		// Only a startAp run that has not stopped yet is deactivated here, and the phone
		// reconnects to the router in the background if it is still elsewhere.
		if (started && !stopped) {
			for (Map.Entry<String, Boolean> entry : threadStates.entrySet()) {
				entry.setValue(false);
			}

			if (!routerSsid.equals(wifiUtil.getCurrentSSID())) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Log.i(LOG_TAG, "cancel connect ssid: " + routerSsid);
						wifiUtil.connect(routerSsid, null);
					}
				}).start();
			}
		}

		// Set unconditionally so the broadcast threads end even when the AP branch was skipped.
		stopped = true;
		CloudWindowApp.cloudServiceClient.sendFlaggedCommand(false, null);
		if (addTimer != null) {
			addTimer.cancel();
			addTimer = null;
		}
		// EasyLink is stopped only for codes starting with "101"; other codes leave any EasyLink
		// instance running.
		if (eCode != null && eCode.startsWith("101") && easyLink != null) {
			easyLink.stopEasyLink();
			easyLink.stopFTC();
			easyLink = null;
		}
		sendExitBroadcast(did);
	}

	/**
	 * Same as stopConfig without a device id, so no exit broadcast is sent.
	 */
	public void cancelConfig(String eCode) {
		stopConfig(eCode, null);
	}

	/**
	 * An empty code posts 3027 and stops; otherwise it chooses EasyLink or the broadcast path.
	 */
	public void startAddDevice(String eCode) {
		if (TextUtils.isEmpty(eCode)) {
			Log.e(LOG_TAG, "设备码为空，无法启动添加");
			stopped = true;
			BaseHandler.sendMsg(3027);
			return;
		}

		stopped = false;
		// Clearing started keeps stopConfig from treating this as an AP run.
		started = false;
		CloudWindowApp.cloudServiceClient.sendFlaggedCommand(true, eCode);

		boolean isWiFiDevice = false;
		// A six-character code is resolved through the catalog and counts as Wi-Fi only when its
		// node value is "101"; longer codes are checked by prefix.
		if (eCode.length() == 6) {
			TreeNode professionalTreeNode = ProductCatalog.getInstance().getModel(eCode);
			if (null != professionalTreeNode && "101".equals(professionalTreeNode.getValue())) {
				isWiFiDevice = true;
			}
		} else if (eCode.startsWith("101")) {
			isWiFiDevice = true;
		}

		// 101品类使用EasyLink配网
		if (isWiFiDevice) {
			// The timer is kept in a local too, so the callback cancels this run's timer even
			// after addTimer is replaced.
			final Timer easyLinkTimer = new Timer();
			addTimer = easyLinkTimer;
			easyLink = new com.mxchip.easylink.EasyLinkAPI(context);
			easyLink.startEasyLink_FTC(context, routerSsid, routerPassword, "GPLUS",new com.mxchip.easylink.FTCListener() {
				@Override
				public void isSmallMTU(int fdcResult) {}

				@Override
				public void onFTCfinished(final String avr, String fcr) {
					Log.i("FTCEnd", avr + " " + fcr);
					AddDeviceMessage message = new AddDeviceMessage();
					CloudWindowApp.cloudServiceClient.sendFlaggedCommand(false, null);
					try {
						JSONObject json = new JSONObject(fcr);
						// Only a reply that handle accepts cancels the timeout; a rejected reply
						// leaves the timer to post 3024 later.
						if (message.handle(json)) {
							easyLinkTimer.cancel();// 取消超时计时
							Log.i(LOG_TAG, "Receive add success broadcast.");
							notifyAddResult(message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (easyLink != null) {
							easyLink.stopFTC();
							easyLink.stopEasyLink();
							easyLink = null;
						}
					}
					// After any reply FTC is stopped and the instance released.
					if (easyLink != null) {
						easyLink.stopFTC();
						easyLink = null;
					}
				}
			});
			// Fires once after addTimeout, clearing the flagged command, posting 3024 and shutting
			// EasyLink down.
			easyLinkTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Log.i(LOG_TAG, "添加设备超时");
					CloudWindowApp.cloudServiceClient.sendFlaggedCommand(false, null);
					BaseHandler.sendMsg(3024);
					if (easyLink != null) {
						easyLink.stopEasyLink();
						easyLink.stopFTC();
						easyLink = null;
					}
				}
			}, addTimeout);
		} else {
			new BroadcastSendThread().start();
			new AddWaitThread().start();
		}
	}

	/**
	 * Runs the access-point flow: join the device network, send the config packet, then return to
	 * the router, checking its own active flag before each step.
	 */
	class BindDeviceThread extends Thread {
		/**
		 * 发送wifi密码给设备，并等待响应
		 * @param socketClient
		 * @return
		 */
		private int sendPasswordAndReadResponse(SocketClient socketClient){
			// The cipher index of the router network is sent as the mode byte so the device can
			// join it.
			int encryption = wifiUtil.checkWifiCipherIndex(routerSsid); //获取WIFI加密方式
			byte[] data = buildConfigPacket(routerSsid, routerPassword, encryption, scanCode);
			int res = -1;
			
			if(data != null){
				int count = 0;
				// Up to three attempts, each waiting 500 ms before sending and 500 ms before
				// reading; any exception moves on to the next attempt.
				while (count < 3) {
					try {
						Log.i(LOG_TAG, "第" + (++count) + "次发送");
						Thread.sleep(500);
						socketClient.sendData(data);
						Thread.sleep(500);
						byte[] response = new byte[9];
						socketClient.receiveData(response);
						// The result is formed from bytes 8 and 7 of the 9-byte reply; it stays -1
						// when the packet was null or all attempts failed.
						res = Util.getShort(new byte[] { response[8], response[7] }, 0);
						Log.i(LOG_TAG, "Response from ap:" + res);
						break;
					} catch (Exception e) {
						Log.d(LOG_TAG, e.getMessage());
					}
				}
			}
			// Disconnects in every case, so callers need not close the client.
			socketClient.disconnect();
			return res;
		}
		
		/**
		 * Message codes posted: 3009 router network not found, 3011 device network or socket
		 * failure, 3002 with whether the router was restored, 3012 restore failed, 3055 code 2301.
		 */
		@Override
		public void run() {
			Log.d(LOG_TAG, "BindDeviceThread start: ");
			long startTime = 0;
			startTime = System.currentTimeMillis();
			Log.i(LOG_TAG, "Device wifi is online: " + deviceSsid);
			// The router must be visible before leaving it, or the device could not be sent a
			// reachable network.
			if (!Util.isSSIDAvailable(wifiUtil, routerSsid)) {//验证路由器wifi枚举结果
				if(isThreadActive(getName())){
					BaseHandler.sendMsg(3009);
				}
				return;
			}
			Log.i(LOG_TAG, "验证设备是否开启用时：" + (System.currentTimeMillis() - startTime), true);
			Log.i(LOG_TAG, "Route wifi is online :"+routerSsid);

			long time = System.currentTimeMillis();
			boolean success = false;

			if(isThreadActive(getName())){
				// The device network is joined without a password, then the SSID and an IP address
				// must both appear.
				success = connectWifiWithRetry(deviceSsid, null, getName());
			}
			if(success){
				success = waitForSsid(deviceSsid, getName());
			}
			if (!success) {
				if(isThreadActive(getName())){
					wifiUtil.connect(routerSsid, null);//连接到路由wifi
					Log.i(LOG_TAG, "Connect to ap failed: " + deviceSsid);
					BaseHandler.sendMsg(3011);//没有连接上设备wifi
				}
				return;
			}
			Log.i(LOG_TAG, "Connect to ap success: " + deviceSsid);
			Log.i(LOG_TAG, "切换到设备ap用时：" + (System.currentTimeMillis() - time));
			Log.i(LOG_TAG, "ap 分配 ip=" + Util.intToIp(wifiUtil.getCurrWifiInfo().getIpAddress()));

			SocketClient socketClient = new SocketClient();
			// The DHCP server of the device network is taken as the device's address, and port
			// 7681 is used for the socket.
			String serverAddress = Util.intToIp(wifiUtil.getDhcpInfo().serverAddress);
			Log.i(LOG_TAG, "AP server address :" + serverAddress);

			// 线程已取消或连接设备socket失败
			if (isThreadActive(getName())? !socketClient.connect(serverAddress, 7681): true){

				// An inactive run skips connecting and returns silently, leaving the newer run to
				// report.
				if(isThreadActive(getName())){
					wifiUtil.connect(routerSsid, null);//连接到路由wifi
					BaseHandler.sendMsg(3011);//没有连接上设备wifi
				}
				return;
			}
			Log.i(LOG_TAG, "Device socket connected success");
			if(isThreadActive(getName())){
				int readCode = sendPasswordAndReadResponse(socketClient);
				boolean deviceAddSuccess = success;
				// Only code 0 counts as accepted; then the phone rejoins the router and waits for
				// its SSID and IP.
				if (0 == readCode) { //发送配网信息响应正常
					Log.i(LOG_TAG, "重新连接到路由wifi,ssid,password:" + routerSsid + "," + "******");

					if(isThreadActive(getName())){
						deviceAddSuccess = connectWifiWithRetry(routerSsid, null, getName());
					}

					Log.i(LOG_TAG, "重新连接到路由wifi:" + deviceAddSuccess);
					if(deviceAddSuccess){
						deviceAddSuccess = waitForSsid(routerSsid, getName());
					}
					if(isThreadActive(getName())){
						BaseHandler.sendMsg(3002,
								Boolean.valueOf(deviceAddSuccess));
						Log.i(LOG_TAG, "是否成功还原WiFi:" + deviceAddSuccess);
						if(!deviceAddSuccess){
							connectWifiWithRetry(routerSsid, null, getName());
							BaseHandler.sendMsg(3012); //恢复路由ssid超时
							return;
						}else{
							// After a successful return the flagged command is set again with
							// scanCode and the device network's saved config is removed.
							CloudWindowApp.cloudServiceClient.sendFlaggedCommand(true, scanCode);
							// 删除设备热点的wifi配置
							wifiUtil.removeWifi(deviceSsid);
						}
					}
				} else {
					connectWifiWithRetry(routerSsid, null, getName());
					// On a non-zero code the router is rejoined first, then 2301 posts 3055 and
					// any other code posts 3011.
					if (authErrorCode == readCode) {//设备添加用户失败，锁定
						BaseHandler.sendMsg(3055);
						return;
					}
					BaseHandler.sendMsg(3011); // 响应错误
				}
			}
		}
	}

	/**
	 * 判断指定名称的配网线程是否仍然有效
	 * @param threadName
	 * @return
	 */
	public boolean isThreadActive(String threadName) {
		// A name absent from a non-empty map has no Boolean to unbox, so only names registered by
		// startAp should be passed.
		return !threadStates.isEmpty() && threadStates.get(threadName);
	}

	/**
	 * Polls the current SSID once a second for up to 30 retries, then also requires an IP via
	 * waitForIpAddress; null, interrupt or deactivation returns false.
	 */
	public boolean waitForSsid(String ssid, String name) {
		if (ssid == null) {
			return false;
		}

		int retry = 0;
		boolean ret = false;
		while (true) {
			String currSSID = wifiUtil.getCurrentSSID();
			if (ssid.equals(currSSID)) {
				break;
			}

			if (retry >= 30) {
				break;
			}

			Log.i(LOG_TAG, "target ssid=" + ssid + " curSsid=" + currSSID);
			retry++;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}
			if (!isThreadActive(name)) {
				return false;
			}

		}
		
		if (retry < 30 && waitForIpAddress(name)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Polls the Wi-Fi IP once a second while it is 0; returns true only when a non-zero address
	 * appears before the retry counter reaches 30.
	 */
	public boolean waitForIpAddress(String name) {
		int ap_ip = wifiUtil.getCurrWifiInfo().getIpAddress();
		Log.i(LOG_TAG, "isGetIpSuccess Address 1 =" + ap_ip);
		String ip = Util.intToIp(wifiUtil.getDhcpInfo().serverAddress);
		Log.i(LOG_TAG, "AP server address :" + ip);
		int retry = 0;
		boolean isGetIpSuccess = false;
		while (ap_ip == 0) {
			if (retry >= 30) {
				break;
			}
			retry++;
			try {
				Thread.sleep(1000);
				ap_ip = wifiUtil.getCurrWifiInfo().getIpAddress();
				Log.i(LOG_TAG, "isGetIpSuccess Address 2 =" + ap_ip);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}
			if (!isThreadActive(name)) {
				return false;
			}
		}

		if (retry < 30) {
			isGetIpSuccess = true;
		}
		return isGetIpSuccess;
	}
}
