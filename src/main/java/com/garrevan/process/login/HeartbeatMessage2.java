/*
 * Builds a one-byte zero payload as a type-4 frame through Util.makeData, using the connection's
 * send serial and the current user's password; needResponse is false and timeout does nothing, so
 * no reply is awaited.
 */
package com.garrevan.process.login;

import com.garrevan.base.domain.Connection;
import com.garrevan.base.message.ChannelMessage;
import com.garrevan.base.util.Util;
import com.garrevan.process.LoginSession;

/**
 * 描述:长连接心跳<br>
 */
public class HeartbeatMessage2 extends ChannelMessage
{
	/** 日志标识 */
	private static final String logTag = "f";
	
	public HeartbeatMessage2(){
		this.needResponse = false;
	}
	
	@Override
	public byte[] getData(Connection connection)
	{
		byte[] data = new byte[1];
		data[0] = 0;
		return Util.makeData((byte) 4, connection.getSendSerial(), data,
				null, LoginSession.currentUser.getPassword());
	}

	@Override
	public void timeout()
	{
	}

}
