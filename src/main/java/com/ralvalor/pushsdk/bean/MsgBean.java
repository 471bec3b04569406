package com.ralvalor.pushsdk.bean;

/**
 * @Description: 推送消息内容 Bean 类
 */
public class MsgBean {

	private long id; // 消息ID
	private String con; // 消息内容
	private long exp; // 过期时间

	public long getId() {
		return id;
	}
	public String getCon() {
		return con;
	}
	public long getExp() {
		return exp;
	}

}
