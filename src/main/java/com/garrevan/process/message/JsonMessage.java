/*
 * Wraps one JSON command string as a channel message. The string constructor keeps the raw text
 * and pulls mid, to and cmd out of it. getData turns that text into bytes for a Connection: plain
 * newline-terminated text for old connections, otherwise Util.makeData with a key from the current
 * user's password (server) or the stored device's LAN pin. timeout posts a synthetic timeout reply
 * for the same mid to BaseHandler under code 10000.
 */
package com.garrevan.process.message;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.Connection;
import com.garrevan.base.domain.Device;
import com.garrevan.base.message.ChannelMessage;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.Util;
import com.garrevan.process.LoginSession;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonMessage extends ChannelMessage {
    private static final String TAG = "a";
    private String messageId;
    private String cmd;
    private String rawJson;

    public JsonMessage() {
    }

    /**
     * Malformed JSON is only printed, leaving messageId, to and cmd null while rawJson keeps the
     * text; missing keys come back from optString as empty strings.
     */
    public JsonMessage(String json) {
        rawJson = json;
        try {
            JSONObject j = new JSONObject(rawJson);
            messageId = j.optString("mid");
            to = j.optString("to");
            cmd = j.optString("cmd");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * Posts the given string, not this message's own rawJson, to BaseHandler with code 10000; it
     * returns false only when that string is null.
     */
    public boolean sendRaw(String rawJson) throws JSONException {

        if (rawJson == null) {
            Log.e(TAG, "返回的Json数据为空.");
            return false;
        }

        BaseHandler.sendMsg(10000, rawJson);
        return true;
    }

    /**
     * Only a null object fails this check.
     */
    public boolean checkJson(JSONObject jsonObject) throws JSONException {

        if (jsonObject == null) {
            Log.e(TAG, "返回的Json数据为空.");
            return false;
        }

        return true;
    }

    public String getRawJson() {
        return rawJson;
    }

    public String getCmd() {
        return cmd;
    }

    @Override
    public byte[] getData(Connection connection) {
        // Old connections skip the key lookup and framing entirely.
        if (connection.isOld()) {
            return (rawJson + '\n').getBytes();
        }
        byte[] data = null;
        if (rawJson != null) {
            data = rawJson.getBytes();
        }
        String key;
        // Server connections use the logged-in user's password as the key; any other connection
        // uses the LAN pin of the device matching the connection id and the current uid.
        if (connection.isServer()) {
            key = LoginSession.currentUser.getPassword();
        } else {
            Device device = DBUtil.instance().getUserDeviceByDid(connection.getId(),
                    LoginSession.currentUser.getUid());
            // Returning null means this message produces no bytes for this connection.
            if (device == null) {
                Log.e(TAG, "设备不存在" + connection.getId());
                // 设备不存在时无法加密数据
                return null;
            } else {
                key = device.getFullLanPin();
            }
        }
        // Frames the data with type byte 17 and the connection's send serial; data stays null when
        // rawJson is null.
        return Util.makeData((byte) 17, connection.getSendSerial(), data, null,
                key);
    }

    @Override
    public void timeout() {
        // Parses rawJson again instead of using messageId; a missing mid gives an empty string, so
        // the timeout reply then carries an empty mid.
        try {
            JSONObject j = new JSONObject(rawJson);
            String msgId = j.optString("mid");
            if (msgId != null) {
                // 直接发送超时
                BaseHandler.sendMsg(10000, "{\"cmd\":\"timeout\",\"mid\":\""
                        + msgId + "\"}");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
