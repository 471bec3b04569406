/*
 * Wraps the push SDK's five server calls: connection info, bind, unbind, fetching messages and
 * deleting messages. Each public method gets a URL from HttpManager for the given context and
 * sends the RequestBean through a new HttpHelper. A matching private parse method then turns the
 * ResponseBean into a typed Result. Failures come back as a result code and message in the
 * returned Result instead of being thrown. The parse methods differ in how they read the response.
 * The mosquitto, get-message and delete parsers use the result field when present and fall back to
 * the error. The bind and unbind parsers check the error first. The only state is the lazily
 * created singleton.
 */
package com.ralvalor.pushsdk.npc.manager;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ralvalor.pushsdk.http.HttpHelper;
import com.ralvalor.pushsdk.http.HttpManager;
import com.ralvalor.pushsdk.http.bean.BindSerResult;
import com.ralvalor.pushsdk.http.bean.DelMsgResult;
import com.ralvalor.pushsdk.http.bean.ErrorBean;
import com.ralvalor.pushsdk.http.bean.Mosquito;
import com.ralvalor.pushsdk.http.bean.MsgBean;
import com.ralvalor.pushsdk.http.bean.RequestBean;
import com.ralvalor.pushsdk.http.bean.RequestMsgResult;
import com.ralvalor.pushsdk.http.bean.ResponseBean;
import com.ralvalor.pushsdk.http.bean.ServiceException;
import com.ralvalor.pushsdk.http.bean.UnbindSerResult;
import com.ralvalor.pushsdk.npc.impl.IPushManager;
import com.ralvalor.pushsdk.utils.ErrCode;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.Result;

import java.util.ArrayList;
import java.util.List;

public class PushRequestManager implements IPushManager {
    /**
     * Set on the first getInstance call and then shared by every caller; the class has no other
     * fields, so sharing one instance carries no per-call state.
     */
    private static PushRequestManager mInstance;

    private PushRequestManager() {
    }

    public static PushRequestManager getInstance() {
        // The null check and creation happen under the class lock, so two threads calling at once
        // cannot each build an instance.
        synchronized (PushRequestManager.class) {
            if (mInstance == null) {
                mInstance = new PushRequestManager();
            }
        }
        return mInstance;
    }

    /**
     * The Result created first is only returned if the request throws; on success it is replaced
     * by the parser's Result. A ServiceException keeps the server's own code and message, while
     * JSON failures and other runtime errors get fixed ErrCode values.
     */
    @Override
    public Result<Mosquito> getConnid(Context context, RequestBean requestBean) {
        Result<Mosquito> result = new Result<Mosquito>();
        String url = HttpManager.getRequestMosquittoRequestUrl(context);
        HttpHelper httpHelper = new HttpHelper(url);
        try {
            ResponseBean reponse = httpHelper.request(requestBean);
            result = parseMosquitto(reponse);
        } catch (ServiceException e) {
            result.setResultCode(e.getErrCode());
            result.setMessage(e.getMessage());
        } catch (JsonIOException e) {
            e.printStackTrace();
            result.setResultCode(ErrCode.Err_gson_mosquitto_reponse);
            result.setMessage(ErrCode.getErrMsg(ErrCode.Err_gson_mosquitto_reponse));
        } catch (RuntimeException e) {
            e.printStackTrace();
            result.setResultCode(ErrCode.Err_RuntimeException);
            result.setMessage(ErrCode.getErrMsg(ErrCode.Err_RuntimeException));
        }

        return result;
    }

