/*
 * Consumes the notifications that MessageManager queues and dispatches them by type on a pool
 * thread. Message types go straight to the app by broadcast, and type 1 is also acknowledged with
 * a delete request. Signal types trigger an HTTP pull of the topic's messages on a dedicated
 * handler thread. Pulls are rate-limited per topic through lastGetMsgTimeMillis, with at most one
 * signal deferred. A pull fetches pages of 50, asks the server to delete from the first id, and
 * only on success queues the messages for HandleMsgRunnable to broadcast. handleSignalNotify and
 * addNotifyBean2Quene post to handlers built by startProcessMsgTask, so it must have run before
 * those are reached.
 */
package com.ralvalor.pushsdk.npc.manager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.ralvalor.pushsdk.http.HttpManager;
import com.ralvalor.pushsdk.http.bean.DelMsgBean;
import com.ralvalor.pushsdk.http.bean.DelMsgResult;
import com.ralvalor.pushsdk.http.bean.MsgBean;
import com.ralvalor.pushsdk.http.bean.NotifyBean;
import com.ralvalor.pushsdk.http.bean.RequestDelMsgBean;
import com.ralvalor.pushsdk.http.bean.RequestMsgBean;
import com.ralvalor.pushsdk.http.bean.RequestMsgResult;
import com.ralvalor.pushsdk.manager.BroadcastManager;
import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * description :处理接收到的订阅需要去拉取消息等
 */
public class ProcessNotifyManager {

    /**
     * In milliseconds, used both as the minimum gap between pulls of one topic and as the poll
     * timeout while a signal is deferred.
     */
    private final int wait_notify_timeout = 100;
    private Context mContext;
    // notify type cache, 需要缓存
    private final int Notify_Type_Msg = 1;
    // notify no cache, 不需要缓存
    private final int Notify_Type_Signal = 2;
    //notify type cache, 需要缓存, 但是不需要客户端删除
    private final int Notify_Type_Msg_Uncached = 4;
    /**
     * Set by stopProcessNotifyTask and never cleared here. The loop tests it only after each pass,
     * so a loop blocked in take ends only through the interrupt sent by cancel(true).
     */
    private volatile boolean isStopProcessNotifyTask = false;
    /**
     * Static, so it is shared by every instance. The loop sets it when deferring a signal, and
     * handleSignalNotify clears it.
     */
    private static boolean isHaveNotHandleNotify = false;
    /**
     * The signal whose pull was deferred; the deferred pull fetches its topic.
     */
    private static NotifyBean notHandleNotify = null;
    private static final String MESSAGE_HANDLE_THREAD = "message_handle_thread";
    private static final String HTTP_TASK_HANDLE_THREAD = "http_task_handle_thread";
    private static final String GET_MESSAGE_SIZE = "50";
    /**
     * A page with fewer than this many messages ends the paging loop in pullMsgFromServ.
     */
    private static final int GET_MESSAGE_SIZE_INT = Integer.parseInt(GET_MESSAGE_SIZE);
    private static final String DEL_MESSAGE_SIZE = "-1";
    /**
     * Type given to every message built from a pull result.
     */
    private static final int DEFAULT_TYPE = -1;
    /**
     * Maps topic to the time of its last dispatched pull. Reads and writes lock on the map itself,
     * so other code touching it must do the same.
     */
    public static final Map<String,Long> lastGetMsgTimeMillis = new HashMap<>();

    private static LinkedBlockingQueue<NotifyBean> messageLinkedBlockingQueue = new LinkedBlockingQueue<>();
    private Handler messageHandler;
    private HandlerThread messageHandlerThread;
    private Handler httpTaskHandler;
    private HandlerThread httpTaskHandlerThread;
    /**
     * The notify loop holds one of these threads for as long as it runs. Each HandleMsgRunnable
     * also runs here, so at most two drainers work at once.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(3);
    private Future<?> processNotifyTask;
    private PushRequestManager pushRequestManager;
    public ProcessNotifyManager(Context context){
        mContext = context;
        pushRequestManager = PushRequestManager.getInstance();
    }

    public void stopProcessNotifyTask(){
        isStopProcessNotifyTask = true;
        if(processNotifyTask != null){
            // The interrupt wakes take() or poll(), and the loop then sees the stop flag.
            processNotifyTask.cancel(true);
        }
    }

    /**
     * Runs the notify loop on a pool thread, unless it runs already. The loop exits only after
     * stopProcessNotifyTask has been called.
     */
    public synchronized void startProcessNotifyTask(){
        // isDone is true once the loop has returned or been cancelled, so a stopped loop can be
        // resubmitted.
        if(processNotifyTask == null || processNotifyTask.isDone()){
            processNotifyTask = executorService.submit(new ProcessNotifyRunnable());
        }
    }

