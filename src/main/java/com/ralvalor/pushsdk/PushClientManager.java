/*
 * Wraps the push server's web API and a local notification queue behind one process-wide instance.
 * Address lookup, message pull and message delete each build a RequestBean with id "1" and a
 * method name, send it through HttpHelper to the URL from HttpManager, and turn the ResponseBean
 * into a Result. The Result holds either a Gson-bound bean or the server's error code and message.
 * Transport and JSON I/O failures become error codes instead of exceptions. Separately,
 * getNotifyStr turns notification strings into NotifyBeans and puts them on the shared static
 * queue.
 */
package com.ralvalor.pushsdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.ralvalor.pushsdk.bean.DelMsgBean;
import com.ralvalor.pushsdk.bean.DelMsgResult;
import com.ralvalor.pushsdk.bean.Mosquitto;
import com.ralvalor.pushsdk.bean.MsgBean;
import com.ralvalor.pushsdk.bean.NotifyBean;
import com.ralvalor.pushsdk.bean.RequestMsgBean;
import com.ralvalor.pushsdk.bean.RequestMsgResult;
import com.ralvalor.pushsdk.exception.ErrorCode;
import com.ralvalor.pushsdk.http.HttpHelper;
import com.ralvalor.pushsdk.http.HttpManager;
import com.ralvalor.pushsdk.http.bean.ErrorBean;
import com.ralvalor.pushsdk.http.bean.RequestBean;
import com.ralvalor.pushsdk.http.bean.ResponseBean;
import com.ralvalor.pushsdk.http.bean.ServiceException;
import com.ralvalor.pushsdk.npc.entry.Constants;
import com.ralvalor.pushsdk.npc.npcs.util.NPCManager;
import com.ralvalor.pushsdk.task.ProcessNotifyManager;
import com.ralvalor.pushsdk.utils.ErrCode;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 推送管理实现，获取mos地址，获取消息
 * 当客户端开启了mos功能之后，可通过此类来实现对mos相关模块的操作
 */
public class PushClientManager {

    /**
     * Public and static, so every instance and any outside class share one queue. The no-argument
     * constructor makes it bounded only by Integer.MAX_VALUE. FIFO order is kept for beans that go
     * in through offer in addNotifyBean2Quene.
     */
    public static LinkedBlockingQueue<NotifyBean> notifyLinkedBlockingQueue = new LinkedBlockingQueue<NotifyBean>();
    
    // 请求mos的参数
    private final String REQUEST_CLIENTID = "clientid";
    // 测试时间参数
    private final String REQUEST_TESTTIME = "testtime";
    // 判断内网还是外网的参数
    private final String REQUEST_MOSADDR = "mosaddr";
    // 扩展信息
    private final String REQUEST_EXT = "ext";
    // Mos地址的方法method
    private final String REQUEST_GETSERV = "getserv";
    // mos消息主题
    private final String REQUEST_TOPIC = "topic";
    // mos消息开始结点
    private final String REQUEST_STARTID = "startid";
    // mos消息size
    private final String REQUEST_SIZE = "size";
    // 消息版本
    private final String REQUEST_VERSION = "version";
    // 询问消息的方法method
    private final String REQUEST_GETPSMSG = "getpsmsg";
    // 删除消息的方法method
    private final String REQUEST_DELPSMSG = "delpsmsg";
    // mos默认的ID参数
    private final String REQUEST_DEFAULT_ID = "1";
    // 测试超时默认时间
    private final int REQUEST_DEFAULT_TESTTIME = 0;
    // mos地址类型默认取值
    private final int REQUEST_DEFAULT_MOSADDR = 1;
    // 内网类型
    private final String MOSQUITTO_TYPE_IN = "1";
    // mos消息默认版本，默认为1
    private final int REQUEST_DEFAULT_VERSION = 1;
    // 历史消息通知的消息ID
    private final int HIS_MSG_ID = 10000000;

    /**
     * Private, so instances come only from getInstance; the context given here is kept for the
     * life of the process.
     */
    private PushClientManager(Context context) {
        this.context = context;
    }

    /**
     * Lazily set under the class lock in getInstance and never reset.
     */
    private static PushClientManager clientManager;
    /**
     * Started in the static block below as soon as the class loads, so its looper exists before
     * any instance is made.
     */
    private static HandlerThread handlerThread = new HandlerThread("xdja_push_sdk");
    /**
     * Posts work onto the looper of handlerThread; addNotifyBean2Quene uses it to do a blocking
     * put off the caller's thread.
     */
    private static Handler taskhandler;

