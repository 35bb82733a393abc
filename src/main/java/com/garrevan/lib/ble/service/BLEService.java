/*
 * Runs a repeating scan cycle that decides whether each FDA device's beacon counts as present, and
 * raises or clears a seat-leave alarm. A Timer runs ScanTask every 1200 ms; each run scans for
 * 1000 ms, marks BLE enabled on every device and compares the computed status with the device's
 * stored "101" value. When the status changes, it posts the new value and broadcasts
 * beacon_disappear or beacon_find, which ActionReceiver turns into sound, vibration, a dialog or
 * notification, and a delayed emergency-contact request. The static alarming flag links the two
 * sides: it suppresses further checks and the seat sound until alarm_cancel clears it.
 */
package com.garrevan.lib.ble.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import androidx.core.app.NotificationCompat;

import com.garrevan.base.R;
import com.garrevan.base.core.BaseHandler;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.Global;
import com.garrevan.base.util.HttpHelper;
import com.garrevan.base.util.Log;
import com.garrevan.lib.AppResource;
import com.garrevan.lib.CloudWindowApp;
import com.garrevan.lib.ble.beacon.Beacon;
import com.garrevan.lib.ble.scan.BeaconRegistry;
import com.garrevan.lib.ble.scan.BeaconScanner;
import com.garrevan.lib.ble.view.AlarmDialog;
import com.garrevan.lib.message.query.DeviceOptMessage;
import com.garrevan.lib.request.common.SmsSendRequest;
import com.garrevan.lib.request.device.DeviceGetRequest;
import com.garrevan.lib.service.DeviceManager;
import com.garrevan.lib.util.DeviceUtil;
import com.garrevan.view.util.ActionUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BLEService extends Service {
    /**
     * 搜索周期
     */
    private final int scanPeriod = 1200;

    /**
     * 开始搜索后，等待多少毫秒后关闭搜索
     */
    private final int delayMillis = 1000;

    /**
     * 多久未发现信标认为离开座椅(毫秒)
     */
    public static long leaveMillis = 30 * 1000;

    /**
     * Set to null whenever it is cancelled, because a cancelled Timer cannot be scheduled again.
     * STATE_ON then builds a new one.
     */
    private Timer scanTimer;
    private ActionReceiver receiver2;

    /**
     * Count of consecutive weak-signal sightings per device id. It is reset to 0 on a strong
     * sighting or once it reaches 3.
     */
    private HashMap<String, Integer> missCounts;

    private MediaPlayer alarmPlayer;
    private MediaPlayer seatPlayer;
    private MediaPlayer leaveSeatPlayer;
    /**
     * Static, so the flag is shared across service instances. Set when the leave alarm starts and
     * cleared by alarm_cancel.
     */
    public static boolean alarming;

    /********************************* 紧急联系人 ****************************************/
    private String pendingDeviceId;
    private Handler handler = new Handler();
    /**
     * Posted five minutes after beacon_disappear and removed by alarm_cancel, so it runs only when
     * the alarm is left unhandled. It uses pendingDeviceId as set by the latest disappear
     * broadcast.
     */
    private Runnable urgentContactRunnable = new Runnable() {
        @Override
        public void run() {
            HttpHelper.send(new DeviceGetRequest(pendingDeviceId, "GET"));

            Log.i("ble", "手机报警未处理，尝试短信通知紧急联系人！");
        }
    };


    /**
     * Each player is stopped and released only while it is playing, then nulled so the next alarm
     * creates a fresh one. seatPlayer is left alone. Vibration is always cancelled.
     */
    private void stopAlarm() {

        if (leaveSeatPlayer != null && leaveSeatPlayer.isPlaying()) {
            leaveSeatPlayer.stop();
            leaveSeatPlayer.release();
            leaveSeatPlayer = null;
        }

        if (alarmPlayer != null && alarmPlayer.isPlaying()) {
            alarmPlayer.stop();
            alarmPlayer.release();
            alarmPlayer = null;
        }
        stopVibrate();
    }

    /**
     * For what 2084, msg.obj must be JSON text containing contact_info.tel, and an SMS request is
     * sent to that number. Malformed JSON is only logged. All messages return true.
     */
    private BaseHandler messageHandler = new BaseHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // 获取到设备信息后，短信通知紧急联系人
            if (msg.what == 2084) {
                try {

                    JSONObject obj = new JSONObject(msg.obj.toString());

                    JSONObject contact = obj.getJSONObject("contact_info");
                    String tel = contact.getString("tel");

                    HttpHelper.send(new SmsSendRequest(tel, "114"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return true;
        }
    });


    /**
     * Applies the same enable value to every device known to DeviceManager: 1 on every scan cycle
     * and 0 when Bluetooth turns off.
     */
    private void updateBleEnable(int enable) {
        for (Device d : DeviceManager.getInstance().getDevices()) {
            ActionUtil.updateBLEEnable(d, enable);
        }
    }

    /**
     * 开始震动
     */
    private void startVibrate() {
        // 获取震动控制器
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // 震动模式：等待10毫秒，震动1秒，停0.5秒，震动2秒，如此循环
        vibrator.vibrate(new long[]{10, 1000, 500, 2000}, 0);

    }

    /**
     * 关闭震动
     */
    private void stopVibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.cancel();
    }

    /**
     * Raises the music stream to its maximum with no UI flag, so the alert sounds play at full
     * level. Any failure is silently ignored.
     */
    private void setMaxVolume() {
        try {
            AudioManager audioMgr = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

            int maxVolume2 = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume2, 0);//音量提到最大
        } catch (Exception e) {
        }

    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("BLE", "===============蓝牙服务启动成功===============");
        super.onCreate();
        // Paired with removeSelf in onDestroy, so messages reach this handler only while the
        // service is alive.
        messageHandler.addSelf(messageHandler);

        final IntentFilter filter = new IntentFilter();
        //蓝牙开关
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        filter.addAction("beacon_disappear");
        filter.addAction("beacon_find");

        filter.addAction("alarm_cancel");
	filter.addAction("blescan_stop");

	// From Android 13 the receiver is registered as not exported, so only broadcasts from this app
	// are delivered.
	receiver2 = new ActionReceiver();
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
		registerReceiver(receiver2, filter, Context.RECEIVER_NOT_EXPORTED);
	} else {
		registerReceiver(receiver2, filter);
	}


	missCounts = new HashMap<String, Integer>();

	// 开启计时任务

	scanTimer = new Timer();
	// The first run starts after 1 ms, then one runs every 1200 ms. Each run blocks for about 1000
	// ms, so scanning covers most of each period.
	scanTimer.scheduleAtFixedRate(new ScanTask(), 1, scanPeriod);

    }

    @Override
    public void onDestroy() {
        Log.i("BLE", "===============蓝牙搜索服务关闭===============");
	super.onDestroy();

        messageHandler.removeSelf(messageHandler);

        // Stops scanning and the timer before unregistering the receiver, so no task is still
        // running and broadcasting to a receiver that is gone.
        BeaconScanner.getInstance().stopScan();
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        unregisterReceiver(receiver2);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i("BLE", "===============onStartCommand===============");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and restarts the timer.
        return START_STICKY;
    }


    /**
     * Monitor devices's status periodically by sending broadcast when there is
     * change
     */
    private class ScanTask extends TimerTask {


        private void checkDevices() {
            // While an alarm is active, no statuses are recomputed, so no new disappear or find
            // broadcasts are sent until alarm_cancel.
            if(alarming){
                return;
            }
            for (Device d : DeviceManager.getInstance().getDevices()) {

                if (DeviceUtil.isFdaDevice(d.getId())) {
                    // The device id doubles as the beacon UUID here. A device whose beacon is
                    // absent from the registry leaves its miss count unchanged.
                    Beacon beacon = BeaconRegistry.getInstance().findByUuid(d.getId());

                    Integer missCount =missCounts.get(d.getId());

                    if (beacon != null) {

                        // 忽略弱信号，增加反复出入的次数，以避免反复出入提示信息
                        if(beacon.getRssi()<Beacon.rssiThreshold){
                            //丢失幾次之後
                            if(missCount!=null){
                                missCounts.put(d.getId(),new Integer(missCount+1));
                            }else{
                                missCounts.put(d.getId(),new Integer(0));
                            }
                        }else{

                            missCounts.put(d.getId(), new Integer(0));

                        }


                    }

                    int status = 0;

                    missCount =missCounts.get(d.getId());
                    //30秒内发现且丢失少于3次认为在座
                    if(System.currentTimeMillis() - d.getFindTime() <= leaveMillis && (missCount==null || missCount <3)){
                        status = 1;
                    }else{
                        if( missCount!=null && missCount >= 3){
                            // Resetting after reporting status 0 starts the weak-signal count
                            // again from zero for the next sighting.
                            missCounts.put(d.getId(), new Integer(0));
                        }
                    }
                    // A present result from a beacon weaker than -90 dBm is not reported at all,
                    // so neither the stored status nor the broadcasts change on that cycle.
                    if (status==1 && beacon != null && beacon.getRssi() < -90) {
                        continue;
                    }

                    // Status is only posted and broadcast when it differs from the stored
                    // "as"/"101" value, so a steady state produces one event, not one per cycle.
                    if (d.getStatus().optJSONObject("as").optInt("101") != status) {
                        JSONObject json = new JSONObject();
                        JSONObject as = new JSONObject();
                        try {
                            as.put("101", status);
                            json.put("as", as);
                            json.put("from", d.getId());
                            json.put("cmd", "post");
                            DeviceOptMessage deviceOptMessage=new DeviceOptMessage(d.getId());
                            deviceOptMessage.handle(json);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        if(status==0){

                            Log.w("BLE", "离开座椅");
                            Intent i = new Intent("beacon_disappear");
                            i.putExtra("did", d.getId());
                            // The device id travels in "did" so the receiver can store it for the
                            // delayed emergency-contact request.
                            Global.context.sendBroadcast(i);
                        }else{
                            Log.w("BLE", "座上座椅");
                            Global.context.sendBroadcast(new Intent("beacon_find") );
                        }
                    }
                }

            }
        }

        @Override
        public void run() {
            // If the scanner cannot be initialised, the whole cycle is skipped, including the
            // enable update and the status check.
            if(BeaconScanner.getInstance().initialize(getApplicationContext())){

                BeaconScanner.getInstance().startScan();//开始扫描

                updateBleEnable(1);//更新状态：打开
                // Runs right after the scan starts, so it judges the registry and find times from
                // earlier cycles rather than this scan window.
                checkDevices();//检查扫描结果

                try {
                    // Blocks the Timer thread, which runs tasks one at a time, so this wait also
                    // delays the next scheduled run.
                    Thread.sleep(delayMillis);//等待
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                BeaconScanner.getInstance().stopScan();//停止扫描

            }
        }
    }


    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("BLE", "action=" + action);
            int state;
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.i("BLE", "STATE_OFF 手机蓝牙关闭");
                        updateBleEnable(0);//更新状态：关闭

                        if (scanTimer != null) {
                            // Cancelling the timer stops all scan cycles until Bluetooth comes
                            // back on.
                            scanTimer.cancel();
                            scanTimer = null;
                        }

                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i("BLE", "STATE_ON 手机蓝牙开启");
                        // A timer is created only if STATE_OFF had cleared it; otherwise the new
                        // task is added to the existing timer.
                        if (scanTimer == null) {
                            scanTimer = new Timer();
                        }
                        scanTimer.scheduleAtFixedRate(new ScanTask(), 1, scanPeriod);
                        break;
                }
            } else if (action.equals("beacon_disappear")) {//离开
                pendingDeviceId = intent.getStringExtra("did");
                // Five minutes, that is 5 * 60 * 1000 = 300000 ms. Removed again in the
                // alarm_cancel branch.
                handler.postDelayed(urgentContactRunnable, 5 * 60 * 1000);//等待5分钟后联系紧急联系人
                // In the foreground the alarm dialog is opened directly; otherwise a notification
                // is posted whose tap sends alarm_cancel.
                if(CloudWindowApp.appInForeground){
                    Global.context.startActivity(new Intent(Global.context, AlarmDialog.class));
                }else{
                    NotificationManager nmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    long when = System.currentTimeMillis();
                    builder.setContentTitle(context.getString(AppResource.StringRes.child_leave_title)).setContentText(context.getString(AppResource.StringRes.child_leave_tip));
                    builder.setSmallIcon(AppResource.DrawableRes.ic_launcher);
                    builder.setOngoing(false);
                    builder.setAutoCancel(true);
                    builder.setWhen(when);

                    Intent mBroadcastIntent = new Intent("alarm_cancel");
                    PendingIntent pi = PendingIntent.getBroadcast(context, Integer.valueOf(Global.id()), mBroadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pi);

                    Notification outLetter = builder.build();
                    // 发送该通知
                    nmanager.notify(1, outLetter);

                }
                //震动
                startVibrate();

                setMaxVolume();

                if (leaveSeatPlayer == null) {
                    leaveSeatPlayer = MediaPlayer.create(context, AppResource.RawRes.leaveseat);
                    leaveSeatPlayer.setLooping(false);
                    // When the leave sound finishes, the player is released and a looping alarm
                    // starts. An alarm that is already playing is not restarted.
                    leaveSeatPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                            leaveSeatPlayer = null;

                            if (alarmPlayer == null) {
                                alarmPlayer = MediaPlayer.create(context, AppResource.RawRes.alarm_asendy);
                                alarmPlayer.setLooping(true);
                            } else if (alarmPlayer.isPlaying()) {
                                return;
                            }
                            alarmPlayer.start();
                        }
                    });

                    leaveSeatPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Log.e("MediaError", "what=" + String.valueOf(what) + " extra=" + String.valueOf(extra));
                            return false;
                        }
                    });
                }
                // The seat sound is cut off so it cannot overlap the leave alert.
                if (seatPlayer != null && seatPlayer.isPlaying()) {
                    seatPlayer.stop();
                    seatPlayer = null;
                }
                leaveSeatPlayer.start();//离开座椅声音开始播放

                alarming = true;
            } else if (action.equals("beacon_find")) {//座到座椅
                // While the alarm is on, a find event does not play the seat sound.
                if(alarming){
                    return;
                }
                setMaxVolume();
                if (seatPlayer == null) {
                    seatPlayer = MediaPlayer.create(context, AppResource.RawRes.seat);
                    seatPlayer.setLooping(false);
                    seatPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                            seatPlayer = null;
                        }
                    });

                    seatPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Log.e("MediaError", "what=" + String.valueOf(what) + " extra=" + String.valueOf(extra));
                            return false;
                        }
                    });
                }
                seatPlayer.start();//座上座椅声音开始播放
            } else if (action.equals("alarm_cancel")) {//取消报警
                handler.removeCallbacks(urgentContactRunnable);
                NotificationManager nmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes the leave notification posted with id 1.
                nmanager.cancel(1);

                stopAlarm();

                // The restart extra defaults to true, so a plain alarm_cancel (such as the
                // notification tap) relaunches the app through the restart action when it is in
                // the background.
                boolean restart = intent.getBooleanExtra("restart", true);

                if(restart && !CloudWindowApp.appInForeground){
                    Intent intent1 = new Intent(getString(R.string.app_restart_action));
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent1);
                }
                // Clearing the flag lets checkDevices run again on the next cycle.
                alarming = false;
            } else if (action.equals("blescan_stop")) {
                stopAlarm();
                // stopSelf leads to onDestroy, which stops scanning, cancels the timer and
                // unregisters this receiver.
                stopSelf();//关闭服务
            }

        }
    }
}
