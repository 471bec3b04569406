/*
 * Message bean with an id, content text and expiry time, readable only through its getters.
 */
package com.ralvalor.pushsdk.http.bean;

/**
 * 消息内容类
 */
public class MsgBean {

    private long id;

    private String con;

    private long exp;

    public long getId() {
        return id;
    }

    public String getCon() {
        return con;
    }

    public long getExp() {
        return exp;
    }
}
