/*
 * Tracks one socket connection: its channel, a byte buffer, a list of ChannelMessage objects,
 * 16-bit send and receive serials, and the last send and receive times behind the heartbeat
 * checks. recvTimeout and sendTimeout only read those times, so callers must refresh them through
 * setLastRecvTime and setLastSendTime. getSendSerial issues each outgoing serial, and
 * judgeRecvSerial accepts an incoming one only if it follows the last accepted one by one or two.
 */
package com.garrevan.base.domain;

import com.garrevan.base.message.ChannelMessage;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class Connection {
	/**
	 * Login phases use 1 to 3 and connect phases 4 to 6, each as connecting, handshake, over; 0
	 * lies outside both.
	 */
	public static final int STATUS_UNCONNECTED = 0;
	
	public static final int STATUS_LOGIN_CONNECTING = 1;
	public static final int STATUS_LOGIN_HANDSHAKE = 2;
	public static final int STATUS_LOGIN_OVER = 3;
	
	public static final int STATUS_CONNECT_CONNECTING	= 4;
	public static final int STATUS_CONNECT_HANDSHAKE	= 5;
	public static final int STATUS_CONNECT_OVER			= 6;	
	
	public static final int DIS_REASON_ERROR = 1000;
	public static final int DIS_REASON_LOGIN_OK = 1001;
	public static final int DIS_REASON_QUIT = 1002;
	public static final int DIS_REASON_TIMEOUT = 1003;
	public static final int DIS_REASON_LOGIC_ERROR = 1004;
	public static final int DIS_REASON_DEVICE_DELE = 1005;

	/**
	 * isLoginServer and isServer match the id against these exact strings, case-sensitively.
	 */
	public static final String	LOGIN_SERVER_ID = "loginServer";
	public static final String	SERVER_ID		= "server";
	
	private	boolean			authenticated;
	/**
	 * getBuffer returns this same list, so bytes added by pushBuffer are visible to whoever holds
	 * it and can be changed by them.
	 */
	private	ArrayList<Byte> buffer;
	private	SocketChannel	channel;
	private	boolean			connected;
	private String 			id = "0";
	private	boolean			isFirstRecv;
	private	boolean			isJson;
	private	boolean			isOld;
	private	long			lastRecvTime;
	private	long			lastSendTime;
	private	List<ChannelMessage>	msgs;
	private	int			recvSerial;
	private	int				sendSerial;
	private int 		heartbeatTime;
	/**
	 * Defaults are set first, then id and channel are overwritten from the arguments; both
	 * timestamps are set to now so the timeouts count from creation, and the heartbeat starts at
	 * 15000 ms.
	 */
	public Connection(String id, SocketChannel channel, boolean isOld) {
		super();
		this.id = "0";
		this.channel = null;
		this.msgs	= new ArrayList<ChannelMessage>();
		this.connected	= false;
		this.authenticated = false;
		this.lastSendTime	= 0;
		this.lastRecvTime	= 0;
		this.isJson		= true;
		this.recvSerial		= 0;
		this.sendSerial		= 0;
		this.isFirstRecv	= true;
		this.heartbeatTime	= 15000;
		this.buffer	= new ArrayList<Byte>();
		this.channel = channel;
		this.id = id;
		this.isOld	= isOld;
		this.lastRecvTime	= System.currentTimeMillis();
		this.lastSendTime	= System.currentTimeMillis();
		// Math.random() is below 1, so the start is 0 to 9999 and the first serial issued is 1 to
		// 10000.
		this.sendSerial = (int)(Math.random()*10000);
	}
	public void addMsg(ChannelMessage msg)
	{
		msgs.add(msg);
	}
	public ArrayList<Byte> getBuffer() {
		return buffer;
	}
	public SocketChannel getChannel() {
		return channel;
	}
	public String getId() {
		return id;
	}
	public List<ChannelMessage> getMsgs() {
		return msgs;
	}
	/**
	 * Advances before returning, so each call uses up a serial; after 65535 the counter reaches
	 * 65536, exceeds 0xFFFF and resets to 0, keeping values within 16 bits.
	 */
	public int getSendSerial() {
		sendSerial++;
		if(sendSerial > 0xFFFF) sendSerial = 0;
		return sendSerial;
	}
	public boolean isAuthenticated() {
		return authenticated;
	}
	public boolean isConnected() {
		return connected;
	}
	public boolean isJson() {
		return isJson;
	}

	public boolean isLoginServer()
	{
		// Throws NullPointerException if the constructor was given a null id.
		return id.equals(LOGIN_SERVER_ID);
	}
	public boolean isOld() {
		return isOld;
	}
	
	public boolean isServer()
	{
		return id.equals(SERVER_ID);
	}
	
	/**
	 * The first call takes any value as the starting point. After that, only the last accepted
	 * serial plus 1 or plus 2, masked to 16 bits, passes, which tolerates one skipped serial;
	 * after 65535 it accepts 0 or 1. Repeats and larger jumps return false and leave the stored
	 * serial unchanged.
	 */
	public boolean judgeRecvSerial(int recvSerial)
	{
		if (isFirstRecv)
		{
			isFirstRecv = false;
			this.recvSerial = recvSerial;
			return true;
		}
		
		if (recvSerial == ((this.recvSerial + 1) & 0xFFFF) || recvSerial == ((this.recvSerial + 2) & 0xFFFF))
		{
			this.recvSerial = recvSerial;
			return true;
		}
		
		return false;
	}
	
	public void pushBuffer(Byte b)
	{
		buffer.add(b);
	}
	
	/**
	 * With the default 15000 ms heartbeat, a connected link times out after more than 35000 ms
	 * without receiving; before setConnected(true) the limit is a fixed 10000 ms.
	 */
	public boolean recvTimeout()
	{
		if (isConnected())
		{
			if (System.currentTimeMillis()-lastRecvTime > heartbeatTime + 20000){
				return true;
			}
			else{ 
				return false; 
			}
		}
		else
		{
			if (System.currentTimeMillis()-lastRecvTime > 10000L){
				return true;
			}
			else{ 
				return false; 
			}
		}
	}
	
	public boolean sendTimeout()
	{
		// Reads lastSendTime without resetting it, so it keeps returning true until
		// setLastSendTime is called.
		return (System.currentTimeMillis()-lastSendTime > heartbeatTime);
	}
	
	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	/**
	 * This value also shifts the connected receive limit in recvTimeout, which is this value plus
	 * 20000 ms.
	 */
	public void setHeartbeatTime(int heartbeatTime) {
		this.heartbeatTime = heartbeatTime;
	}
	public void setJson(boolean isJson) {
		this.isJson = isJson;
	}
	public void setLastRecvTime(long lastRecvTime) {
		this.lastRecvTime = lastRecvTime;
	}

	public void setLastSendTime(long lastSendTime) {
		this.lastSendTime = lastSendTime;
	}	
	
}
