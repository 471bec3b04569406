/*
 * Reacts to two kinds of broadcast. An invite addressed to this package makes it resend the stored
 * topics to the push service, unless push is turned off or no topics are saved. Power,
 * user-present and screen-on events trigger a liveness check. If the push service is missing, a
 * background task restarts it when a client id is stored; otherwise a ping broadcast is sent.
 */
package com.ralvalor.pushsdk.npc.npcs.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

import java.util.ArrayList;
import java.util.List;

public class NPCUtilReceiver extends BroadcastReceiver {



    private final String MQTTS_ACTION = "com.ralvalor.MqttService";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if("com.ralvalor.npcs.INVITESUB".equals(action)){

            String npcLivePackage = intent.getStringExtra(Constants.PG_KEY);

            // equalsIgnoreCase returns false for a missing extra, so an invite without a package
            // is ignored the same way as one for another app.
            if(!context.getPackageName().equalsIgnoreCase(npcLivePackage)){
                return;
            }

            LogHelper.getHelper().d("接收到邀请注册广播，进行注册");

            int pushState = SharedPreUtils.getPushState(context);
            // Any state other than PUSH_STATE_OK means the user closed push, so no topics are
            // resent.
            if(pushState!=Constants.PUSH_STATE_OK) {
                LogHelper.getHelper().d("This push is closed by you   pushState--->>" + pushState);
                return;
            }

            List<String> topics = SharedPreUtils.getPushTopics(context);
            // An empty topic list sends nothing.
            if(topics.size()!= 0){
                Intent i = new Intent();
                i.setAction("com.ralvalor.npcs.SUBTOPIC");
                i.setPackage(npcLivePackage);
                i.putStringArrayListExtra("topic", (ArrayList<String>) topics);
                i.putExtra("pg", context.getPackageName());

                LogHelper.getHelper().d("subscribeTopic");

                context.sendBroadcast(i);
            }

        } else if(Intent.ACTION_POWER_CONNECTED.equals(action)||Intent.ACTION_POWER_DISCONNECTED.equals(action)
                ||Intent.ACTION_USER_PRESENT.equals(action)||Intent.ACTION_SCREEN_ON.equals(action)){

            // These frequent system events act as chances to find out whether the push service has
            // died.
            LogHelper.getHelper().d("收到系统广播，检测是否推送还在运行-->>");

            if (!NPCManager.isNPCService(context)) {

                LogHelper.getHelper().d("收到重启广播,无NPCS存在，重启");
                reStartNPCS(context);

            } else {

                checkPing(context);
            }
        }
    }

    private void reStartNPCS(Context context) {

        // The check runs on a new thread, keeping the running-services query and preference reads
        // off the main thread that runs onReceive.
        Thread startNpcsThread = new Thread(new StartNpcsTask(context));
        startNpcsThread.start();
    }

    /**
     * 手动Ping服务器
     */
    private void checkPing(Context context) {

        LogHelper.getHelper().d("手动ping服务器");

        Intent in = new Intent();
        in.setPackage(context.getPackageName());
        in.setAction("com.ralvalor.mqtt.ping");
        context.sendBroadcast(in);

    }
    /**
     * Checks again before starting, because the service may have started between the broadcast and
     * this thread running.
     */
    class StartNpcsTask implements Runnable{
        Context context;
        public StartNpcsTask(Context context){
            this.context=context;
        }
        @Override
        public void run() {
            if (NPCManager.isNPCService(context)) {

                LogHelper.getHelper().i("NPCRec:npcs exist, don't restart npcs");
                return;
            }
            LogHelper.getHelper().i("NPCRec:npcs not exist , restart npcs");

            String clientId = SharedPreUtils.getPushClientId(context);
            // A stored client id of "0" stops the restart here, so the push service is started
            // only after a real id was saved.
            if(clientId.equals("0")){

                LogHelper.getHelper().i("can't find clientid and can't start pushservice");

                return;
            }

            Intent intent = new Intent();
            intent.setPackage(context.getPackageName());
            intent.setAction(MQTTS_ACTION);
            // Same action and package as GuardService uses, so both paths start the same push
            // service.
            context.startService(intent);

        }
    }
}
