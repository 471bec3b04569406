/*
 * Carries a history-deletion request as six string fields added on top of RequestBean. Each field
 * has a plain getter and setter that store and return the value unchanged. Numeric values such as
 * the start id and quantity are kept as strings, so any parsing or range check must happen outside
 * this class. Every field is null until set.
 */
package com.ralvalor.pushsdk.http.bean;

/**
 * 删除历史消息请求实体类
 */
public class RequestDelMsgBean extends RequestBean {
    
    private String appId;
    
    private String topic;
    
    private String devType;
    
    private String startId;
    
    private String quantity;
    
    /**
     * Capitalised field name. setExt assigns it without this because the lowercase parameter ext
     * differs in case and so does not shadow the field.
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
     * 设置业务标识符
     * @param appId
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * 获取主题
     * @return
     */
    public String getTopic() {
        return topic;
    }

    /**
     * 设置主题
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
     * 获取起始id
     * @return
     */
    public String getStartId() {
        return startId;
    }

    /**
     * 设置起始id
     * @param startId
     */
    public void setStartId(String startId) {
        this.startId = startId;
    }

    /**
     * 获取删除消息数量
     * @return
     */
    public String getQuantity() {
        return quantity;
    }

    /**
     * 设置删除消息数量
     * @param quantity
     */
    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    /**
     * 获取可选项
     * @return
     */
    public String getExt() {
        return Ext;
    }

    /**
     * 设置可选项
     * @param ext
     */
    public void setExt(String ext) {
        Ext = ext;
    }
}
