/*
 * Takes incoming push notifications, normalises them and queues them on the shared static queue
 * that ProcessNotifyManager's loop consumes. Each getNotifyStr call first makes sure the single
 * ProcessNotifyManager exists and that its loop and handler threads are running. History-pull
 * markers get the indirect type and a fixed id. Other notifications have their JSON context parsed
 * into MsgBean, with its content and id copied back. Package, topic and app id are then stamped on
 * before queuing.
 */
package com.ralvalor.pushsdk.npc.manager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ralvalor.pushsdk.exception.ErrorCode;
import com.ralvalor.pushsdk.http.bean.MsgBean;
import com.ralvalor.pushsdk.http.bean.NotifyBean;
import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.utils.LogHelper;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class MessageManager {

    private static final String HANDLER_THREAD_NAME = "xdja_push_sdk";
    /**
     * Every history-pull marker gets this same id, whatever its topic.
     */
    private static final int HIS_MSG_ID = 10000000;

    private Context context;

    private static MessageManager clientManager;

    /**
     * getNotifyStr adds to this queue, and ProcessNotifyRunnable takes from it.
     */
    public static LinkedBlockingQueue<NotifyBean> notifyLinkedBlockingQueue = new LinkedBlockingQueue<>();

    private static HandlerThread handlerThread = new HandlerThread(HANDLER_THREAD_NAME);

    private static ProcessNotifyManager processNotifyManager;

    private static Handler taskhandler;

    static {
        // The thread is started during class loading so that its looper exists before the Handler
        // below binds to it; an unstarted HandlerThread returns a null looper.
        handlerThread.start();
        taskhandler = new Handler(handlerThread.getLooper());
    }

    private MessageManager(Context context){
        this.context = context;
    }

    /**
     * Only the first caller's context is kept; later calls return the same instance whatever
     * context they pass.
     */
    public static MessageManager getInstance(Context context){
        synchronized (MessageManager.class){
            if(clientManager == null){
                clientManager = new MessageManager(context);
            }
        }

        return clientManager;
    }

    /**
     * 处理收到的通知并加入通知队列
     * @param notifyBean 通知信息
     * @return 602，失败（如：异常）；601，成功
     */
    public int getNotifyStr(String topic, NotifyBean notifyBean, String pg) throws JsonSyntaxException{

        // Created once per process from the application context. startProcessNotifyTask submits a
        // new loop only when none is running, so calling both starters on every notification is
        // harmless.
        if(processNotifyManager == null){
            processNotifyManager = new ProcessNotifyManager(context.getApplicationContext());
        }
        processNotifyManager.startProcessNotifyTask();
        processNotifyManager.startProcessMsgTask();
        if(notifyBean != null){
            try {
                if("PULL_HISTORY_MSG".equals(notifyBean.getContext())){
                    notifyBean.setType(Constants.MSG_TYPE_INDIRECT);
                    LogHelper.getHelper().d("PULL_HISTORY_MSG");
                    notifyBean.setId(HIS_MSG_ID);
                }else {
                    String msg = notifyBean.getContext();
                    MsgBean bean = null;
                    if(!TextUtils.isEmpty(msg)){
                        Gson gsonMsg = new Gson();
                        // Malformed JSON, or JSON that yields a null bean, ends in the catch below
                        // and returns the fail code.
                        bean = gsonMsg.fromJson(msg,new TypeToken<MsgBean>(){}.getType());
                        notifyBean.setContext(bean.getCon());
                        notifyBean.setId(bean.getId());
                    }
                }
                notifyBean.setPg(pg);
                notifyBean.setTopic(topic);
                // For topic "app1/user9" the app id is "app1"; a topic without a slash gives null.
                notifyBean.setAppId(getAppIdFromTopic(topic));
                addNotifyBean2Quene(notifyBean);
            }catch (Exception e){
                return ErrorCode.ECODE_PUSH_SERVICE_NOTY_FAIL;
            }
            return ErrorCode.ECODE_PUSH_SERVICE_NOTY_OK;
        }else {
            return ErrorCode.ECODE_PUSH_SERVICE_NOTY_FAIL;
        }
    }

    /**
     * the type of notifybean is 2 and topic is the same with other notifybean,so we remove the same notifybean from the queue
     */
    private void addNotifyBean2Quene(NotifyBean notifyBean){
        // Before an indirect notification is queued, every queued entry with the same topic is
        // removed, whatever its type, with topics compared case-insensitively, so the new one
        // replaces them.
        if(notifyBean.getType() == Constants.MSG_TYPE_INDIRECT){
            Iterator<NotifyBean> iter = notifyLinkedBlockingQueue.iterator();
            String toipc = notifyBean.getTopic();
            while (iter.hasNext()){
                NotifyBean next = iter.next();
                if(toipc.equalsIgnoreCase(next.getTopic())){
                    iter.remove();
                    LogHelper.getHelper().d("addNotifyBean2Quene--->>remove");
                }
            }

        }
        // If offer refuses the bean, a blocking put runs on taskhandler's thread instead, so the
        // caller is never blocked.
        if(! notifyLinkedBlockingQueue.offer(notifyBean)){
            taskhandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        MessageManager.notifyLinkedBlockingQueue.put(notifyBean);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private String getAppIdFromTopic(String topic){
        String appId = null;
        // Returns the text before the first slash: "a/b/c" gives "a" and "/x" gives "". Null,
        // empty or slash-less topics give null.
        if(!TextUtils.isEmpty(topic) && topic.contains("/")){
            try {
                appId = topic.substring(0, topic.indexOf("/"));
            }catch (Exception e){
                appId = null;
            }
        }
        return appId;
    }

}
