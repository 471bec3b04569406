/*
 * Unbind response holding one boolean result, read back through getValue to see success.
 */
package com.ralvalor.pushsdk.http.bean;

/**
 * 解绑响应结果
 */
public class UnbindSerResult {

    private boolean value;

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
