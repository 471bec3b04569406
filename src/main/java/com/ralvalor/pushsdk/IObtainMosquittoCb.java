/*
 * Declares the callback that receives the result of asking for a server address, with a failure
 * path and a default client id.
 */
package com.ralvalor.pushsdk;

import com.ralvalor.pushsdk.bean.Mosquitto;

public interface IObtainMosquittoCb {
	// 调用成功
	void onResultGet(Mosquitto mos, String npsId);

	// 调用失败
	void onResulFail(String msg);

	// 默认的客户端号
	static final String NO_CLIENTID = "-1";
}