    /**
     * Same request-then-parse flow as getConnid against the bind URL. A JsonIOException is
     * reported with the same Err_gson_mosquitto_reponse code that getConnid uses.
     */
    @Override
    public Result<BindSerResult> bindNps(Context context, RequestBean requestBean) {
        Result<BindSerResult> result = new Result<BindSerResult>();
        String url = HttpManager.getRequestBindRequestUrl(context);
        HttpHelper httpHelper = new HttpHelper(url);
        try {

            ResponseBean reponse = httpHelper.request(requestBean);

            result = parseBind(reponse);
        } catch (ServiceException e) {
            e.printStackTrace();
            result.setResultCode(e.getErrCode());
            result.setMessage(e.getMessage());
        } catch (JsonIOException e) {
            e.printStackTrace();
            result.setResultCode(ErrCode.Err_gson_mosquitto_reponse);
            result.setMessage(ErrCode.getErrMsg(ErrCode.Err_gson_mosquitto_reponse));
        } catch (RuntimeException e) {
            e.printStackTrace();
            result.setResultCode(ErrCode.Err_RuntimeException);
            result.setMessage(ErrCode.getErrMsg(ErrCode.Err_RuntimeException));
        }

        return result;
    }

    /**
     * Same flow against the unbind URL, parsed by parseUnbind. The catch blocks map errors exactly
     * as bindNps does.
     */
    @Override
    public Result<UnbindSerResult> unbindNps(Context context, RequestBean requestBean) {
        Result<UnbindSerResult> result = new Result<UnbindSerResult>();
        String url = HttpManager.getRequestUnbindRequestUrl(context);
        HttpHelper httpHelper = new HttpHelper(url);
        try {

            ResponseBean reponse = httpHelper.request(requestBean);

            result = parseUnbind(reponse);
        } catch (ServiceException e) {
            e.printStackTrace();
            result.setResultCode(e.getErrCode());
            result.setMessage(e.getMessage());
        } catch (JsonIOException e) {
            e.printStackTrace();
            result.setResultCode(ErrCode.Err_gson_mosquitto_reponse);
            result.setMessage(ErrCode.getErrMsg(ErrCode.Err_gson_mosquitto_reponse));
        } catch (RuntimeException e) {
            e.printStackTrace();
            result.setResultCode(ErrCode.Err_RuntimeException);
            result.setMessage(ErrCode.getErrMsg(ErrCode.Err_RuntimeException));
        }

        return result;
    }

    /**
     * Same flow against the message URL. Here a JsonIOException maps to Err_gson_GetMsg_reponse,
     * and a result that is not an array of strings surfaces as Err_RuntimeException through the
     * last catch.
     */
    @Override
    public Result<RequestMsgResult> getMsg(Context context, RequestBean requestBean) {
        Result<RequestMsgResult> result = new Result<RequestMsgResult>();
        String url = HttpManager.getRequestMsgUrl(context);
        HttpHelper httpHelper = new HttpHelper(url);
        try {
            ResponseBean reponse = httpHelper.request(requestBean);

            result = parseGetMsg(reponse);
        } catch (ServiceException e) {
            e.printStackTrace();
            result.setResultCode(e.getErrCode());
            result.setMessage(e.getMessage());
        } catch (JsonIOException e) {
            e.printStackTrace();
            result.setResultCode(ErrCode.Err_gson_GetMsg_reponse);
            result.setMessage(ErrCode.getErrMsg(ErrCode.Err_gson_GetMsg_reponse));
        } catch (RuntimeException e) {
            e.printStackTrace();
            result.setResultCode(ErrCode.Err_RuntimeException);
            result.setMessage(ErrCode.getErrMsg(ErrCode.Err_RuntimeException));
        }

        return result;
    }

    /**
     * Same flow against the delete URL. A JsonIOException maps to Err_gson_DelMsg_reponse, and a
     * non-numeric result surfaces as Err_RuntimeException.
     */
    @Override
    public Result<DelMsgResult> delMsg(Context context, RequestBean requestBean) {
        Result<DelMsgResult> result = new Result<DelMsgResult>();
        String url = HttpManager.getRequestDelMsgUrl(context);
        HttpHelper httpHelper = new HttpHelper(url);
        try {
            ResponseBean reponse = httpHelper.request(requestBean);

            result = parseDelMsg(reponse);
        } catch (ServiceException e) {
            e.printStackTrace();
            result.setResultCode(e.getErrCode());
            result.setMessage(e.getMessage());
        } catch (JsonIOException e) {
            e.printStackTrace();
            result.setResultCode(ErrCode.Err_gson_DelMsg_reponse);
            result.setMessage(ErrCode.getErrMsg(ErrCode.Err_gson_DelMsg_reponse));
        } catch (RuntimeException e) {
            e.printStackTrace();
            result.setResultCode(ErrCode.Err_RuntimeException);
            result.setMessage(ErrCode.getErrMsg(ErrCode.Err_RuntimeException));
        }

        return result;
    }

