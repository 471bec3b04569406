/*
 * Runs the SDK's notification pipeline: a background thread drains PushClientManager's shared
 * notification queue, passes push messages straight on to apps, and turns signal notifications
 * into per-topic HTTP pulls. Signal pulls are throttled per topic through lastGetMsgTimeMillis
 * with a 100 ms window. A throttled signal is held as the single deferred notification and retried
 * when the queue goes quiet or after the next message. Pulls run one at a time on the HTTP handler
 * thread, page through the server 50 at a time, delete the server copies, and only then queue the
 * messages locally for tasks on a three-thread pool to broadcast. startProcessMsgTask must run
 * before notifications arrive, since both handlers it creates are used without a null check.
 */
package com.ralvalor.pushsdk.task;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.ralvalor.pushsdk.PushClientManager;
import com.ralvalor.pushsdk.bean.DelMsgBean;
import com.ralvalor.pushsdk.bean.DelMsgResult;
import com.ralvalor.pushsdk.bean.MsgBean;
import com.ralvalor.pushsdk.bean.NotifyBean;
import com.ralvalor.pushsdk.bean.RequestMsgBean;
import com.ralvalor.pushsdk.bean.RequestMsgResult;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ProcessNotifyManager {
    /**处理消息线程*/
    private static Thread processNotifythread;
    private static final String MESSAGE_HANDLE_THREAD = "message_handle_thread";
    private HandlerThread messageHandlerThread;
    private Handler messageHandler;


    /**http任务线程*/
    private HandlerThread httpTaskHandlerThread;
    private Handler httpTaskHandler;
    private static final String HTTP_TASK_HANDLE_THREAD = "http_task_handle_thread";

    /**
     * The page size is sent as a string in the request, while the int copy decides when paging
     * stops: a page shorter than 50 ends the loop in pullMsgFromServ.
     */
    private static final String GET_MESSAGE_SIZE = "50";
    private static final int GET_MESSAGE_SIZE_INT = 50;
    /**
     * Sent as the delete size together with a start id, both for a single pushed message and for a
     * pulled batch.
     */
    private static final String DEL_MESSAGE_SIZE = "-1";
    private static final int DEFAULT_TYPE = -1;

    /**
     * 广播对应的常量，用于sdk内部定义的一个广播
     */
    private static final String NOTIFY_ACTION = "com.ralvalor.apushsdk";
    /**
     * 广播中消息内容对应的key
     */
    private static final String PUSH_NOTIFY_KEY = "c";
    /**
     * 接收通知的主题key
     */
    private static final String PUSH_TOPIC_KEY = "topic";

    /**
     * Runs HandleMsgRunnable tasks; up to three can drain the local message queue at once, so
     * broadcasts from different tasks may go out in a different order than they were queued.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(3);



    /**
     * Time of the most recent pull per topic, written in handleSignalNotify and read in
     * isAllowGetMsgByTime; every access here synchronizes on the map itself, and being static it
     * gives all instances one shared throttle.
     */
    public static final Map<String, Long> lastGetMsgTimeMillis = new HashMap<String, Long>();

    /**
     * Volatile so the notify thread sees a stop request made from another thread; the loop checks
     * it only after each pass, which is why stopProcessNotifyTask also interrupts a blocking take.
     */
    private volatile boolean isStopProcessNotifyTask = false;

    private Context mContext;

    private PushClientManager pushClientManager;

    public ProcessNotifyManager(Context context){
        mContext = context;
        pushClientManager = PushClientManager.getInstance(mContext);
    }

    public void stopProcessNotifyTask(){
        isStopProcessNotifyTask = true;
        if(processNotifythread != null){
            processNotifythread.interrupt();
        }
    }

    /**
     * The thread field is static, so a second manager will not start another loop while one is
     * alive; a dead thread is replaced with a new one because a Thread cannot be started twice.
     */
    public void startProcessNotifyTask(){
        if(processNotifythread == null || !processNotifythread.isAlive()){
            processNotifythread = new Thread(new ProcessNotifyRunnable());
            processNotifythread.setName("ProcessNotifyThread");
            startProcessNotifyThread();
        }
    }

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
        // getLooper waits until each handler thread has prepared its looper, so the handlers are
        // bound only once the threads are running; new handlers are created on every call.
        messageHandler = new Handler(messageHandlerThread.getLooper());
        httpTaskHandler = new Handler(httpTaskHandlerThread.getLooper());
    }



    private void startProcessNotifyThread(){
        try {
            // Thread.start throws IllegalThreadStateException for an already started thread; it is
            // caught and printed here.
            processNotifythread.start();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Body of the notify thread: blocks on the shared queue and dispatches by type, 1 or 4 as
     * messages and 2 as signals; any other type is skipped.
     */
    public class ProcessNotifyRunnable implements Runnable {
        @Override
        public void run() {
            NotifyBean notifyBean = null;
            do{
                notifyBean = getNotifyBeanFromMsgQueue();
                if(notifyBean == null){
                    // A null bean while a signal is deferred means the 100 ms poll timed out (or
                    // was interrupted), so the held signal is pulled now without the throttle
                    // check; continue jumps to the do-while stop check.
                    if(isHaveNotHandleNotify){
                        handleSignalNotify(notHandleNotify);
                    }
                    continue;
                }
                if(notifyBean.getType()== Notify_Type_Msg || notifyBean.getType()== Notify_Type_Msg_Uncached){
                    handleMessageNotify(notifyBean);
                    LogHelper.getHelper().i("PMCS::1"+" T::"+System.currentTimeMillis());
                    // Only type 1 is cached on the server: after its content is queued, the cached
                    // copy from its id onward is deleted, and the delete result is not checked.
                    if(notifyBean.getType() == Notify_Type_Msg){
                        //判断通知是否有缓存，如果有的话就删除通知
                        DelMsgBean delMsgBean = getDelMsgBean(notifyBean.getId()+"",notifyBean.getTopic());
                        if(delMsgBean !=null){
                            pushClientManager.delpsMsg(mContext,delMsgBean);
                        }
                    }

                    // A steady stream of messages keeps the poll from timing out, so the deferred
                    // signal is also retried here once its topic's 100 ms window has passed.
                    if(isHaveNotHandleNotify){
                        if(isAllowGetMsgByTime(notHandleNotify.getTopic())){
                            handleSignalNotify(notHandleNotify);
                        }
                    }
                }else if(notifyBean.getType() == Notify_Type_Signal){
                    // PULL_HISTORY_MSG content skips the throttle; otherwise a topic with no
                    // recorded pull, or one pulled under 100 ms ago, is deferred, replacing any
                    // earlier deferred signal. E.g. a first signal for a topic at t=0 is deferred
                    // and pulled when the next poll returns null; another at t=50 is deferred
                    // again.
                    if(notifyBean.getContext().equals("PULL_HISTORY_MSG")){
                        handleSignalNotify(notifyBean);
                    }else if(isAllowGetMsgByTime(notifyBean.getTopic())){
                        handleSignalNotify(notifyBean);
                    }else{
                        notHandleNotify = notifyBean;
                        isHaveNotHandleNotify = true;
                    }
                }
            }while (isStopProcessNotifyTask == false);
        }


        private NotifyBean getNotifyBeanFromMsgQueue(){
            NotifyBean notifyBean = null;
            try {
                // With a signal deferred, the wait is capped at 100 ms so it can be retried;
                // otherwise take blocks until a notification arrives or the thread is interrupted,
                // in which case the exception is caught and null returned.
                if(isHaveNotHandleNotify){
                    notifyBean = PushClientManager.notifyLinkedBlockingQueue.poll(getBlockTimeout(),TimeUnit.MILLISECONDS);
                }else{
                    notifyBean = PushClientManager.notifyLinkedBlockingQueue.take();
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
     * Local queue between the pull and push paths and the broadcasting tasks; static, so every
     * manager instance shares it.
     */
    private static LinkedBlockingQueue<NotifyBean> messageLinkedBlockingQueue = new LinkedBlockingQueue<NotifyBean>();
    /**
     * Only one deferred signal is held at a time, and a newer throttled signal overwrites it.
     */
    private static boolean isHaveNotHandleNotify = false;
    /**推迟拉取的通知*/
    private static NotifyBean notHandleNotify = null;
    /**
     * Serves both as the poll timeout while a signal is deferred and as the minimum gap between
     * pulls of one topic, in milliseconds.
     */
    private final int wait_notify_timeout = 100;
    private final int Notify_Type_Msg = 1;
    private final int Notify_Type_Signal = 2;
    private final int Notify_Type_Msg_Uncached = 4;

    /**
     * 处理消息通知.通过抓取http接口拿到消息
     * @param notifyBean
     */
    private void handleSignalNotify(NotifyBean notifyBean){
        if(notifyBean!=null){
            // The pull time is recorded on the notify thread before the pull is queued, so signals
            // arriving while that pull is still running already count against the 100 ms window.
            synchronized (lastGetMsgTimeMillis){
                //更新可获取消息的时间
                lastGetMsgTimeMillis.put(notifyBean.getTopic(),System.currentTimeMillis());
            }
        }
        final NotifyBean finalNotifyBean = notifyBean;
        // Posting to the single HTTP handler thread runs pulls one after another and keeps network
        // work off the notify thread.
        httpTaskHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        pullMsgFromServ(finalNotifyBean);
                    }
                }
        );
        isHaveNotHandleNotify = false;
    }

    private void pullMsgFromServ(NotifyBean notifyBean){
        //根据主题去取推送消息
        RequestMsgBean requestMsgBean = getRequestMsgBean(notifyBean);
        // getRequestMsgBean returns null only for a null notification.
        if(requestMsgBean ==null){
            return;
        }
        int pullMsgNum = 0;
        boolean isHasMsg = true;
        long firstId = 0;
        long lastId = 0;
        List<NotifyBean> notifyBeans = new ArrayList<NotifyBean>();
        // Each request asks for 50 messages from msgStartId, and the next start id is the id of
        // the last bean on the page. Pages of 50, 50 and 12 make three requests and collect 112
        // beans; an error or null result counts as an empty page and ends the loop.
        while(isHasMsg){
            LogHelper.getHelper().d("pullMsgFromServ--->>begain  "+System.currentTimeMillis());
            Result<RequestMsgResult> msgBean =  pushClientManager.getpsMsg(mContext,requestMsgBean);
            pullMsgNum = 0;
            if(msgBean !=null&&!msgBean.isError()){
                List<NotifyBean> notifys = convertMsgResult2NotifyBean(msgBean,notifyBean.getTopic(),notifyBean.getPg());
                notifyBeans.addAll(notifys);
                LogHelper.getHelper().d("pullMsgFromServ--->>end   "+System.currentTimeMillis()
                    +"   msgSize::"+notifyBeans.size());
                //判断消息是否抓取完毕，直到下载到没有消息为止
                pullMsgNum = notifys.size();
                if(notifys.size() >1){
                    NotifyBean bean = notifys.get(notifys.size()-1);
                    if(bean!=null){
                        lastId = bean.getId();
                    }
                }
            }
            if(pullMsgNum < GET_MESSAGE_SIZE_INT){
                isHasMsg = false;
            }
            requestMsgBean.setMsgStartId(lastId + "");
        }
        //请求完每条消息后，做删除消息操作
        if(notifyBeans.size()>0){
            // One delete from the first pulled id covers the whole batch; the batch goes to the
            // local queue only when that delete succeeds, otherwise it is dropped.
            firstId = notifyBeans.get(0).getId();
            DelMsgBean delMsgBean = getDelMsgBean(firstId + "",notifyBean.getTopic());
            if(delMsgBean!=null){
                Result<DelMsgResult> result = pushClientManager.delpsMsg(mContext,delMsgBean);
                if(!result.isError()){
                    //当消息删除成功后，可以把消息加到消息队列进行处理
                    handleMessageNotify(notifyBeans);
                    LogHelper.getHelper().i("PMCS::"+notifyBeans.size()+" T::"+System.currentTimeMillis());
                    notifyBeans.clear();
                }
            }
        }
        notifyBeans.clear();
    }



    /**处理消息通知,通过push的方式拿到消息*/
    private void handleMessageNotify(NotifyBean notifyBean){
        //当有消息需要处理时，对应的消息放入到消息队列中进行消息处理
        addNotifyBean2Quene(notifyBean);
        //开启发送通知线程，处理消息
        startHandleMsgThread();
    }

    /**处理通过http接口拉取到的消息*/
    private void handleMessageNotify(List<NotifyBean> notifyBeans){
        //当有消息需要处理时，对应的消息放入到消息队列中进行消息处理
        for(NotifyBean notifyBean:notifyBeans){
            addNotifyBean2Quene(notifyBean);
        }
        //开启发送通知线程，处理消息
        startHandleMsgThread();
    }

    /**
     * False for a topic with no recorded pull. E.g. last pull at 1000 and now 1099 gives false;
     * now 1100 gives true.
     */
    private boolean isAllowGetMsgByTime(String topic){
        long currentTime = System.currentTimeMillis();
        synchronized (lastGetMsgTimeMillis){
            if(lastGetMsgTimeMillis.containsKey(topic)&&lastGetMsgTimeMillis.get(topic)!= null){
                long lastGetMsgTime = lastGetMsgTimeMillis.get(topic);
                if(currentTime - lastGetMsgTime >= wait_notify_timeout){
                    return true;
                }else{
                    return false;
                }
            }else{
                return false;
            }
        }
    }


    /**根据主题，构造请求消息对象*/
    private RequestMsgBean getRequestMsgBean(NotifyBean bean){
        RequestMsgBean requestMsgBean = new RequestMsgBean();
        if (bean != null) {
            requestMsgBean.setUser(bean.getTopic());
            requestMsgBean.setMsgSize(GET_MESSAGE_SIZE);
            return requestMsgBean;
        } else {
            return null;
        }
    }
    /**根据消息id和主题，构造删除消息对象*/
    private DelMsgBean getDelMsgBean(String id,String topic){
        DelMsgBean delMsgBean = new DelMsgBean();
        delMsgBean.setUser(topic);
        delMsgBean.setMsgStartId(id);
        delMsgBean.setDelMsgSize(DEL_MESSAGE_SIZE);
        return delMsgBean;
    }

    /**
     * Each server message becomes a bean of type -1 carrying the signal's topic and package, the
     * package later being the broadcast target; a missing data wrapper or array yields an empty
     * list.
     */
    private List<NotifyBean> convertMsgResult2NotifyBean(Result<RequestMsgResult> result,String topic,String pg){
        List<NotifyBean> notifyBeans = new ArrayList<NotifyBean>();
        NotifyBean notifyBean = null;
        MsgBean bean = null;
        if(result.getData() == null){
            return notifyBeans;
        }
        MsgBean[] beans = result.getData().getData();
        if(beans == null){
            return notifyBeans;
        }
        for(int i =0;i<beans.length;i++){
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
        return notifyBeans;
    }
    /**通过本地队列处理消息*/
    private void addNotifyBean2Quene(final NotifyBean notifyBean){
        // offer fails only when the queue is at capacity; then the blocking put runs on the
        // message handler thread so the caller does not wait, and a drainer is started once it
        // succeeds.
        if(!messageLinkedBlockingQueue.offer(notifyBean)){
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        messageLinkedBlockingQueue.put(notifyBean);
                        startHandleMsgThread();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Every call submits a new drainer, so several may poll the same queue; poll hands each bean
     * to just one of them, and a drainer that finds the queue empty simply ends.
     */
    private void startHandleMsgThread(){
        if(executorService !=null){
            executorService.execute(new HandleMsgRunnable());
        }
    }

    private static final String UPDATE_TEST = "UPDATE_TEST";

    private class HandleMsgRunnable implements Runnable{
        @Override
        public void run() {
            NotifyBean bean = null;
            while((bean=messageLinkedBlockingQueue.poll())!=null){
                // Each bean becomes one broadcast with action NOTIFY_ACTION, limited to the bean's
                // package and carrying the content under "c" and the topic under "topic".
                Intent in = new Intent();
                in.setAction(NOTIFY_ACTION);
                in.setPackage(bean.getPg());
                in.putExtra(PUSH_NOTIFY_KEY, bean.getContext());
                in.putExtra(PUSH_TOPIC_KEY, bean.getTopic());
                LogHelper.getHelper().i("Msg Broadcast to APP");
                mContext.sendBroadcast(in);
            }
        }
    }
}