    static {
        // start() must come before getLooper(), or the Handler would have no looper to bind to.
        handlerThread.start();
        taskhandler = new Handler(handlerThread.getLooper());
    }

    private static final String HANDLER_THREAD_NAME = "xdja_push_sdk";

    private Context context;

    /**
     * Static and created lazily by the first getNotifyStr call; it is built from the application
     * context, not the stored one.
     */
    private static ProcessNotifyManager processNotifyManager; // mos消息通知管理器

    /**
     * The class lock makes only the first caller's ctx count; later calls get the same instance
     * and their ctx is ignored.
     */
    public static PushClientManager getInstance(Context ctx) {
        synchronized (PushClientManager.class) {
            if (clientManager == null) {
                clientManager = new PushClientManager(ctx);
            }
        }
        return clientManager;
    }

    /**
     * 是否有可用的NPC服务
     *
     * @return <pre>
     * true： 有可用的NPC服务
     * false： 没有可用的NPC服务
     * </pre>
     */
    public boolean isHaveAvailableNPC(Context context) {
        // Delegates to NPCManager; the context argument is used, not the one stored at
        // construction.
        return NPCManager.isNPCService(context);
    }



    /**
     * 通过webAPI获取服务，内网或外网的mos地址
     *
     * @param context
     * @param clientID 需要进行务器注册的clientId
     * @return Result里封装这
     * <pre>
     *         整数域：返回码
     *         </pre>
     *
     * <pre>
     *         string域：返回消息
     *         </pre>
     *
     * <pre>
     *         OBJ域：
     *         服务器mos信息体
     *         </pre>
     */
    public Result<Mosquitto> getNpsInfo(Context context, String clientID) {
        // Starts empty so the catch blocks have a Result to fill in when the request fails before
        // parsing.
        Result<Mosquitto> result = new Result<Mosquitto>();
        // push环境地址
        String httpUrl = HttpManager.getRequestMosquittoRequestUrl(context);
        // http 请求方式
        String httpType = HttpManager.getRequestMosquittoRequestType(context);
        // The request type read from HttpManager decides whether the inner-network ext block is
        // added.
        RequestBean requestBean = getRequestBean(clientID, httpType);
        // 设置httpUrl
        HttpHelper httpHelper = new HttpHelper(httpUrl);
        ResponseBean reponse;
        // Only ServiceException and JsonIOException are caught. A JsonSyntaxException from
        // parseMosquittoResponse is unchecked and reaches the caller.
        try {
            // http 请求返回结果
            reponse = httpHelper.request(requestBean);
            result = parseMosquittoResponse(reponse);
        } catch (ServiceException e) {
            e.printStackTrace();
            result.setResultCode(e.getErrCode());
            result.setMessage(e.getMessage());
        } catch (JsonIOException e) {
            e.printStackTrace();
            // A JSON I/O failure while reading the response maps to Err_gson_mosquitto_reponse.
            result.setResultCode(ErrCode.Err_gson_mosquitto_reponse);
            result.setMessage(ErrCode.getErrMsg(ErrCode.Err_gson_mosquitto_reponse));
        }
        return result;
    }

    /**
     * webapi json串封装
     *
     * @param clientId
     * @param netType 是内网还是外网
     * @return 获取mos地址的请求
     */
    private RequestBean getRequestBean(String clientId, String netType) {
        // Builds the getserv call. For example, netType "1" gives params {clientid,
        // ext:{testtime:0, mosaddr:1}}, and any other value, including null, gives just
        // {clientid}.
        Map<String, Object> mapParams = new HashMap<String, Object>();
        mapParams.put(REQUEST_CLIENTID, clientId);
        // Calling equals on the constant keeps a null netType from throwing.
        if (MOSQUITTO_TYPE_IN.equals(netType)) {
            LogHelper.getHelper().d("获取内网mos");
            // 扩展信息支持内网和外网
            Map<String, Object> mapExt = new HashMap<String, Object>();
            mapExt.put(REQUEST_TESTTIME, REQUEST_DEFAULT_TESTTIME);
            mapExt.put(REQUEST_MOSADDR, REQUEST_DEFAULT_MOSADDR);
            mapParams.put(REQUEST_EXT, mapExt);
        }
        RequestBean requestBean = new RequestBean();
        requestBean.setId(REQUEST_DEFAULT_ID);
        requestBean.setMethod(REQUEST_GETSERV);
        requestBean.setParams(mapParams);
        return requestBean;
    }

