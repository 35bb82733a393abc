/*
 * Runs one worker thread that owns the login-server connection, the long server connection and the
 * LAN device connections, all non-blocking channels on one Selector. Other threads hand work to it
 * through synchronized lists of outgoing messages, connection requests and device ids to close, or
 * through flags, and loop() drains them in a fixed order each pass before selecting, reading and
 * writing. Login is a state machine in loginState: login() queues the login-server connection,
 * whose reply yields an address and session id for the server connection, and that handshake's
 * reply sets state 6. Incoming frames are checked, decrypted and handed to CommandDispatcher, and
 * state changes are posted as BaseHandler messages.
 */
package com.garrevan.process;

import android.os.Bundle;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.core.BaseThread;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.Server;
import com.garrevan.base.domain.ConnectInfo;
import com.garrevan.base.domain.Connection;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.User;
import com.garrevan.base.message.ChannelMessage;
import com.garrevan.base.message.Message;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.Util;
import com.garrevan.lib.AppResource;
import com.garrevan.process.message.JsonMessage;
import com.garrevan.process.login.HeartbeatMessage;
import com.garrevan.process.login.LanConnectMessage;
import com.garrevan.process.login.LocalAuthMessage;
import com.garrevan.process.login.LoginMessage;
import com.garrevan.result.LocalLoginResult;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Singleton worker thread; the fields below are read and changed by loop(), while the public
 * methods mostly pass work to it through synchronized queues and flags.
 */
public class ConnectionManager extends BaseThread {

    private static volatile ConnectionManager instance;

