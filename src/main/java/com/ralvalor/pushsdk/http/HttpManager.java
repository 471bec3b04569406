package com.ralvalor.pushsdk.http;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ralvalor.pushsdk.http.bean.NotifyBean;
import com.ralvalor.pushsdk.http.bean.RequestBean;
import com.ralvalor.pushsdk.http.bean.RequestBindBean;
import com.ralvalor.pushsdk.http.bean.RequestDelMsgBean;
import com.ralvalor.pushsdk.http.bean.RequestMosBean;
import com.ralvalor.pushsdk.http.bean.RequestMsgBean;
import com.ralvalor.pushsdk.http.bean.RequestUnbindBean;
import com.ralvalor.pushsdk.utils.ConfigurationUtils;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.SharedPreUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 构造推送请求地址及请求对象
 */

public class HttpManager {
    /**URL前缀**/
    public static final String URLPARAM_HEAD = "http://";
    /**推送url**/
    public static final String URLPARAM_GETMOSCONNID = "/xpush/connections/coninfo";
    /**推送绑定**/
    public static final String URLPARAM_BINDNPC = "/xpush/connections/binding/enforcement";
    /**推送获取消息*/
    public static final String URLPARAM_GETMSG = "/xpush/msg";
    /**推送删除消息*/
    public static final String URLPARAM_DELMSG = "/xpush/msg";
    /**推送解绑**/
    public static final String URLPARAM_UNINDNPC = "/xpush/connections/unbinding";
    /**推送中转服务**/
    public static final String URLPARAM_GETMOSQUITTOSERVLET = "/webrelay/api";
    /**设备类型**/
    private static final String GET_MESSAGE_TYPE = "ad";
    /**绑定失败**/
    public static final String BIND_FAIL = "0";
    /**属性*/
    private static final String KEY_SWITCH = "1";
    /**推送返回消息条数*/
    private static final String GET_MESSAGE_SIZE = "50";
    /**推送中转ip**/
    private static String servIPString;
    /**推送中转port**/
    private static String servPortString;
    /**推送中转类型**/
    private static String servTypeString;
    
    /**
     * 中转请求地址
     * @param context 上下文
     * @return String
     */
    public static String getRequestMosquittoRequestUrl(final Context context) {
        String servIPString = getRequestRequestIp(context);
        String servPortString = getRequestRequestPort(context);
        StringBuilder getAccountUrl = new StringBuilder();
        getAccountUrl.append(HttpManager.URLPARAM_HEAD);
        getAccountUrl.append(servIPString);
        getAccountUrl.append(":");
        getAccountUrl.append(servPortString);
        getAccountUrl.append(URLPARAM_GETMOSQUITTOSERVLET);
        getAccountUrl.append(URLPARAM_GETMOSCONNID);
        return getAccountUrl.toString();
      }

    
    /**
     * 获取中转服务ip
     * @param context 上下文
     * @return String
     */
    public static String getRequestRequestIp(final Context context) {
        // Lazy load: a null or empty value from configuration is not kept as cached, so the next
        // call reads configuration again.
        if (TextUtils.isEmpty(servIPString)) {
            servIPString = ConfigurationUtils.getIpPortType(context,
                    "NPSWebApiServiceIp");
        }
        return servIPString;
      }
    
    /**
     * 获取中转服务port
     * @param context 上下文
     * @return String
     */
    public static String getRequestRequestPort(final Context context) {
        // Cached the same way as the IP; an empty result is retried on the next call.
        if (TextUtils.isEmpty(servPortString)) {
            servPortString = ConfigurationUtils.getIpPortType(context,
                    "NPSWebApiServicePort");
        }
        return  servPortString;
    }
    /**
     * 获取中转服务请求类型，"1"为内网
     * @param context 上下文
     * @return String
     */
    public static String getRequestMosquittoRequestType(final Context context) {
        // Loaded and cached like the IP and port. Within this class it is only returned, never
        // used to build URLs.
        if (TextUtils.isEmpty(servTypeString)) {
            servTypeString = ConfigurationUtils.getIpPortType(context,
                    "NPSWebApiServiceType");
        }
        return servTypeString;
    }

