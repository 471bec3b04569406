/*
 * Result of a list-message request: an int status value plus an array of MsgBean entries.
 */
package com.ralvalor.pushsdk.bean;

/**
 * @Description: 列表消息的结果
 */
public class RequestMsgResult {

	/**
	 * These constants are strings while value is an int, so comparing needs a conversion, e.g. "1"
	 * parsed gives 1.
	 */
	public static final String VALUE_HAVE_MSG = "1"; // 有消息返回状态值
	public static final String VALUE_NOMORE_MSG = "0"; // 返回消息已到最后

	private int value; // 结果状态值，0、1
	private MsgBean[] data;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public MsgBean[] getData() {
		return data;
	}

	public void setData(MsgBean[] data) {
		this.data = data;
	}

}
