/*
 * Gives another process a way into the SDK: call hands out an IPushNotifyBinder in a Bundle, and
 * the remote side calls its methods to pass in messages and state changes. Messages are
 * rebroadcast to this app's own package, and state codes go out through BroadcastManager. Invite
 * requests store the connection id, then check the bind state before starting NPCManager's bind
 * flow. The data methods hold nothing and return null or zero.
 */
package com.ralvalor.pushsdk.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;

import com.ralvalor.pushsdk.NPCManager;
import com.ralvalor.pushsdk.PushClient;
import com.ralvalor.pushsdk.aidl.IPushNotify;
import com.ralvalor.pushsdk.manager.BroadcastManager;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

public class NotifyProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return false;
    }

    /**
     * XPush组件与SDK级别交互接口
     * @return Bundle数据
     */
    @Nullable
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        //获取提供给用户的推送回调接口
        if (method.equals("GetPushNotifyBinder")) {
            // A new binder is made on each call and returned under the key pushNotifyBinder, which
            // ProviderUtil.getPushNotifyBinder reads.
            IPushNotifyBinder binder = new IPushNotifyBinder();
            Bundle bundle = new Bundle();
            bundle.putBinder("pushNotifyBinder", binder);
            return bundle;
        }
        // Any other method name yields null, which ProviderUtil treats as no binder.
        return null;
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

    /**
     * XPush回调SDK的推送通知接口
     */
    public class IPushNotifyBinder extends IPushNotify.Stub {

        /**
         * 推送消息接收
         */
        @Override
        public void newMsgArrived(String topic, String message) throws RemoteException {
            LogHelper.getHelper().d("接收到XPush传递消息 topic : " + topic + "  message : " + message);
            Intent in = new Intent();
            in.setAction("com.ralvalor.apushsdk");
            // setPackage limits delivery to receivers in this app. The action and the extras c and
            // topic match what NPCNotifyReceiver reads; no msgid is set, so that receiver sees 0.
            in.setPackage(getContext().getPackageName());
            in.putExtra("c", message);
            in.putExtra("topic", topic);
            getContext().sendBroadcast(in);
        }

        /**
         * 推送状态响应，以广播形式转发状态码
         */
        @Override
        public void pushStateChange(String pushCode) throws RemoteException {
            BroadcastManager.getInstance().sendPushCodeIntent(getContext(), pushCode);
        }

        /**
         * 绑定NPC
         *
         * @param conid 与推送服务端通信全局id
         */
        @Override
        public void pushInviteSub(String pg, String conid) throws RemoteException {
            //保存通信id
            SharedPreUtils.savePushConnid(getContext(), conid);
            //查询设备是否绑定
            if (!PushClient.getPushBindState(getContext())) {
                // The connid saved above is kept, but the bind flow is skipped and code 10005 is
                // broadcast instead.
                LogHelper.getHelper().d("当前推送未被绑定");
                BroadcastManager.getInstance().sendPushCodeIntent(getContext(), "10005");
                return ;
            }
            //进入绑定流程
            NPCManager.bindNpc(getContext());
        }

        @Override
        public void unbindNpc() throws RemoteException {
            // Stores bind state 1 and broadcasts the same code 10005 that pushInviteSub sends when
            // not bound.
            SharedPreUtils.savePushBindState(getContext(), 1);
            BroadcastManager.getInstance().sendPushCodeIntent(getContext(), "10005");
        }

        @Override
        public String getAppId() throws RemoteException {
            // Returns the app id held by SharedPreUtils to the remote caller.
            return SharedPreUtils.getAppid(getContext());
        }

    }

}
