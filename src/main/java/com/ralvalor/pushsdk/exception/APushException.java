package com.ralvalor.pushsdk.exception;

/**
 * <p>Title:异常类</p>
 * 可携带错误代码、错误描述及异常错误对象实例。
 */
public class APushException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * 异常类对象
     */
    public APushException() {
        super();
    }

    /**
     * 异常类对象
     * @param msg msg
     */
    public APushException(final String msg) {
        super(msg);
    }

    /**
     * 错误代码
     */
    private int eCode;
    /**
     * 错误描述
     */
    private String eMsg;
    /**
     * 异常对象Object
     */
    private Object objEx;

    /**
     * @return code
     */
    public int getECode() {
        return eCode;
    }
    /**
     * @param errCode errCode
     */
    public void setECode(final int errCode) {
        this.eCode = errCode;
    }
    /**
     * @return errMsg
     */
    public String getEMsg() {
        return eMsg;
    }
    /**
     * @param errMsg errMsg
     */
    public void setEMsg(final String errMsg) {
        this.eMsg = errMsg;
    }
    /**
     * @return objEx
     */
    public Object getObjEx() {
        return objEx;
    }
    /**
     * @param objEx objEx
     */
    public void setObjEx(final Object objEx) {
        this.objEx = objEx;
    }
}
