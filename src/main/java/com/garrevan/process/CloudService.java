/*
 * Runs the connection manager in its own service process and serves the CloudService2 binder that
 * the UI process calls. Binder calls go almost entirely to ConnectionManager, CommandDispatcher or
 * LoginSession static fields; users coming in are copied through a Parcel first. In the other
 * direction, a Forwarder registered on the message bus passes messages whose codes are listed in
 * PROCESS_CODES to every registered CloudCallback. A main-thread watchdog checks the manager every
 * 10 s and replaces it when it reports unhealthy. onCreate starts the manager, the watchdog and
 * the foreground notification, and onDestroy undoes them.
 */
package com.garrevan.process;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.Connection;
import com.garrevan.base.domain.User;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.Log;
import com.garrevan.cloud.CloudCallback;
import com.garrevan.cloud.CloudService2;

/**
 * 消息进程: 运行 ConnectionManager, 通过 CloudService2 接受UI进程的调用,
 * 并把消息总线(BaseHandler)上的状态、结果和JSON转发给注册的 CloudCallback。
 */
public class CloudService extends Service {
    private static final String TAG = "CloudService";
    private static final String CHANNEL_ID = "cloud_service";
    private static final int NOTIFICATION_ID = 1;
    /** 检查消息线程是否存活的间隔 */
    private static final long WATCH_INTERVAL = 10000;
    /** 消息进程发出的状态码(其余消息是UI自己的, 不转发) */
    private static final int[] PROCESS_CODES = {1008, 1010, 1011, 1012, 9001, 9004, 9010, 9011, 9012,
            10000, 10001, 10002, 10003, 10004};

    /**
     * Keeps callbacks across processes and lets each broadcast loop work on a snapshot of the
     * registered callbacks.
     */
    private final RemoteCallbackList<CloudCallback> callbacks = new RemoteCallbackList<>();
    /**
     * Runs on the main thread of this process, independent of the connection manager's own thread.
     */
    private final Handler watchdog = new Handler(Looper.getMainLooper());
    private Forwarder forwarder;

    /** 把消息总线上的消息转发给回调 */
    private class Forwarder extends BaseHandler {
        /** 正在回调中: 同进程的回调重新发到总线上的消息不再转发 */
        private boolean forwarding = false;

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            // Only sends made from this handler's own thread during a broadcast are refused, and
            // they return false as not queued; sends from other threads still queue normally.
            if (forwarding && Looper.myLooper() == getLooper()) {
                return false;
            }
            return super.sendMessageAtTime(msg, uptimeMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            if (!isProcessCode(msg.what)) {
                return;
            }
            forwarding = true;
            try {
                // beginBroadcast has to be matched by finishBroadcast before another broadcast can
                // start.
                int n = callbacks.beginBroadcast();
                for (int i = 0; i < n; i++) {
                    CloudCallback callback = callbacks.getBroadcastItem(i);
                    try {
                        // 10000 becomes onNotice(text), 10001 becomes onMessage with a copy, and
                        // every other listed code becomes onStatus(code, text). For example, what
                        // 9004 with obj "x" gives onStatus(9004, "x"), and a null obj gives null
                        // text.
                        if (10000 == msg.what) {
                            callback.onNotice(msg.obj == null ? null : msg.obj.toString());
                        } else if (10001 == msg.what) {
                            // Message.obtain(msg) passes a copy, because the bus message is
                            // recycled after handleMessage returns.
                            callback.onMessage(Message.obtain(msg));
                        } else {
                            callback.onStatus(msg.what, msg.obj == null ? null : msg.obj.toString());
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "回调UI进程失败:" + e.getMessage());
                    }
                }
                callbacks.finishBroadcast();
            } finally {
                forwarding = false;
            }
        }
    }

