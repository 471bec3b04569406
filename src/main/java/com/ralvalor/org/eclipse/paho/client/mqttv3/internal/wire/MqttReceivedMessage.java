package com.ralvalor.org.eclipse.paho.client.mqttv3.internal.wire;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Received message that also carries the MQTT packet identifier, which stays 0 until setMessageId
 * is called.
 */
public class MqttReceivedMessage extends MqttMessage {
	private int messageId;
	public void setMessageId(int msgId) {
		messageId = msgId;
	}	
	public int getMessageId() {
		return messageId;		
	}

    /**
     * Set the "DUP" flag for received MQTT messages. So that it calling customer
     * know this message is possible re-send and duplicate message.
     *
     * <p>
     *     DUP is only used when QoS is greater than zero(0).
     * </p>
     *
     * @param value boolean true then DUP is set
     */
    @Override
    public void setDuplicate(boolean value) {
        // Adds no behaviour of its own; the flag is stored exactly as the parent class stores it.
        super.setDuplicate(value);
    }
}