    /**
     * A missing response, or one with neither result nor error, becomes Err_Serv_reponse_null.
     * Otherwise a non-null result wins over any error that is also present.
     */
    private Result<Mosquito> parseMosquitto(ResponseBean reponse) throws JsonSyntaxException {
        Result<Mosquito> result = new Result<Mosquito>();
        if (reponse == null || (reponse.getResult() == null && reponse.getError() == null)) {
            result.setResultCode(ErrCode.Err_Serv_reponse_null);
            result.setMessage(ErrCode.getErrMsg(ErrCode.Err_Serv_reponse_null));
            return result;
        }
        Object resultObject = reponse.getResult();
        if (resultObject != null) {
            Gson gson = new Gson();
            /**
             * result对象的类型是LinkTreeMap，不能强转的Mosquito
             */
            String json = gson.toJson(resultObject);
            // Serialising the untyped result and reading it back is what produces a typed
            // Mosquito. A null from fromJson is reported as Err_mosquitto_reponse_null instead of
            // being set as data.
            Mosquito mosquitoInfo = gson.fromJson(json, Mosquito.class);

            LogHelper.getHelper().d("Get mos callback json : " + json);
            if (mosquitoInfo == null) {
                result.setResultCode(ErrCode.Err_mosquitto_reponse_null);
                result.setMessage(ErrCode.getErrMsg(ErrCode.Err_mosquitto_reponse_null));
            } else {
                result.setData(mosquitoInfo);
            }
        } else {
            // 返回错误信息
            if (reponse.getError() != null) {
                ErrorBean errorBean = reponse.getError();
                result.setResultCode(errorBean.getCode());
                result.setMessage(errorBean.getMessage());
            }
        }
        return result;
    }

    private Result<RequestMsgResult> parseGetMsg(ResponseBean reponse) throws JsonSyntaxException {
        Result<RequestMsgResult> result = new Result<RequestMsgResult>();
        // Unlike the other parsers, a missing or empty response here returns the fresh Result with
        // no error code or message set.
        if (reponse == null || (reponse.getResult() == null && reponse.getError() == null)) {
            return result;
        }
        Object resultObject = reponse.getResult();
        if (resultObject != null) {
            Gson gson = new Gson();
            /**
             * result对象的类型是ArrayList，不直接强转的MsgBean[]
             */
            List<MsgBean> msgs = new ArrayList<MsgBean>();
            String json = gson.toJson(resultObject);

            JsonParser parser = new JsonParser();
            JsonElement jsonEle = parser.parse(json);
            // The result must be a JSON array, and getAsJsonArray throws otherwise. Each element
            // must be a string that itself holds a JSON object. For example, ["{...}", "{...}"]
            // yields two MsgBean in the same order. A non-string element throws from getAsString.
            JsonArray jAry = jsonEle.getAsJsonArray();
            for (JsonElement jsonElement : jAry) {
                String x = jsonElement.getAsString();
                LogHelper.getHelper().d(x);
                MsgBean msgBean = gson.fromJson(x, MsgBean.class);
                msgs.add(msgBean);
            }

            RequestMsgResult requestMsgResult = new RequestMsgResult();
            // The array is sized from the list, so an empty JSON array still produces a
            // zero-length MsgBean array set as data.
            MsgBean[] msgArray = new MsgBean[msgs.size()];
            msgs.toArray(msgArray);
            requestMsgResult.setData(msgArray);

            if (requestMsgResult == null) {
                result.setResultCode(ErrCode.Err_GetMsg_reponse_null);
                result.setMessage(ErrCode.getErrMsg(ErrCode.Err_GetMsg_reponse_null));
            } else {
                result.setData(requestMsgResult);
            }
        } else {
            // 返回错误信息
            if (reponse.getError() != null) {
                ErrorBean errorBean = reponse.getError();
                result.setResultCode(errorBean.getCode());
                result.setMessage(errorBean.getMessage());
            }
        }

        return result;
    }

