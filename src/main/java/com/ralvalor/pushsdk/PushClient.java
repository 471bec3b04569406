/*
 * Public static entry points for the push SDK, each forwarding to NPCManager or reading and
 * writing state through SharedPreUtils. Deprecated overloads drop their extra arguments (qos, obj,
 * subHisName) and call the current ones, while the legacy init forms always report INIT_FAIL.
 * startPush and stopPush flip the persisted push state that subscribing and binding consult, then
 * resubscribe the saved topics or send an unsubscribe.
 */
package com.ralvalor.pushsdk;

import android.content.Context;

import com.ralvalor.pushsdk.exception.ErrorCode;
import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

import java.util.ArrayList;
import java.util.List;

/**
 *  消息推送SDK
 */
public class PushClient {

    /**
     * init logs this string before it delegates.
     */
    public static final String VERSION_CODE = "v3.0.5";

    @Deprecated
    public static int init(Context context, String clientId) {
        // Both legacy init overloads end at INIT_FAIL and never start the service.
        return init(context, clientId, null, null, null);
    }

    @Deprecated
    public static int init(Context context, String clientId, String webApiIp, String webApiPort, String webApiServiceName) {
        return ErrorCode.ECODE_PUSH_INIT_FAIL;
    }

    public static int init(Context context, String appId, String userId, String key) {
        LogHelper.getHelper().i("XdjaPushSdk_Version::" + VERSION_CODE);
        return NPCManager.initNPC(context, appId, userId, key);
    }

    /**
     * Wraps one topic in a list; a null or empty topic is then rejected as a parameter error by
     * NPCManager.
     */
    public static int subTopic(Context context, String topic) {
        List<String> topicList = new ArrayList<>();
        topicList.add(topic);
        return subTopic(context,topicList);
    }

    public static int subTopic(Context context, List<String> topicList) {
        return NPCManager.subscribeTopic(topicList,context);
    }

    public static int unsubscribe(Context context, String topic){
        List<String> topicList = new ArrayList<>();
        topicList.add(topic);
        return unsubscribe(context, topicList);
    }

    public static int unsubscribe(Context context, List<String> topicList){
        return NPCManager.unsubscribeTopic(topicList,context);
    }

    @Deprecated
    public static int subTopic(Context context, String topic, int qos) {
        return subTopic(context,topic);
    }

    @Deprecated
    public static int subTopic(Context context, String topic, Object obj, int qos) {
        return subTopic(context,topic);
    }

    @Deprecated
    public static int subTopic(Context context, List<String> topicList, Object obj, int qos) {
        return subTopic(context,topicList);
    }

    @Deprecated
    public static int subTopic(Context context, List<String> topicList, int qos) {
        return subTopic(context,topicList);
    }

    @Deprecated
    public static int unsubscribe(Context context, String topic, String subHisName){
        return unsubscribe(context,topic);
    }

    @Deprecated
    public static int unsubscribe(Context context, List<String> topicList, String subHisName){
        return unsubscribe(context,topicList);
    }

    /**
     * Delegates to unRegisterPush, which returns PARA_ERROR for a null context before clearing
     * anything.
     */
    public static int release(Context context) {
        return NPCManager.unRegisterPush(context);
    }

    /**
     * 检查推送服务在线状态
     *
     * @param context 上下文
     */
    public static void checkPushOnline(Context context) {
        if (context == null) {
            return;
        } else {
            NPCManager.checkNpcOnline(context);
        }
    }

    /**
     * 启用推送
     *
     * @param context 当前进程的上下文
     * @return 推送状态码
     */
    public static int startPush(Context context) {
        if (context == null) {
            return ErrorCode.ECODE_PUSH_PARA_ERROR;
        }
        //设置当前配置项，为true
        SharedPreUtils.savePushState(context, Constants.PUSH_STATE_OK);
        List<String> topicList = SharedPreUtils.getPushTopics(context);

        // Returns START_OK whenever saved topics exist and ignores subscribeTopic's own code,
        // which may be 501 or SERVICE_ERROR. With no saved topics, push is enabled but nothing is
        // sent.
        if (topicList.size() != 0) {
            NPCManager.subscribeTopic(topicList,context);
            return ErrorCode.ECODE_PUSH_START_OK;
        } else {
            return ErrorCode.ECODE_PUSH_START_NOTOPIC;
        }
    }

    /**
     * 关闭推送
     *
     * @param context 当前进程的上下文
     * @return 推送状态码
     */
    public static int stopPush(Context context) {
        if (context == null) {
            return ErrorCode.ECODE_PUSH_PARA_ERROR;
        }
        //修改配置项，为false
        SharedPreUtils.savePushState(context, Constants.PUSH_STATE_NOT);
        // The single topic "UNREGISTER_PUSH" goes through the normal unsubscribe path. Its result
        // is ignored, so STOP_OK comes back even if the service is not running.
        List<String> topics = new ArrayList<>();
        topics.add("UNREGISTER_PUSH");
        NPCManager.unsubscribeTopic(topics,context);
        return ErrorCode.ECODE_PUSH_STOP_OK;
    }

    /**
     * 获取推送状态
     * @param context  上下文
     * @return true 该功能状态开启，false 该功能状态关闭
     */
    public static boolean getPushState(Context context) {
        if (context == null) {
            return false;
        } else {
            // Same test as NPCManager.getPushState: only PUSH_STATE_OK counts as on.
            int state = SharedPreUtils.getPushState(context);
            return state == Constants.PUSH_STATE_OK;
        }
    }

    /**
     * 获取推送绑定状态
     * @param context  上下文
     * @return true 该功能状态开启，false 该功能状态关闭
     */
    public static boolean getPushBindState(Context context) {
        if (context == null) {
            return false;
        } else {
            int state = SharedPreUtils.getPushBindState(context);
            // A stored bind state of 0 reads as bound; initNPC and a successful BindNpcRunnable
            // both write 0.
            return state == 0;
        }
    }
}
