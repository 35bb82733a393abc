package com.garrevan.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the platform's login server (Server.loginAddr:loginPort). Answers the app's login
 * (cmd 9: plain [userType][productId u16][loginName], encrypted [nameLen][loginName]...) with cmd 11:
 * on failure a plain 2-byte result code and no encrypted part; on success the plain head 00 00 and,
 * encrypted with the account's key, head ‖ sessionId(32) ‖ uid(32) ‖ apiKey(32) ‖ IPv4 ‖ port of the
 * long-connection server.
 */
public class LoginServer extends TcpServer {
    private final PlatformStore store;
    private final LongServer longServer;
    private int serial = (int) (Math.random() * 10000);

    public LoginServer(PlatformStore store, LongServer longServer) throws IOException {
        super(0, "LoginServer");
        this.store = store;
        this.longServer = longServer;
    }

    @Override
    protected void serve(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        Frame f;
        while ((f = Frame.read(in)) != null) {
            if (f.cmd != 9 || f.plain.length < 3) {
                continue;
            }
            String loginName = new String(f.plain, 3, f.plain.length - 3, StandardCharsets.UTF_8);
            PlatformStore.Account a = store.findAccount(loginName);
            int code;
            if (a == null) {
                code = PlatformStore.CODE_NO_ACCOUNT;
            } else if (!credentialsMatch(f, a, loginName)) {
                code = PlatformStore.CODE_WRONG_PASSWORD;
            } else if (a.heldBy != 0) {
                code = PlatformStore.CODE_HELD_BY_CLIENT + a.heldBy;
            } else {
                code = 0;
            }
            if (code != 0) {
                out.write(Frame.clear(11, Frame.u16(code)));
                out.flush();
                continue;
            }
            byte[] body = new byte[104];
            String sid = store.openSession(a.uid);
            System.arraycopy(sid.getBytes(StandardCharsets.US_ASCII), 0, body, 2, 32);
            System.arraycopy(a.uid.getBytes(StandardCharsets.US_ASCII), 0, body, 34, 32);
            System.arraycopy(a.apiKey.getBytes(StandardCharsets.US_ASCII), 0, body, 66, 32);
            body[98] = 127;
            body[99] = 0;
            body[100] = 0;
            body[101] = 1;
            body[102] = (byte) (longServer.port() >> 8);
            body[103] = (byte) longServer.port();
            out.write(Frame.encode(11, Frame.u16(0), nextSerial(), body, a.key));
            out.flush();
        }
    }

    /** The encrypted part opens with the account's key, sums right and names the same login. */
    private static boolean credentialsMatch(Frame f, PlatformStore.Account a, String loginName) {
        byte[] opened = f.open(a.key);
        if (opened == null || opened.length < 3 || !f.checksumOk(opened)) {
            return false;
        }
        int nameLen = opened[2] & 0xFF;
        return opened.length >= 3 + nameLen
                && loginName.equals(new String(opened, 3, nameLen, StandardCharsets.UTF_8));
    }

    private synchronized int nextSerial() {
        serial = (serial + 1) & 0xFFFF;
        return serial;
    }
}
