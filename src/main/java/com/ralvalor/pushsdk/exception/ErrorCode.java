/*
 * Defines the integer error codes used by the push SDK and maps a few of them to user-facing
 * Chinese messages. Codes from 30000 upward are grouped by operation in blocks of ten (init,
 * subscribe, unsubscribe, release, start, stop), with a general parameter error at 30100. The
 * service and notification codes are fixed literals from 500 to 602, well away from that range.
 * getECodeMsg is the class's only behaviour: a static lookup with no state.
 */
package com.ralvalor.pushsdk.exception;

/**
 * <p>
 * Title:异常代码类
 * </p>
 */
public class ErrorCode {

    /**
     * 说明：error code 30000 开始是为Push开的。 * 10-19 : push 初始化 * 20-29 :
     * 订阅 * 30-39 : 反订阅 * 40-49 : 释放 * 50-59 : 启动 * 60-69 : 关闭
     */
    private static final int ECODE_BEGIN = 30000;

    /** 初始化成功。*/
    public static final int ECODE_PUSH_INIT_OK = ECODE_BEGIN + 10;
    /** 初始化失败*/
    public static final int ECODE_PUSH_INIT_FAIL = ECODE_BEGIN + 11;
    /** 初始化，参数错误。*/
    public static final int ECODE_PUSH_INIT_PARA_ERROR = ECODE_BEGIN + 12;
    /** 初始化，已经初始化成功，不能初始化*/
    public static final int ECODE_PUSH_INITED = ECODE_BEGIN + 13;

    /** 订阅成功*/
    public static final int ECODE_PUSH_SUB_OK = ECODE_BEGIN + 20;
    /** 订阅失败。*/
    public static final int ECODE_PUSH_SUB_FAIL = ECODE_BEGIN + 21;
    /** 订阅参数错误。*/
    public static final int ECODE_PUSH_SUB_PARA_ERROR = ECODE_BEGIN + 22;
    /** 订阅 失败，因为Npc 没有打开 ***/
    public static final int ECODE_PUSH_SUB_NPC_CLOSE = ECODE_BEGIN + 23;

    /** 反订阅成功*/
    public static final int ECODE_PUSH_UNSUB_OK = ECODE_BEGIN + 30;
    /** 反订阅失败*/
    public static final int ECODE_PUSH_UNSUB_FAIL = ECODE_BEGIN + 31;
    /** 反订阅参数错误*/
    public static final int ECODE_PUSH_UNSUB_PARA_ERROR = ECODE_BEGIN + 32;

    /** 该sdk的push已经release。*/
    public static final int ECODE_PUSH_RELEASE_OK = ECODE_BEGIN + 40;
    /** Push 释放失败。*/
    public static final int ECODE_PUSH_RELEASE_FAIL = ECODE_BEGIN + 41;
    /** 释放时，还有话题没有反订阅。*/
    public static final int ECODE_PUSH_RELEASE_NOT_UNSUB = ECODE_BEGIN + 42;

    /** 启动成功，表示已经开始接收Push消息 ***/
    public static final int ECODE_PUSH_START_OK = ECODE_BEGIN + 50;
    /** 启动失败，表示无法启动接收Push消息 */
    public static final int ECODE_PUSH_START_FAIL = ECODE_BEGIN + 51;
    /** 启动失败，没有主题 */
    public static final int ECODE_PUSH_START_NOTOPIC = ECODE_BEGIN + 52;
    /**关闭成功**/
    public static final int ECODE_PUSH_STOP_OK = ECODE_BEGIN + 60;
    /**关闭失败**/
    public static final int ECODE_PUSH_STOP_FAIL = ECODE_BEGIN + 61;

    /** 参数错误 */
    public static final int ECODE_PUSH_PARA_ERROR = ECODE_BEGIN + 100;

    /** 基础服务问题**/
    public static final int ECODE_PUSH_SERVICE_ERROR = 500;
    /** 解绑出现异常*/
    public static final int ECODE_PUSH_UNBIND_ERROR = 501;

    /**基础服务通知消息成功**/
    public static final int ECODE_PUSH_SERVICE_NOTY_OK = 601;
    /**基础服务通知消息失败**/
    public static final int ECODE_PUSH_SERVICE_NOTY_FAIL = 602;

    /**
     * 获取异常提示信息。
     * @param errorCode 错误代码
     * @return String
     */
    public static String getECodeMsg(final int errorCode) {
        // Default text for any code without its own case below. This covers every *_OK code and
        // most failure codes.
        String errorString = "未知异常";
        // A switch works here because every constant is a compile-time int; for example,
        // ECODE_PUSH_INIT_PARA_ERROR is 30000 + 12 = 30012.
        switch (errorCode) {

        // The value is 500 as a literal, not an offset from ECODE_BEGIN, so it cannot clash with
        // the 30000-range codes.
        case ECODE_PUSH_SERVICE_ERROR:
            errorString = "未安装基础推送服务";
            break;
        
        // Push SDK 推送相关
        case ECODE_PUSH_PARA_ERROR:
            // Generic parameter error, 30000 + 100 = 30100. The per-operation parameter errors
            // below get more specific wording.
            errorString = "参数错误";
            break;
        case ECODE_PUSH_INIT_PARA_ERROR:
            errorString = "初始化参数错误";
            break;
        case ECODE_PUSH_SUB_PARA_ERROR:
            errorString = "订阅主题参数错误";
            break;
        case ECODE_PUSH_UNSUB_PARA_ERROR:
            errorString = "反订阅主题参数错误";
            break;

        // For example, ECODE_PUSH_INIT_FAIL (30011) or ECODE_PUSH_UNBIND_ERROR (501) land here and
        // return "未知异常".
        default:
            break;
        }
        return errorString;
    }
}
