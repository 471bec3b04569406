/*
 * Watches outgoing MQTT messages for a missing completion: each sent message is queued with its
 * creation time, and a check running on a dedicated handler thread takes the oldest one when its
 * window ends. If the token store still holds a token for that message, the token gets a
 * client-timeout exception and, when it has an action listener, the connection is shut down and
 * the listener's onFailure is called. After each polled node, the delay to the next check is
 * worked out from the new head's remaining time.
 */
package com.ralvalor.org.eclipse.paho.client.mqttv3.internal;

import android.os.Handler;
import android.os.HandlerThread;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.internal.CommsTokenStore;
import org.eclipse.paho.client.mqttv3.internal.ExceptionHelper;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;
import com.ralvalor.pushsdk.utils.LogHelper;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Tracks sent messages in send order and fails any whose token is still in the token store about
 * 3000 ms after it was queued. Only the check last posted is current; a check posted before it
 * does nothing. Each check schedules the next one.
 */
public class CommsSendToutHandler {
    private final String TAG = CommsSendToutHandler.class.getCanonicalName();
    private final static int TIMEOUT_PEROID = 3000;
    private final LinkedBlockingQueue<MonitNode> sendNodesQueue = new LinkedBlockingQueue<MonitNode>();
    private CommsTokenStore tokenStore = null;
    private ClientComms clientComms = null;

    private HandlerThread checkTimeOutThread = null;
    private Handler checkTimeOutHandler = null;
    /**
     * The check whose run may act; read and replaced only under the sendNodesQueue lock, so
     * replacing or clearing it makes any older posted instance return without effect.
     */
    private checkNode pendingCheck = null;

    public CommsSendToutHandler(CommsTokenStore tokenStore, ClientComms clientComms) {
        this.tokenStore = tokenStore;
        this.clientComms = clientComms;
        // Checks run on their own looper thread, so a slow shutdown or listener call inside run
        // does not block the thread adding messages.
        checkTimeOutThread = new HandlerThread("checkPingTimeOutThread");
        checkTimeOutThread.start();
        checkTimeOutHandler = new Handler(checkTimeOutThread.getLooper());
    }

    public void addSendMonitNode(MqttWireMessage message){
        MonitNode node = new MonitNode(message);
        synchronized (sendNodesQueue){
            LogHelper.getHelper(TAG).d("addSendMonitNode : " + message.getKey());
            sendNodesQueue.offer(node);
            // Only the empty-to-one transition posts a check, with the full 3000 ms delay; with
            // more queued, an earlier check is already pending and refreshQueue reposts after each
            // poll.
            if(sendNodesQueue.size()==1){
                //发送一个消息到message队列
                pendingCheck = new checkNode();
                checkTimeOutHandler.postDelayed(pendingCheck,node.processTime);
            }
        }
    }

    class checkNode implements Runnable{

        @Override
        public void run() {
            MonitNode node = null;
            synchronized (sendNodesQueue){
                if(this != pendingCheck){
                    return;
                }
                LogHelper.getHelper(TAG).d("poll monitnode");
                // The head is the oldest message, and the check was timed for its deadline.
                node = sendNodesQueue.poll();
            }
            if(node != null) {
                LogHelper.getHelper(TAG).d("process this polled node:" + node.message.getKey());
                LogHelper.getHelper(TAG).d("begin process: : " + System.currentTimeMillis());

                //进行关联，如果有超时，调用shutdown connection 抛出杀死自身异常
                MqttToken token = tokenStore.getToken(node.message);
                // if the token for this message exists, notify the user
                if (token != null) {
                    MqttException ex = ExceptionHelper.createMqttException(MqttException.REASON_CODE_CLIENT_TIMEOUT);
                    // set the exception on token - internal use
                    token.internalTok.setException(ex);
                    // Call onFailure for this token.
                    IMqttActionListener asyncCB = token.getActionCallback();
                    if (asyncCB != null) {
                        LogHelper.getHelper(TAG).d("send out package time out， need release wacklock");
                        // The connection is shut down before the listener learns of the failure.
                        clientComms.shutdownConnection(token, ex);
                        asyncCB.onFailure(token, ex);
                    }
                }

                // Rescheduling only follows a polled node; if the queue was empty, no further
                // check is posted until addSendMonitNode sees size 1 again.
                refreshQueue();
            }
        }

    }


    private void refreshQueue(){
        synchronized (sendNodesQueue){
            //设置轮询的定时器，下次触发的延时时间，为node中，第一个剩下的还没有结束的node的 剩下的还可以允许的超时时间TIMEOUT_PEROID- （当前时间now - node的createtime）
            LogHelper.getHelper(TAG).d("send out check refreshQueue size:" + sendNodesQueue.size());
            if(sendNodesQueue.size() > 0) {
                MonitNode[] nodes = new MonitNode[sendNodesQueue.size()];
                nodes = sendNodesQueue.toArray(nodes);
                long nowT = System.currentTimeMillis();
                for (MonitNode node : sendNodesQueue) {
                    // Remaining window is 3000 minus age: a node created 1000 ms ago gets 2000,
                    // one created 3500 ms ago gets -500, clamped to 0 so it fires at once.
                    node.processTime = (int) (TIMEOUT_PEROID - (nowT - node.createTime));
                    if (node.processTime < 0) {
                        node.processTime = 0;
                    }
                }
                pendingCheck = new checkNode();
                // The head has the least time left because nodes are queued in creation order, so
                // its delay is the next deadline.
                checkTimeOutHandler.postDelayed(pendingCheck, nodes[0].processTime);
            }
        }
    }

    /**
     * A check that is already posted then does nothing and does not reschedule.
     */
    protected void clearQueue(){
        synchronized (sendNodesQueue){
            pendingCheck = null;
            LogHelper.getHelper(TAG).d("send out check clearQueue size:" + sendNodesQueue.size());
            if(sendNodesQueue.size() > 0) {
                sendNodesQueue.clear();
            }
        }
    }


    class MonitNode {
        MqttWireMessage message;
        long createTime;
        /**
         * Milliseconds still allowed before this node times out, starting at 3000 and recalculated
         * by refreshQueue.
         */
        int processTime; //允许处理的最大时间
        public MonitNode(MqttWireMessage message){
            this.message = message;
            createTime = System.currentTimeMillis();
            processTime = TIMEOUT_PEROID;
        }
    }
}
