/*
 * Parses each JSON command received on a connection, first matching its "mid" against that
 * connection's pending sent messages to log the round-trip time and drop the matched one. It then
 * routes by "cmd": four known types get their own handler object, which receives the JSON through
 * checkJson. Any other command is tagged with "wan" and "from" and sent straight on through
 * sendRaw. The class is a lazily created singleton, and its send helpers only queue messages with
 * ConnectionManager rather than writing them directly.
 */
package com.garrevan.process;

import com.garrevan.base.domain.Connection;
import com.garrevan.base.message.ChannelMessage;
import com.garrevan.base.util.Log;
import com.garrevan.process.message.JsonMessage;
import com.garrevan.process.message.push.AlarmMessageHandler;
import com.garrevan.process.message.push.FaultMessageHandler;
import com.garrevan.process.message.push.NotifyMessageHandler;
import com.garrevan.process.message.push.OfficialMessageHandler;
import com.garrevan.process.login.HeartbeatMessage2;
import com.garrevan.process.login.ReportMessage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandDispatcher {
	private static final String TAG = "c";
	/**
	 * volatile is what makes the double-checked locking below work: without it another thread
	 * could see a non-null reference to a not yet fully built object.
	 */
	private static volatile CommandDispatcher instance = null;

	private CommandDispatcher() {
	}

	/**
	 * The outer check avoids taking the lock once the instance exists. The inner check stops two
	 * threads that both passed the outer check from each creating one.
	 */
	public static CommandDispatcher getInstance() {
		if (instance == null) {
			synchronized (CommandDispatcher.class) {
				if (instance == null) {
					instance = new CommandDispatcher();
				}
			}
		}
		return instance;
	}

	/**
	 * Throws JSONException when cmd is not a JSON object, before any state is touched.
	 */
	public void dispatch(Connection conn, String cmd) throws JSONException {
		JSONObject json = new JSONObject(cmd);
		String id = json.optString("mid");
		if (id != null) {
			// The connection's list of sent messages still waiting for a reply; removing the match
			// below marks it answered.
			List<ChannelMessage> sendList = conn.getMsgs();
			for (ChannelMessage message : sendList) {
				if (message instanceof JsonMessage) {
					JsonMessage jsonMessage = (JsonMessage) message;
					if (id.equals(jsonMessage.getMessageId())) {
						// Elapsed milliseconds since the pending message's time, e.g. stamped at
						// 1000 and answered at 1250 gives 250.
						long time = System.currentTimeMillis() - jsonMessage.getTime();
						Log.i(TAG, "收发指令耗时(" + id + ")：" + time + "毫秒");
						// The break right after remove matters: continuing a for-each over a list
						// that was just modified is rejected by the standard list iterators.
						sendList.remove(message);
						break;
					}
				}
			}
		}
		JsonMessage message;
		String type = json.optString("cmd");
		if ("alarm".equals(type)) {
			message = new AlarmMessageHandler();
		} else if ("notify".equals(type)) {
			message = new NotifyMessageHandler();
		} else if ("fault".equals(type)) {
			message = new FaultMessageHandler();
		} else if ("message".equals(type)) {
			message = new OfficialMessageHandler();
		} else {
			// Unrecognised commands take this path. They get a plain JsonMessage, are sent raw and
			// return early, so checkJson is never called for them.
			message = new JsonMessage();
			if (conn.isServer()) {
				json.put("wan", 1);
			} else {
				// Unlike the handler path below, this put overwrites any "from" already in the
				// command.
				json.put("wan", 0);
				json.put("from", conn.getId());
			}
			message.sendRaw(json.toString());
			return;
		}

		// For known types, server connections mark the handler as wan; other connections add
		// "from" only when it is absent.
		if (conn.isServer()) {
			message.setWan(true);
		} else {
			if (!json.has("from")) {
				json.put("from", conn.getId());
			}
		}

		message.checkJson(json);
	}

	/**
	 * Queued through ConnectionManager, so delivery happens later and not on the caller's thread
	 * of control.
	 */
	public void send(ChannelMessage message) {
		ConnectionManager.getInstance().enqueueMessage(message);
	}

	public void sendJson(String json) {
		send(new JsonMessage(json));
	}

	/**
	 * Queues a ReportMessage; resubscribe below queues a HeartbeatMessage2.
	 */
	public void unsubscribe() {
		send(new ReportMessage());
	}

	public void resubscribe() {
		send(new HeartbeatMessage2());
	}
}
