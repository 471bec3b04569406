/*
 * JSON-RPC style request that adds a method name and a parameter map to the inherited id. Both
 * fields have setters here but no getters.
 */
package com.ralvalor.pushsdk.http.bean;

import java.util.Map;

/**
 * 请求实体类，直接使用时为JSON-RPC请求（id、method、params）
 */
public class RequestBean extends BaseBean {

    private static final long serialVersionUID = 1L;

    private String method;

    private Map<String, ?> params;

    /**
     * 设置请求方法
     * @param method
     */
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * 设置请求参数
     * @param params
     */
    public void setParams(Map<String, ?> params) {
        this.params = params;
    }
}
