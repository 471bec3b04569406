/*
 * Request bean for deleting list messages: user, starting message ID and delete count, all held as
 * strings and set through plain setters without checks.
 */
package com.ralvalor.pushsdk.bean;

/**
 * @Description: 删除列表消息的请求消息 Bean 类
 */
public class DelMsgBean {

	private String user; // 用户ID
	/**
	 * Starts as the empty string rather than null, so an unset start ID still reads as a value.
	 */
	private String msgStartId = ""; // 起始消息ID
	private String delMsgSize; // 要删除消息的数量
	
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
	public String getDelMsgSize() {
		return delMsgSize;
	}
	/**
	 * Despite the parameter name, this writes delMsgSize.
	 */
	public void setDelMsgSize(String msgSize) {
		this.delMsgSize = msgSize;
	}
	
}