    /**
     * Linear scan over the 14 listed codes.
     */
    private static boolean isProcessCode(int what) {
        for (int code : PROCESS_CODES) {
            if (code == what) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the current manager is unhealthy, stop is called on it before resetInstance, and start
     * is then called on whatever getInstance returns afterward. The task reposts itself on every
     * run, so it keeps going until onDestroy removes it.
     */
    private final Runnable watch = new Runnable() {
        @Override
        public void run() {
            if (!ConnectionManager.getInstance().isHealthy()) {
                ConnectionManager.getInstance().stopThread();
                ConnectionManager.resetInstance();
                ConnectionManager.getInstance().start();
            }
            watchdog.postDelayed(this, WATCH_INTERVAL);
        }
    };

    /** 跨进程传来的用户是副本, 同进程调用时也复制一份, 与UI的用户对象分开 */
    private static User copy(User user) {
        if (user == null) {
            return null;
        }
        // Writes the user, rewinds to position 0 and reads it back. Without setDataPosition(0) the
        // read would start at the end of the data. recycle in finally returns the Parcel even if
        // reading throws.
        Parcel p = Parcel.obtain();
        try {
            user.writeToParcel(p, 0);
            p.setDataPosition(0);
            return User.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }

    private final CloudService2.Stub binder = new CloudService2.Stub() {
        @Override
        public void registerCallback(CloudCallback callback) {
            // A null callback is ignored instead of being registered.
            if (callback != null) {
                callbacks.register(callback);
            }
        }

        @Override
        public void unregisterCallback(CloudCallback callback) {
            if (callback != null) {
                callbacks.unregister(callback);
            }
        }

        @Override
        public void login(User user, int type) {
            // The manager gets a copy, so later changes to the caller's object do not reach the
            // connection state.
            ConnectionManager.getInstance().login(copy(user), type);
        }

        @Override
        public void syncUsers(User user, User thirdUser, int type) {
            // Both users are copied separately; either one may be null, and copy then returns
            // null.
            ConnectionManager.getInstance().login(copy(user), copy(thirdUser), type);
        }

        @Override
        public void logout() {
            ConnectionManager.getInstance().logout();
        }

        @Override
        public boolean isConnected() {
            // The answer comes from isConnecting, not from a separate connected check.
            return ConnectionManager.getInstance().isConnecting();
        }

        @Override
        public boolean isReady() {
            // Reports the manager's isOnline result.
            return ConnectionManager.getInstance().isOnline();
        }

        @Override
        public String getToken() {
            // The key of LoginSession.currentUser, the object that updateUser replaces.
            return LoginSession.currentUser.getAPIkey();
        }

        @Override
        public void stopService() {
            // Calls enterForeground on the manager; the service itself keeps running.
            ConnectionManager.getInstance().enterForeground();
        }

        @Override
        public void startService() {
            // Calls enterBackground on the manager.
            ConnectionManager.getInstance().enterBackground();
        }

        @Override
        public boolean isActive() {
            // The answer comes from the manager's consumeUnsubscribedFlag.
            return ConnectionManager.getInstance().consumeUnsubscribedFlag();
        }

        @Override
        public int queryCount(String deviceId) {
            // Returns 0 when there is no connection for the id or it is not authenticated, 2 when
            // the connection is old, and 1 otherwise.
            Connection c = ConnectionManager.getInstance().findConnection(deviceId);
            if (c == null || !c.isAuthenticated()) {
                return 0;
            }
            return c.isOld() ? 2 : 1;
        }

        @Override
        public void deleteRecord(String json) {
            // The JSON text goes to the dispatcher unchanged.
            CommandDispatcher.getInstance().sendJson(json);
        }

        @Override
        public void setNotify(boolean pairing, String deviceId) {
            // Stored in LoginSession static fields of this process for later reads there.
            LoginSession.pairingMode = pairing;
            LoginSession.localDeviceId = deviceId;
        }

        @Override
        public void setOnline(boolean active) {
            // Inverted: setOnline(true) calls setBackground(false).
            ConnectionManager.getInstance().setBackground(!active);
        }

        @Override
        public void saveCredentials(String deviceId, String address) {
            // Opens a connection to the given address on the fixed local login port, passing false
            // as the last argument.
            ConnectionManager.getInstance().connect(deviceId, address, Constant.LOGIN_LOCAL_PORT, false);
        }

        @Override
        public void cancelTask(String deviceId) {
            ConnectionManager.getInstance().closeDeviceConnection(deviceId);
        }

        @Override
        public void updateUser(User user) {
            // A null user is ignored, so the previous session user stays in place.
            if (user != null) {
                LoginSession.currentUser = copy(user);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Global.context = getApplicationContext();
        // Added to the bus before the manager starts and removed in onDestroy.
        forwarder = new Forwarder();
        forwarder.addSelf(forwarder);
        ConnectionManager.getInstance().start();
        // The first health check runs 10 s after creation.
        watchdog.postDelayed(watch, WATCH_INTERVAL);
        startForeground();
        Log.i(TAG, "消息进程启动");
    }

    /** 由 startForegroundService 启动时须进入前台 */
    private void startForeground() {
        // Below Android O, no channel is created and startForeground is not called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // IMPORTANCE_MIN keeps the required notification as quiet as the system allows.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(com.garrevan.zhongkongranbao.R.string.app_name),
                NotificationManager.IMPORTANCE_MIN));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(com.garrevan.zhongkongranbao.R.string.app_name))
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky: the system may recreate the service after killing it, with a null intent, which
        // is fine because the intent is not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder instance.
        return binder;
    }

    @Override
    public void onDestroy() {
        // The watchdog is removed first so it cannot restart the manager after it has been stopped
        // below. kill then unregisters all callbacks.
        watchdog.removeCallbacks(watch);
        forwarder.removeSelf(forwarder);
        callbacks.kill();
        ConnectionManager.getInstance().stopThread();
        ConnectionManager.resetInstance();
        Log.i(TAG, "消息进程结束");
        super.onDestroy();
    }
}
