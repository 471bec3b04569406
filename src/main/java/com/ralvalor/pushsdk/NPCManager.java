/*
 * Sets up the push client and manages its topics on top of a background service, which it finds by
 * the class-name suffix "MqttService" inside the caller's own package. Init, subscribe and
 * unsubscribe each validate their arguments and read persisted state from SharedPreUtils. They
 * then call the service through the binder from ProviderUtil and report failures as ErrorCode
 * values, not exceptions. Binding runs off the caller's thread in BindNpcRunnable, which retries
 * bindRequest and, on success, resubscribes the saved topics. Subscribing while the stored bind
 * state is nonzero returns 501, but the topics are still saved for that later resubscription.
 */
package com.ralvalor.pushsdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ralvalor.pushsdk.exception.ErrorCode;
import com.ralvalor.pushsdk.http.HttpManager;
import com.ralvalor.pushsdk.http.bean.BindSerResult;
import com.ralvalor.pushsdk.http.bean.RequestBean;
import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.npc.manager.ProcessNotifyManager;
import com.ralvalor.pushsdk.npc.manager.PushRequestManager;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.ProviderUtil;
import com.ralvalor.pushsdk.utils.Result;
import com.ralvalor.pushsdk.utils.SharedPreUtils;
import com.ralvalor.pushsdk.utils.XDJAExecutorService;

import java.util.List;

public class NPCManager {
    /**
     * Returns true as soon as one running service matches both the class-name suffix and this
     * app's package, so a same-named service in another app never counts; the matching process
     * name is logged.
     */
    public static boolean isNPCService(Context context){
        ActivityManager am = (ActivityManager)context.getSystemService
                (Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list instead of a capped prefix.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : services) {
            if (service.service.getClassName().endsWith("MqttService")
                    && service.service.getPackageName().equals(context.getPackageName())) {
                LogHelper.getHelper().d("NPCS IS EXISTED::  PROCESS::"+service.process);
                return true;
            }
        }
        LogHelper.getHelper().d("NPCS IS INEXISTED");
        return false;
    }

