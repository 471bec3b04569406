/*
 * Wraps a server reply as an id plus either a result object or an ErrorBean, built through the two
 * create overloads. setId is inherited from BaseBean, and each factory sets only one of value and
 * error, leaving the other null.
 */
package com.ralvalor.pushsdk.http.bean;

/**
 * 服务器返回字段格式
 */
public class ResponseBean extends BaseBean {

    private static final long serialVersionUID = -2990464139391883287L;
    
    private ErrorBean error;
    
    /**
     * Exposed as getResult and setResult rather than getValue and setValue.
     */
    private Object value;
    
    /**
     * 创建结果ResponseBean
     * @param id
     * @param value
     * @return ResponseBean
     */
    public static ResponseBean create(String id, Object value) {
        ResponseBean responseBean = new ResponseBean();
        responseBean.setId(id);
        responseBean.setResult(value);
        return responseBean;
    }

    /**
     * 创建错误ResponseBean
     * @param id
     * @param error
     * @return ResponseBean
     */
    public static ResponseBean create(String id, ErrorBean error) {
        // Java picks this overload when the second argument's static type is ErrorBean, and also
        // for a bare null literal because ErrorBean is more specific than Object. An ErrorBean
        // held in an Object variable goes to the result overload instead.
        ResponseBean responseBean = new ResponseBean();
        responseBean.setId(id);
        responseBean.setError(error);
        return responseBean;
    }

    public ErrorBean getError() {
        return error;
    }

    public void setError(ErrorBean error) {
        this.error = error;
    }

    /**
     * 获取响应结果
     * @return
     */
    public Object getResult() {
        return value;
    }

    /**
     * 设置响应结果
     * @param result
     */
    public void setResult(Object result) {
        this.value = result;
    }
}
