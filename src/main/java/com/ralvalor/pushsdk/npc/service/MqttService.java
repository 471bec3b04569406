/*
 * Runs as an Android service that owns one static MQTT connection and routes push traffic between
 * it and client packages. On creation it registers itself with PushFuncProvider as the topic
 * callback, listens for connectivity changes, and builds the connection, which it hands to the
 * receiver and the provider as their connect callback. Client packages subscribe, unsubscribe and
 * publish through the callback methods at the bottom. Each new topic is recorded in topicByPg
 * before it is subscribed, so incoming messages can be routed to the package that owns the topic.
 * Subscribing also binds to a guard service in the calling package, and a lost binding triggers a
 * rebind.
 */
package com.ralvalor.pushsdk.npc.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import com.ralvalor.pushsdk.aidl.IGuardService;
import com.ralvalor.pushsdk.http.bean.NotifyBean;
import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.npc.manager.MessageManager;
import com.ralvalor.pushsdk.provider.PushFuncProvider;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.NetState;
import com.ralvalor.pushsdk.utils.ProviderUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 类说明 Mqtt客户端 收发消息
 */
public class MqttService extends Service implements MqttServiceCallBack {
    /**
     * To show debug logs
     */
    protected static final String TAG = "MqttService";// 成员变量
    /**
     * Maps each subscribed topic to the package that first registered it. It is static and shared,
     * so writers lock on the map itself, and single reads go through the synchronized wrapper.
     */
    protected static Map<String, String> topicByPg = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Shared by all instances and created in initMqttService. Methods that talk to the broker
     * first check that it is non-null and connected, and otherwise do nothing or return false.
     */
    private static MqttConnection mqttConnection;
    /**
     * Holds the binder from the most recent guard-service connection and is overwritten on each
     * one, while AIDLBinders keeps one binder per package.
     */
    private IGuardService mBinder;
    /**
     * One ServiceConnection is reused for every package bound in bindTargetAIDLService, so all
     * bindings report through the same callbacks and are released through it in
     * unbindGuardService.
     */
    private NPCServiceConnection mConn;
    private MqttServiceReceiver mServiceReceiver;
    private boolean bindDisConnect = false;

    @Override
    public void onCreate() {
        super.onCreate();
        initMqttService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients reach this service through the callback registered
        // with PushFuncProvider instead.
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Ask the system to restart the service if its process is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // 取消网络监听,防止service退出时,崩溃
        LogHelper.getHelper().i("mqtt onDestroy");
        unRegisterBroadcastReceivers();
        unbindGuardService();
        // The disconnect is requested without a listener, so its outcome is not observed, and
        // topicByPg is left as it is.
        if (mqttConnection != null)
            mqttConnection.disconnect(null, null);
        super.onDestroy();
    }

    /**
     * Initialize MQTT Service
     */
    private void initMqttService() {
        // mConn must exist before any subTopic call tries to bind a guard service.
        mConn = new NPCServiceConnection();
        // 接口回调
        PushFuncProvider.setTopicCallBack(this);
        // 注册网络状态监听
        registerBroadcastReceivers();
        mqttConnection = new MqttConnection(this);
        mqttConnection.initConnect(this);
        // The receiver only gets its callback here, so a connectivity broadcast that arrives
        // before this point finds no callback and skips the ping check.
        MqttServiceReceiver.setMqttConnectCallBack(mqttConnection);
        // 回调
        PushFuncProvider.setMqttConnectCallBack(mqttConnection);
    }

    /**
     * 注册广播接收器
     */
    private void registerBroadcastReceivers() {
        LogHelper.getHelper().d("Register MqttWork Broadcast");
        if (mServiceReceiver == null) {
            mServiceReceiver = new MqttServiceReceiver();
            IntentFilter filter = new IntentFilter();
            // Only connectivity changes are registered here; the other actions the receiver
            // accepts are not in this filter.
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(mServiceReceiver, filter);
        }

    }

