/*
 * Binds other clients to an AIDL interface and, on creation, makes sure the app's push service is
 * running. onCreate builds the binder first, then starts the service by its action if no matching
 * service runs and stops itself right after. The binder forwards a topic and message to the
 * PushClientManager singleton, stores a package name in pg, or ends the whole process.
 */
package com.ralvalor.pushsdk.npc.aidl;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralvalor.pushsdk.PushClientManager;
import com.ralvalor.pushsdk.npc.npcs.util.NPCManager;
import com.ralvalor.pushsdk.utils.LogHelper;

public class GuardService extends Service {

    private final String tag = "aidl";

    private final String MQTTS_ACTION = "com.ralvalor.MqttService";

    /**
     * Created in onCreate, which Android runs before onBind, so onBind hands out this instance.
     */
    private GuardService.MyBinder mBinder;

    private String pg = "";

    public GuardService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private class MyBinder extends IMyService.Stub {

        @Override
        public int sendMSG(String topic, String message) throws RemoteException {

            // The int from the PushClientManager singleton goes back to the remote caller
            // unchanged.
            int result = PushClientManager.getInstance(GuardService.this).getNotifyStr(topic,message,"");

            return result;
        }

        @Override
        public void isRunningNPCPackage(String packageName) throws RemoteException {

            LogHelper.getHelper().d("npcs exist in packageName::" + packageName);

            pg = packageName;
        }

        @Override
        public void unBindCon() throws RemoteException {
            GuardService.this.stopSelf();
            // System.exit ends the whole process, not only this service, so every other component
            // in the process stops too.
            System.exit(0);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new GuardService.MyBinder();

        reStartNPCS();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate this service after killing it,
        // unless new start intents arrive.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void reStartNPCS() {

        // If the push service is already running, this service stays up to serve bind requests.
        if (NPCManager.isNPCService(this)) {
            LogHelper.getHelper().i("GuardService:npcs exist, don't restart npcs");
            return;
        }

        LogHelper.getHelper().i("GuardService:npcs not exist , restart npcs");

        Intent intent = new Intent();
        // Limiting the intent to this app's own package makes it explicit enough for startService
        // on Android 5.0 and later.
        intent.setPackage(this.getPackageName());
        intent.setAction(MQTTS_ACTION);
        this.startService(intent);

        // After handing off to the push service, this service has nothing left to do and stops.
        this.stopSelf();
    }
}
