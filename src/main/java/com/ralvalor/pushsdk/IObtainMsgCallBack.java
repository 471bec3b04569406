/*
 * Declares the callback that is handed each parsed notification bean.
 */
package com.ralvalor.pushsdk;

import com.ralvalor.pushsdk.bean.NotifyBean;

public interface IObtainMsgCallBack {
	void onMsgGet(NotifyBean notifyData);
}