    /**
     * Each call builds new Handler objects on the same loopers, so posts keep reaching the same
     * two threads.
     */
    public void startProcessMsgTask(){
        if(messageHandlerThread == null){
            messageHandlerThread = new HandlerThread(MESSAGE_HANDLE_THREAD);
            messageHandlerThread.start();
        }else if(!messageHandlerThread.isAlive()){
            messageHandlerThread.start();
        }

        if(httpTaskHandlerThread == null){
            httpTaskHandlerThread = new HandlerThread(HTTP_TASK_HANDLE_THREAD);
            httpTaskHandlerThread.start();
        }else if(!messageHandlerThread.isAlive()){
            messageHandlerThread.start();
        }

        messageHandler = new Handler(messageHandlerThread.getLooper());
        httpTaskHandler = new Handler(httpTaskHandlerThread.getLooper());
    }

    public class ProcessNotifyRunnable implements Runnable {
        @Override
        public void run() {
            do {
                // With nothing deferred this blocks until a notification arrives; otherwise it
                // waits at most wait_notify_timeout and returns null on timeout.
                NotifyBean notifyBean = getNotifyBeanFromMsgQueue();
                if(notifyBean == null){
                    // A timeout with a signal pending runs the deferred pull regardless of the
                    // rate limit, so a deferred signal waits at most about 100 ms of queue
                    // idleness. A continue inside do-while jumps to the stop-flag check.
                    if(isHaveNotHandleNotify){
                        handleSignalNotify(notHandleNotify);
                    }
                    continue;
                }
                if(notifyBean.getType() == Notify_Type_Msg ||
                        notifyBean.getType() == Notify_Type_Msg_Uncached ||
                        notifyBean.getType() == Constants.MSG_TYPE_BROADCAST ||
                        notifyBean.getType() == Constants.MSG_TYPE_GROUP){
                    handleMessageNotify(notifyBean);
                    LogHelper.getHelper().i("PMCS::1 T::" + System.currentTimeMillis());
                    // Only type 1 gets a per-message delete by its own id; the request is issued
                    // from the loop thread.
                    if(notifyBean.getType() == Notify_Type_Msg){
                        RequestDelMsgBean delMsgBean = HttpManager.getRequestDelMsgBean(notifyBean.getTopic(),notifyBean.getId()+"",notifyBean.getAppId());
                        if(delMsgBean != null){
                            pushRequestManager.delMsg(mContext,delMsgBean);
                        }
                    }
                    // After a message is delivered, a deferred signal is also flushed if its topic
                    // now passes the rate check.
                    if(isHaveNotHandleNotify && isAllowGetMsgByTime(notHandleNotify.getTopic())){
                        handleSignalNotify(notHandleNotify);
                    }
                }else if(notifyBean.getType() == Notify_Type_Signal){

                    // A history-pull marker always starts a pull, whatever the rate limit says.
                    // Otherwise, if the topic was pulled less than wait_notify_timeout ago, or
                    // never, the signal is deferred by setting the pending flag.
                    if(notifyBean.getContext().equals("PULL_HISTORY_MSG")){
                        handleSignalNotify(notifyBean);
                    }else if(isAllowGetMsgByTime(notifyBean.getTopic())){
                        handleSignalNotify(notifyBean);
                    }else{
                        // Only one signal is kept deferred. A later deferred signal of any topic
                        // overwrites it.
                        notHandleNotify = notifyBean;
                        isHaveNotHandleNotify = true;
                        continue;
                    }
                }
            }while (!isStopProcessNotifyTask);
        }

