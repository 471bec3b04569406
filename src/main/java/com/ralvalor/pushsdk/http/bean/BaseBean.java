/*
 * Base for request and response beans, carrying the request id that a response echoes back, with a
 * fixed serial version.
 */
package com.ralvalor.pushsdk.http.bean;

import java.io.Serializable;

/**
 * 请求与响应的公共字段
 */
public class BaseBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 请求标识，响应中原样返回
     */
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
