/*
 * Sends one RequestBean to a fixed service URL with OkHttp and turns the reply into a
 * ResponseBean. HttpManager.getRequest builds the HTTP request, which is then executed
 * synchronously on the calling thread. A success status parses the JSON body straight into a
 * ResponseBean; an error status parses it as an ErrorBean wrapped in a new ResponseBean. Transport
 * and parsing failures are rethrown as ServiceException with an ErrCode category, so callers
 * handle one checked exception type.
 */
package com.ralvalor.pushsdk.http;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.ralvalor.pushsdk.http.bean.ErrorBean;
import com.ralvalor.pushsdk.http.bean.RequestBean;
import com.ralvalor.pushsdk.http.bean.ResponseBean;
import com.ralvalor.pushsdk.http.bean.ServiceException;
import com.ralvalor.pushsdk.utils.ErrCode;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 消息推送http请求处理类
 *
 */
public class HttpHelper {

    /**
     * Set once by the constructor and reused by every request on this instance.
     */
    private String url = null;
    /**
     * 10 × 1000 = 10000 ms, applied only as the connect timeout.
     */
    private static final int TIME_OUT = 10 * 1000;   //超时时间
    private Gson gson;
    /**
     * Holds the result of the latest call. It is cleared at the start of each request so a
     * previous result is never returned by mistake.
     */
    private ResponseBean responseBean;
    /**
     * 构造函数
     * @param url http服务地址
     * @throws ServiceException
     */
    public HttpHelper(String url) throws ServiceException {
        super();
        if(TextUtils.isEmpty(url)){

            // Rejecting a null or empty URL here means request never runs without a target.
            throw ServiceException.create(ErrCode.Err_web_url_null, "http服务地址为空", null);
        }
        this.url = url;
        gson = new Gson();
    }

    /**
     * 请求其他
     * @param requestBean
     * @return
     * @throws ServiceException
     */
    public ResponseBean request(RequestBean requestBean) throws ServiceException{
        // Delegates to the two-argument form with a null authorization.
        return request(requestBean, null);
    }

    /**
     * 发送请求
     * @param requestBean 请求对象
     * @param authorization 授权信息
     * @return
     * @throws ServiceException
     */
    public ResponseBean request(RequestBean requestBean, String authorization) throws ServiceException {
    // HttpManager picks the HTTP method and URL form from the bean's class; a RequestMsgBean, for
    // example, becomes a GET with a query string added to url.
    Request request = HttpManager.getRequest(requestBean, url);
        // A new client is built on every call, with only the connect timeout set.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(TIME_OUT, TimeUnit.MILLISECONDS).build();
        responseBean = null;
        try {
            // execute blocks until a response arrives or an IOException is thrown, so this must
            // not run on Android's main thread.
            Response httpResponse = okHttpClient.newCall(request).execute();
            if (null != httpResponse && httpResponse.isSuccessful()) {
                //成功
                String jsonStr = httpResponse.body().string();
                // Gson returns null for an empty body, and in that case the method returns null.
                responseBean = gson.fromJson(jsonStr, ResponseBean.class);
            } else {
                if(null != httpResponse){
                    //服务返回错误
                    String jsonStr = httpResponse.body().string();
                    // For a non-2xx status, the body is read as an error description rather than a
                    // normal response.
                    ErrorBean errorBean = gson.fromJson(jsonStr, ErrorBean.class);
                    // An empty error body gives a null errorBean, leaving responseBean null for
                    // the caller.
                    if(errorBean!= null){
                        responseBean =new ResponseBean();
                        responseBean.setError(errorBean);
                    }
                }
            }
        } catch (JsonIOException e) {
            throw ServiceException.create(ErrCode.Err_JsonIOException, e.getMessage(), e);
        } catch (IOException e) {
            throw ServiceException.create(ErrCode.Err_IOException, e.getMessage(), e);
        } catch (IllegalStateException e) {
            // IllegalStateException is reported under the same JSON category as the Gson parse
            // errors.
            throw ServiceException.create(ErrCode.Err_JsonIOException, e.getMessage(), e);
        } catch (JsonSyntaxException e) {
            throw ServiceException.create(ErrCode.Err_JsonIOException, e.getMessage(), e);
        } catch (RuntimeException e) {
            // This catch must stay last. The JSON exceptions and IllegalStateException are
            // RuntimeException subclasses, so catching RuntimeException first would make the later
            // catches unreachable and fail to compile.
            throw ServiceException.create(ErrCode.Err_RuntimeException, e.getMessage(), e);
        }
       // Null when the server sent an empty success body, or an error status whose body could not
       // be parsed into an ErrorBean.
       return responseBean;
    }

}
