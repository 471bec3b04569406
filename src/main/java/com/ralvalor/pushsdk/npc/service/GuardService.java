/*
 * A bound service that exposes IGuardService over AIDL. Clients can report a package name or ask
 * the service to stop itself. When clients unbind, it checks whether the push service is running.
 * If it is not, and the app id read through ProviderUtil is not "0", it starts the
 * com.ralvalor.PushService action within its own package and then stops. START_NOT_STICKY means
 * the system does not recreate it after it is killed.
 */
package com.ralvalor.pushsdk.npc.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralvalor.pushsdk.NPCManager;
import com.ralvalor.pushsdk.aidl.IGuardService;
import com.ralvalor.pushsdk.utils.LogHelper;
import com.ralvalor.pushsdk.utils.ProviderUtil;

public class GuardService extends Service {
    private MyBinder mBinder;
    private String pg = "";
    private final String tag = "aidl";

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private class MyBinder extends IGuardService.Stub {
        @Override
        public void isRunningNPCPackage(String packageName) throws RemoteException {
            LogHelper.getHelper().d("npcs exist in packageName::" + packageName );
            pg = packageName;
        }

        @Override
        public void unBindCon() throws RemoteException {
           // Lets a bound client shut the guard down directly.
           stopSelf();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        // Built once here, so every onBind call returns the same binder.
        mBinder = new MyBinder();

    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The restart check runs before the default unbind handling.
        reStartNPCS();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void reStartNPCS() {
        if (NPCManager.isNPCService(this)) {
            LogHelper.getHelper().i("GuardService:npcs exist, don't restart npcs");
        } else {
            String appId = null;
            try {
                // A RemoteException leaves appId null, which does not equal "0", so the restart
                // still goes ahead.
                appId = ProviderUtil.getPushNotifyBinder(this, getPackageName()).getAppId();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if ("0".equalsIgnoreCase(appId)) {
                return;
            }
            LogHelper.getHelper().i("GuardService:npcs not exist , restart npcs");
            Intent intent = new Intent();
            // Setting the package keeps the start request inside this app.
            intent.setPackage(this.getPackageName());
            intent.setAction("com.ralvalor.PushService");
            startService(intent);
            stopSelf();
        }
    }
}
