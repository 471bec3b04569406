/*
 * Reacts to power, unlock, screen-on and connectivity broadcasts. If the push service is not
 * running it restarts it; otherwise it asks the live MQTT connection to check its ping. The
 * callback is a static field set by the service and is shared by every receiver instance. Restarts
 * run on a background executor and check again that the service is absent, since it may have
 * started in the meantime.
 */
package com.ralvalor.pushsdk.npc.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ralvalor.pushsdk.NPCManager;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.ProviderUtil;
import com.ralvalor.pushsdk.utils.XDJAExecutorService;

public class MqttServiceReceiver extends BroadcastReceiver {

    /**
     * Stays null until the service sets it. While it is null, broadcasts that find the service
     * running do nothing.
     */
    private static MqttConnectCallback mqttConnectCallback;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_POWER_CONNECTED.equals(

                action) || Intent.ACTION_POWER_DISCONNECTED.equals(action)
                || Intent.ACTION_USER_PRESENT.equals(action)
                || Intent.ACTION_SCREEN_ON.equals(action)
                || ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                ) {
            LogHelper.getHelper().d("收到系统广播，检测是否推送还在运行-->>");
            if (!NPCManager.isNPCService(context)) {
                LogHelper.getHelper().d("收到重启广播,无NPCS存在，重启");
                // 启动推送服务
                reStartNPCS(context);
            } else {
                // check ping
                if (null != mqttConnectCallback) {
                    LogHelper.getHelper().i("NetWork is Changed and checkPing");
                    mqttConnectCallback.checkPing();
                }
            }
        }
    }

    public static void setMqttConnectCallBack(MqttConnectCallback callBack) {
        mqttConnectCallback = callBack;
    }

    private void reStartNPCS(Context context) {
        XDJAExecutorService.BUSINESS_LIMITED_TASK_EXECUTOR
                .execute(new StartNpcsTask(context));
    }

    class StartNpcsTask implements Runnable {
        Context context;

        public StartNpcsTask(Context context) {
            this.context = context;
        }

        /**
         * 重启前再判断
         */
        public void run() {
            if (NPCManager.isNPCService(context)) {
                LogHelper.getHelper().i(
                        "NPCRec:npcs exist, don't restart npcs");
                return;
            }
            LogHelper.getHelper().i(
                    "NPCRec:npcs not exist , restart npcs");
            try {
                String appid = ProviderUtil.getPushNotifyBinder(context,
                        context.getPackageName()).getAppId();
                LogHelper.getHelper().d("getAppid::"+appid);
                // An app id of "0" aborts the restart. Any exception while reading it also aborts,
                // including a null app id, whose equals call throws.
                if (appid.equals("0")){
                    LogHelper.getHelper().i("can't find clientid and can't start pushservice");
                    return;
                }
            } catch (Exception e) {
                LogHelper.getHelper().e("start pushservice fail code 1002");
                return;
            }

            // The intent is explicit, limited to this app's own package and the push service
            // action.
            Intent npcsIntent = new Intent();
            npcsIntent.setPackage(context.getPackageName());
            npcsIntent.setAction("com.ralvalor.PushService");
            context.startService(npcsIntent);
        }
    }
}
