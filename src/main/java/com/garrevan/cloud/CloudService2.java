/*
 * Binder interface in AIDL style through which the UI process controls the message service. It
 * covers callback registration, login and logout with User objects, foreground and background
 * switching, device connections on the local network, and status queries. Stub, implemented by the
 * service, decodes each transaction in onTransact, calls the matching abstract method, and writes
 * the no-exception marker followed by any result. Proxy, used by the caller, packs the interface
 * token and arguments into a Parcel, makes a blocking transact and reads the reply. Both sides
 * must agree on transaction codes and on the order of every value written and read.
 */
package com.garrevan.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.garrevan.base.domain.User;

/**
 * 消息进程(CloudService)提供给UI进程的接口(AIDL 形式: Stub 由 CloudService 实现, UI进程经 asInterface 调用)
 */
public interface CloudService2 extends IInterface {

    /**
     * The callback travels as its Binder. On the service side it comes back as a CloudCallback
     * Proxy unless both ends share a process.
     */
    void registerCallback(CloudCallback callback) throws RemoteException;

    /**
     * When the processes differ, CloudCallback.Stub.asInterface builds a new Proxy on each call.
     * The object received here is then not the one registerCallback received, so matching has to
     * compare asBinder() values rather than object identity.
     */
    void unregisterCallback(CloudCallback callback) throws RemoteException;

    /** 登录 */
    void login(User user, int type) throws RemoteException;

    /** 第三方账号登录: user 为应用账号, thirdUser 为认证账号 */
    void syncUsers(User user, User thirdUser, int type) throws RemoteException;

    void logout() throws RemoteException;

    /** 是否正在登录 */
    boolean isConnected() throws RemoteException;

    /** 长连接是否已登录 */
    boolean isReady() throws RemoteException;

    /** 当前apiKey */
    String getToken() throws RemoteException;

    /** 应用回到前台 */
    void stopService() throws RemoteException;

    /** 应用进入后台 */
    void startService() throws RemoteException;

    /** 后台期间是否退订过设备消息(读后清除) */
    boolean isActive() throws RemoteException;

    /** 设备的局域网连接状态: 0 无, 1 已鉴权, 2 旧协议 */
    int queryCount(String deviceId) throws RemoteException;

    /** 发送 JSON 指令 */
    void deleteRecord(String json) throws RemoteException;

    /** 配网状态及配网的设备id */
    void setNotify(boolean pairing, String deviceId) throws RemoteException;

    /** 应用是否活动 */
    void setOnline(boolean active) throws RemoteException;

    /** 与指定地址的设备建立局域网连接 */
    void saveCredentials(String deviceId, String address) throws RemoteException;

    /** 断开设备的局域网连接(设备已删除) */
    void cancelTask(String deviceId) throws RemoteException;

    /** 更新当前用户 */
    void updateUser(User user) throws RemoteException;

