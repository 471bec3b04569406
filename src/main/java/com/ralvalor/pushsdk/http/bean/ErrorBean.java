/*
 * Error reported by the server, a numeric code and a message, exposed through getters only.
 */
package com.ralvalor.pushsdk.http.bean;

/**
 * 服务器返回的错误信息
 */
public class ErrorBean {

    private int code;

    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