    /**
     * Builds the getpsmsg call: topic from the bean's user, start id and size, plus an ext that
     * always carries testtime 0 and version 1.
     */
    private RequestBean getMsgRequestBean(RequestMsgBean reqBean) {

        Map<String, Object> mapParams = new HashMap<String, Object>();
        mapParams.put(REQUEST_TOPIC, reqBean.getUser());
        mapParams.put(REQUEST_STARTID, reqBean.getMsgStartId());
        mapParams.put(REQUEST_SIZE, reqBean.getMsgSize());
        // 扩展信息
        Map<String, Object> mapExt = new HashMap<String, Object>();
        mapExt.put(REQUEST_TESTTIME, REQUEST_DEFAULT_TESTTIME);
        mapExt.put(REQUEST_VERSION, REQUEST_DEFAULT_VERSION);
        mapParams.put(REQUEST_EXT, mapExt);

        RequestBean requestBean = new RequestBean();
        requestBean.setId(REQUEST_DEFAULT_ID);
        requestBean.setMethod(REQUEST_GETPSMSG);
        requestBean.setParams(mapParams);
        return requestBean;
    }

    /**
     * Builds the delpsmsg call with the same topic, start id and size keys as a pull but no ext.
     * The map is typed String-to-String, so start id and size are sent as strings.
     */
    private RequestBean getDelMsgRequestBean(DelMsgBean reqBean) {
        Map<String, String> mapParams = new HashMap<String, String>();
        mapParams.put(REQUEST_TOPIC, reqBean.getUser());
        mapParams.put(REQUEST_STARTID, reqBean.getMsgStartId());
        mapParams.put(REQUEST_SIZE, reqBean.getDelMsgSize());
        RequestBean requestBean = new RequestBean();
        requestBean.setId(REQUEST_DEFAULT_ID);
        requestBean.setMethod(REQUEST_DELPSMSG);
        requestBean.setParams(mapParams);
        return requestBean;
    }

    /**
     * 设置服务器返回的json串
     *
     * @param reponse
     * @return
     * @throws JsonSyntaxException json 解析异常
     */
    private Result<Mosquitto> parseMosquittoResponse(ResponseBean reponse) throws JsonSyntaxException {
        // A null response, or one with neither result nor error, gives Err_Serv_reponse_null. When
        // both result and error are present, the result wins and the error is ignored.
        Result<Mosquitto> result = new Result<Mosquitto>();
        if (reponse != null) {
            if (reponse.getResult() != null || reponse.getError() != null) {
                Object resultObject = reponse.getResult();
                if (null != resultObject) {
                    Gson gson = new Gson();
                    // getResult is typed Object, so it is written back out as JSON and read again
                    // to bind it to Mosquitto.
                    String json = gson.toJson(resultObject);
                    // A syntax error here is not caught in this method and passes up through
                    // getNpsInfo.
                    Mosquitto mosInfo = gson.fromJson(json, Mosquitto.class);
                    LogHelper.getHelper().d("Get mos callback json : " + json);
                    // A null from the bind maps to Err_mosquitto_reponse_null.
                    if (mosInfo == null) {
                        result.setResultCode(ErrCode.Err_mosquitto_reponse_null);
                        // 设置消息内容
                        result.setMessage(ErrCode.getErrMsg(ErrCode.Err_mosquitto_reponse_null));
                    } else {
                        result.setData(mosInfo);
                    }
                } else if (reponse.getError() != null) {
                    ErrorBean errorBean = reponse.getError();
                    result.setResultCode(errorBean.getCode());
                    result.setMessage(errorBean.getMessage());
                }
            } else {
                result.setResultCode(ErrCode.Err_Serv_reponse_null);
                // 设置消息内容
                result.setMessage(ErrCode.getErrMsg(ErrCode.Err_Serv_reponse_null));
            }
        } else {
            result.setResultCode(ErrCode.Err_Serv_reponse_null);
            result.setMessage(ErrCode.getErrMsg(ErrCode.Err_Serv_reponse_null));
        }
        return result;
    }

