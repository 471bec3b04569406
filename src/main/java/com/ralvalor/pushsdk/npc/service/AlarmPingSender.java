/*
 * Schedules MQTT keep-alive pings for a Paho ClientComms through AlarmManager and adapts the ping
 * interval to the network. init must come before start, because start and the receiver both read
 * comms. start registers a per-client broadcast receiver, builds the PendingIntent and arms the
 * first alarm. Each alarm takes a wake lock and asks comms to ping. A successful ping reschedules
 * the alarm and releases the lock. The interval state is static, so every instance shares it. Off
 * Wi-Fi, successes grow the interval by one minute up to ten minutes. Repeated timeouts shrink it
 * by one minute down to two and stop further growth. getLastPingTime resets it when the network
 * type changes.
 */
package com.ralvalor.pushsdk.npc.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.NetState;

/**
 * <p>Ping Sender that schedules pings with the AlarmManager.
 */
class AlarmPingSender implements MqttPingSender {

    /**
     * Set by init; start, the receiver and changeKeepAliveSecs all dereference it.
     */
    private ClientComms comms;
    private MqttService service;
    private BroadcastReceiver alarmReceiver;
    private PendingIntent pendingIntent;
    /**
     * True only between a start and the following stop, so stop unregisters the receiver only when
     * start registered it.
     */
    private volatile boolean hasStarted = false;
    /**
     * Guards getLastPingTime's read-modify-write of the static network fields.
     */
    private final Object alarmLock = new Object();
    /**
     * Outer-instance reference, used by AlarmReceiver's field initialiser to reach comms.
     */
    private AlarmPingSender that;

    private static final int FAIL_PING_COUNT = 2;                       //ping失败计数阀值
    /**
     * Millisecond bounds for getNextPingTime, equal to two and ten minutes. Because every starting
     * value and step is a multiple of 60000, the interval lands exactly on these bounds.
     */
    private static final long MIN_PING_TIME = 120000L;
    private static final long MAX_PING_TIME = 600000L;
    private static final long WANDER_TIME = 60000L;                     //KeepAliveTime 每次增长或缩减的时间
    private static final long PING_WIFI = 240000L;                      //WIFI 下的初始PING 时长
    private static final long PING_2G = 120000L;                        //2G 下的初始PING时长
    private static final long PING_3G = 300000L;                        //3G 下的初始PING 时长
    private static final long PING_4G = 420000L;                        //4G下的初始PING 时长

    /**
     * Current adaptive interval in milliseconds. It is static, so it is shared by all instances
     * and outlives a single connection; it starts at the 3G value.
     */
    private static  long lastPingTime = PING_3G;

    static final String TAG = "AlarmPingSender";
    /**
     * Network type seen by the previous getLastPingTime call, compared to detect a switch.
     */
    private static String netType = null;
    /**
     * Set once timeouts have shortened the interval, and it then blocks growth on success. Only a
     * switch to 2G, 3G or 4G clears it; Wi-Fi does not.
     */
    private static boolean hasBetterAlive = false;
    /**
     * True only when the latest getLastPingTime call saw Wi-Fi; while true, the interval neither
     * grows nor shrinks.
     */
    private static boolean isWifiState = false; 

    /**
     * Count of consecutive client-timeout pings off Wi-Fi; cleared on success and after each
     * shrink.
     */
    private static int failPingTimes = 0;        

    /**
     * 获取KeepAliveTime 动态的调整值，若是WIFI网络或网络类型发生变化则将时间设定为对应网络的初始值。
     * 返回的时长单位是S；
     * @return ping时长（秒）
     */
    public long getLastPingTime() {
        synchronized (alarmLock) {
            if (service != null) {
                String netState = NetState.getNetworkType(service);
                LogHelper.getHelper().d("NETWORK_TYPE::"+netState);
                if (netState != null) {
                    // Wi-Fi resets to 240 s on every call, not just on a switch. A mobile type
                    // resets only when it differs from the last call. For example, after 3G has
                    // grown to 360000, another 3G call keeps it and returns 360. An unrecognised
                    // type updates netType but keeps the interval, and a null service or type just
                    // returns the current value.
                    isWifiState = false;
                    if ((!netState.equals(netType)) || ("WIFI".equals(netState))) {
                        //网络切换
                        if ("WIFI".equals(netState)) {
                            isWifiState = true;
                            lastPingTime = PING_WIFI;
                        } else if ("2G".equals(netState)) {
                            hasBetterAlive = false;
                            lastPingTime = PING_2G;
                        } else if ("3G".equals(netState)) {
                            hasBetterAlive = false;
                            lastPingTime = PING_3G;
                        } else if ("4G".equals(netState)) {
                            hasBetterAlive = false;
                            lastPingTime = PING_4G;
                        }
                    } else {
                        LogHelper.getHelper().i("network type not changed");
                    }

                    netType = netState;
                }
            }
            return lastPingTime / 1000;
        }
    }

