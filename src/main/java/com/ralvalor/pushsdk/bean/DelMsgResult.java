package com.ralvalor.pushsdk.bean;

/**
 * @Description: 删除列表消息的结果
 */
public class DelMsgResult {
}
