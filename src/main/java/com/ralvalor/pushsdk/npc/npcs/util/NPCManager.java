/*
 * Checks whether this app's push service is running and, depending on the result, starts it or
 * sends it control broadcasts. Each broadcast helper except checkNpcOnline calls isNPCService
 * first. That call also stores the matched package in npcPackage, which the outgoing intents
 * target. Results come back as ErrorCode ints, and when no service runs a call returns a service
 * error instead of broadcasting.
 */
package com.ralvalor.pushsdk.npc.npcs.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ralvalor.pushsdk.exception.ErrorCode;
import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.utils.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class NPCManager {

    /**
     * Set only when a match is found, and the match requires this app's package, so it always
     * holds the caller's own package name.
     */
    private static String npcPackage;

    //判断NPCS是否存活
    public static boolean isNPCService(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry; on Android 8.0+ only the caller's own services
        // come back, which suffices since only this package is matched.
        List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {

            // Both tests must pass, e.g. a service with the same class-name suffix in another app
            // is skipped.
            if (runningServiceInfo.service.getClassName().endsWith(Constants.NPCS_NAME) && runningServiceInfo.service.getPackageName().equals(context.getPackageName())) {

                npcPackage = runningServiceInfo.service.getPackageName();

                LogHelper.getHelper().d("NPCS IS EXISTED::" + "  PROCESS::" + runningServiceInfo.process);

                return true;
            }
        }
        LogHelper.getHelper().d("NPCS IS INEXISTED");
        return false;
    }

    //初始化NPCS
    public static int initNPC(Context context) {
        // An already running service yields PUSH_INITED, and no second start is attempted.
        if (isNPCService(context)) {
            return ErrorCode.ECODE_PUSH_INITED;
        }
        Intent intent = new Intent();
        intent.setAction(Constants.PUSHSERVICE_ACTION);
        intent.setPackage(context.getPackageName());
        ComponentName componentName = null;
        try {
            // startService returns null when no service matches; a thrown exception also leaves
            // componentName null, so both cases end as INIT_FAIL.
            componentName = context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (componentName != null) {
            LogHelper.getHelper().d("START NPCS");
            return ErrorCode.ECODE_PUSH_INIT_OK;
        } else {
            return ErrorCode.ECODE_PUSH_INIT_FAIL;
        }
    }

    @SuppressLint("NewApi")
    public static int subscribeTopic(List<String> topicKeys, String pg, Context context) {

        if (isNPCService(context)) {

            Intent intent = new Intent();
            intent.setAction("com.ralvalor.npcs.SUBTOPIC");
            intent.setPackage(npcPackage);
            // The list is copied into an ArrayList because the extra needs that type; a null
            // topicKeys throws here.
            intent.putStringArrayListExtra("topic", new ArrayList<String>(topicKeys));
            intent.putExtra("pg", pg);
            LogHelper.getHelper().d("subscribeTopic");
            context.sendBroadcast(intent);

            // SUB_OK means only that the broadcast was sent; the subscription's outcome is not
            // awaited.
            return ErrorCode.ECODE_PUSH_SUB_OK;
        }

        return ErrorCode.ECODE_PUSH_SERVICE_ERROR;
    }

    public static int unsubscribeTopic(List<String> topicKeys, String pg, Context context) {
        if (isNPCService(context)) {
            Intent intent = new Intent();
            intent.setAction("com.ralvalor.npcs.UNSUBTOPIC");
            intent.setPackage(npcPackage);
            intent.putStringArrayListExtra("topic", new ArrayList<String>(topicKeys));
            intent.putExtra("pg", pg);

            LogHelper.getHelper().d("unsubscribeTopic");

            context.sendBroadcast(intent);

            return ErrorCode.ECODE_PUSH_UNSUB_OK;
        }
        return ErrorCode.ECODE_PUSH_SERVICE_ERROR;
    }

    /**
     * Sends a stop broadcast to the running push service; with no service running nothing is sent.
     */
    public static int closePush(Context context) {

        if (isNPCService(context)) {
            Intent intent = new Intent();
            intent.setAction("com.ralvalor.npcs.PUSHSTOP");
            intent.setPackage(npcPackage);
            LogHelper.getHelper().d("closePush");
            context.sendBroadcast(intent);
            return ErrorCode.ECODE_PUSH_STOP_OK;
        }

        return ErrorCode.ECODE_PUSH_SERVICE_ERROR;

    }

    /**
     * Unlike the other helpers, sends the ping broadcast to this package without first checking
     * that the push service is running.
     */
    public static void checkNpcOnline(Context context) {
        Intent in = new Intent();
        in.setAction("com.ralvalor.mqtt.ping");
        in.setPackage(context.getPackageName());
        context.sendBroadcast(in);
    }

}
