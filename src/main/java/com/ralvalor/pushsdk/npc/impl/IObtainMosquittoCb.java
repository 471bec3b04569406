package com.ralvalor.pushsdk.npc.impl;

import com.ralvalor.pushsdk.http.bean.Mosquito;

/**
 * NPC 获取nps服务端口号
 */
public interface IObtainMosquittoCb {
    /**
     * Equal to Constants.ERROR_VALUE_CLIENTID. Change both together.
     */
    public static final String NO_CLIENTID = "-1";

    /**
     *  成功拿到回调结果
     * @param mos 返回的对象
     */
    void onResultGet(Mosquito mos);

    /**
     *  失败结果回调
     * @param reason 失败的原因
     */
    void onResulFail(String reason);
}