    /**
     * A present result takes priority, and the error is only read when result is null. If both are
     * null, the early return above already reported Err_Serv_reponse_null.
     */
    private Result<DelMsgResult> parseDelMsg(ResponseBean reponse) throws JsonSyntaxException {
        Result<DelMsgResult> result = new Result<DelMsgResult>();
        if (reponse == null || (reponse.getResult() == null && reponse.getError() == null)) {
            result.setResultCode(ErrCode.Err_Serv_reponse_null);
            result.setMessage(ErrCode.getErrMsg(ErrCode.Err_Serv_reponse_null));
            return result;
        }
        Object resultObject = reponse.getResult();
        if (resultObject != null) {
            // Going through Float accepts both "3" and "3.0" text, and both give 3 via intValue. A
            // fraction is truncated, so 2.9 becomes 2. Non-numeric text throws
            // NumberFormatException, which delMsg catches as a RuntimeException.
            Float res = Float.valueOf(reponse.getResult().toString());
            DelMsgResult delMsgResult = new DelMsgResult();
            delMsgResult.setValue(res.intValue());
            result.setData(delMsgResult);
        } else {
            // 返回错误信息
            if (reponse.getError() != null) {
                ErrorBean errorBean = reponse.getError();
                result.setResultCode(errorBean.getCode());
                result.setMessage(errorBean.getMessage());
            }
        }
        return result;
    }

    private Result<BindSerResult> parseBind(ResponseBean reponse) throws JsonSyntaxException {
        Result<BindSerResult> result = new Result<BindSerResult>();
        if (reponse == null || (reponse.getResult() == null && reponse.getError() == null)) {
            result.setResultCode(ErrCode.Err_Serv_reponse_null);
            result.setMessage(ErrCode.getErrMsg(ErrCode.Err_Serv_reponse_null));
            return result;
        }

        // Here the error is checked first, so a response carrying both an error and a result is
        // reported as the error.
        if (reponse.getError() != null) {
            // 错误信息
            ErrorBean errorBean = reponse.getError();
            result.setResultCode(errorBean.getCode());
            result.setMessage(errorBean.getMessage());
            return result;
        }
        // Same numeric conversion as parseDelMsg: "1.0" gives 1, and non-numeric text throws
        // NumberFormatException up to bindNps.
        Float resultObject = Float.valueOf(reponse.getResult().toString());
        BindSerResult bindSerResult = new BindSerResult();
        bindSerResult.setValue(resultObject.intValue());
        result.setData(bindSerResult);
        return result;
    }

    private Result<UnbindSerResult> parseUnbind(ResponseBean reponse) throws JsonSyntaxException {
        Result<UnbindSerResult> result = new Result<UnbindSerResult>();
        if (reponse == null || (reponse.getResult() == null && reponse.getError() == null)) {
            result.setResultCode(ErrCode.Err_Serv_reponse_null);
            result.setMessage(ErrCode.getErrMsg(ErrCode.Err_Serv_reponse_null));
            return result;
        }

        if (reponse.getError() != null) {
            // 错误信息
            ErrorBean errorBean = reponse.getError();
            result.setResultCode(errorBean.getCode());
            result.setMessage(errorBean.getMessage());
            return result;
        }
        // Boolean.valueOf(String) is true only for "true" in any letter case. Any other text, such
        // as "1", gives false without throwing.
        boolean resultObject = Boolean.valueOf(reponse.getResult().toString());
        UnbindSerResult bindSerResult = new UnbindSerResult();
        bindSerResult.setValue(resultObject);
        result.setData(bindSerResult);
        return result;
    }

}
