/*
 * Generic result holding a code, a message and a payload. The code starts as ErrCode.Err_None, so
 * a new Result counts as success until setResultCode changes it.
 */
package com.ralvalor.pushsdk.utils;

/**
 * 请求结果：返回码、返回消息及数据
 */
public class Result<T> {

    private int resultCode = ErrCode.Err_None;

    private String message;

    private T data;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * 是否出错
     * @return 返回码不为ErrCode.Err_None时为true
     */
    public boolean isError() {
        // Any code other than Err_None counts as an error, including codes with no known message.
        return resultCode != ErrCode.Err_None;
    }
}
