/*
 * Holds error code constants and a static ErrMsg text that getErrMsg(int) fills in for a code.
 * Server-side codes are offsets from ErrBaseNum, for example ErrBaseNum + 11 gives 33566731.
 */
package com.ralvalor.pushsdk.utils;

public class ErrCode {
    public static final int Err_None = 0;

    //服务端返回的错误基础码
    public final static int ErrBaseNum = 33566720;

    //错误信息
    public static String ErrMsg = "";

//错误信息详情
    public static String ErrMsgBrief = "";

    public static  final  int LastError = 0;
    // 基础码
    public static final int Err_MinNum = 16000;
    //服务端返回的 数据格式转换出错
    public static final int Err_gson_mosquitto_reponse = ErrBaseNum + 13;
    //服务端返回的 判断返回值出错
    public static final int Err_serv_error = ErrBaseNum + 10;

    public static final int Err_Serv_reponse_null = ErrBaseNum + 11;
    public static final int Err_mosquitto_reponse_null = ErrBaseNum + 12;
    public static final int Err_GetMsg_reponse_null = ErrBaseNum + 14;
    public static final int Err_DelMsg_reponse_null = ErrBaseNum + 15;
    public static final int Err_gson_GetMsg_reponse = ErrBaseNum + 16;
    public static final int Err_gson_DelMsg_reponse = ErrBaseNum + 17;


    /**
     * Codes from ErrBaseNum + 100 upward have no case in the switch, so they get the unknown-error
     * text with the number appended.
     */
    public static final int Err_JsonIOException = ErrBaseNum + 100;
    public static final int Err_ClientProtocolException = ErrBaseNum + 101;
    public static final int Err_IOException = ErrBaseNum + 102;
    public static final int Err_RuntimeException = ErrBaseNum + 103;
    public static final int Err_web_url_null = ErrBaseNum + 104;

    /**
     * At -1 this is below Err_MinNum, so getErrMsg(-1) returns the previous ErrMsg unchanged.
     */
    public static final int Err_Server = -1;

    /**
     * 获取错误提示，没有细分错误的提示
     *
     * @return 错误提示
     */
    public static String getErrMsg(int err) {

        // Nonzero codes under 16000, negatives included, skip the switch and return whatever
        // ErrMsg last held.
        if (err != Err_None && err < Err_MinNum)
            return ErrMsg;

        switch (err) {
            case Err_None:
                ErrMsg = "没有错误";
                break;

            case Err_Serv_reponse_null:
                ErrMsg = "服务端返回null";
                break;
            case Err_mosquitto_reponse_null:
                ErrMsg = "服务端返回推送服务信息为空";
                break;
            case Err_GetMsg_reponse_null:
                ErrMsg = "服务端返回信息为空";
                break;
            // GetMsg and DelMsg null responses share one text, and so do the three Gson conversion
            // codes, so the text alone does not tell them apart.
            case Err_DelMsg_reponse_null:
                ErrMsg = "服务端返回信息为空";
                break;
            case Err_gson_mosquitto_reponse:
                ErrMsg = "服务端返回数据格式转换出错";
                break;
            case Err_gson_GetMsg_reponse:
                ErrMsg = "服务端返回数据格式转换出错";
                break;
            case Err_gson_DelMsg_reponse:
                ErrMsg = "服务端返回数据格式转换出错";
                break;


            case Err_serv_error:
                ErrMsg = "服务器返回错误";
                break;

            default:
                ErrMsg = "未知错误:" + err;
                break;

        }

        // The result also stays in the static ErrMsg, which later calls with low codes return.
        return ErrMsg;
    }

    /**
     * 获取最近一次的错误提示
     */
    public static void getErrMsg() {
        // Stores the text for LastError in ErrMsg and returns nothing. Since LastError is fixed at
        // 0, the text is always the no-error message.
        ErrMsg = getErrMsg(LastError);
    }
}
