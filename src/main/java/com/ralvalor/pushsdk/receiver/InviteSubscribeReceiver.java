/*
 * Receives broadcasts and singles out those whose action equals INVITE_ACTION_STRING, leaving
 * every other action untouched.
 */
package com.ralvalor.pushsdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InviteSubscribeReceiver extends BroadcastReceiver {

    public static final String INVITE_ACTION_STRING = "com.ralvalor.npcs.SUB";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (INVITE_ACTION_STRING.equals(intent.getAction())) {

        }
    }
}
