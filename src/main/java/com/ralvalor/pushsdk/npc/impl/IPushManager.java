package com.ralvalor.pushsdk.npc.impl;

import android.content.Context;

import com.ralvalor.pushsdk.http.bean.BindSerResult;
import com.ralvalor.pushsdk.http.bean.DelMsgResult;
import com.ralvalor.pushsdk.http.bean.Mosquito;
import com.ralvalor.pushsdk.http.bean.RequestBean;
import com.ralvalor.pushsdk.http.bean.RequestMsgResult;
import com.ralvalor.pushsdk.http.bean.UnbindSerResult;
import com.ralvalor.pushsdk.utils.Result;

/**
 *  NPC 接口定义
 */
public interface IPushManager{
    /**
     * 获取连接信息
     * @param context
     * @param bean
     * @return
     */
    public Result<Mosquito> getConnid(Context context, RequestBean bean);
    /**
     * 绑定nps服务
     * @param context
     * @param requestBean
     * @return
     */
    public Result<BindSerResult> bindNps(Context context, RequestBean requestBean);
    /**
     * 解绑NPS
     * @param context
     * @param requestBean
     * @return
     */
    public Result<UnbindSerResult> unbindNps(Context context, RequestBean requestBean);

    /**
     * 拉取历史消息
     * @param context
     * @param requestBean
     * @return
     */
    public Result<RequestMsgResult> getMsg(Context context, RequestBean requestBean);
    /**
     * 删除历史消息接口
     * @param context
     * @param requestBean
     * @return
     */
    public Result<DelMsgResult> delMsg(Context context, RequestBean requestBean);
}
