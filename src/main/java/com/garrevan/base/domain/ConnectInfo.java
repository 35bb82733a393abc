/*
 * Holds a peer id and where to reach it, either an ip string with a port or a SocketAddress, plus
 * an isOld flag; only the id can change after construction.
 */
package com.garrevan.base.domain;

import java.net.SocketAddress;

public class ConnectInfo {
	private String id;
	private String ip;
	private int port;
	private boolean isOld;
	private SocketAddress socketAddress;

	/**
	 * Leaves socketAddress null.
	 */
	public ConnectInfo(String id, String ip, int port, boolean isOld) {
		super();
		this.id = id;
		this.ip = ip;
		this.port = port;
		this.isOld = isOld;
	}

	/**
	 * Leaves ip null and port 0, so callers must know which constructor built an instance before
	 * reading either form.
	 */
	public ConnectInfo(String id, SocketAddress socketAddress, boolean isOld) {
		this.id = id;
		this.socketAddress = socketAddress;
		this.isOld = isOld;
	}

	public String getId() {
		return id;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public SocketAddress getSocketAddress() {
		return socketAddress;
	}

	public boolean isOld() {
		return isOld;
	}

	public void setId(String id) {
		this.id = id;
	}

}