    /**
     * 中转请求地址
     * @param context 上下文
     * @return String
     */
    public static String getRequestBindRequestUrl(final Context context) {
        // Same host and port assembly as above, ending in the binding/enforcement endpoint.
        String servIPString = getRequestRequestIp(context);
        String servPortString = getRequestRequestPort(context);
        StringBuilder getAccountUrl = new StringBuilder();
        getAccountUrl.append(HttpManager.URLPARAM_HEAD);
        getAccountUrl.append(servIPString);
        getAccountUrl.append(":");
        getAccountUrl.append(servPortString);
        getAccountUrl.append(URLPARAM_GETMOSQUITTOSERVLET);
        getAccountUrl.append(URLPARAM_BINDNPC);
        return getAccountUrl.toString();
      }
    /**
     * 中转请求地址
     * @param context 上下文
     * @return String
     */
    public static String getRequestUnbindRequestUrl(final Context context) {
        // Same assembly, ending in the unbinding endpoint.
        String servIPString = getRequestRequestIp(context);
        String servPortString = getRequestRequestPort(context);
        StringBuilder getAccountUrl = new StringBuilder();
        getAccountUrl.append(HttpManager.URLPARAM_HEAD);
        getAccountUrl.append(servIPString);
        getAccountUrl.append(":");
        getAccountUrl.append(servPortString);
        getAccountUrl.append(URLPARAM_GETMOSQUITTOSERVLET);
        getAccountUrl.append(URLPARAM_UNINDNPC);
        return getAccountUrl.toString();
      }
    
    /**
     * 中转请求地址
     * @param context 上下文
     * @return String
     */
    public static String getRequestMsgUrl(final Context context) {
        // Returns only the base URL. getRequest adds the query parameters when it is given a
        // RequestMsgBean.
        String servIPString = getRequestRequestIp(context);
        String servPortString = getRequestRequestPort(context);
        StringBuilder getAccountUrl = new StringBuilder();
        getAccountUrl.append(HttpManager.URLPARAM_HEAD);
        getAccountUrl.append(servIPString);
        getAccountUrl.append(":");
        getAccountUrl.append(servPortString);
        getAccountUrl.append(URLPARAM_GETMOSQUITTOSERVLET);
        getAccountUrl.append(URLPARAM_GETMSG);
        return getAccountUrl.toString();
      }

    /**
     * 中转请求地址
     * @param context 上下文
     * @return String
     */
    public static String getRequestDelMsgUrl(final Context context) {
        // The result is the same string as getRequestMsgUrl; getRequest tells the two calls apart
        // by method, with DELETE here and GET for fetching.
        String servIPString = getRequestRequestIp(context);
        String servPortString = getRequestRequestPort(context);
        StringBuilder getAccountUrl = new StringBuilder();
        getAccountUrl.append(HttpManager.URLPARAM_HEAD);
        getAccountUrl.append(servIPString);
        getAccountUrl.append(":");
        getAccountUrl.append(servPortString);
        getAccountUrl.append(URLPARAM_GETMOSQUITTOSERVLET);
        getAccountUrl.append(URLPARAM_GETMSG);
        return getAccountUrl.toString();
      }
    
    
    /**
     * @param appId appId
     * @param type 设备类型
     * @return RequestBean
     */
    public static RequestBean getRequestMosBean(final String appId, final String type) {
        // ext is set to KEY_SWITCH, which is "1".
        RequestMosBean requestBean = new RequestMosBean();
        requestBean.setAppId(appId);
        requestBean.setExt(KEY_SWITCH);
        
        return requestBean;
    }
    
    /**
     * @param context 上下文
     * @return RequestBean
     */
    public static RequestBean getRequestBindBean(final Context context) {
        String appId = SharedPreUtils.getAppid(context);
        String userId = SharedPreUtils.getUserid(context);
        String connId = SharedPreUtils.getConnid(context);
        LogHelper.getHelper().i("bind ::" + connId);
        // A stored connId equal to BIND_FAIL ("0") makes this return null, so callers must check
        // for null before sending. A null connId does not match, so it still produces a bean.
        if (BIND_FAIL.equalsIgnoreCase(connId)) {
            return null;
        }
        RequestBindBean requestBindBean = new RequestBindBean();
        requestBindBean.setAppId(appId);
        requestBindBean.setConnId(connId);
        requestBindBean.setUserId(userId);
        // Device type is always "ad" for every bean built in this class.
        requestBindBean.setDevType(GET_MESSAGE_TYPE);
        return requestBindBean;
    }
    
