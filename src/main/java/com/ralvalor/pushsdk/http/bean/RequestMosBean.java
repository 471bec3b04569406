/*
 * Carries an appId and an Ext object on top of RequestBean. setExt takes only the raw kswitch
 * string and builds a fresh Ext around it.
 */
package com.ralvalor.pushsdk.http.bean;

/**
 * 获取绑定mosquitto端口的请求实体类
 */
public class RequestMosBean extends RequestBean {
    
    private String appId;
    
    private Ext ext;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Ext getExt() {
        return ext;
    }

    /**
     * Replaces the whole Ext on every call, so an Ext obtained earlier from getExt keeps its old
     * kswitch. getExt returns null until the first call.
     */
    public void setExt(String kswitch) {
        this.ext = new Ext(kswitch);
    }

    class Ext {
        
        private String kswitch;
        
        public Ext(String kswitch) {
            setKswitch(kswitch);
        }

        /**
         * 获取密钥开关
         * @return
         */
        public String getKswitch() {
            return kswitch;
        }

        /**
         * 设置密钥开关
         * @param kswitch
         */
        public void setKswitch(String kswitch) {
            this.kswitch = kswitch;
        }
    }
}
