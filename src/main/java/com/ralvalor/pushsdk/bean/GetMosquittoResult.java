/*
 * Pairs a result string res with a Mosquitto object through plain getters and setters, with no
 * checks.
 */
package com.ralvalor.pushsdk.bean;

public class GetMosquittoResult {

	private String res;
	private Mosquitto mosquitto;

	public String getRes() {
		return res;
	}

	public void setRes(String res) {
		this.res = res;
	}

	public Mosquitto getMosquitto() {
		return mosquitto;
	}

	public void setMosquitto(Mosquitto mosquitto) {
		this.mosquitto = mosquitto;
	}

}
