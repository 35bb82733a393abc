/*
 * Sends command messages over a cloud or LAN client and matches incoming JSON replies to the
 * requests that are still waiting. sendMessage picks a route from the target device's state, sends
 * through CloudWindowApp.cloudServiceClient and records the message in a shared pending list.
 * dispatchMessage parses each incoming string and first tries handleResponse, which matches on
 * "mid" against that list. If nothing matches, it builds a message object chosen by "cmd" and
 * passes it the JSON. A single shared instance comes from getInstance, and clearPending empties
 * the list.
 */
package com.garrevan.lib.service;

import com.garrevan.base.domain.Device;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.AppResource;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.message.CommandMessage;
import com.garrevan.lib.message.query.ActsMessage;
import com.garrevan.lib.message.query.DeviceOptMessage;
import com.garrevan.lib.message.query.QueryDeviceMessage;
import com.garrevan.lib.message.query.StartCameraMessage;
import com.garrevan.lib.message.query.ReportMessage;
import com.garrevan.lib.message.query.SubDeviceAddNotify;
import com.garrevan.lib.message.query.SubDeviceRemoveNotify;
import com.garrevan.lib.message.channel.OtaStatusMessage;
import com.garrevan.lib.message.status.DeviceOnlineMessage;
import com.garrevan.lib.message.status.DeviceOfflineMessage;
import com.garrevan.lib.util.DeviceUtil;
import com.garrevan.view.util.ActionUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDispatcher {
    private static final String LOG_TAG = "d";

    /**
     * Volatile so that a thread taking the unlocked fast path in getInstance sees a fully built
     * instance.
     */
    private static volatile MessageDispatcher instance = null;
    /**
     * Messages sent and still awaiting a reply; code reads or changes this list while holding a
     * lock on the list itself.
     */
    private final List<CommandMessage> pendingMessages = new ArrayList<CommandMessage>();

    private MessageDispatcher() {
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two racing threads from each creating one.
     */
    public static MessageDispatcher getInstance() {
        if (instance == null) {
            synchronized (MessageDispatcher.class) {
                if (instance == null) {
                    instance = new MessageDispatcher();
                }
            }
        }
        return instance;
    }

    // 处理服务器的消息回复
    private boolean handleResponse(JSONObject result) throws JSONException {
        // Returns true only when a pending message with the same mid took the reply, either
        // handled or timed out; false lets dispatchMessage treat the JSON as a new incoming
        // message. getString("mid") throws if the key is absent, so callers check for it first.
        if (pendingMessages.size() == 0) {
            return false;
        }

        CommandMessage correspondMessage = null;

        synchronized (pendingMessages) {
            for (CommandMessage message : pendingMessages) {
                // The first pending message with an equal mid wins; later duplicates stay in the
                // list.
                if (message.getMid().equals(result.getString("mid"))) {
                    correspondMessage = message;
                    break;
                }
            }
        }

        if (correspondMessage != null) {
            String cmd = result.optString("cmd");
            // A cmd containing "acts" that matches a message which is not an ActsMessage drops
            // that message and returns false. For example, an "acts" reply with the mid of a
            // pending DeviceOptMessage removes it, and dispatchMessage then builds an ActsMessage
            // from the same JSON.
            if (cmd != null && (cmd.contains("acts")) && !(correspondMessage instanceof ActsMessage)) {
                synchronized (pendingMessages) {
                    pendingMessages.remove(correspondMessage);
                }
                return false;
            }
            if ("timeout".equals(cmd)) {
                correspondMessage.timeout();
                if (correspondMessage.isNeedResend()) {//是否需要重发
                    Log.e(LOG_TAG, "消息超时需要重发" + correspondMessage);
                    // Removing before resending matters: sendMessage adds the message back once
                    // sent. For a DeviceOptMessage, its duplicate check would otherwise find this
                    // same message still pending and refuse to send.
                    correspondMessage.reset();
                    synchronized (pendingMessages) {
                        pendingMessages.remove(correspondMessage);
                    }
                    sendMessage(correspondMessage);
                } else {
                    synchronized (pendingMessages) {
                        pendingMessages.remove(correspondMessage);
                    }
                }
            } else {
                // The message handles the reply before it leaves the list, so handle runs while
                // the mid is still registered.
                correspondMessage.handle(result);//由子类override
                synchronized (pendingMessages) {
                    pendingMessages.remove(correspondMessage);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless the client is logged in, and then it gives no error to the caller. A
     * message enters pendingMessages only after it is actually sent, and its send time is stamped
     * after that.
     */
    public void sendMessage(CommandMessage message) {
        if (message == null)
            return;
        if (!CloudWindowApp.cloudServiceClient.loggedIn) {
            Log.e(LOG_TAG, "检查消息进程是不是启动，并且是否建立完成了长连接。");
            return;
        }
        // Refuses a DeviceOptMessage when a pending one has the same devId, key and value; pending
        // entries with any of these null are never treated as duplicates.
        if (message instanceof DeviceOptMessage) {
            DeviceOptMessage mMessage = (DeviceOptMessage) message;
            synchronized (pendingMessages) {
                for (CommandMessage msg : pendingMessages) {
                    if (msg instanceof DeviceOptMessage) {
                        DeviceOptMessage dMsg = (DeviceOptMessage) msg;
                        if (dMsg.getKeyString() != null && dMsg.getValueString() != null && dMsg.getDevId() != null) {
                            if (dMsg.getDevId().equals(mMessage.getDevId())) {
                                if ((dMsg.getKeyString().equals(mMessage.getKeyString()))
                                        && (dMsg.getValueString().equals(mMessage.getValueString()))) {
                                    Log.e(LOG_TAG, "相同的消息已经在发送中，请等待结果后，再尝试发送.mid=" + dMsg.getMid());
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Route choice: a known device that is LAN-online is sent to whatever the server state. A
        // known device off LAN needs server login and device.isOnline(). If it is offline, the
        // message is dropped with no toast. An unknown device goes through the server.
        Device device = DeviceManager.getInstance().findDevice(message.getTo());
        if (device != null) {
            if (device.isLanOnline()) {
                CloudWindowApp.cloudServiceClient.sendMessage(message.getData());
                synchronized (pendingMessages) {
                    pendingMessages.add(message);
                }
                message.setTime(System.currentTimeMillis());
            } else {
                if (CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
                    if (device.isOnline()) {
                        CloudWindowApp.cloudServiceClient.sendMessage(message.getData());
                        synchronized (pendingMessages) {
                            pendingMessages.add(message);
                        }
                        message.setTime(System.currentTimeMillis());
                    }

                } else {
                    // The toast says the server is unreachable when the network is available,
                    // otherwise that the network is unavailable.
                    ActionUtil.showToast(Util.getString(NetworkUtil.isNetworkAvailable(Global.context) ?
                            AppResource.StringRes.tip_server_unconnect : AppResource.StringRes.tip_network_unavailable));
                }
            }
        } else {
            if (CloudWindowApp.cloudServiceClient.isServerLoggedIn()) {
                CloudWindowApp.cloudServiceClient.sendMessage(message.getData());
                synchronized (pendingMessages) {
                    pendingMessages.add(message);
                }
                message.setTime(System.currentTimeMillis());
            } else {
                ActionUtil.showToast(Util.getString(
                        NetworkUtil.isNetworkAvailable(Global.context) ? AppResource.StringRes.tip_server_unconnect : AppResource.StringRes.tip_network_unavailable));
            }
        }
    }

    /**
     * When not logged in, this only sets statusQueryPending to true and sends nothing; a
     * successful call clears that flag.
     */
    public void sendDeviceStatus(String devId) {
        if (CloudWindowApp.cloudServiceClient.loggedIn) {
            CloudWindowApp.statusQueryPending = false;
            if (!DeviceUtil.isFdaDevice(devId)) {
                sendMessage(new QueryDeviceMessage(devId));
            } else {
                // For FDA devices no query is sent. A local "post" status JSON with fixed "as"
                // values is built and applied directly. devId must be known to DeviceManager,
                // because the result of findDevice is used without a check.
                JSONObject jo = new JSONObject();
                JSONObject jo_as = new JSONObject();
                try {
                    jo_as.put("101", 0);
                    jo_as.put("102", -1);
                    jo.put("as", jo_as);
                    jo.put("from", devId);
                    jo.put("cmd", "post");
                    DeviceManager.getInstance().findDevice(devId).setStatus(jo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            CloudWindowApp.statusQueryPending = true;
        }
    }

    /**
     * Messages dropped here can no longer be matched by handleResponse, so their replies fall
     * through to dispatchMessage's cmd-based handling.
     */
    public void clearPending() {
        synchronized (pendingMessages) {
            pendingMessages.clear();
        }
    }

    /**
     * Throws JSONException if info is not a JSON object.
     */
    public void dispatchMessage(String info) throws JSONException {
        JSONObject msgObject = new JSONObject(info);

        // handle the response
        if (msgObject.has("mid") && handleResponse(msgObject)) {
            return;
        }

        CommandMessage message;
        // Exact cmd names are tested before the "acts" substring test. Any cmd merely containing
        // "acts" still becomes an ActsMessage, and an unknown or missing cmd falls back to a plain
        // CommandMessage.
        if (msgObject.has("cmd")) {
            String cmd = msgObject.getString("cmd");
            if (cmd.equals("post")) {
                message = new DeviceOptMessage(msgObject.optString("from"));
            } else if (cmd.equals("online")) {
                message = new DeviceOnlineMessage();
            } else if (cmd.equals("offline")) {
                message = new DeviceOfflineMessage();
            } else if (cmd.equals("addDev")) {
                message = new SubDeviceAddNotify();
            } else if (cmd.equals("delDev")) {
                message = new SubDeviceRemoveNotify();
            } else if (cmd.equals("report")) {
                message = new ReportMessage();
            } else if (cmd.contains("acts")) {
                message = new ActsMessage(msgObject.optString("from"));
            } else if (cmd.equals("otaPost")) {
                message = new OtaStatusMessage();
            } else if (cmd.equals("connectNotify")) {
                message = new StartCameraMessage(null, 0);
            } else {
                message = new CommandMessage();
            }
        } else {
            message = new CommandMessage();
        }
        // from and wan are set before handle runs. wan is true only for the string "1"; optString
        // gives "" when the key is absent, so a missing key means false.
        message.setFrom(msgObject.optString("from"));
        message.setWan("1".equals(msgObject.optString("wan")));
        message.handle(msgObject);
    }
}
