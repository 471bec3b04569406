// 守护服务接口
package com.ralvalor.pushsdk.aidl;

interface IGuardService {
    void isRunningNPCPackage(String packageName);
    void unBindCon();
}