    abstract class Stub extends Binder implements CloudService2 {
        private static final String DESCRIPTOR = "com.garrevan.cloud.CloudService2";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION in declaration order, e.g. T_login
         * is FIRST_CALL_TRANSACTION + 2. Inserting a method in the middle shifts every later code,
         * so both ends must agree on the whole table.
         */
        static final int T_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int T_unregisterCallback = T_registerCallback + 1;
        static final int T_login = T_registerCallback + 2;
        static final int T_syncUsers = T_registerCallback + 3;
        static final int T_logout = T_registerCallback + 4;
        static final int T_isConnected = T_registerCallback + 5;
        static final int T_isReady = T_registerCallback + 6;
        static final int T_getToken = T_registerCallback + 7;
        static final int T_stopService = T_registerCallback + 8;
        static final int T_startService = T_registerCallback + 9;
        static final int T_isActive = T_registerCallback + 10;
        static final int T_queryCount = T_registerCallback + 11;
        static final int T_deleteRecord = T_registerCallback + 12;
        static final int T_setNotify = T_registerCallback + 13;
        static final int T_setOnline = T_registerCallback + 14;
        static final int T_saveCredentials = T_registerCallback + 15;
        static final int T_cancelTask = T_registerCallback + 16;
        /**
         * T_updateUser must stay the highest code, because onTransact uses it as the upper bound
         * and handles it in the default branch.
         */
        static final int T_updateUser = T_registerCallback + 17;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the Stub itself when the Binder lives in this process, so calls go straight to
         * it without parceling. Otherwise it wraps the Binder in a Proxy. A null Binder yields
         * null.
         */
        public static CloudService2 asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof CloudService2) {
                return (CloudService2) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Reads the marker that Proxy.writeUser writes: 0 means null, and any other value means a
         * User follows, which User.CREATOR rebuilds.
         */
        private static User readUser(Parcel data) {
            return 0 != data.readInt() ? User.CREATOR.createFromParcel(data) : null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query before the token check, because that
            // transaction carries no interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Anything outside the declared range goes to Binder's default handling, so no unknown
            // code reaches the switch below.
            if (code < T_registerCallback || code > T_updateUser) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException unless the Parcel starts with this DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case T_registerCallback:
                    // readStrongBinder gives the caller's callback Binder, and asInterface wraps
                    // it, or returns null when a null Binder was sent.
                    registerCallback(CloudCallback.Stub.asInterface(data.readStrongBinder()));
                    // Void methods write only the no-exception marker, which Proxy.call consumes
                    // with readException.
                    reply.writeNoException();
                    break;
                case T_unregisterCallback:
                    unregisterCallback(CloudCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case T_login:
                    login(readUser(data), data.readInt());
                    reply.writeNoException();
                    break;
                // The braces scope the locals. The two users are read in the order Proxy.syncUsers
                // writes them, then the type int.
                case T_syncUsers: {
                    User user = readUser(data);
                    User thirdUser = readUser(data);
                    syncUsers(user, thirdUser, data.readInt());
                    reply.writeNoException();
                    break;
                }
                case T_logout:
                    logout();
                    reply.writeNoException();
                    break;
                case T_isConnected: {
                    // The result follows the marker, because Proxy.call reads the marker first and
                    // callBoolean then reads this int. Booleans travel as 1 or 0.
                    boolean r = isConnected();
                    reply.writeNoException();
                    reply.writeInt(r ? 1 : 0);
                    break;
                }
                case T_isReady: {
                    boolean r = isReady();
                    reply.writeNoException();
                    reply.writeInt(r ? 1 : 0);
                    break;
                }
                case T_getToken: {
                    // A null token is written as a null string and reads back as null in the
                    // calling process.
                    String r = getToken();
                    reply.writeNoException();
                    reply.writeString(r);
                    break;
                }
                case T_stopService:
                    stopService();
                    reply.writeNoException();
                    break;
                case T_startService:
                    startService();
                    reply.writeNoException();
                    break;
                case T_isActive: {
                    boolean r = isActive();
                    reply.writeNoException();
                    reply.writeInt(r ? 1 : 0);
                    break;
                }
                case T_queryCount: {
                    // The int result follows the marker and is read by Proxy.queryCount after call
                    // returns.
                    int r = queryCount(data.readString());
                    reply.writeNoException();
                    reply.writeInt(r);
                    break;
                }
                case T_deleteRecord:
                    deleteRecord(data.readString());
                    reply.writeNoException();
                    break;
                case T_setNotify: {
                    // Arguments are read in the order they were written: the boolean int first,
                    // then the device id.
                    boolean pairing = 0 != data.readInt();
                    setNotify(pairing, data.readString());
                    reply.writeNoException();
                    break;
                }
                case T_setOnline:
                    // The boolean travels as an int, and any nonzero value reads as true.
                    setOnline(0 != data.readInt());
                    reply.writeNoException();
                    break;
                case T_saveCredentials: {
                    // deviceId is read before address, matching the order Proxy.saveCredentials
                    // writes them.
                    String deviceId = data.readString();
                    saveCredentials(deviceId, data.readString());
                    reply.writeNoException();
                    break;
                }
                case T_cancelTask:
                    cancelTask(data.readString());
                    reply.writeNoException();
                    break;
                // Only T_updateUser reaches here, because the range check filters out unknown
                // codes and every other declared code has its own case.
                default:
                    updateUser(readUser(data));
                    reply.writeNoException();
                    break;
            }
            // Returning true tells Binder the transaction was handled, so the reply Parcel goes
            // back to the caller.
            return true;
        }

        /**
         * Caller-side implementation. Each method writes the interface token through start, then
         * its arguments, then hands the Parcel to call, callVoid or callBoolean.
         */
        private static class Proxy implements CloudService2 {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Writes 1 followed by the User's own parcel form, or 0 for null. This is the marker
             * that Stub.readUser expects.
             */
            private static void writeUser(Parcel data, User user) {
                if (user != null) {
                    data.writeInt(1);
                    user.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            /** 发送请求, 返回已读过异常的回复(调用者读取后回收) */
            private Parcel call(int code, Parcel data) throws RemoteException {
                // Flags 0 make transact block until the service answers. If transact or
                // readException throws, the reply is recycled before the rethrow, so only a
                // successful reply reaches the caller. data is recycled in finally whatever
                // happens, so callers must not reuse it.
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            private void callVoid(int code, Parcel data) throws RemoteException {
                // A void call still waits for the reply and checks its exception marker, then
                // recycles it at once.
                call(code, data).recycle();
            }

            private boolean callBoolean(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                // Reads the 1 or 0 the Stub writes after the marker. Any nonzero value counts as
                // true.
                boolean r = 0 != reply.readInt();
                reply.recycle();
                return r;
            }

            @Override
            public void registerCallback(CloudCallback callback) throws RemoteException {
                Parcel data = start();
                // A null callback is sent as a null Binder, which the Stub's asInterface turns
                // back into null.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                callVoid(T_registerCallback, data);
            }

            @Override
            public void unregisterCallback(CloudCallback callback) throws RemoteException {
                Parcel data = start();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                callVoid(T_unregisterCallback, data);
            }

            @Override
            public void login(User user, int type) throws RemoteException {
                Parcel data = start();
                // The order written here, user then type, must match the reads in the T_login
                // case.
                writeUser(data, user);
                data.writeInt(type);
                callVoid(T_login, data);
            }

            @Override
            public void syncUsers(User user, User thirdUser, int type) throws RemoteException {
                Parcel data = start();
                writeUser(data, user);
                // Two markers and users are written back to back, then the type. Each user can be
                // null on its own.
                writeUser(data, thirdUser);
                data.writeInt(type);
                callVoid(T_syncUsers, data);
            }

            @Override
            public void logout() throws RemoteException {
                // Calls without arguments send just the interface token.
                callVoid(T_logout, start());
            }

            @Override
            public boolean isConnected() throws RemoteException {
                return callBoolean(T_isConnected, start());
            }

            @Override
            public boolean isReady() throws RemoteException {
                return callBoolean(T_isReady, start());
            }

            @Override
            public String getToken() throws RemoteException {
                // The string is read after call has consumed the exception marker, then the reply,
                // which the caller now owns, is recycled.
                Parcel reply = call(T_getToken, start());
                String r = reply.readString();
                reply.recycle();
                return r;
            }

            @Override
            public void stopService() throws RemoteException {
                callVoid(T_stopService, start());
            }

            @Override
            public void startService() throws RemoteException {
                callVoid(T_startService, start());
            }

            @Override
            public boolean isActive() throws RemoteException {
                return callBoolean(T_isActive, start());
            }

            @Override
            public int queryCount(String deviceId) throws RemoteException {
                Parcel data = start();
                data.writeString(deviceId);
                Parcel reply = call(T_queryCount, data);
                // The int follows the exception marker, and the reply is recycled once it has been
                // read.
                int r = reply.readInt();
                reply.recycle();
                return r;
            }

            @Override
            public void deleteRecord(String json) throws RemoteException {
                Parcel data = start();
                data.writeString(json);
                callVoid(T_deleteRecord, data);
            }

            @Override
            public void setNotify(boolean pairing, String deviceId) throws RemoteException {
                Parcel data = start();
                // The boolean goes first as 1 or 0, matching the read order in the T_setNotify
                // case.
                data.writeInt(pairing ? 1 : 0);
                data.writeString(deviceId);
                callVoid(T_setNotify, data);
            }

            @Override
            public void setOnline(boolean active) throws RemoteException {
                Parcel data = start();
                data.writeInt(active ? 1 : 0);
                callVoid(T_setOnline, data);
            }

            @Override
            public void saveCredentials(String deviceId, String address) throws RemoteException {
                Parcel data = start();
                // deviceId is written before address, the order the T_saveCredentials case reads
                // them.
                data.writeString(deviceId);
                data.writeString(address);
                callVoid(T_saveCredentials, data);
            }

            @Override
            public void cancelTask(String deviceId) throws RemoteException {
                Parcel data = start();
                data.writeString(deviceId);
                callVoid(T_cancelTask, data);
            }

            @Override
            public void updateUser(User user) throws RemoteException {
                Parcel data = start();
                // A null user is sent as marker 0, and the Stub's default branch then passes null
                // to updateUser.
                writeUser(data, user);
                callVoid(T_updateUser, data);
            }
        }
    }
}