    //构造函数设为private确保外部不能直接调用
    private ConnectionManager(){
        connections = new ArrayList<>();
        // sleepTime is switched between 50 here and 300 by enterBackground(), requestNotify() and
        // handlePacket().
        sleepTime = 50;
        // Starts 19000 ms in the past, so the 20000 ms retry gap in checkNetworkAndReconnect() is
        // passed about 1 s after construction: ct is 19000 at once and exceeds 20000 just after
        // 1000 ms.
        lastLoginTime = System.currentTimeMillis() - 20000 + 1000;
        lastBroadTime = 0;
        setName("ConnectionManager");
    }
    /*
     * 获取唯一可用的对象
     */
    public static ConnectionManager getInstance() {
        // Double-checked locking: instance is volatile so a thread that sees it non-null also sees
        // the finished object, and the second check stops two threads that both passed the first
        // one from building two managers.
        if (null == instance) {
            synchronized (ConnectionManager.class) {
                if (null == instance) {
                    instance = new ConnectionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only drops the static reference; the next getInstance() builds a new manager with empty
     * lists and fresh state.
     */
    public static void resetInstance(){
        instance = null;
    }

    private final static String TAG = "b";
    private long lastLoginTime = 0;
    private long lastLoopTime = 0;
    private long lastBroadTime = 0;
    private List<Connection> connections = null;
    /**
     * Connection requests from connect() and the DNS thread, drained by openPendingConnections();
     * every access locks on this list.
     */
    private final List<ConnectInfo> connectInfos = new ArrayList<>();
    /**
     * Outgoing messages added by enqueueMessage() from any thread and routed onto a connection's
     * queue by dispatchPendingMessages().
     */
    private final List<ChannelMessage> messagesToSend = new ArrayList<>();
    /**
     * Device ids queued by closeDeviceConnection() and closed on the next pass.
     */
    private final List<String> closeIds = new ArrayList<>();
    /**
     * Remaining bytes of a message the channel accepted only in part; keyed by identity so two
     * messages that are equal() still keep separate buffers.
     */
    private final Map<ChannelMessage, ByteBuffer> partialWrites = new IdentityHashMap<>();
    private Selector selector = null;
    /**
     * needClose is set by logout() and needConnect by requestNotifyFlag(); each is consumed and
     * cleared by one step of loop().
     */
    private boolean needClose = false;
    private boolean needConnect = false;
    private boolean needNotify = false;
    /**
     * Session id from the login reply, sent in the LanConnectMessage handshake to the server.
     */
    private String randonKey = null;
    /**
     * Login progress: 0 idle, 1 login requested, 2 login handshake sent, 3 login reply accepted, 4
     * server connection requested, 5 server handshake sent, 6 online; closeConnection() and failed
     * connects drop it back to 0.
     */
    private int loginState = 0;
    /**
     * Time the pause timer started, or -1 when none runs; requestNotify() compares it with a
     * 2-minute limit.
     */
    private long paused = -1;
    private boolean isUnsubscribe = false;
    /**
     * Type of the last login not passed as 10002; reconnects pass 10002 so they keep the earlier
     * value, and a stored 10002 suppresses the tip_server_unconnect posts in closeConnection() and
     * openPendingConnections().
     */
    public static int loginType = 10000;

    /**
     * Routes each queued message by its to field: the matching connection if authenticated,
     * otherwise the server connection, which also always carries the upgrade, report and actsOpt
     * commands. For example a message to a device whose LAN handshake hasn't finished goes through
     * the server; with no authenticated, connected route the message is timed out rather than
     * kept.
     */
    private void dispatchPendingMessages() {
        synchronized (messagesToSend) {
            for(ChannelMessage m : messagesToSend){
                Connection connection = findConnection(m.getTo());
                if (null == connection || !connection.isAuthenticated() || isIgnoredCmd(m)) {
                    connection = findConnection("server");
                }
                if (null == connection || !connection.isAuthenticated()) {
                    m.timeout();
                    Log.e(TAG, "没有有效连接，消息丢弃" + m);
                } else {
                    // Stamping the time starts the 10 s clock in removeTimedOutMessages(), and
                    // clearing the sent flag lets writeMessages() pick the message up.
                    m.setTime(System.currentTimeMillis());
                    m.setSend(false);
                    if (connection.isConnected()) {
                        connection.addMsg(m);
                    } else {
                        m.timeout();
                        Log.e(TAG, "没有连接，消息丢弃。");
                    }
                }
            }//end for
            // Every entry was either queued on a connection or timed out, so the list is emptied
            // inside the same lock.
            messagesToSend.clear();
        }
    }

    /**
     * Times out messages whose last stamp is over 10000 ms old; the stamp is set when routed and
     * again when written, so a message that needs a response gets 10 s after its write. Expired
     * ones are collected and removed after the scan so the list isn't changed while iterated.
     */
    private void removeTimedOutMessages() {
        if (null == connections || 0 == connections.size()) {
            return;
        }
        long ct = System.currentTimeMillis();
        for (Connection c : connections) {
            List<ChannelMessage> messages = c.getMsgs();
            if (null == messages || 0 == messages.size()) {
                continue;
            }
            List<ChannelMessage> expiredMsgs = null;
            for (ChannelMessage m : messages) {
                if (ct - m.getTime() > 10000) {
                    if (m instanceof JsonMessage) {
                        Log.e(TAG, "Message timeout, remove it(" + ((JsonMessage) m).getRawJson() + ").", true);
                    }
                    m.timeout();
                    if (null == expiredMsgs) {
                        expiredMsgs = new ArrayList<>();
                    }
                    expiredMsgs.add(m);
                    // An expired login, server or LAN handshake means the connection can't
                    // proceed, so it is closed and removed at once; the method then returns and
                    // the other connections wait for the next pass.
                    if ((m instanceof LoginMessage) || (m instanceof LanConnectMessage) || (m instanceof LocalAuthMessage)) {
                        Log.e(TAG, "登陆超时，连接断开" + m);
                        closeConnection(c, 1003, true);
                        return;
                    }
                }
            }
            if (null != expiredMsgs && 0 < expiredMsgs.size()) {
                messages.removeAll(expiredMsgs);
            }
        }
    }

    /**
     * Closes connections that have not received data in time; closeConnection() gets now false so
     * the list being iterated isn't changed, and the collected connections are removed after the
     * loop.
     */
    private void checkHeartbeatTimeouts() {
        List<Connection> l = new ArrayList();
        for (Connection c : connections) {
            if (c.isLoginServer()) {
                // 目前只对登陆状态下的登陆连接进行处理
                if (1 == loginState && c.recvTimeout()) {
                    Log.e(TAG, "与登陆服务器的连接超时！");
                    closeConnection(c, 1003, false);
                    l.add(c);
                    // 可以向父控件发送状态变更信息
                    BaseHandler.sendMsg(1010);
                }
            } else if (c.isServer()) {
                // While the server connection is in state 4 a timeout posts 1010 as for the login
                // server; in any other state it posts 1011.
                if (4 == loginState && c.recvTimeout()) {
                    Log.e(TAG, "与长连接服务器的连接超时！");
                    closeConnection(c, 1003, false);
                    l.add(c);
                    // 可以向父控件发送状态变更信息
                    BaseHandler.sendMsg(1010);
                } else if (c.recvTimeout()) {
                    Log.e(TAG, "与服务器的心跳超时，连接断开！");
                    closeConnection(c, 1003, false);
                    l.add(c);
                    BaseHandler.sendMsg(1011);
                }
            } else if (c.recvTimeout()) {
                Log.e(TAG, "与设备" + c.getId() + "的心跳超时，连接断开！");
                closeConnection(c, 1003, false);
                l.add(c);
            }
        }
        // Pending messages of the dropped connections are timed out and their half-written buffers
        // forgotten, which closeConnection() only does when now is true.
        for (Connection c : l) {
            List<ChannelMessage> messages = c.getMsgs();
            if (null != messages) {
                for (ChannelMessage m : messages) {
                    partialWrites.remove(m);
                    m.timeout();
                }
            }
        }
        connections.removeAll(l);
    }

    /**
     * Waits up to 2000 ms for ready channels, then handles each key once: finished connects start
     * their handshake, other keys are read and then written. With no connections it returns before
     * calling select().
     */
    private void processSelectedKeys() {
        try {
            if (null == selector || null == connections) {
                return;
            }
            if (0 == connections.size()) {
                return;
            }
            selector.select(2000);
            Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
            while (iterator.hasNext()) {
                SelectionKey sk = iterator.next();
                // The selector never clears its selected set itself, so a key left there would be
                // handled again on the next pass even if not ready.
                iterator.remove();
                if (sk.isConnectable()) {
                    SocketChannel channel = (SocketChannel) sk.channel();
                    if (channel.isConnectionPending()) {
                        channel.finishConnect();
                    }
                    // The tag attached at registration is the connection id; the connection is
                    // only used after finishConnect() has succeeded.
                    if (channel.isConnected()) {
                        String tag = (String) sk.attachment();
                        Connection c = findConnection(tag);
                        c.setConnected(true);
                        c.setLastRecvTime(System.currentTimeMillis());
                        if (c.isLoginServer()) {
                            Log.i(TAG, "连接到登录服务器，发送登录握手消息！");
                            // The LoginMessage is written at once, and its reply is matched by cmd
                            // 11 in handlePacket() while the state is 2.
                            loginState = 2;
                            c.addMsg(new LoginMessage(LoginSession.tempUser,LoginSession.currentUser));
                            writeMessages(sk);
                        } else if (c.isServer()) {
                            Log.i(TAG, "连接到长连接服务器，发送连接握手消息！");
                            loginState = 5;
                            c.addMsg(new LanConnectMessage(randonKey));
                            c.setLastRecvTime(System.currentTimeMillis());
                            writeMessages(sk);
                        } else if (c.isOld()) {
                            c.setAuthenticated(true);
                            android.os.Message msg = android.os.Message.obtain();
                            msg.what = 10001;
                            Bundle b = new Bundle();
                            b.putParcelable("message", new LocalLoginResult(tag, (byte) 1));
                            msg.setData(b);
                            BaseHandler.sendMsg(msg);
                            Log.i(TAG, "连接" + tag + "成功,设备成功上线！");
                        } else {
                            Log.i(TAG, "连接" + tag + "成功，发送连接鉴权消息！");
                            c.addMsg(new LocalAuthMessage(tag));
                            writeMessages(sk);
                        }
                        // Registering again replaces the OP_CONNECT interest with read and write
                        // on the same key and keeps the id attached; write readiness then lets
                        // each pass flush the connection's queue.
                        channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE).attach(tag);
                    }
                } else {
                    if (sk.isReadable()) {
                        handleReadable(sk);
                    }
                    // handleReadable() may have closed the connection and cancelled this key, so
                    // validity is checked before writing.
                    if (!sk.isValid()) {
                        Log.e(TAG, "Socket通道无效");
                    } else {
                        if (sk.isWritable()) {
                            writeMessages(sk);
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Reads at most one frame per call: scans for the bytes 0xaa 0xbb, then a 5-byte header of
     * cmd, head length, checksum and a 2-byte body length, then the head and the encrypted body.
     * Returns true only when a frame passed every check and was handled, or for a legacy
     * connection.
     */
    private boolean handleReadable(SelectionKey sk) {
        SocketChannel channel = (SocketChannel) sk.channel();
        final String tag = (String) sk.attachment();
        Connection c = findConnection(tag);
        if (null == c) {
            return false;
        }
        User user = null;
        Device device = null;
        // Device connections need the device record for its LAN pin; an unknown device id closes
        // with 1005, which skips the 10003 post.
        if (!"loginServer".equals(tag) && !"server".equals(tag)) {
            device = DBUtil.instance().getUserDeviceByDid(tag, LoginSession.currentUser.getUid());
            if (null == device) {
                Log.e(TAG, "设备不存在" + tag);
                closeConnection(c, 1005, true);
                return false;
            }
        }
        // Any readable event counts as received data for the heartbeat timeout, even if no valid
        // frame follows.
        c.setLastRecvTime(System.currentTimeMillis());
        if (c.isOld()) {
            readLegacyPacket(c, channel);
            return true;
        }
        try {
            int state = 0;
            int count = 0;
            ByteBuffer oneByte = ByteBuffer.allocate(1);
            oneByte.clear();
            // Bytes before 0xaa are skipped without limit; count grows only when 0xaa is followed
            // by something other than 0xbb, and after 101 such misses the connection is dropped
            // with 1000.
            while (0 < readBytes(channel, oneByte, 1, c)) {
                if (0 == state) {
                    if (oneByte.get(0) == (byte) 0xaa) {
                        state++;
                    }
                    oneByte.clear();
                    continue;
                } else if (1 == state) {
                    if (oneByte.get(0) == (byte) 0xbb) {
                        state++;
                        oneByte.clear();
                    } else {
                        oneByte.clear();
                        state = 0;
                    }
                }
                if (2 == state) {
                    ByteBuffer five = ByteBuffer.allocate(5);
                    if (0 >= readBytes(channel, five, 5, c)) {
                        return false;
                    }
                    five.clear();
                    five.clear();
                    byte cmd = five.get();
                    int len1 = five.get() & 0xff;
                    int crc = five.get() & 0xff;
                    // ByteBuffer reads big-endian by default, so the bytes 0x01 0x02 give len2 =
                    // 258.
                    int len2 = five.getShort() & 0xffff;

                    // The checksum is the sum of both len2 bytes, the head bytes and the decrypted
                    // body as unsigned values, cut to 8 bits; e.g. len2 0x0102, head {0x05}, body
                    // {0x00, 0x07} gives 1+2+5+0+7 = 15, which must equal crc.
                    int crc1 = (len2 >> 8 & 0xff);
                    crc1 += (len2 & 0xff);

                    byte[] buffer1 = null;
                    if (len1 > 0) {
                        ByteBuffer one = ByteBuffer.allocate(len1);
                        if (0 >= readBytes(channel, one, len1, c)) {
                            return false;
                        }
                        one.clear();
                        buffer1 = new byte[len1];
                        one.get(buffer1);
                        for (int i = 0; i < len1; ++i) {
                            crc1 += buffer1[i] & 0xff;
                        }
                    }

                    byte[] buffer2 = null;
                    if (0 < len2) {
                        ByteBuffer two = ByteBuffer.allocate(len2);
                        if (0 >= readBytes(channel, two, len2, c)) {
                            return false;
                        }
                        two.clear();
                        byte[] f = new byte[len2];
                        two.get(f);
                        // Login-server and server bodies are decrypted with the current user's
                        // password, device bodies with the device's full LAN pin; a null result
                        // rejects the frame.
                        if ("loginServer".equals(tag)) {
                            user = LoginSession.currentUser;
                            f = Util.decrypt(f, user.getPassword());
                        } else if ("server".equals(tag)) {
                            user = LoginSession.currentUser;
                            f = Util.decrypt(f, user.getPassword());
                        } else {
                            if (null == device) {
                                f = null;
                            } else {
                                f = Util.decrypt(f, device.getFullLanPin());
                            }
                        }
                        if (null == f) {
                            Log.i(TAG, "数据解密错误");
                            return false;
                        }
                        int len = f.length;
                        for (int i = 0; i < len; ++i) {
                            crc1 += f[i] & 0xff;
                        }
                        // The first two decrypted bytes are a serial checked by the connection;
                        // only the bytes after it become the body handed on, so a 2-byte body
                        // leaves buffer2 null.
                        if (!c.judgeRecvSerial(Util.getShort(f, 0))) {//判断序列号是否正确
                            Log.e(TAG, "数据包序号错误");
                            return false;
                        }
                        if (f.length > 2) {
                            buffer2 = new byte[f.length - 2];
                            System.arraycopy(f, 2, buffer2, 0, f.length - 2);
                        }
                    }
                    crc1 &= 0xff;
                    // A bad checksum drops the frame but keeps the connection open.
                    if (crc1 != crc) {
                        Log.e(TAG, "数据校验和错误" + crc1 + "  " + crc);
                        return false;
                    }
                    handlePacket(c, cmd, buffer1, buffer2);
                    return true;
                }
                if (++count > 100) {
                    Log.e(TAG, "无法读取到有效数据.");
                    closeConnection(c, 1000, true);
                    return false;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "读取时Socket连接异常，删除连接" + e.getMessage());
            closeConnection(c, 1000, true);
            return false;
        }
        return false;
    }

    /**
     * Legacy devices send JSON lines: bytes gather in the connection's own buffer, carriage
     * returns dropped, and a line feed ends the line, which is decoded as UTF-8. The buffer lives
     * on the Connection, so a line split over several readable events is joined across calls, and
     * at most one line is handled per call.
     */
    private void readLegacyPacket(Connection c, SocketChannel channel) {
        try {
            ByteBuffer oneByte = ByteBuffer.allocate(1);
            oneByte.clear();
            ArrayList<Byte> buffer = c.getBuffer();
            while (true) {
                int len = channel.read(oneByte);
                if (0 > len) {
                    Log.e(TAG, "读取时Socket错误，删除连接");
                    closeConnection(c, 1000, true);
                    break;
                }
                if (0 == len) {
                    break;
                }
                if (0 < len) {
                    if (10 == oneByte.get(0)) {
                        byte[] buf = new byte[buffer.size()];
                        for (int i = 0; i < buffer.size(); ++i) {
                            buf[i] = buffer.get(i);
                        }
                        String s = new String(buf, "utf-8");
                        buffer.clear();
                        Log.i(TAG, "RECV Old Local:" + s);
                        // The text {1} is consumed without dispatch.
                        if ("{1}".equals(s)) {
                            break;
                        }
                        JSONObject json = new JSONObject(s);
                        // The sender id is added as from before the JSON goes to
                        // CommandDispatcher; a line that isn't valid JSON throws into the catch
                        // below and closes the connection.
                        json.put("from", c.getId());
                        CommandDispatcher.getInstance().dispatch(c, json.toString());
                        break;
                    }
                    if (13 != oneByte.get(0)) {
                        buffer.add(oneByte.get(0));
                    }
                    oneByte.clear();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "读取时Socket连接异常，删除连接" + e.getMessage());
            closeConnection(c, 1000, true);
        }
    }

    /**
     * Acts on one checked frame by cmd: 2 and 16 are ignored, 17 carries UTF-8 JSON for
     * CommandDispatcher, 3 logs out, and 11 answers a handshake. A handshake reply is matched to
     * the LoginMessage, LanConnectMessage or LocalAuthMessage still waiting in the connection's
     * queue; a missing match or a false handle() closes with 1004.
     */
    private void handlePacket(Connection c, int cmd, byte[] head, byte[] body) {
        switch (cmd) {
            case 2:
                return;
            case 17: {
                try {
                    String json = new String(body, "utf-8");
                    Log.i(TAG, "RECV[" + c.getId() + "]:" + json);
                    CommandDispatcher.getInstance().dispatch(c, json);
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "接收数据格式错误：");
                    e.printStackTrace();
                    // A bad cmd 17 frame is only logged; break leaves the switch without closing
                    // the connection.
                    break;
                }
            }
            case 3:
                logout();
                // body[0] & 0xff posts the byte as unsigned text, so -2 becomes "254".
                BaseHandler.sendMsg(10004, String.valueOf(body[0] & 0xff));
                return;
            case 11: {
                List<ChannelMessage> messages;
                if (c.isServer() || c.isLoginServer()) {
                    // In state 2 only the loginServer connection may send this reply.
                    if (loginState == 2) {
                        if (!c.getId().equals("loginServer")) {
                            closeConnection(c, 1004, true);
                            Log.e(TAG, "收到登陆包，但当前连接不是登陆连接，系统异常.");
                            return;
                        }
                        messages = c.getMsgs();
                        if (0 == messages.size()) {
                            Log.e(TAG, "无法在消息发送缓冲区中发现登陆消息.");
                            closeConnection(c, 1004, true);
                            return;
                        }
                        LoginMessage lm = null;
                        for (ChannelMessage m : messages) {
                            if (m instanceof LoginMessage) {
                                lm = (LoginMessage) m;
                                break;
                            }
                        }
                        if (null == lm) {
                            Log.e(TAG, "无法在消息发送缓冲区中发现登陆消息.");
                            closeConnection(c, 1004, true);
                            return;
                        }
                        // State 3 must be set before the close: closeConnection() then leaves
                        // loginState alone for the login server, and connectLongServer() only
                        // proceeds from state 3.
                        if (lm.handle(head, body)) {
                            loginState = 3;
                            closeConnection(c, 1001, true);
                            connectLongServer(lm.getIp(), lm.getPort(), lm.getSessionId());
                            return;
                        }
                    } else if (loginState == 5) {
                        if (!c.getId().equals("server")) {
                            closeConnection(c, 1004, true);
                            Log.e(TAG, "收到连接包，但当前连接不是到长连接服务器的连接，系统异常.");
                            return;
                        }
                        messages = c.getMsgs();
                        if (0 == messages.size()) {
                            Log.e(TAG, "无法在消息发送缓冲区中发现连接消息.");
                            closeConnection(c, 1004, true);
                            return;
                        }
                        ChannelMessage cm = null;
                        for (ChannelMessage m : messages) {
                            if (m instanceof LanConnectMessage) {
                                cm = m;
                                break;
                            }
                        }
                        if (null == cm) {
                            Log.e(TAG, "无法在消息发送缓冲区中发现连接消息.");
                            closeConnection(c, 1004, true);
                            return;
                        }
                        boolean ret = cm.handle(head, body);
                        // The handshake message leaves the queue whatever the result; a false
                        // result falls through to the close below.
                        messages.remove(cm);
                        if (ret) {
                            loginState = 6;
                            c.setAuthenticated(true);
                            BaseHandler.sendMsg(9012);
                            // If the app is already in the background when it comes online, the
                            // slower sleepTime and the pause timer start now, as in
                            // enterBackground().
                            if (!LoginSession.connecting) {
                                sleepTime = 300;
                                paused = System.currentTimeMillis();
                            }
                            return;
                        }
                    } else {
                        // Handshake replies on server connections in any other state are ignored.
                        return;
                    }
                } else {
                    messages = c.getMsgs();
                    if (0 == messages.size()) {
                        Log.e(TAG, "无法在消息发送缓冲区中发现连接消息.");
                        closeConnection(c, 1004, true);
                        return;
                    }
                    ChannelMessage cm = null;
                    for (ChannelMessage m : messages) {
                        if (m instanceof LocalAuthMessage) {
                            cm = m;
                            break;
                        }
                    }
                    if (null == cm) {
                        Log.e(TAG, "无法在消息发送缓冲区中发现局域网认证包.");
                        closeConnection(c, 1004, true);
                        return;
                    }
                    boolean ret = cm.handle(head, body);
                    messages.remove(cm);
                    if (ret) {
                        c.setAuthenticated(true);
                        return;
                    }
                }
                // Reached when handle() returned false in any branch above.
                closeConnection(c, 1004, true);
                break;
            }
            case 16: {
                break;
            }
            default: {
                Log.e(TAG, "未识别的包类型" + cmd);
                break;
            }
        }
    }

    /**
     * Closes the key and channel, then posts by connection type; with now true it also drops the
     * connection from the list, so a caller iterating connections passes false and removes it
     * itself. Returns early for a connection without a channel.
     */
    private void closeConnection(Connection c, int reason, boolean now) {
        SocketChannel channel = c.getChannel();
        if (null == channel) {
            return;
        }
        // Marked disconnected first so writeMessages() and dispatchPendingMessages() stop using
        // it.
        c.setConnected(false);
        SelectionKey sk = channel.keyFor(selector);
        if (null != sk) {
            sk.cancel();
        }
        try {
            channel.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        if (c.isServer()) {
            // A server drop resets loginState to 0, which lets checkNetworkAndReconnect() start a
            // new login; the tip is skipped when the state was 6 or loginType is 10002.
            if (6 != loginState && 10002 != loginType) {
                BaseHandler.sendMsg(1008, Util.getString(AppResource.StringRes.tip_server_unconnect));
            }
            loginState = 0;
            BaseHandler.sendMsg(9012);
            BaseHandler.sendMsg(10002);
            if (reason == 1000) {
                BaseHandler.sendMsg(9001);
            }
        } else if (c.isLoginServer()) {
            // State 3 means this close is the planned handover after an accepted login reply, so
            // state and posts are left alone; reason 1004 also skips the tip.
            if (loginState != 3) {
                BaseHandler.sendMsg(9012);
                loginState = 0;
                if (10002 != loginType && reason != 1004) {
                    BaseHandler.sendMsg(1008, Util.getString(AppResource.StringRes.tip_server_unconnect));
                }
            }
        } else if (reason != 1005) {
            BaseHandler.sendMsg(10003, c.getId());
        }
        if (now) {
            List<ChannelMessage> messages = c.getMsgs();
            if (null != messages) {
                for (ChannelMessage m : messages) {
                    partialWrites.remove(m);
                    // Pending handshake messages are dropped without timeout(); all others are
                    // timed out, and every partial write of this connection is forgotten.
                    if (!((m instanceof LoginMessage) || (m instanceof LanConnectMessage) || (m instanceof LocalAuthMessage))) {
                        m.timeout();
                    }
                }
            }
            connections.remove(c);
        }
    }

    /**
     * Reads until len bytes arrive, sleeping 1 ms on each empty read and giving up after 1000
     * empty reads in a row, so a stalled peer costs about a second; any data resets that count.
     * Returns the bytes read, which can be fewer than len, or read()'s negative result after
     * closing the connection at end of stream.
     */
    private int readBytes(SocketChannel channel, ByteBuffer b, int len, Connection c) throws IOException {
        int read = 0;
        int to = 0;
        while (read < len) {
            int len1 = channel.read(b);
            if (0 > len1) {
                Log.w(TAG, "读取时Socket错误，删除连接");
                closeConnection(c, 1000, true);
                return len1;
            } else if (0 == len1) {
                if (to < 1000) {
                    to++;
                    try {
                        sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            } else {
                read += len1;
                if (to > 0) {
                    to = 0;
                }
            }
        }
        return read;
    }

    /**
     * Opens a non-blocking channel per queued request and registers it for OP_CONNECT with the id
     * attached before connect(), so processSelectedKeys() can find the Connection when the connect
     * finishes. The selector is opened with the first channel, ids that already have a connection
     * are skipped, and the queue is emptied after the pass, failed requests included.
     */
    private void openPendingConnections() {
        synchronized (connectInfos) {
            for (ConnectInfo info : connectInfos) {
                if (null != findConnection(info.getId())) {
                    Log.e(TAG, "连接已经存在" + info.getId());
                    continue;
                }
                String id = info.getId();
                SocketChannel channel = null;
                try {
                    SocketAddress socketaddr;
                    // The loginServer address was already resolved on the DNS thread in connect();
                    // other ids are built from ip and port here.
                    if ("loginServer".equals(id)) {
                        socketaddr = info.getSocketAddress();
                    } else {
                        socketaddr = new InetSocketAddress(info.getIp(), info.getPort());
                    }
                    channel = SocketChannel.open();
                    if (null == selector) {
                        selector = Selector.open();
                    }
                    channel.configureBlocking(false);
                    channel.register(selector, SelectionKey.OP_CONNECT).attach(info.getId());
                    channel.connect(socketaddr);
                    connections.add(new Connection(info.getId(), channel, info.isOld()));
                } catch (Exception e) {
                    if (null != channel) {
                        try {
                            channel.socket().close();
                            channel.close();
                        } catch (IOException e1) {
                            Log.e(TAG, "close socket channel fail, buildConnect fail:" + e.getMessage());
                        }
                    }
                    // A failed login-server or server connect ends the login attempt, putting
                    // state back to 0 so a later retry can start.
                    if ("loginServer".equals(info.getId()) || "server".equals(info.getId())) {
                        loginState = 0;
                        BaseHandler.sendMsg(9012);
                        if (10002 != loginType) {
                            BaseHandler.sendMsg(1010, Util.getString(AppResource.StringRes.tip_server_unconnect));
                        }
                    }
                    Log.e(TAG, "buildConnect fail:" + e.getMessage());
                    BaseHandler.sendMsg(1012);
                }
            }
            connectInfos.clear();
        }
    }

    /**
     * Writes the connection's queue in order, skipping messages already sent and waiting for
     * replies. A message whose bytes don't all fit keeps its remaining buffer in partialWrites and
     * the method returns, so later messages can't overtake it. After a full write, heartbeats and
     * messages that need no response leave the queue; others stay, marked sent, until a reply or
     * the 10 s timeout removes them.
     */
    private boolean writeMessages(SelectionKey sk) {
        SocketChannel channel = (SocketChannel) sk.channel();
        String id = (String) sk.attachment();
        Connection c = findConnection(id);
        if (null == c || !c.isConnected()) {
            Log.e(TAG, "发送消息时，连接为空或正在连接中");
            return false;
        }
        try {
            HeartbeatMessage heartbeat = null;
            // The login-server connection never gets heartbeats; others get one when sendTimeout()
            // reports that the interval has passed.
            if (!c.isLoginServer() && c.sendTimeout()) {
                if (c.isServer()) {
                    Log.i(TAG, "向长连接服务器发送心跳包.");
                } else {
                    Log.i(TAG, "向设备 " + id + " 发送心跳包.");
                }
                heartbeat = new HeartbeatMessage();
            }//end if
            List<ChannelMessage> messages = c.getMsgs();
            if (null != heartbeat) { //注意，心跳消息一定要在判断消息数量之前添加，否则一定空消息。
                c.addMsg(heartbeat);
            }
            if (0 == messages.size()) {
                return true;
            }
            Iterator<ChannelMessage> iter = messages.iterator();
            while (iter.hasNext()) {
                ChannelMessage m = iter.next();
                if (m.isSend()) {
                    continue;
                }
                if (m instanceof JsonMessage) {
                    Log.i(TAG, "SEND(" + c.getId() + "):" + ((JsonMessage) m).getRawJson());
                }
                ByteBuffer temp = partialWrites.remove(m);
                if (null == temp) {
                    byte[] data = m.getData(c);
                    // A message that can't be encoded for this connection is dropped from the
                    // queue.
                    if (null == data) {
                        Log.e(TAG, "数据异常." + String.valueOf(m.getClass()));
                        iter.remove();
                        continue;
                    }
                    temp = ByteBuffer.wrap(data);
                    temp.clear();
                }
                while (temp.hasRemaining()) {
                    int len = channel.write(temp);
                    if (0 > len) {
                        closeConnection(c, 1000, true);
                        Log.e(TAG, "写入时Socket错误，删除连接");
                        return false;
                    } else if (0 == len) {
                        Log.e(TAG, "写缓冲区不可用,结束本次写操作");
                        partialWrites.put(m, temp);
                        return false;
                    }
                }
                m.setTime(System.currentTimeMillis());
                m.setSend(true);
                if (m instanceof HeartbeatMessage) {
                    // Only a fully written heartbeat updates lastSendTime.
                    c.setLastSendTime(System.currentTimeMillis());
                    iter.remove();
                }
                if (!m.isNeedResponse()) {
                    iter.remove();
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "写入时Socket连接异常，删除连接" + e.getMessage());
            closeConnection(c, 1000, true);
        }
        return false;
    }

    /**
     * Returns the first connection with that id, or null.
     */
    public Connection findConnection(String id) {
        if (null == id) { // id是数据包的from或to，可能为空。
            return null;
        }
        for (Connection c : connections) {
            if (c.getId().equals(id)) {
                return c;
            }
        }
        return null;
    }

    /**
     * time is in seconds; zero or less falls back to 5, giving the server connection 5000 ms. A
     * server connection opened later is not changed by this call.
     */
    public void setHeartbeatInterval(int time) {
        if (0 >= time) {
            time = 5;
        }
        Log.i(TAG, "服务器要求的心跳时间间隔是" + time + "秒");
        Connection c = findConnection("server");
        if (null != c) {
            c.setHeartbeatTime(time * 1000);
        }
    }

    /**
     * Runs only after requestNotifyFlag(); closing the server connection resets loginState to 0 in
     * closeConnection(), which lets the reconnect step log in again.
     */
    private void closeServerConnection() {
        if (!needConnect) {
            return;
        }
        needConnect = false;
        Connection c = findConnection("server");
        if (null != c) {
            closeConnection(c, 1002, true);
        }
    }

    /**
     * Runs only after logout(). Unlike closeConnection() it posts no per-connection messages and
     * clears everything at once, including queued connection requests and half-written buffers.
     */
    private void closeAllConnections() {
        if (!needClose) {
            return;
        }
        needClose = false;
        for (Connection c : connections) {
            List<ChannelMessage> messages = c.getMsgs();
            if (null != messages) {
                for (ChannelMessage m : messages) {
                    if (!((m instanceof LoginMessage) || (m instanceof LanConnectMessage) || (m instanceof LocalAuthMessage))) {
                        m.timeout();
                    }
                }
            }
            SocketChannel o = c.getChannel();
            if (null != o) {
                SelectionKey k = o.keyFor(selector);
                if (null != k) {
                    k.cancel();
                }
                try {
                    o.close();
                    Log.i(TAG, "断开连接id:" + c.getId());
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i(TAG, "断开连接id:" + c.getId() + " 出错");
                }
            }
        }
        connections.clear();
        partialWrites.clear();
        connectInfos.clear();
        loginState = 0;
    }

    /**
     * Callable from any thread; the message is routed on the next loop pass.
     */
    public void enqueueMessage(ChannelMessage msg) {
        synchronized (messagesToSend) {
            messagesToSend.add(msg);
        }
    }

    /**
     * Queues a connection request; device connections are refused while LoginSession has no
     * password. Ids already waiting are rejected here, while openPendingConnections() skips ids
     * that already have a connection.
     */
    public void connect(final String id, final String ip, final int port, final boolean isOld) {
        if (null == id) {
            Log.e(TAG, "无效的设备，建立局域网连接失败");
            return;
        }
        if ((!"loginServer".equals(id)) && !"server".equals(id) && !LoginSession.hasPassword()) {
            return;
        }
        synchronized (connectInfos) {
            for (ConnectInfo info : connectInfos) {
                if (null != info.getId() && info.getId().equals(id)) {
                    Log.e(TAG, "连接正在队列中，不能重复发送." + id);
                    return;
                }
            }
            // Building an InetSocketAddress from a host name resolves it, which can block, so the
            // login server is resolved on its own thread and its request joins connectInfos only
            // when that finishes; the ip and port arguments are not used for it.
            if ("loginServer".equals(id)) {
                Thread resolve = new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                InetSocketAddress socketaddr = new InetSocketAddress(Server.loginAddr, Server.loginPort);
                                synchronized (connectInfos) {
                                    connectInfos.add(new ConnectInfo("loginServer", socketaddr, false));
                                }
                            }
                        }, "DNSThread");
                resolve.start();
            } else {
                connectInfos.add(new ConnectInfo(id, ip, port, isOld));
            }
        }
    }

    /**
     * Reads and clears the flag set when requestNotify() unsubscribed, so each unsubscribe is
     * reported once.
     */
    public boolean consumeUnsubscribedFlag() {
        boolean v = isUnsubscribe;
        isUnsubscribe = false;
        Log.i(TAG, "设备消息退订状态：" + v);
        return v;
    }

    /**
     * Starts a login only from state 0, otherwise logs and returns. This overload clears tempUser;
     * type 10002 leaves loginType as it was.
     */
    public void login(User formal, int type) {
        if (type != 10002) {
            loginType = type;
        }
        if (loginState != 0) {
            Log.e(TAG, "当前连接状态有误." + loginState);
            return;
        }
        LoginSession.tempUser = null;
        LoginSession.currentUser = formal;
        loginState = 1;
        BaseHandler.sendMsg(9004, "reconnecting");
        connect("loginServer", Server.loginAddr, Server.loginPort, false);
    }

    /**
     * Same as the one-user login, but keeps temp as LoginSession.tempUser, which the LoginMessage
     * is built from together with currentUser.
     */
    public void login(User temp, User formal, int type) {
        if (type != 10002) {
            loginType = type;
        }
        if (loginState != 0) {
            Log.e(TAG, "当前连接状态有误." + loginState);
            return;
        }
        LoginSession.tempUser = temp;
        LoginSession.currentUser = formal;
        loginState = 1;
        BaseHandler.sendMsg(9004, "reconnecting");
        connect("loginServer", Server.loginAddr, Server.loginPort, false);
        Log.i(TAG, "登录服务器IP:" + Server.loginAddr + " 端口：" + Server.loginPort);
    }

    /**
     * Also stamps lastLoopTime every pass, which isHealthy() watches. More than 2 minutes after
     * the pause timer started it sends one unsubscribe, sets sleepTime to 300 and stops the timer;
     * enterForeground() resubscribes when isUnsubscribe is set.
     */
    private void requestNotify() {
        lastLoopTime = System.currentTimeMillis();
        if (!LoginSession.hasPassword()) {
            return;
        }
        if (-1 != paused) {
            if (lastLoopTime - paused > 2 * 60 * 1000) {
                Log.i(TAG, "发送取消订阅消息");
                CommandDispatcher.getInstance().unsubscribe();
                sleepTime = 300;
                paused = -1;
                isUnsubscribe = true;
            }
        }
    }

    /**
     * Starts a BroadcastThread at most every 1000 ms in pairing mode or every 10000 ms while
     * connecting, never otherwise or without a password. A negative gap, as after the clock is set
     * back, also triggers one so the timer can't stall.
     */
    private void requestBroadcast() {
        int interval = 0;
        if (!LoginSession.hasPassword()) {
            return;
        }
        if (LoginSession.pairingMode) {
            interval = 1000;
        } else if (LoginSession.connecting) {
            interval = 10000;
        } else {
            return;
        }
        // 发送广播连接包
        long ct = System.currentTimeMillis() - lastBroadTime;
        if (ct > interval || ct < 0) {
            lastBroadTime = System.currentTimeMillis();
            new BroadcastThread().start();
        }
    }

    /**
     * Without a network it posts 9010 once per outage and sleeps 1500 ms in this pass; when the
     * network returns, 9011 is posted once. In state 0 a new login is tried when over 20000 ms
     * passed since the last attempt, pairing mode is off and the user can log in.
     */
    private void checkNetworkAndReconnect() throws InterruptedException {
        if (!NetworkUtil.isNetworkAvailable(Global.context)) {
            if (!needNotify) {
                BaseHandler.sendMsg(9010);
                needNotify = true;
            }
            sleep(1500);
        } else {
            if (needNotify) {
                needNotify = false;
                BaseHandler.sendMsg(9011);
            }
            if (0 == loginState) {
                long ct = System.currentTimeMillis() - lastLoginTime;
                if (!LoginSession.pairingMode && ct > 20000 && LoginSession.currentUser.canLogin()) {
                    Log.i(TAG, "正在重连中..");
                    lastLoginTime = System.currentTimeMillis();
                    // VALCODE users log in with Util.md5 of their API key as the password.
                    if (LoginSession.currentUser.getUserType() == Constant.USER_LOGIN_TYPE.VALCODE) {
                        LoginSession.currentUser.setPassword(Util.md5(LoginSession.currentUser.getAPIkey(), 32));
                    }
                    // Type 10002 keeps loginType from the last login made with another type.
                    login(LoginSession.tempUser, LoginSession.currentUser, 10002);
                }
            }
        }
    }

    /**
     * These JSON commands always go through the server connection, even when a direct device
     * connection is authenticated.
     */
    private boolean isIgnoredCmd(Message msg) {
        if (msg instanceof JsonMessage) {
            JsonMessage webUtilityMsg = (JsonMessage) msg;
            String cmd = webUtilityMsg.getCmd();
            return "upgrade".equals(cmd) || "report".equals(cmd) || "actsOpt".equals(cmd);
        }
        return false;
    }

    /**
     * Only valid right after the login reply was accepted; saves the session id for the
     * LanConnectMessage and queues the server connection.
     */
    private void connectLongServer(String ip, int port, String sessionId) {
        if (3 != loginState) {
            Log.e(TAG, "当前连接状态有误." + loginState);
            return;
        }
        this.randonKey = sessionId;
        loginState = 4;
        connect("server", ip, port, false);
    }

    /**
     * Going to the background starts the pause timer used by requestNotify() but, unlike
     * enterBackground(), leaves sleepTime unchanged; coming back only sets connecting and doesn't
     * clear paused.
     */
    public void setBackground(boolean background) {
        if (background) {
            LoginSession.connecting = false;
            paused = System.currentTimeMillis();
            Log.i(TAG, "程序在后台运行");
        } else {
            LoginSession.connecting = true;
        }
    }

    /**
     * False when the thread has stopped or lastLoopTime, stamped by requestNotify() every pass, is
     * more than 10000 ms old.
     */
    public boolean isHealthy() {
        long ct = System.currentTimeMillis() - lastLoopTime;
        if (ct > 10000 || !isAlive()) {
            Log.e(TAG, "Message manager die, restart it.");
            return false;
        }
        return true;
    }

    /**
     * Slows the loop to sleepTime 300 and starts the 2-minute pause timer.
     */
    public void enterBackground() {
        Log.i(TAG, "后台运行中...");
        sleepTime = 300;
        paused = System.currentTimeMillis();
        LoginSession.connecting = false;
    }

    /**
     * Clears the pause timer and restores sleepTime 50; isUnsubscribe stays set until
     * consumeUnsubscribedFlag() clears it.
     */
    public void enterForeground() {
        Log.i(TAG, "程序在前台运行.");
        paused = -1;
        sleepTime = 50;
        LoginSession.connecting = true;
        if (isUnsubscribe) {
            CommandDispatcher.getInstance().resubscribe();
        }
    }

    /**
     * The connections are not closed here but by closeAllConnections() on the next loop pass.
     */
    public void logout() {
        LoginSession.setPassword("");
        needClose = true;
        BaseHandler.sendMsg(10002);
    }

    /**
     * Callable from any thread; the close happens on the loop thread, where server and
     * login-server ids are ignored.
     */
    public void closeDeviceConnection(String id) {
        synchronized (closeIds) {
            closeIds.add(id);
        }
    }

    /**
     * Reason 1005 closes without the 10003 post that other device closes send.
     */
    private void closeDeviceConnections() {
        synchronized (closeIds) {
            for (String id : closeIds) {
                Connection c = findConnection(id);
                if (null != c && !c.isServer() && !c.isLoginServer()) {
                    closeConnection(c, 1005, true);
                }
            }
            closeIds.clear();
        }
    }

    /**
     * Makes the next loop pass close the server connection through closeServerConnection().
     */
    public void requestNotifyFlag() {
        needConnect = true;
    }

    /**
     * True for states 1 to 5, from a login request until the server handshake reply.
     */
    public boolean isConnecting() {
        return loginState != 0 && loginState != 6;
    }

    public boolean isOnline() {
        return loginState == 6;
    }

    /**
     * One pass of the worker: timers first, then queued closes before queued messages are routed,
     * so a message for a device closed in this pass goes to the server connection instead; then
     * new connections, heartbeat timeouts, socket I/O, message timeouts and the reconnect check,
     * which may sleep 1500 ms without a network.
     */
    @Override
    protected void loop() throws InterruptedException {
        // 发送广播包
        requestBroadcast();
        requestNotify();
        // 关闭连接
        closeServerConnection();
        closeAllConnections();
        closeDeviceConnections();
        // 发送消息,如果连接不存在就创建连接
        dispatchPendingMessages();
        openPendingConnections();
        // 检查心跳超时
        checkHeartbeatTimeouts();
        // 处理接收和发送消息
        processSelectedKeys();
        // 处理超时
        removeTimedOutMessages();
        // 网络恢复后重连
        checkNetworkAndReconnect();

    }
}
