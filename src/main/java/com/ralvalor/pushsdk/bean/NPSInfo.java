package com.ralvalor.pushsdk.bean;

/**
 * @Description: NPS信息
 */
public class NPSInfo {
}