    /**
     * 主动从mos服务器拉去消息
     *
     * @param context
     * @param requestMsgBean 请求的主题、开始结点和数量
     * @return Result里封装这
     * <pre>
     *         整数域：返回码
     *         </pre>
     *
     * <pre>
     *         string域：返回消息
     *         </pre>
     *
     * <pre>
     *         OBJ域：
     *         mos服务器发送过来的消息
     *         </pre>
     */
    public Result<RequestMsgResult> getpsMsg(Context context, RequestMsgBean requestMsgBean) {
        // Same flow as getNpsInfo, but failures are not printed, and the request type is not read
        // because the pull request has no network-specific branch.
        Result<RequestMsgResult> result = new Result<RequestMsgResult>();
        // push环境地址
        String httpUrl = HttpManager.getRequestMosquittoRequestUrl(context);
        RequestBean requestBean = getMsgRequestBean(requestMsgBean);
        // 设置httpUrl
        HttpHelper httpHelper = new HttpHelper(httpUrl);
        ResponseBean reponse;
        // The parser already swallows its JsonSyntaxException, so only failures from the request
        // itself or from serialization reach these catches.
        try {
            reponse = httpHelper.request(requestBean);
            result = parseGetMsgResponse(reponse);
        } catch (ServiceException e) {
            result.setResultCode(e.getErrCode());
            result.setMessage(e.getMessage());
        } catch (JsonIOException e) {
            result.setResultCode(ErrCode.Err_gson_GetMsg_reponse);
            result.setMessage(ErrCode.getErrMsg(ErrCode.Err_gson_GetMsg_reponse));
        }
        return result;
    }

    /**
     * Mirrors parseMosquittoResponse: a null response or a body with neither field gives
     * Err_Serv_reponse_null, and a present result takes precedence over an error.
     */
    private Result<RequestMsgResult> parseGetMsgResponse(ResponseBean reponse) throws JsonSyntaxException {
        Result<RequestMsgResult> result = new Result<RequestMsgResult>();
        if (reponse != null) {
            if (reponse.getResult() != null || reponse.getError() != null) {
                Object resultObject = reponse.getResult();
                if (null != resultObject) {
                    Gson gson = new Gson();
                    String json = gson.toJson(resultObject);
                    RequestMsgResult resultMsg = null;
                    try {
                        // Unlike the other two parsers, a syntax error here is swallowed, so it
                        // leads to Err_GetMsg_reponse_null instead of an exception.
                        resultMsg = gson.fromJson(json, RequestMsgResult.class);
                    } catch (JsonSyntaxException e) {
                        // 解决返回null情况json解析出错
                        LogHelper.getHelper().e("MsgJson::JsonSyntaxException");
                    }
                    // Covers both a bind that returned null and a bind that threw and was
                    // swallowed above.
                    if (resultMsg == null) {
                        result.setResultCode(ErrCode.Err_GetMsg_reponse_null);
                        // 设置消息内容
                        result.setMessage(ErrCode.getErrMsg(ErrCode.Err_GetMsg_reponse_null));
                    } else {
                        result.setData(resultMsg);
                    }
                } else if (reponse.getError() != null) {
                    ErrorBean errorBean = reponse.getError();
                    result.setResultCode(errorBean.getCode());
                    result.setMessage(errorBean.getMessage());
                }
            } else {
                result.setResultCode(ErrCode.Err_Serv_reponse_null);
                // 设置消息内容
                result.setMessage(ErrCode.getErrMsg(ErrCode.Err_Serv_reponse_null));
            }
        } else {
            result.setResultCode(ErrCode.Err_Serv_reponse_null);
            result.setMessage(ErrCode.getErrMsg(ErrCode.Err_Serv_reponse_null));
        }
        return result;
    }

    /**
     * Sends the delete request and maps failures the same way as the other two calls. The catch
     * blocks print the stack trace before filling in the code.
     */
    public Result<DelMsgResult> delpsMsg(Context context, DelMsgBean msgBean) {
        Result<DelMsgResult> result = new Result<DelMsgResult>();
        // push环境地址
        String httpUrl = HttpManager.getRequestMosquittoRequestUrl(context);
        RequestBean requestBean = getDelMsgRequestBean(msgBean);
        // 设置httpUrl
        HttpHelper httpHelper = new HttpHelper(httpUrl);
        ResponseBean reponse;
        try {
            // http 请求返回结果
            reponse = httpHelper.request(requestBean);
            result = parseDelMsgResponse(reponse);
        } catch (ServiceException e) {
            e.printStackTrace();
            result.setResultCode(e.getErrCode());
            result.setMessage(e.getMessage());
        } catch (JsonIOException e) {
            e.printStackTrace();
            // A JSON I/O failure on delete maps to Err_gson_DelMsg_reponse.
            result.setResultCode(ErrCode.Err_gson_DelMsg_reponse);
            result.setMessage(ErrCode.getErrMsg(ErrCode.Err_gson_DelMsg_reponse));
        }
        return result;
    }

