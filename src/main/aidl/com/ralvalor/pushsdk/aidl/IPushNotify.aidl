// 推送服务回调SDK的推送通知接口
package com.ralvalor.pushsdk.aidl;

interface IPushNotify {
    void newMsgArrived(String topic, String message);
    void pushStateChange(String pushCode);
    void pushInviteSub(String pg, String conid);
    void unbindNpc();
    String getAppId();
}
