/*
 * Delete-message response that carries one integer result value, with a getter and setter.
 */
package com.ralvalor.pushsdk.http.bean;

/**
 * 删除消息响应结果
 */
public class DelMsgResult {

    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
