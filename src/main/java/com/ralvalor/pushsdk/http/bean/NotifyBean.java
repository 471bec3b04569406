/*
 * Serializable holder for one message. Its single-letter fields i, c, t and e are exposed through
 * getId, getContext, getType and getExp, while topic, pg and appId keep their own names in the
 * accessors.
 */
package com.ralvalor.pushsdk.http.bean;

import java.io.Serializable;

/**
 * 消息结构类
 */
public class NotifyBean  implements Serializable{
    
    private long i;
    
    /**
     * Empty string rather than null until set, so getContext never returns null unless null is
     * passed to setContext.
     */
    private String c = "";
    
    /**
     * Starts at -1, which matches none of the Constants MSG_TYPE codes (1 to 6), so an unset type
     * can be told apart from any real one.
     */
    private int t = -1;
    
    private long e;
    
    private String topic;
    
    private String pg;
    
    private String appId;

    public String getContext() {
        return c;
    }

    public void setContext(String context) {
        this.c = context;
    }

    public int getType() {
        return t;
    }

    public void setType(int type) {
        this.t = type;
    }

    public long getId() {
        return i;
    }

    public void setId(long id) {
        this.i = id;
    }

    public long getExp() {
        return e;
    }

    public void setExp(long exp) {
        this.e = exp;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getPg() {
        return pg;
    }

    public void setPg(String pg) {
        this.pg = pg;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
