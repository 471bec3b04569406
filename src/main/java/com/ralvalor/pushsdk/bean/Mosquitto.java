/*
 * Holds the connection settings for the push broker: client ID, host, port, a service flag, the
 * message decryption key, the session-cleaning choice, and the keepalive and connection timeout in
 * seconds. Host, port, flag and key have getters only in this class. The client ID, cleanSession,
 * keepalive and connectionTimeout can also be changed through setters.
 */
package com.ralvalor.pushsdk.bean;

/**
 * @Description: 推送服务（mos）连接信息
 */
public class Mosquitto {

	private String clientID; // 客户端ID
	private String host; // 推送服务地址
	private int port; // 推送服务端口
	private String flag; // 服务标记
	private String key; // 消息解密密钥，"-1"为不加密
	private boolean cleanSession; // 是否清除会话
	private int keepalive; // 心跳时长（秒）
	private int connectionTimeout; // 连接超时（秒）

	public String getClientID() {
		return clientID;
	}
	public void setClientID(String clientID) {
		this.clientID = clientID;
	}
	public String getHost() {
		return host;
	}
	public int getPort() {
		return port;
	}
	public String getFlag() {
		return flag;
	}
	public String getKey() {
		return key;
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

}
