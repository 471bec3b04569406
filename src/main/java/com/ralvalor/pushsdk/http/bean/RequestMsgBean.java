/*
 * Carries a history-pull request with the same six string fields as RequestDelMsgBean, added on
 * top of RequestBean. Each field is stored and returned unchanged through plain accessors, and
 * every field is null until set.
 */
package com.ralvalor.pushsdk.http.bean;

/**
 * 拉取历史消息请求实体类
 */
public class RequestMsgBean extends RequestBean {
    
    private String appId;
    
    private String topic;
    
    private String devType;
    
    private String startId;
    
    /**
     * Kept as a string, so the requested count is neither parsed nor bounded here, and an unset
     * value stays null.
     */
    private String quantity;
    
    /**
     * Capitalised field name. setExt assigns it directly because the lowercase parameter ext does
     * not shadow it.
     */
    private String Ext;

    /**
     * 获取业务标识符
     * @return
     */
    public String getAppId() {
        return appId;
    }

    /**
     * 设置业务名
     * @param appId
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * 获取消息服务
     * @return
     */
    public String getTopic() {
        return topic;
    }

    /**
     * 设置消息服务名
     * @param topic
     */
    public void setTopic(String topic) {
        this.topic = topic;
    }

    /**
     * 获取设备类型
     * @return
     */
    public String getDevType() {
        return devType;
    }

    /**
     * 设置设备类型
     * @param devType
     */
    public void setDevType(String devType) {
        this.devType = devType;
    }

    /**
     * 获取本地末条消息id
     * @return
     */
    public String getStartId() {
        return startId;
    }

    /**
     * 设置本地末条消息id
     * @param startId
     */
    public void setStartId(String startId) {
        this.startId = startId;
    }

    /**
     * 获取请求历史消息数量
     * @return
     */
    public String getQuantity() {
        return quantity;
    }

    /**
     * 设置请求历史消息数量
     * @param quantity
     */
    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getExt() {
        return Ext;
    }

    public void setExt(String ext) {
        Ext = ext;
    }
}
