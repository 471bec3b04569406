/*
 * Hands out an IPushWork binder through a ContentProvider call and forwards each remote request to
 * one of two static callbacks, which the service side installs through setTopicCallBack and
 * setMqttConnectCallBack. Sending, topic subscribe and unsubscribe, and stopping push go to the
 * MqttServiceCallBack. Ping checks, connection state and bind failure go to the
 * MqttConnectCallback. Until the matching setter has run, requests are only logged and
 * getConnState reports false. The data methods hold nothing and return null or zero.
 */
package com.ralvalor.pushsdk.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.ralvalor.pushsdk.aidl.IPushWork;
import com.ralvalor.pushsdk.npc.service.MqttConnectCallback;
import com.ralvalor.pushsdk.npc.service.MqttServiceCallBack;
import com.ralvalor.pushsdk.utils.LogHelper;

import java.util.List;

public class PushFuncProvider extends ContentProvider {

    /**
     * Static, so every binder instance forwards to the callback set most recently. It stays null
     * until setTopicCallBack runs.
     */
    private static MqttServiceCallBack topicCallBack;
    /**
     * Shared the same way as topicCallBack, for connection-level requests.
     */
    private static MqttConnectCallback mqttConnectCallback;

    @Nullable
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        //用户发送消息，topic管理，状态检测
        if (method.equals("GetPushWorkBinder")) {
            // A fresh binder is made per call and returned under the key pushWorkBinder, which
            // ProviderUtil.getPushWorkBinder reads.
            IPushFuncBinder binder = new IPushFuncBinder();
            Bundle bundle = new Bundle();
            bundle.putBinder("pushWorkBinder", binder);
            return bundle;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public class IPushFuncBinder extends IPushWork.Stub {

        @Override
        public void sendMessage(String topic, String msg) throws RemoteException {
            LogHelper.getHelper().d("接收发送消息");
            if (null != topicCallBack) {
                // deliverMsg takes the message first and the topic second, the reverse of this
                // method's parameter order.
                topicCallBack.deliverMsg(msg, topic);
            }
        }

        @Override
        public void subTopic(List<String> topics, String appid) throws RemoteException {
            LogHelper.getHelper().d("接收到了注册主题广播");
            if (null != topicCallBack) {
                topicCallBack.subTopic(topics, appid);
            }
        }

        @Override
        public void unsubTopic(List<String> topics, String appid) throws RemoteException {
            LogHelper.getHelper().d("接收到了取消主题广播");
            if (null != topicCallBack) {
                topicCallBack.unsubTopic(topics, appid);
            }
        }

        @Override
        public void stopPush() throws RemoteException {
            LogHelper.getHelper().d("接收到了关闭推送广播");
            if (null != topicCallBack) {
                topicCallBack.stopPush();
            }
        }

        @Override
        public void checkPing() throws RemoteException {
            LogHelper.getHelper().d("检测长链接是否可用");
            if (null != mqttConnectCallback) {
                mqttConnectCallback.checkPing();
            }
        }

        @Override
        public boolean getConnState() throws RemoteException {
            if (null != mqttConnectCallback) {
                return mqttConnectCallback.isConnected();
            }
            // No connect callback yet counts as not connected.
            return false;
        }

        @Override
        public void bindNpcFail() throws RemoteException {
            if (null != mqttConnectCallback) {
                mqttConnectCallback.bindNpcFail();
            }
        }

    }

    /**
     * Replaces any earlier callback; passing null stops forwarding.
     */
    public static void setTopicCallBack(MqttServiceCallBack call) {
        topicCallBack = call;
    }

    public static void setMqttConnectCallBack(MqttConnectCallback callBack) {
        mqttConnectCallback = callBack;
    }

}
