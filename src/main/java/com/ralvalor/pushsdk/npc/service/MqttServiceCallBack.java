package com.ralvalor.pushsdk.npc.service;

import java.util.List;

/**
 * 类说明 提供给library-provider的接口
 */

public interface MqttServiceCallBack {

    /**
     * 订阅
     */
    boolean subTopic(List<String> tpcs, String packageName);

    /**
     * 取消订阅
     */
    void unsubTopic(List<String> subTopics, String packageName);

    /**
     * 发送消息
     */
    void deliverMsg(String msg, String topic);

    /**
     * 注销Mqtt，同时关闭service
     */
    void stopPush();
}
