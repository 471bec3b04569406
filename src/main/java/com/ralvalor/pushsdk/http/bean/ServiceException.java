package com.ralvalor.pushsdk.http.bean;

/**
 * 请求推送服务时的异常，携带错误码
 */
public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int errCode;

    private ServiceException(int errCode, String message, Throwable cause) {
        super(message, cause);
        this.errCode = errCode;
    }

    /**
     * 创建异常
     * @param errCode 错误码
     * @param message 错误描述
     * @param cause 原始异常
     * @return ServiceException
     */
    public static ServiceException create(int errCode, String message, Throwable cause) {
        return new ServiceException(errCode, message, cause);
    }

    public int getErrCode() {
        return errCode;
    }
}
