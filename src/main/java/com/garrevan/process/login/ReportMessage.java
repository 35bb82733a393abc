/*
 * Builds a one-byte zero payload as a type-5 frame through Util.makeData with the connection's
 * send serial and the current user's password; needResponse is false and timeout is empty.
 */
package com.garrevan.process.login;

import com.garrevan.base.domain.Connection;
import com.garrevan.base.message.ChannelMessage;
import com.garrevan.base.util.Util;
import com.garrevan.process.LoginSession;

/**
 * 描述:长连接消息终端上报<br>
 */
public class ReportMessage extends ChannelMessage {
    /** 日志标识 */
	private static final String logTag = "g";
	
	public ReportMessage(){
		this.needResponse = false;
	}
	
	@Override
	public byte[] getData(Connection connection) {
		byte[] data = new byte[1];
		data[0] = 0;
		return Util.makeData((byte) 5, connection.getSendSerial(), data,
				null, LoginSession.currentUser.getPassword());
	}
	
	@Override
	public void timeout() {
	}
}
