/*
 * Base receiver that sorts two broadcast actions, matched without regard to case, into the
 * abstract onNotificationArrived and onPushStateListener hooks that a subclass implements.
 */
package com.ralvalor.pushsdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class NPCNotifyReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if (action == null) {
      return;
    }

    if (action.equalsIgnoreCase("com.ralvalor.apushsdk")) {
      String message = intent.getStringExtra("c");
      String topic = intent.getStringExtra("topic");
      // A missing msgid reads as 0; broadcasts from NotifyProvider.newMsgArrived set none.
      long msgId = intent.getLongExtra("msgid", 0l);

      // A message without text or topic is dropped without calling the hook.
      if (message == null || topic == null) {
        return;
      }

      onNotificationArrived(context, message, topic, msgId);

    } else if (action.equalsIgnoreCase("com.ralvalor.npcs.PUSHSTATE")) {
    	String state = intent.getStringExtra("pushcode");
    	
    	// A broadcast without a pushcode extra is ignored.
    	if(state == null){
    		return;
    	}
    	
    	onPushStateListener(context, state);
    }
  }


  /**
   * 消息到达通知
   *
   * @param context 上下文对象
   * @param txt     消息文本
   */
  protected abstract void onNotificationArrived(Context context, String txt, String topic, long msgId);
  
  /**
   * 推送状态监听
   * 
   * @param context  上下文对象
   * @param code  请求结果
   */
  protected abstract void onPushStateListener(Context context, String code);
}
