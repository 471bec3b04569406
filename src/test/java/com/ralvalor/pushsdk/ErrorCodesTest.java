/*
 * Checks the message lookups of two code tables: ErrorCode.getECodeMsg for SDK-level codes and
 * ErrCode.getErrMsg for request codes, including ErrCode's fallback texts.
 */
package com.ralvalor.pushsdk;

import com.ralvalor.pushsdk.exception.ErrorCode;
import com.ralvalor.pushsdk.utils.ErrCode;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 18: messages for error codes. */
public class ErrorCodesTest {

    @Test
    public void messagesForCodes() {
        assertEquals("未安装基础推送服务", ErrorCode.getECodeMsg(500));
        assertEquals("初始化参数错误", ErrorCode.getECodeMsg(30012));
        assertEquals("订阅主题参数错误", ErrorCode.getECodeMsg(30022));
        assertEquals("反订阅主题参数错误", ErrorCode.getECodeMsg(30032));
        assertEquals("参数错误", ErrorCode.getECodeMsg(30100));
        // 30010 maps to the generic unknown-exception text.
        assertEquals("未知异常", ErrorCode.getECodeMsg(30010));

        assertEquals("服务器返回错误", ErrCode.getErrMsg(33566730));
        assertEquals("服务端返回数据格式转换出错", ErrCode.getErrMsg(33566736));
        // A code with no entry of its own gets the unknown-error text with the code itself
        // appended.
        assertEquals("未知错误:33566999", ErrCode.getErrMsg(33566999));
        assertEquals("服务端返回null", ErrCode.getErrMsg(33566731));
        // a code below the range gives the last message again
        assertEquals("服务端返回null", ErrCode.getErrMsg(5));
    }
}
