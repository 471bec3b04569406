/*
 * Bind response that carries one integer result value, with a getter and setter.
 */
package com.ralvalor.pushsdk.http.bean;

/**
 * 绑定响应结果
 */
public class BindSerResult {

    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
