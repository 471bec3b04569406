/*
 * Unbind request that adds no fields to the inherited id, method and params.
 */
package com.ralvalor.pushsdk.http.bean;

/**
 * 解绑推送的请求实体类
 */
public class RequestUnbindBean extends RequestBean {

    private static final long serialVersionUID = 1L;
}