    /**
     * Same branching as the other two parsers. Here a JsonSyntaxException from binding
     * DelMsgResult is not caught and reaches delpsMsg's caller.
     */
    private Result<DelMsgResult> parseDelMsgResponse(ResponseBean reponse) throws JsonSyntaxException {
        Result<DelMsgResult> result = new Result<DelMsgResult>();
        if (reponse != null) {
            if (reponse.getResult() != null || reponse.getError() != null) {
                Object resultObject = reponse.getResult();
                if (null != resultObject) {
                    Gson gson = new Gson();
                    String json = gson.toJson(resultObject);
                    DelMsgResult delMsg = gson.fromJson(json, DelMsgResult.class);
                    if (delMsg == null) {
                        // A null from the bind maps to Err_DelMsg_reponse_null.
                        result.setResultCode(ErrCode.Err_DelMsg_reponse_null);
                        // 设置消息内容
                        result.setMessage(ErrCode.getErrMsg(ErrCode.Err_DelMsg_reponse_null));
                    } else {
                        result.setData(delMsg);
                    }
                } else if (reponse.getError() != null) {
                    ErrorBean errorBean = reponse.getError();
                    result.setResultCode(errorBean.getCode());
                    result.setMessage(errorBean.getMessage());
                }
            } else {
                result.setResultCode(ErrCode.Err_Serv_reponse_null);
                // 设置消息内容
                result.setMessage(ErrCode.getErrMsg(ErrCode.Err_Serv_reponse_null));
            }
        } else {
            result.setResultCode(ErrCode.Err_Serv_reponse_null);
            result.setMessage(ErrCode.getErrMsg(ErrCode.Err_Serv_reponse_null));
        }
        return result;
    }


    /**
     * Returns OK only when notifyStr is non-empty and a bean reaches the queue. An empty or null
     * string, or any exception inside the try, gives FAIL. The manager is created once, but both
     * start calls run on every invocation, before the try, so their exceptions are not turned into
     * FAIL.
     */
    public int getNotifyStr(String topic, String notifyStr, String pg) throws JsonSyntaxException {
        if (processNotifyManager == null) {
            processNotifyManager = new ProcessNotifyManager(context.getApplicationContext());
        }
        processNotifyManager.startProcessNotifyTask();
        processNotifyManager.startProcessMsgTask();

        Gson gson = new Gson();
        try {
            NotifyBean notifyBean = null;
            if (!TextUtils.isEmpty(notifyStr)) {
                // The history-pull marker is not JSON. It becomes a synthetic indirect-type bean
                // whose context is the marker itself and whose id is HIS_MSG_ID (10000000).
                if ("PULL_HISTORY_MSG".equals(notifyStr)) {
                    notifyBean = new NotifyBean();
                    notifyBean.setContext(notifyStr);
                    notifyBean.setType(Constants.MSG_TYPE_INDIRECT);
                    LogHelper.getHelper().d("PULL_HISTORY_MSG");
                    notifyBean.setId(HIS_MSG_ID);
                } else {
                    //尝试获取真实数据.
                    String real = "";
                    // If notifyStr does not parse, notifyBean stays null and real stays empty. The
                    // later setPg call then throws, and the outer catch returns FAIL.
                    try {
                        notifyBean = gson.fromJson(notifyStr, NotifyBean.class);
                        real = notifyBean.getContext();
                    } catch (Exception e) {
                    }
                    // The context field may itself hold a MsgBean in JSON. When that parses, the
                    // bean's context and id are replaced by the inner con and id. When it fails,
                    // the outer bean is queued as first parsed.
                    if (!TextUtils.isEmpty(real)) {
                        try {
                            Gson gsonMsg = new Gson();
                            MsgBean ret = gsonMsg.fromJson(real, new TypeToken<MsgBean>() {
                            }.getType());
                            notifyBean.setContext(ret.getCon());
                            notifyBean.setId(ret.getId());
                        } catch (Exception e) {
                        }
                    }
                }
                // pg and topic are set on every queued bean, whichever branch built it.
                notifyBean.setPg(pg);
                notifyBean.setTopic(topic);
                addNotifyBean2Quene(notifyBean);
                return ErrorCode.ECODE_PUSH_SERVICE_NOTY_OK;
            }
        } catch (Exception e) {
            return ErrorCode.ECODE_PUSH_SERVICE_NOTY_FAIL;
        }
        return ErrorCode.ECODE_PUSH_SERVICE_NOTY_FAIL;
    }


    /**
     * offer never blocks, so the caller returns at once. When offer fails, the put is moved to the
     * handler thread, where it may wait for room. A bean that goes through that path can land
     * behind beans offered later.
     */
    private void addNotifyBean2Quene(final NotifyBean notifyBean) {
        if (!notifyLinkedBlockingQueue.offer(notifyBean)) {
            taskhandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyLinkedBlockingQueue.put(notifyBean);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