    /**
     * Creates the Ping Sender for the given service.
     */
    public AlarmPingSender(MqttService service) {
        // Rejects a null service early, since every alarm and receiver call goes through it.
        if (service == null) {
            throw new IllegalArgumentException(
                    "Neither service nor client can be null.");
        }
        this.service = service;
        this.that = this;
    }

    @Override
    public void init(ClientComms comms) {
        this.comms = comms;
        // Must follow the comms assignment, because constructing AlarmReceiver builds its
        // wake-lock tag from comms' client id.
        this.alarmReceiver = new AlarmReceiver();
    }

    @Override
    public void start() {
        LogHelper.getHelper().i("Register alarm for ping");
        // The action includes the client id, so pingers for different clients do not receive each
        // other's alarms.
        String action = "MqttService.pingSender." + "noshare" + comms.getClient().getClientId();


        service.registerReceiver(alarmReceiver, new IntentFilter(action));

        // Request code 0 with FLAG_UPDATE_CURRENT means a repeat start for the same action reuses
        // the existing PendingIntent. Each later schedule call therefore replaces the pending
        // alarm instead of adding another.
        pendingIntent = PendingIntent.getBroadcast(service, 0, new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);

        // The first alarm uses the comms keep-alive as a millisecond delay. Later alarms use
        // lastPingTime from the success callback.
        schedule(comms.getKeepAlive());
        hasStarted = true;
    }


    @Override
    public void stop() {
        LogHelper.getHelper().i("Cancel alarm for ping");
        AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        if (pendingIntent != null) {
            // Cancel Alarm.
            alarmManager.cancel(pendingIntent);
        }

        // The flag is cleared before unregistering, so a second stop skips the unregister call.
        if (hasStarted) {
            hasStarted = false;
            try {
                service.unregisterReceiver(alarmReceiver);
            } catch (IllegalArgumentException e) {
                // Ignore unregister errors.
            }
        }
    }