    /**
     * @param notifyBean 通知对象
     * @return RequestBean
     */
    public static RequestMsgBean getRequestGetMsgBean(final NotifyBean notifyBean) {
        RequestMsgBean requestMsgBean = new RequestMsgBean();
        // A null notifyBean gives a null result. startId is never set here, so the GET query for
        // these beans leaves out startId.
        if (notifyBean != null) {
            requestMsgBean.setAppId(notifyBean.getAppId());
            requestMsgBean.setTopic(notifyBean.getTopic());
            // Asks for at most "50" messages per fetch.
            requestMsgBean.setQuantity(GET_MESSAGE_SIZE);
            requestMsgBean.setDevType(GET_MESSAGE_TYPE);
            return requestMsgBean;
        }
        return null;
    }
    
    /**
     * @param topic topic
     * @param startId startId
     * @param appId appId
     * @return RequestBean
     */
    public static RequestDelMsgBean getRequestDelMsgBean(final String topic, final String startId,
            final String appId) {
        // Unlike the fetch bean, this one carries the caller's startId. quantity and devType use
        // the same constants as the fetch bean.
        RequestDelMsgBean requestBean = new RequestDelMsgBean();
        requestBean.setAppId(appId);
        requestBean.setTopic(topic);
        requestBean.setQuantity(GET_MESSAGE_SIZE);
        requestBean.setDevType(GET_MESSAGE_TYPE);
        requestBean.setStartId(startId);
        return requestBean;
    }
    
    /**
     * @param requestBean RequestBean
     * @param url url
     * @return Request
     */
    public static Request getRequest(final RequestBean requestBean, final String url) {
        // The JSON is built for every bean type but is sent as a body only for the POST and DELETE
        // branches.
        Gson gson = new Gson();
        String json = gson.toJson(requestBean);
        MediaType JSONTYPE = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(JSONTYPE, json);
        Request request = null;
        // Mos, bind and unbind beans are all POSTed as JSON to the given url; the three branches
        // differ only in their log line.
        if (requestBean instanceof RequestMosBean) {
            LogHelper.getHelper().d("获取mos和connid::" + json);
            request = new Request.Builder().url(url).post(requestBody).build();
        } else if (requestBean instanceof RequestBindBean) {
            LogHelper.getHelper().d("绑定推送::clientId" + json);
            request = new Request.Builder().url(url).post(requestBody).build();
        } else if (requestBean instanceof RequestUnbindBean) {
            LogHelper.getHelper().d("解绑推送::" + json);
            request = new Request.Builder().url(url).post(requestBody).build();
        } else if (requestBean instanceof RequestMsgBean) {
            LogHelper.getHelper().d("获取间推消息::" + json);
            // Builds a GET query instead of sending a body. For url U, appId a, topic t and no
            // startId, the result is
            // U?appId=a&topic=t&devType=ad&quantity=50&ext=%7B%22version%22%3A1%7D.
            StringBuilder getAccountUrl = new StringBuilder();
            getAccountUrl.append(url);
            getAccountUrl.append("?");
            getAccountUrl.append("appId=");
            getAccountUrl.append(((RequestMsgBean) requestBean).getAppId());
            getAccountUrl.append("&topic=");
            getAccountUrl.append(((RequestMsgBean) requestBean).getTopic());
            // startId is added only when it is non-empty.
            if (!TextUtils.isEmpty(((RequestMsgBean) requestBean).getStartId())) {
                getAccountUrl.append("&startId=");
                getAccountUrl.append(((RequestMsgBean) requestBean).getStartId());
            }
            getAccountUrl.append("&devType=");
            getAccountUrl.append(((RequestMsgBean) requestBean).getDevType());
            getAccountUrl.append("&quantity=");
            getAccountUrl.append(((RequestMsgBean) requestBean).getQuantity());
            try {
                // URLEncoder turns {"version":1} into %7B%22version%22%3A1%7D so the braces and
                // quotes survive in the query string.
                getAccountUrl.append("&ext=")
                        .append(URLEncoder.encode("{\"version\":1}", "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 始终可用，忽略
            }
            // With no method call, OkHttp's builder defaults to GET.
            request = new Request.Builder().url(getAccountUrl.toString()).build();
        } else if (requestBean instanceof RequestDelMsgBean) {
            // DELETE carries the JSON body to the same /xpush/msg path that the GET uses.
            request = new Request.Builder().url(url).delete(requestBody).build();
        } else {
            // Any other RequestBean subclass falls back to a JSON POST to url.
            LogHelper.getHelper().d("JSON-RPC请求::" + json);
            request = new Request.Builder().url(url).post(requestBody).build();
        }
        // Never null here, because every branch assigns a request.
        return request;
    }
}