    /**
     * 注销广播接收器
     */
    private void unRegisterBroadcastReceivers() {
        LogHelper.getHelper().d("Unregister MqttWork Broadcast");
        if (mServiceReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered, and the exception
                // is caught and logged so that onDestroy can continue.
                unregisterReceiver(mServiceReceiver);
            } catch (Exception e) {
                LogHelper.getHelper().i("This receiver unRegisterBroadcastReceiver  suiye:" + e.getMessage());
            }
        }
    }

    /**
     * Unbind GuardService
     */
    private void unbindGuardService() {
        LogHelper.getHelper().d("UnbindGuardService");
        try {
            // unbindService throws if mConn was never bound, for example when no subTopic call
            // happened; that case is caught here.
            if (mConn != null)
                unbindService(mConn);
        } catch (Exception e) {
            LogHelper.getHelper().i("mConn is unbindService  e:" + e.getMessage());
        }
    }

    public void messageArrivedSender(String topicName, NotifyBean notifyBean) {
        LogHelper.getHelper().i("Mqtt Msg Comming");
        // A system notice addressed to this client unsubscribes every topic of this package and
        // unbinds it. Any other topic is handed to MessageManager with the package that should
        // receive it.
        if (!TextUtils.isEmpty(topicName) && topicName.contains("@SYS/notice/")) {
            // 必须是cid一致的结尾,排除其他设备上线导致的下线
            if (("@SYS/notice/" + mqttConnection.getClientId())
                    .equalsIgnoreCase(topicName)) {
                // 取消本包的订阅
                LogHelper.getHelper().i("@SYS/notice/");

                // UNREGISTER_PUSH is a sentinel value that removes every topic owned by this
                // package, not a topic name.
                this.unsubscribe("UNREGISTER_PUSH",this.getPackageName());
                try {
                    ProviderUtil.getPushNotifyBinder(this,
                            this.getPackageName()).unbindNpc();
                } catch (Exception e) {
                    LogHelper.getHelper().i("unbindNpc fail");
                }
            } else {
                LogHelper.getHelper().i("@SYS/notice cid is not same");
            }

        } else {
            // Broadcast-type messages go to this service's own package. Everything else goes to
            // the package recorded in topicByPg, which is null when the topic has no entry.
            if (null != notifyBean && notifyBean.getType() == Constants.MSG_TYPE_BROADCAST) {// 接收回应消息
                MessageManager messageManager = MessageManager
                        .getInstance(this);
                messageManager.getNotifyStr(topicName, notifyBean,
                        this.getPackageName());
            } else {
                // Notify App that message has arrived
                MessageManager messageManager = MessageManager
                        .getInstance(this);
                messageManager.getNotifyStr(topicName, notifyBean,
                        topicByPg.get(topicName));
            }
        }

    }

    /**
     * 解注册
     */
    public void disconnect() {
        // 清空订阅topic
        synchronized (topicByPg) {
            // Only the local map is cleared; nothing is unsubscribed at the broker.
            topicByPg.clear();
        }

    }

    /**
     * 移除topic的记录
     *
     * @param topicName
     */
    public void disSubscribe(String[] topicName) {
        synchronized (topicByPg) {
            for (String topic : topicName) {
                topicByPg.remove(topic);
            }
        }
    }

    /**
     * addPullHisMsg 拉取离线消息
     *
     * @param topicName
     */
    public void pullHisMsg(String topicName) {
        // Only a topic with a recorded owner triggers the pull. The owner package gets a bean
        // whose content is the PULL_HISTORY_MSG marker.
        if (null != topicByPg.get(topicName)) {
            NotifyBean notifyBean = new NotifyBean();
            notifyBean.setContext("PULL_HISTORY_MSG");
            MessageManager messageManager = MessageManager.getInstance(this);
            messageManager.getNotifyStr(topicName, notifyBean,
                    topicByPg.get(topicName));
        }
    }

    public boolean subscribe(List<String> subTopics) {
        // 已连接时订阅topic
        if (null != mqttConnection && mqttConnection.isConnected()) {
            // Java zero-fills the new int array, so every topic is subscribed at QoS 0, and the
            // topic array and QoS array share their indexes.
            int[] qoss = new int[subTopics.size()];
            String[] tpcs = new String[subTopics.size()];
            subTopics.toArray(tpcs);
            mqttConnection.subscribe(tpcs, qoss, null, null);
            // No listener is passed, so true only means the request was issued, not that it
            // completed.
            return true;
        }
        LogHelper.getHelper().d("initSub fail by client is not online");
        return false;
    }

    public void unsubscribe(String unSubTopics, String packageName) {
        // 调用mqttconnect的取消订阅方法
        synchronized (topicByPg) {
            // The keys are copied to a list first because entries are removed inside the loop.
            // When the client is disconnected, no entry is removed and the mapping stays as it
            // was.
            if (unSubTopics.equals("UNREGISTER_PUSH")) {
                Set<String> topics = topicByPg.keySet();
                List<String> tpcs = new ArrayList<String>();
                tpcs.addAll(topics);
                for (int i = 0; i < tpcs.size(); i++) {
                    if (topicByPg.get(tpcs.get(i)).equals(packageName)) {
                        if ((null != mqttConnection && mqttConnection.isConnected())) {
                            //移除topic
                            topicByPg.remove(tpcs.get(i));
                            mqttConnection.unsubscribe(tpcs.get(i), null, null);
                            LogHelper.getHelper().d("unsubscribe topic--->>" + tpcs.get(i));
                        }
                    }
                }
            } else {
                // The topic is removed from the map only while connected; otherwise the call does
                // nothing.
                if ((null != mqttConnection && mqttConnection.isConnected())) {
                    topicByPg.remove(unSubTopics);//移除topic
                    mqttConnection.unsubscribe(unSubTopics, null, null);
                }
            }
        }

    }

    /**
     * 取消订阅
     *
     * @param unSubTopics
     * @param packageName
     */
    public void unsubscribe(List<String> unSubTopics, String packageName) {
        // The whole list is removed locally and then sent to the broker in one call, but only
        // while connected.
        if (null != mqttConnection && mqttConnection.isConnected()) {
            synchronized (topicByPg) {
                for (String topic : unSubTopics) {
                    topicByPg.remove(topic);
                }
            }
            String[] tpcs = new String[unSubTopics.size()];
            unSubTopics.toArray(tpcs);
            mqttConnection.unsubscribe(tpcs, null, null);
        }

    }

    public void publishMsg(String msg, String topic) {

        if (null != mqttConnection && mqttConnection.isConnected()) {
            // 把字符串消息转为MqttMessage类型的消息
            byte[] payload = msg.getBytes();
            MqttMessage message = null;
            if (payload != null) {
                message = new MqttMessage(payload);
            } else {
                message = new MqttMessage();
            }
            //设置消息质量
            message.setQos(0);
            message.setRetained(false);
            mqttConnection.publish(topic, message, null,
                    null);
        }
    }

    /**
     * 连接成功的回调
     */
    public void mqttConnectSuccess() {
        // 向通用推送发送订阅指令
        LogHelper.getHelper().i("NPCS broadcast invite subscribe");
        try {
            // Passes this package and the current client id to the binder's invite-subscribe call.
            // A failure is only logged and does not stop the 10000 code from being reported below.
            ProviderUtil.getPushNotifyBinder(this, getPackageName())
                    .pushInviteSub(getPackageName(),
                            mqttConnection.getClientId());
        } catch (Exception e) {
            LogHelper.getHelper().e("NPCS broadcast invite subscribe fail");

        }
        String netType = NetState.getNetworkType(this);
        LogHelper.getHelper().i("mqtt connected and net is " + netType);
        sendPushCode("10000");
    }

    /**
     * 推送状态变化的回调
     *
     * @param code
     */
    public void sendPushCode(String code) {
        // Any failure to reach the binder is swallowed, so a state change can be lost without any
        // log entry.
        try {
            ProviderUtil.getPushNotifyBinder(this, getPackageName())
                    .pushStateChange(code);
        } catch (Exception e) {
        }
    }

    /**
     * try to bind Target service
     *
     * @return whether binding succeeded
     */
    public boolean bindTargetAIDLService(String packageName) {
        // An explicit intent by action and package. Starting the service before binding keeps the
        // target running even after it is unbound.
        Intent in = new Intent();
        in.setAction("com.ralvalor.service.guardservice");
        in.setPackage(packageName);
        //后台守护绑定前，先启动targetapk中的服务
        startService(in);
        // Returns false when the package has no matching service, and subTopic returns this value
        // to its caller.
        boolean isSuccess = bindService(in, mConn, Context.BIND_AUTO_CREATE);
        LogHelper.getHelper().d("AIDLServiceTarget---"+packageName+"---"+isSuccess);
        return isSuccess;
    }

    /**
     * One binder per package name; all access locks on the map itself. Entries are added on
     * connect and removed on disconnect.
     */
    private static Map<String, IGuardService> AIDLBinders = new HashMap<String, IGuardService>();

    private final class NPCServiceConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (AIDLBinders) {
                AIDLBinders.remove(name.getPackageName());
            }
            // 断开后重新绑定
            bindTargetAIDLService(name.getPackageName());
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = IGuardService.Stub.asInterface(service);
            try {
                // Tells the guard service which package runs push. A remote failure is only
                // logged, and the binder is still stored.
                mBinder.isRunningNPCPackage(MqttService.this.getPackageName());

            } catch (Exception e) {

                LogHelper.getHelper().e("onServiceConnected....fail");

            }
            synchronized (AIDLBinders) {
                AIDLBinders.put(name.getPackageName(), mBinder);
            }
            bindDisConnect = false;

            LogHelper.getHelper().d("onServiceConnected....");
        }

    }

    @Override
    public boolean subTopic(List<String> topic, String packageName) {
        // The result is the bind result, not the subscribe result. If every topic is already
        // owned, even by another package, no subscribe happens and false is returned, so the first
        // registration wins.
        boolean bindState = false;
        List<String> topicsub = new ArrayList<String>();
        if (topic != null && packageName != null) {
            bindState = bindTargetAIDLService(packageName);
            // 将topic和对应的pg存入数组数组
            synchronized (topicByPg) {
                for (String tpc : topic) {
                    //不包含这个主题的时候
                    if (!topicByPg.containsKey(tpc)) {
                        topicByPg.put(tpc, packageName);
                        topicsub.add(tpc);
                        LogHelper.getHelper().d("subtopic::" + tpc + "  pg::" + packageName);
                    }
                }
            }
            //订阅的Topic的是空 return false
            if (topicsub.size() == 0) {
                return false;
            }
            //如果订阅失败，就清除订阅的Topic和pm
            if (!subscribe(topicsub)) {
                synchronized (topicByPg) {
                    for (String tpc : topicsub) {
                        topicByPg.remove(tpc);
                    }
                }
            }
        }
        return bindState;
    }

    @Override
    public void unsubTopic(List<String> unSubTopics, String packageName) {
        if (unSubTopics != null && packageName != null) {
            // A single topic uses the string overload, so a one-element list holding
            // UNREGISTER_PUSH clears all topics of that package. An empty list does nothing.
            if (unSubTopics.size() == 1) {
                unsubscribe(unSubTopics.get(0), packageName);
            } else if (unSubTopics.size() > 1) {
                unsubscribe(unSubTopics, packageName);
            }
        }

    }

    @Override
    public void deliverMsg(String msg, String topic) {
        if (msg == null || topic == null) {
            return;
        }
        publishMsg(msg, topic);
    }

    @Override
    public void stopPush() {
        // 注销Mqtt连接 并关闭远程服务
        if (null != mqttConnection) {
            // Both outcomes unbind, stop the service and then end the whole process with
            // System.exit. A null connection makes this method do nothing.
            mqttConnection.disconnect(null, null, new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    unbindGuardService();
                    stopSelf();
                    System.exit(0);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken,
                                      Throwable exception) {
                    unbindGuardService();
                    stopSelf();
                    System.exit(0);
                }


            });

        }
    }

}