    @Override
    public void schedule(long delayInMilliseconds) {
        // RTC_WAKEUP takes an absolute wall-clock time, hence currentTimeMillis plus the delay.
        // For example, a delay of 240000 fires four minutes from now and wakes the device if it is
        // asleep.
        long nextAlarmInMilliseconds = System.currentTimeMillis() + delayInMilliseconds;
        LogHelper.getHelper().d("Schedule Alarm:  " + delayInMilliseconds);
        AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        // In SDK 23 and above, dosing will prevent setExact, setExactAndAllowWhileIdle will force
        // the device to run this task whilst dosing.
         if (Build.VERSION.SDK_INT >= 23) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarmInMilliseconds, pendingIntent);
        } else  {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextAlarmInMilliseconds, pendingIntent);
        }

    }

    /*
     * This class sends PingReq packet to MQTT broker
     */
    class AlarmReceiver extends BroadcastReceiver {
        /**
         * Created on the first alarm and reused for every later alarm of this receiver.
         */
        private PowerManager.WakeLock wakelock;
        private String wakeLockTag = "MqttService.client." + that.comms.getClient().getClientId();

        @Override
        public void onReceive(Context context, Intent intent) {

            //获取唤醒锁，锁名以客户端标识符定义：MqttService.client.${Comms.client.clientId}
            if (wakelock == null) {

                PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
                // Without reference counting, one release undoes any number of acquires, which
                // matches the single release on each path below.
                wakelock.setReferenceCounted(false);
            }

            LogHelper.getHelper(TAG).i("Ping To Server");

            IMqttActionListener mqttActionListener = new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                    // Clearing on success means only consecutive timeouts count toward a shrink.
                    resetPingFailParms();
                    //若当前不是WIFI状态 且 过往也未有更短的保活
					//自动调整发ping 的时间
                    if (!isWifiState && !hasBetterAlive) {
                        // For example, on 3G the interval goes 300000 to 360000 after one success
                        // and stops at 600000. The server and local client state are told only
                        // when the value differs from the comms keep-alive.
                        lastPingTime = getNextPingTime(lastPingTime, true);
                    if((comms.getKeepAlive() != lastPingTime)){
                        changeKeepAliveSecs(lastPingTime);
                        }
					}

                    // 按最新的ping时长重新设定下一次发送时间。
                    schedule(lastPingTime);

                    //唤醒锁在发送心跳期间持有，标识此时正在执行发ping。
                    if (wakelock != null && wakelock.isHeld()) {
                        // Released only after the reply, so the device stays awake for the whole
                        // ping round trip.
                        wakelock.release();
                        LogHelper.getHelper(TAG).d("Ping Response onSuccess release --wakelock--" + wakelock.toString());
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    //非WIFI下连续多次ping超时后缩短下一次的ping时间
					//直到调整得当
                    if(asyncActionToken!=null){
                         MqttException ex = asyncActionToken.getException();
                   
                         // Only a client timeout counts; other failures leave the counter
                         // unchanged.
                         if(null != ex && MqttException.REASON_CODE_CLIENT_TIMEOUT == ex.getReasonCode()){

                             // On Wi-Fi the short-circuit skips the increment entirely. Off Wi-Fi,
                             // the post-increment compares the old count, so counts 0 and 1 pass
                             // and the third consecutive timeout triggers the shrink.
                             if((!isWifiState) && (failPingTimes++ >= FAIL_PING_COUNT) ){
                                 // For example, 420000 becomes 360000. Only lastPingTime changes
                                 // here, and the next schedule call after a success uses it.
                                 // Setting hasBetterAlive keeps later successes from growing it
                                 // back.
                                 lastPingTime = getNextPingTime(lastPingTime, false);

                                 hasBetterAlive = true;
                                 resetPingFailParms();
                            } 
                         }
                    }

                    if (wakelock != null && wakelock.isHeld()) {
                        wakelock.release();
                        LogHelper.getHelper(TAG).d("Ping Response onFailure release --wakelock--" + wakelock.toString());
                    }
                }
            };

            //发送ping请求
            wakelock.acquire();
            IMqttToken token = comms.checkForActivity(mqttActionListener);
            // A null token means no ping was sent, so no listener callback will release the lock;
            // it is released here instead.
            if (token == null) {
                // No ping was sent
                LogHelper.getHelper(TAG).d("No ping while quiescing， did not send ping");
                if (wakelock != null && wakelock.isHeld()) {
                    wakelock.release();
                    LogHelper.getHelper(TAG).d("No ping while quiescing release --wakelock--" + wakelock.toString());
                }
            }
        }
    }

    /**
     * 获取下一次ping 的时长，成功时增加 WANDER_TIME（不超过MAX_PING_TIME），
     * 失败时减少 WANDER_TIME（不低于MIN_PING_TIME）
     * @param lastPingTime 当前ping时长
     * @param isSuccess 上次ping是否成功
     * @return 下一次ping时长
     */
    private long getNextPingTime(long lastPingTime, boolean isSuccess) {
        // The parameter shadows the static field, and the method only returns the new value. For a
        // success, 540000 becomes 600000 and 600000 stays. For a failure, 180000 becomes 120000
        // and 120000 stays.
        if (isSuccess) {
            lastPingTime += (lastPingTime >= MAX_PING_TIME ? 0 : WANDER_TIME);
        } else {
            lastPingTime -= (lastPingTime <= MIN_PING_TIME ? 0 : WANDER_TIME);
        }
        return lastPingTime;
    }

    /**
     * 重置ping失败计数参数
     * 
     */
    private void resetPingFailParms() {
        failPingTimes = 0;
    }
    
    /**
     * 给服务器发送条消息，指示服务器更改连接的keepalivetime
     * @param keepAliveMillsSec 新的keepalive时长（毫秒）
     */
    private void changeKeepAliveSecs(long keepAliveMillsSec) {
        LogHelper.getHelper().i("Change keepAliveMillsSec is " + keepAliveMillsSec);
        // Sends the new value in whole seconds as text through the service, so 360000 becomes
        // "360". The local client state then gets the millisecond value, so Paho's own keep-alive
        // timing matches the alarm interval.
        service.publishMsg(keepAliveMillsSec / 1000 + "", "@SYS/change/keepalive");
        comms.getClientState().setKeepAliveInterval(keepAliveMillsSec);
    }
}
