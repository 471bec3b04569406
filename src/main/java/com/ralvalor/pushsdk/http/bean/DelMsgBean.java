/*
 * Carries a message-deletion request's user, start id and size as unchecked strings on top of
 * RequestBean.
 */
package com.ralvalor.pushsdk.http.bean;

/**
 * 删除消息请求类
 */
public class DelMsgBean extends RequestBean{
    
    private String user;
    
    /**
     * Empty string rather than null until set, unlike the other two fields, which start as null.
     */
    private String msgStartId = "";
    
    private String delMsgSize;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getMsgStartId() {
        return msgStartId;
    }

    public void setMsgStartId(String msgStartId) {
        this.msgStartId = msgStartId;
    }

    public String getDelMsgSize() {
        return delMsgSize;
    }

    public void setDelMsgSize(String delMsgSize) {
        this.delMsgSize = delMsgSize;
    }
}
