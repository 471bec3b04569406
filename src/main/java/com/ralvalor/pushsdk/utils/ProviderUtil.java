/*
 * Gets the remote binders of the two providers. Each method builds a content URI from a package
 * name, calls the provider with the matching method name, and wraps the returned binder with the
 * AIDL asInterface. The result is null when the provider can't be reached or returns nothing.
 */
package com.ralvalor.pushsdk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.ralvalor.pushsdk.aidl.IPushNotify;
import com.ralvalor.pushsdk.aidl.IPushWork;

/**
 *  功能： 通过Provider获取回调接口的binder
 *
 */
public class ProviderUtil {
    /**
     * 获取推送服务回调用户接口
     */
    public static IPushNotify getPushNotifyBinder(Context context, String pakagename) {
        IPushNotify mPushBinder = null;
        String uri = "content://" + pakagename + ".provider.NotifyProvider";
        Uri mUri = Uri.parse(uri);
        ContentResolver mContentResolver = context.getContentResolver();
        Bundle result = null;
        try {
            result = mContentResolver.call(mUri, "GetPushNotifyBinder", null, null);
        } catch (Exception e) {
            LogHelper.getHelper().d(e.getMessage());
        }
        if (result != null) {
            // The key must match the one NotifyProvider.call stores the binder under.
            mPushBinder = IPushNotify.Stub.asInterface(result.getBinder("pushNotifyBinder"));
        }
        return mPushBinder;
    }

    /**
     * 获取xpush对组件级处理接口
     */
    public static IPushWork getPushWorkBinder(Context context, String pakagename) {
        IPushWork mPushBinder = null;
        String uri = "content://" + pakagename + ".provider.PushFuncProvider";
        Uri mUri = Uri.parse(uri);
        ContentResolver mContentResolver = context.getContentResolver();
        Bundle result = null;
        try {
            result = mContentResolver.call(mUri, "GetPushWorkBinder", null, null);
        } catch (Exception e) {
            LogHelper.getHelper().d(e.getMessage());
        }
        if (result != null) {
            mPushBinder = IPushWork.Stub.asInterface(result.getBinder("pushWorkBinder"));
        }
        return mPushBinder;
    }
}
