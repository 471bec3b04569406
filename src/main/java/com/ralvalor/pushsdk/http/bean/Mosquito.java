/*
 * Holds the connection details that IPushManager.getConnid wraps in its Result and that
 * IObtainMosquittoCb.onResultGet hands to callers. The values sit in plain fields with paired
 * accessors. Nothing is validated or derived, so each getter returns exactly what its setter
 * stored, and strings stay null until set. toString lists every field, so any value held here
 * appears verbatim wherever the object is printed or logged.
 */
package com.ralvalor.pushsdk.http.bean;

/**
 * 绑定响应信息类
 */
public class Mosquito {
    private String cid;
    private String k;
    private String ent;
    private String st;

    private String hi;
    /**
     * A primitive int, so a missing value reads as 0 instead of null. The same holds for po,
     * keepalive and connectionTimeout, while cleanSession defaults to false.
     */
    private int pi;
    private String ho;
    private int po;

    private String ss;
    private String mf;
    private boolean cleanSession;
    private int keepalive;
    private int connectionTimeout;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getK() {
        return k;
    }

    public void setK(String k) {
        this.k = k;
    }

    public String getEnt() {
        return ent;
    }

    public void setEnt(String ent) {
        this.ent = ent;
    }

    public String getHi() {
        return hi;
    }

    public void setHi(String hi) {
        this.hi = hi;
    }

    public int getPi() {
        return pi;
    }

    public void setPi(int pi) {
        this.pi = pi;
    }

    public String getHo() {
        return ho;
    }

    public void setHo(String ho) {
        this.ho = ho;
    }

    public int getPo() {
        return po;
    }

    public void setPo(int po) {
        this.po = po;
    }

    public String getSs() {
        return ss;
    }

    public void setSs(String ss) {
        this.ss = ss;
    }

    public String getMf() {
        return mf;
    }

    public void setMf(String mf) {
        this.mf = mf;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public void setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    public int getKeepalive() {
        return keepalive;
    }

    public void setKeepalive(int keepalive) {
        this.keepalive = keepalive;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes but numbers and the boolean are not, so an unset
        // cid prints as cid='null' and an unset pi prints as pi=0.
        return "Mosquito{" +
                "cid='" + cid + '\'' +
                ", k='" + k + '\'' +
                ", ent='" + ent + '\'' +
                ", st='" + st + '\'' +
                ", hi='" + hi + '\'' +
                ", pi=" + pi +
                ", ho='" + ho + '\'' +
                ", po=" + po +
                ", ss='" + ss + '\'' +
                ", mf='" + mf + '\'' +
                ", cleanSession=" + cleanSession +
                ", keepalive=" + keepalive +
                ", connectionTimeout=" + connectionTimeout +
                '}';
    }
}
