// 守护服务接口
package com.ralvalor.pushsdk.npc.aidl;

interface IMyService {
    int sendMSG(String topic, String message);
    void isRunningNPCPackage(String packageName);
    void unBindCon();
}
