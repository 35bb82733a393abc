/*
 * Binder interface in AIDL style through which the message process reports status codes, Message
 * results and JSON notices to the UI process. Stub is the receiving side: onTransact checks the
 * interface token, unpacks the arguments and calls the abstract methods. Proxy is the sending
 * side: each method writes the token and its arguments into a Parcel and makes a blocking
 * transact, rethrowing any exception the other side reported. asInterface returns the local object
 * when both ends share a process, so those calls skip parceling.
 */
package com.garrevan.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 消息进程回调UI进程的接口(AIDL 形式: Stub 由UI进程实现, 消息进程经 asInterface 调用)
 */
public interface CloudCallback extends IInterface {

    /** 状态码及附带文字 */
    void onStatus(int code, String content) throws RemoteException;

    /** 结果消息, getData() 的 "message" 为 Result */
    void onMessage(Message message) throws RemoteException;

    /** 服务器或设备发来的 JSON */
    void onNotice(String json) throws RemoteException;

    abstract class Stub extends Binder implements CloudCallback {
        private static final String DESCRIPTOR = "com.garrevan.cloud.CloudCallback";
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION, and both sides must agree on them.
         * onTransact range-checks against the first and last code, and anything in range that is
         * not onStatus or onMessage goes to onNotice.
         */
        static final int TRANSACTION_onStatus = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onMessage = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onNotice = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static CloudCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof CloudCallback) {
                return (CloudCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query before the token check, because that
            // transaction carries no interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the three declared ones go to Binder's default handling.
            if (code < TRANSACTION_onStatus || code > TRANSACTION_onNotice) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException if the Parcel does not start with this DESCRIPTOR, which
            // rejects transactions meant for another interface.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onStatus:
                    onStatus(data.readInt(), data.readString());
                    break;
                case TRANSACTION_onMessage:
                    // A leading int marks whether a Message follows, matching Proxy.onMessage. 0
                    // means null, and any other value means a parceled Message follows.
                    onMessage(0 != data.readInt() ? Message.CREATOR.createFromParcel(data) : null);
                    break;
                default:
                    onNotice(data.readString());
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements CloudCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Flags 0 make this a blocking call, so the sender waits for the reply, and
             * readException rethrows any exception from the receiving side. Both Parcels are
             * recycled in finally, so callers must not touch data afterwards.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Each request starts with the interface token that enforceInterface checks on the
             * receiving side.
             */
            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void onStatus(int code, String content) throws RemoteException {
                Parcel data = start();
                data.writeInt(code);
                data.writeString(content);
                call(TRANSACTION_onStatus, data);
            }

            @Override
            public void onMessage(Message message) throws RemoteException {
                Parcel data = start();
                if (message != null) {
                    data.writeInt(1);
                    message.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                call(TRANSACTION_onMessage, data);
            }

            @Override
            public void onNotice(String json) throws RemoteException {
                Parcel data = start();
                data.writeString(json);
                call(TRANSACTION_onNotice, data);
            }
        }
    }
}
