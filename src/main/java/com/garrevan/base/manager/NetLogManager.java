/*
 * Forwards log strings over TCP to port 12345 at the address passed to init, using the BaseThread
 * loop. sendLog queues strings. On each pass the loop tries to connect if no writer exists yet,
 * and once connected it writes and flushes one queued string.
 */
package com.garrevan.base.manager;

import com.garrevan.base.core.BaseThread;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class NetLogManager extends BaseThread {

	private static NetLogManager manager = null;
	
	private static PrintWriter pw = null;
	
	private final List<String> list = new ArrayList<String>();
	
	private String ip = null;

	private NetLogManager() {
		this.sleepTime = 50;
	}

	public static NetLogManager instance() {
		if (manager == null) {
            manager = new NetLogManager();
        }
		return manager;
	}

	public void init(String ip) {
		this.ip = ip;
		start();
	}

	@Override
	protected void loop() throws InterruptedException {
		if (pw == null) {
			Socket s;
			try {
				s = new Socket(ip, 12345);
				OutputStream os=s.getOutputStream();
				pw = new PrintWriter(os);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Sends at most one string per pass and appends no newline, so callers must add their
			// own separators.
			if (list.size() > 0) {
				pw.write(list.get(0));
				list.remove(0);
				pw.flush();
			}
		}
	}
	
	public void sendLog(String s) {
		synchronized (list) {
            list.add(s);
        }
	}
}
