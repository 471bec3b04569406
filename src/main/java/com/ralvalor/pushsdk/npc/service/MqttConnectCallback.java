/*
 * Contract for ping checks, connection-state queries and bind-failure reports.
 */
package com.ralvalor.pushsdk.npc.service;

public interface MqttConnectCallback {
	public void checkPing();
	
	public boolean isConnected();
	
	public void bindNpcFail();
}