        private NotifyBean getNotifyBeanFromMsgQueue(){
            NotifyBean notifyBean = null;
            try {
                if(isHaveNotHandleNotify){
                    // An interrupted wait is caught and returns null, which the loop treats like a
                    // timeout.
                    notifyBean = MessageManager.notifyLinkedBlockingQueue.poll(getBlockTimeout(), TimeUnit.MILLISECONDS);
                }else {
                    notifyBean = MessageManager.notifyLinkedBlockingQueue.take();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return notifyBean;
        }

        private int getBlockTimeout(){
            return wait_notify_timeout;
        }

    }

    /**
     * Returns true only when the topic has a recorded pull at least wait_notify_timeout old. For a
     * last pull at 1000 ms, a check at 1050 gives 50 < 100, so false; a check at 1100 gives true.
     * An unknown topic gives false.
     */
    private boolean isAllowGetMsgByTime(String topic){
        long currentTime = System.currentTimeMillis();
        synchronized (lastGetMsgTimeMillis){
            if(lastGetMsgTimeMillis.containsKey(topic)){
                Long lastGetMsgTime = lastGetMsgTimeMillis.get(topic);
                if(lastGetMsgTime != null){
                    return (currentTime - lastGetMsgTime) >= wait_notify_timeout ;
                }
            }
        }
        return false;
    }

    /**
     * The timestamp is recorded when the pull is posted, not when it finishes, so the rate limit
     * counts from dispatch. Pulls run one at a time, in post order, on the HTTP thread. The
     * pending flag is cleared on every call, whichever signal was passed in.
     */
    private void handleSignalNotify(final NotifyBean notifyBean){
        if(notifyBean != null){
            synchronized (lastGetMsgTimeMillis){
                lastGetMsgTimeMillis.put(notifyBean.getTopic(),System.currentTimeMillis());
            }
        }
        httpTaskHandler.post(new Runnable() {
            @Override
            public void run() {
                pullMsgFromServ(notifyBean);
            }
        });
        isHaveNotHandleNotify = false;
    }

    /**
     * Drains the message queue until it is empty. Several drainers can run at once; each poll
     * removes one entry, so each message is broadcast once, though order across drainers is not
     * fixed.
     */
    private class HandleMsgRunnable implements Runnable {
        @Override
        public void run(){
            NotifyBean notifyBean;
            while((notifyBean = messageLinkedBlockingQueue.poll()) != null){
                BroadcastManager.getInstance().sendPushMsgIntent(mContext,notifyBean.getContext(),notifyBean.getTopic(),notifyBean.getPg(),notifyBean.getId());
                LogHelper.getHelper().i("Msg Broadcast to APP");
                LogHelper.getHelper().d("广播将消息传递给上层APP");
            }
        }
    }

    /**
     * Pages through the topic's messages and collects them all. Delivery waits until the server
     * confirms deletion from the first collected id. For pages of 50 and then 12, 62 messages are
     * collected, one delete is sent, and all 62 are broadcast.
     */
    private void pullMsgFromServ(NotifyBean notifyBean){
        boolean isHasMsg = true;
        RequestMsgBean requestMsgBean = HttpManager.getRequestGetMsgBean(notifyBean);
        if(requestMsgBean == null){
            return;
        }

        long lastId = 0;
        long firstId = 0;
        List<NotifyBean> notifyBeans = new ArrayList<NotifyBean>();
        int pullMsgNum = 0;
        while(isHasMsg){
            LogHelper.getHelper().d("pullMsgFromServ--->>begain  " + System.currentTimeMillis());
            Result<RequestMsgResult> msgBean = pushRequestManager.getMsg(mContext,requestMsgBean);
            // A failed request ends the loop.
            if(msgBean == null || msgBean.isError()){
               pullMsgNum = 0;
               if(msgBean != null && msgBean.isError()){
                   LogHelper.getHelper().e("Error message:" + msgBean.getMessage() + "Error code:" + msgBean.getResultCode());
               }
            }else {
                List<NotifyBean> notifys = convertMsgResult2NotifyBean(msgBean,notifyBean.getTopic(),notifyBean.getPg());
                notifyBeans.addAll(notifys);
                pullMsgNum = notifys.size();
                // lastId moves only when a page has more than one message, so a single-message
                // page keeps the previous start id.
                if(notifys.size() > 1){
                    NotifyBean bean = notifys.get(notifys.size() - 1);
                    if(bean != null){
                        lastId = bean.getId();
                    }
                }
                LogHelper.getHelper().d("pullMsgFromServ--->>end   size::" + notifys.size());
                LogHelper.getHelper().d("pullMsgFromServ--->>end   " + System.currentTimeMillis());
            }

            // A full page of 50 requests another page; anything shorter, including a failed
            // request, stops paging.
            if(pullMsgNum < GET_MESSAGE_SIZE_INT){
                isHasMsg = false;
            }
            requestMsgBean.setStartId(lastId + "");
        }

        if(notifyBeans.size() > 0){
            firstId = notifyBeans.get(0).getId();
            RequestDelMsgBean delMsgBean = HttpManager.getRequestDelMsgBean(notifyBean.getTopic(),firstId+"",notifyBean.getAppId());
            if(delMsgBean != null){
                Result<DelMsgResult> result = pushRequestManager.delMsg(mContext,delMsgBean);
                // Messages are delivered only when the server reports a positive deleted count;
                // otherwise the collected batch is discarded by the clear below.
                if(!result.isError() && result.getData().getValue() > 0){
                    handleMessageNotify(notifyBeans);
                    LogHelper.getHelper().i("PMCS::"+ notifyBeans.size()+" T::" + System.currentTimeMillis());
                    notifyBeans.clear();
                }else if(result.isError()){
                    LogHelper.getHelper().e("delMsgBean message: fail::" + result.getMessage());
                }
            }
        }

        notifyBeans.clear();
    }

    private void handleMessageNotify(NotifyBean notifyBean){
        addNotifyBean2Quene(notifyBean);
        startHandleMsgThread();
    }

    /**
     * One drainer is started for the whole batch rather than one per message.
     */
    private void handleMessageNotify(List<NotifyBean> notifyBeans){
        for(NotifyBean notifyBean : notifyBeans){
            addNotifyBean2Quene(notifyBean);
        }
        startHandleMsgThread();
    }

    /**
     * Returns a fresh, empty RequestMsgBean for a non-null notification and null otherwise.
     */
    private RequestMsgBean getRequestMsgBean(NotifyBean notifyBean){
        RequestMsgBean requestMsgBean = null;
        if(notifyBean != null){
            requestMsgBean = new RequestMsgBean();
        }
        return  requestMsgBean;
    }

    /**
     * The topic is stored as the user field, and the delete size is DEL_MESSAGE_SIZE.
     */
    private DelMsgBean getDelMsgBean(String id,String topic){
        DelMsgBean delMsgBean = new DelMsgBean();
        delMsgBean.setUser(topic);
        delMsgBean.setMsgStartId(id);
        delMsgBean.setDelMsgSize(DEL_MESSAGE_SIZE);
        return delMsgBean;
    }

    /**
     * Each MsgBean becomes a NotifyBean with its content, id and exp, DEFAULT_TYPE, and the
     * caller's topic and pg. The app id is not set. Missing data gives an empty list, which ends
     * paging.
     */
    private List<NotifyBean> convertMsgResult2NotifyBean(Result<RequestMsgResult> result,String topic,String pg){
        List<NotifyBean> notifyBeans = new ArrayList<NotifyBean>();
        NotifyBean notifyBean = null;
        MsgBean bean = null;
        if(result.getData() != null){
            MsgBean[] beans = result.getData().getData();
            if(beans != null){
                for(int i = 0; i < beans.length;i++){
                    notifyBean = new NotifyBean();
                    bean = beans[i];
                    notifyBean.setContext(bean.getCon());
                    notifyBean.setId(bean.getId());
                    notifyBean.setExp(bean.getExp());
                    notifyBean.setType(DEFAULT_TYPE);
                    notifyBean.setTopic(topic);
                    notifyBean.setPg(pg);
                    notifyBeans.add(notifyBean);
                }
            }
        }
        return notifyBeans;
    }

    private void addNotifyBean2Quene(final NotifyBean notifyBean){
        // If offer refuses the bean, a blocking put runs on the message thread, and another
        // drainer is started once the bean is in.
        if(! messageLinkedBlockingQueue.offer(notifyBean)){
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        messageLinkedBlockingQueue.put(notifyBean);
                        startHandleMsgThread();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Every call submits a new drainer, even while another is still running.
     */
    private void startHandleMsgThread(){
        if(executorService != null){
            executorService.execute(new HandleMsgRunnable());
        }

    }

}
