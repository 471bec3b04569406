/*
 * Holds a history-pull reply as an int flag plus an array of MsgBean, which stays null until
 * setData is called.
 */
package com.ralvalor.pushsdk.http.bean;

/**
 * 拉取历史消息响应类
 */
public class RequestMsgResult {
    
    /**
     * The flag constants are strings while value is an int, so comparing them needs a conversion
     * such as Integer.parseInt(VALUE_HAVE_MSG) == getValue().
     */
    public static final String VALUE_HAVE_MSG = "1";
    
    public static final String VALUE_NOMORE_MSG = "0";
    
    private int value;
    
    private MsgBean[] data;

    /**
     * 获取是否拉取到消息
     * @return
     */
    public int getValue() {
        return value;
    }

    /**
     * 设置是否拉取到消息
     * @param value
     */
    public void setValue(int value) {
        this.value = value;
    }

    /**
     * 获取消息
     * @return
     */
    public MsgBean[] getData() {
        return data;
    }

    /**
     * 设置消息
     * @param data
     */
    public void setData(MsgBean[] data) {
        this.data = data;
    }
}