    /**
     * A null context or an empty appId or userId gives the parameter error. If the service already
     * runs, a rebind is queued and INITED is returned without saving the new ids. Otherwise the
     * result is INIT_OK or INIT_FAIL, depending on whether startService resolved a component.
     */
    protected static int initNPC(Context context,String appId,String userId,String key){
        LogHelper.getHelper().d("InitNPC");
        boolean params = verifyInitParams(context,appId,userId);
        if(!params){
            LogHelper.getHelper().w("初始化失败，参数无效");
            return ErrorCode.ECODE_PUSH_INIT_PARA_ERROR;
        }
        // Bind state 0 is what PushClient.getPushBindState reads as true, so the flag is reset
        // here before either branch below.
        SharedPreUtils.savePushBindState(context,0);
        if(isNPCService(context)){
            //如果已经开启通知服务，重新绑定推送服务
            bindNpc(context);
            return ErrorCode.ECODE_PUSH_INITED;
        }
        // A null or empty key falls back to appId, e.g. key "" with appId "a1" stores "a1" as the
        // key.
        if(TextUtils.isEmpty(key)){
            key = appId;
        }
        //保存初始化参数到本地
        SharedPreUtils.savePushClientId(context,appId,userId,key);
        Intent intent = new Intent();
        intent.setAction("com.ralvalor.PushService");
        // setPackage confines the implicit action to this app, so only a service declared in this
        // package can answer it.
        intent.setPackage(context.getPackageName());
        ComponentName componentName = null;
        try {
            // Any exception from startService is swallowed; componentName then stays null and the
            // call reports INIT_FAIL.
            componentName = context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(componentName != null){
            LogHelper.getHelper().d("START NPCS");
            return ErrorCode.ECODE_PUSH_INIT_OK;
        }else{
            return ErrorCode.ECODE_PUSH_INIT_FAIL;
        }
    }

    protected static int subscribeTopic(List<String> topics,Context context){
        LogHelper.getHelper().d("subscribeTopic");
        boolean params = verifyTopicsParams(context,topics);
        if(!params){
            LogHelper.getHelper().w("订阅失败，参数无效");
            return ErrorCode.ECODE_PUSH_SUB_PARA_ERROR;
        }
        // This check runs before anything is saved, so topics requested while push is switched off
        // are not stored.
        boolean isPush = getPushState(context);
        if(!isPush){
            LogHelper.getHelper().i("This push is closed by you ");
            return ErrorCode.ECODE_PUSH_SUB_NPC_CLOSE;
        }

        // Topics are persisted before the service check, so bindRequest can resubscribe them later
        // even when the service is down or not yet bound.
        SharedPreUtils.saveTopics(context, topics);
        if(isNPCService(context)){
            // Returns 501 without touching the service when the stored bind state is nonzero; the
            // topics saved above stay stored.
            if(!PushClient.getPushBindState(context)){
                return 501;//请等待
            }
            for (String topic : topics) {
                ProcessNotifyManager.lastGetMsgTimeMillis.put(topic,0L);
            }
            try {
                ProviderUtil.getPushWorkBinder(context, context.getPackageName())
                        .subTopic(topics, context.getPackageName());
                return ErrorCode.ECODE_PUSH_SUB_OK;
            } catch (Exception e) {
                return ErrorCode.ECODE_PUSH_SUB_FAIL;
            }
        }else{
            return ErrorCode.ECODE_PUSH_SERVICE_ERROR;
        }
    }

    /**
     * Unlike subscribeTopic, this skips the push-state and bind-state checks. Stored topics are
     * removed only when the service is running; otherwise they stay saved and SERVICE_ERROR is
     * returned.
     */
    protected static int unsubscribeTopic(List<String> topics,Context context){
        LogHelper.getHelper().d("unsubscribeTopic");
        boolean params = verifyTopicsParams(context,topics);
        if(!params){
            return ErrorCode.ECODE_PUSH_UNSUB_PARA_ERROR;
        }

        if(isNPCService(context)){
            SharedPreUtils.deleteTopics(context,topics);
            try {
                ProviderUtil.getPushWorkBinder(context,context.getPackageName()).unsubTopic(topics,context.getPackageName());
                return ErrorCode.ECODE_PUSH_UNSUB_OK;
            } catch (Exception e) {
                return ErrorCode.ECODE_PUSH_UNSUB_FAIL;
            }
        }else{
            return ErrorCode.ECODE_PUSH_SERVICE_ERROR;
        }
    }

    protected static boolean getPushState(Context context){
        if(context == null){
            return false;
        }
        int pushState = SharedPreUtils.getPushState(context);
        return pushState == Constants.PUSH_STATE_OK;
    }

    protected static int unRegisterPush(Context context){
        boolean params = verifyReleaseParams(context);
        if(!params){
            LogHelper.getHelper().w("释放订阅失败，参数无效");
            return ErrorCode.ECODE_PUSH_PARA_ERROR;
        }
        // The three stored keys are cleared before the service is asked to stop, so they are gone
        // even when stopPush then throws and RELEASE_FAIL is returned.
        SharedPreUtils.clearSharedPre(context,"INIT_DEVID");
        SharedPreUtils.clearSharedPre(context,"TOPIC_HIS_2.0");
        SharedPreUtils.clearSharedPre(context,"PUSH_BIND_STATE");
        try {
            ProviderUtil.getPushWorkBinder(context,context.getPackageName()).stopPush();
            return ErrorCode.ECODE_PUSH_RELEASE_OK;
        } catch (Exception e) {
            return ErrorCode.ECODE_PUSH_RELEASE_FAIL;
        }
    }

    /**
     * Returns null for a null context; otherwise returns the list held by SharedPreUtils.
     */
    protected static List<String> getPushTopic(Context context){
        if(context == null){
            return null;
        }
        List<String> topics = SharedPreUtils.getPushTopics(context);
        return topics;
    }

    private static boolean verifyInitParams(Context context,String appId,String userId){
        if(context == null){
            return false;
        }
        if(TextUtils.isEmpty(appId)){
            return false;
        }
        if(TextUtils.isEmpty(userId)){
            return false;
        }
        return true;
    }

    /**
     * Rejects the whole list if any one topic is null or empty, e.g. ["a", ""] fails as a unit.
     */
    private static boolean verifyTopicsParams(Context context,List<String> topics){
        if(context == null){
            return false;
        }
        if(topics == null){
            return false;
        }
        if(topics.size() == 0){
            return false;
        }
        for (String topic : topics) {
            if(TextUtils.isEmpty(topic)){
                return false;
            }
        }
        return true;
    }

    /**
     * Returns at once; the binding and its retries run on BUSINESS_LIMITED_TASK_EXECUTOR.
     */
    public static void bindNpc(Context context){
        LogHelper.getHelper().d("推送绑定 start");
        XDJAExecutorService.BUSINESS_LIMITED_TASK_EXECUTOR.execute(new BindNpcRunnable(context));
    }

    public static class BindNpcRunnable implements Runnable{
        Context context;
        /**
         * reTimes is reset only on success, so rerunning the same instance after it has run out of
         * retries makes just one attempt.
         */
        int reTimes = 0;
        public BindNpcRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // Makes at most six back-to-back attempts with no delay. Each failure raises reTimes
            // 0→1…5→6, and the loop exits once it passes 5. A success resets it to 0 and writes
            // bind state 0.
            do {
                boolean result = bindRequest(context);
                if(result){
                    reTimes = 0;
                    SharedPreUtils.savePushBindState(context,0);
                    break;
                }
                reTimes += 1;
            }while (reTimes <= 5);

            // Only when retries are used up is the service told through bindNpcFail; an exception
            // there is logged and dropped.
            if(reTimes > 5){
                try{
                    ProviderUtil.getPushWorkBinder(context, context.getPackageName()).bindNpcFail();
                }catch (Exception ignored) {
                    LogHelper.getHelper().e("bindNpcFail fail");
                }
            }
        }
    }

