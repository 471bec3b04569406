/*
 * Sends two kinds of broadcasts through a lazily created singleton. One is a state code kept
 * within the caller's own package. The other is a message's content, topic and id, addressed to a
 * named package under NOTIFY_ACTION. Extra keys come from Constants, so receivers must read them
 * with the same keys and types, with the id read as a long.
 */
package com.ralvalor.pushsdk.manager;

import android.content.Context;
import android.content.Intent;

import com.ralvalor.pushsdk.npc.entry.Constants;

/**
 * 发送广播类
 */
public class BroadcastManager {
    private static BroadcastManager mInstance;
    private BroadcastManager(){};
    public static BroadcastManager getInstance(){
        // Locking on the class makes the null check and the creation one atomic step, so
        // concurrent first calls still share a single instance.
        synchronized (BroadcastManager.class){
            if (mInstance == null){
                mInstance = new BroadcastManager();
            }
        }
        return mInstance;
    }

    /**
     * 发送广播 告知NPA NPS的状态
     * @param context
     * @param code
     */
    public void sendPushCodeIntent(Context context,String code){
        Intent inPushState = new Intent();
        inPushState.setPackage(context.getPackageName());
        inPushState.setAction(Constants.PUSH_STATE_ACTION);
        inPushState.putExtra(Constants.PUSH_CODE, code);
        context.sendBroadcast(inPushState);
    }

    /**
     * 发送消息给apush sdk
     * @param context
     * @param c 内容
     * @param topic 主题
     * @param pg 包名
     * @param id 消息id
     */
    public void sendPushMsgIntent(Context context, String c, String topic, String pg, long id) {
        Intent intent = new Intent();
        intent.setAction(Constants.NOTIFY_ACTION);
        // If pg is null, setPackage clears the restriction and the broadcast reaches any receiver
        // registered for the action.
        intent.setPackage(pg);
        intent.putExtra(Constants.PUSH_NOTIFY_KEY, c);
        intent.putExtra(Constants.PUSH_TOPIC_KEY, topic);
        intent.putExtra(Constants.PUSH_NOTIFY_ID, id);
        context.sendBroadcast(intent);
    }
}
