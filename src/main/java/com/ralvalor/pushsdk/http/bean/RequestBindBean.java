/*
 * Bind request that extends the JSON-RPC request with app id, connection id, user id and device
 * type. Each has a setter and no getter, and the inherited id, method and params stay settable.
 */
package com.ralvalor.pushsdk.http.bean;

/**
 * 绑定推送的请求实体类
 */
public class RequestBindBean extends RequestBean {

    private static final long serialVersionUID = 1L;

    private String appId;

    private String connId;

    private String userId;

    private String devType;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setConnId(String connId) {
        this.connId = connId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }
}