    /**
     * Succeeds only if the service reports it is connected, the bind request returns a result
     * value of 1, push is enabled, and any saved topics resubscribe without an exception. Every
     * other outcome returns false, so BindNpcRunnable tries again.
     */
    private static boolean bindRequest(Context context){
        try {
            boolean connState = ProviderUtil.getPushWorkBinder(context,context.getPackageName()).getConnState();
            if(!connState){
                LogHelper.getHelper().d("BindRequest fail by client is not connected");
                return false;
            }
        } catch (Exception ignored) {
            LogHelper.getHelper().e("BindRequest fail by client is not connected");
            return false;
        }

        RequestBean requestBean = HttpManager.getRequestBindBean(context);
        if (requestBean != null) {
            Result<BindSerResult> bindSerResultResult = PushRequestManager.getInstance().bindNps(context, requestBean);
            BindSerResult result = bindSerResultResult.getData();
            if (result != null && result.getValue() == 1) {
                LogHelper.getHelper().i("BindSerResult is 1");
                int pushState = SharedPreUtils.getPushState(context);
                // A successful server bind still counts as a failure while push is switched off,
                // so the runnable keeps retrying until it runs out.
                if (pushState != Constants.PUSH_STATE_OK) {
                    LogHelper.getHelper().d("This push is closed by you   pushState--->>" + pushState);
                    return false;
                }
                List<String> topics = SharedPreUtils.getPushTopics(context);
                // An empty stored list skips resubscription and still counts as success.
                if(topics.size() != 0){
                    try {
                        ProviderUtil.getPushWorkBinder(context, context.getPackageName()).subTopic(topics, context.getPackageName());
                    } catch (Exception ignored) {
                        LogHelper.getHelper().e("subscribeTopic fail");
                        return false;
                    }
                    LogHelper.getHelper().d("subscribeTopic");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Any exception from the binder or from checkPing is logged and never thrown to the caller.
     */
    protected static void checkNpcOnline(Context context){
        try {
            ProviderUtil.getPushWorkBinder(context,context.getPackageName()).checkPing();
        } catch (Exception e) {
            LogHelper.getHelper().e("checkPing fail");
        }
    }

    private static boolean verifyReleaseParams(Context context) {
        if(context == null){
            return false;
        }
        return true;
    }
}
