// 推送服务对组件级处理接口
package com.ralvalor.pushsdk.aidl;

interface IPushWork {
    void sendMessage(String topic, String msg);
    void subTopic(in List<String> topics, String appid);
    void unsubTopic(in List<String> topics, String appid);
    void stopPush();
    void checkPing();
    boolean getConnState();
    void bindNpcFail();
}
