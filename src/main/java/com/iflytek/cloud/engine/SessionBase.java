/*
 * Abstract holder for a character buffer and a text string, both starting as null.
 */
package com.iflytek.cloud.engine;

public abstract class SessionBase {
	public char[] buffer = null;
	public String content = null;
}
