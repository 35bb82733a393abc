/*
 * Base for channel messages: getData yields null, handle accepts every packet, and subclasses must
 * implement timeout.
 */
package com.garrevan.base.message;

import com.garrevan.base.domain.Connection;

public abstract class ChannelMessage extends Message {
	public byte[] getData(Connection c) {
		return null;
	}
	
	@Override
	public boolean handle(byte[] headers, byte[] body) {
		return true;
	}

	@Override
	public abstract void timeout();
}
