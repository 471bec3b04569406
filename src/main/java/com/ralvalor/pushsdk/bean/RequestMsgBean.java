/*
 * Request bean for fetching list messages: user, starting message ID and count to fetch, all held
 * as strings with no validation.
 */
package com.ralvalor.pushsdk.bean;

/**
 * @Description: 列表消息的请求消息 Bean 类
 */
public class RequestMsgBean {

	private String user; // 用户ID
	/**
	 * The empty-string default keeps an unset start ID from being null.
	 */
	private String msgStartId = ""; // 起始消息ID
	/**
	 * Kept as a string, so nothing here parses it or checks its range.
	 */
	private String msgSize; // 要获取的消息数量
	
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getMsgStartId() {
		return msgStartId;
	}
	public void setMsgStartId(String msgStartId) {
		this.msgStartId = msgStartId;
	}
	public String getMsgSize() {
		return msgSize;
	}
	public void setMsgSize(String msgSize) {
		this.msgSize = msgSize;
	}
	
}
