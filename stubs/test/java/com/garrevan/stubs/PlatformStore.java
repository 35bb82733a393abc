package com.garrevan.stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the cloud platform's data: the in-memory accounts, devices and login sessions that
 * the platform's login server, long-connection server (and the HTTP API stand-in) share.
 * An account's key is the MD5 hex of its password, as the app keeps it (User.password); it is the
 * AES key of the account's framed links.
 */
public class PlatformStore {
    /** Login failure codes the login server answers with. */
    public static final int CODE_NO_ACCOUNT = 1001;
    public static final int CODE_WRONG_PASSWORD = 1002;
    /** Long-connection handshake with an unknown session. */
    public static final int CODE_BAD_SESSION = 1003;
    /** JSON reply code when the device named by "to" is not reachable for the account. */
    public static final String CODE_DEVICE_OFFLINE = "2001";
    /** 9990 + client type (1..5): the account is held by another client type. */
    public static final int CODE_HELD_BY_CLIENT = 9990;

    public static class Account {
        public volatile String loginName;
        public volatile String key;
        public final String uid;
        public final String apiKey;
        /** Client type (1..5) holding the account exclusively; 0 if none. */
        public volatile int heldBy;

        Account(String loginName, String key, String uid, String apiKey) {
            this.loginName = loginName;
            this.key = key;
            this.uid = uid;
            this.apiKey = apiKey;
        }
    }

    public static class DeviceRecord {
        public final String did;
        public final Appliance appliance;
        public final Set<String> owners = new LinkedHashSet<>();

        DeviceRecord(String did, Appliance appliance) {
            this.did = did;
            this.appliance = appliance;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, DeviceRecord> devices = new LinkedHashMap<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** The long-connection server devices report to, once one runs on this store. */
    volatile LongServer cloud;

    public synchronized Account addAccount(String loginName, String password) {
        Account a = new Account(loginName, md5(password), randomHex(32), randomHex(32));
        accounts.put(loginName, a);
        return a;
    }

    /** Adds an account whose key (MD5 hex of the password) is already computed, as a registration sends it. */
    public synchronized Account addAccountWithKey(String loginName, String key) {
        Account a = new Account(loginName, key, randomHex(32), randomHex(32));
        accounts.put(loginName, a);
        return a;
    }

    /** Deletes an account and unbinds its devices. */
    public synchronized void removeAccount(String loginName) {
        Account a = accounts.remove(loginName);
        if (a != null) {
            for (DeviceRecord r : devices.values()) {
                r.owners.remove(a.uid);
            }
        }
    }

    /** A change of telephone: the account signs in under its new login name from now on. */
    public synchronized void renameAccount(Account a, String loginName) {
        accounts.remove(a.loginName);
        a.loginName = loginName;
        accounts.put(loginName, a);
    }

    public synchronized Account findAccount(String loginName) {
        return accounts.get(loginName);
    }

    public synchronized Account accountByUid(String uid) {
        for (Account a : accounts.values()) {
            if (a.uid.equals(uid)) {
                return a;
            }
        }
        return null;
    }

    /** Registers an appliance with the platform, bound to the given account. */
    public synchronized DeviceRecord addDevice(Appliance appliance, String ownerUid) {
        DeviceRecord r = devices.get(appliance.did);
        if (r == null) {
            r = new DeviceRecord(appliance.did, appliance);
            devices.put(appliance.did, r);
        }
        r.owners.add(ownerUid);
        appliance.platform = this;
        return r;
    }

    public synchronized DeviceRecord device(String did) {
        return devices.get(did);
    }

    public synchronized List<DeviceRecord> devicesOf(String uid) {
        List<DeviceRecord> list = new ArrayList<>();
        for (DeviceRecord r : devices.values()) {
            if (r.owners.contains(uid)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Opens a login session; its 32-char id is handed to the long-connection server. */
    public synchronized String openSession(String uid) {
        String sid = randomHex(32);
        sessions.put(sid, uid);
        return sid;
    }

    public synchronized String sessionUid(String sid) {
        return sessions.get(sid);
    }

    public String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    public static String md5(String s) {
        return hex(md5Bytes(s));
    }

    static byte[] md5Bytes(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xFF));
        }
        return sb.toString();
    }
}
