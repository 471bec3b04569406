/*
 * Serializable message carried between the push service and an app, holding an ID, content text,
 * type, expiry, topic and pg behind descriptively named accessors.
 */
package com.ralvalor.pushsdk.bean;

import java.io.Serializable;

/**
 * @Description: 推送服务和应用之间交互的Bean服务
 */
public class NotifyBean implements Serializable {
	// 短字段名是序列化后的键名，需保持不变
	private long i;
	private String c = "";
	/**
	 * Defaults: type -1 and content empty, while id and exp start at 0 and topic and pg at null.
	 */
	private int t = -1;
	private long e;
	private String topic;
	private String pg;

	/**
	 * The accessors map long names to the short fields, e.g. getContext reads c.
	 */
	public String getContext() {
		return c;
	}

	public void setContext(String context) {
		this.c = context;
	}

	public int getType() {
		return t;
	}

	public void setType(int type) {
		this.t = type;
	}

	public long getId() {
		return i;
	}

	public void setId(long id) {
		this.i = id;
	}

	public long getExp() {
		return e;
	}

	public void setExp(long exp) {
		this.e = exp;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getPg() {
		return pg;
	}

	public void setPg(String pg) {
		this.pg = pg;
	}
	
}
