/*
 * Runs checkPushOnline in two states. While connected, it must send a PINGREQ that the broker
 * logs. After the service is destroyed and the broker logs the DISCONNECT, it must reconnect. The
 * reconnect shows as a second 10000 code and a true connection state from the push-work binder.
 */
package com.ralvalor.pushsdk;

import android.app.Application;

import com.ralvalor.pushsdk.aidl.IPushWork;
import com.ralvalor.pushsdk.utils.ProviderUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9: checkPushOnline pings the broker while connected and reconnects when not. */
@RunWith(RobolectricTestRunner.class)
public class CheckOnlineTest {

    @Test
    public void pingsWhenConnectedReconnectsWhenNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (PushHosts hosts = new PushHosts(app)) {
            hosts.connect();
            PushHosts.ageConnection();
            PushClient.checkPushOnline(app);
            PushHosts.await("ping", () -> hosts.brokerLog().contains("Received PINGREQ from app1"));

            // The binder is taken before the service is destroyed, so the same object can be asked
            // for the connection state once the client reconnects.
            IPushWork work = ProviderUtil.getPushWorkBinder(app, app.getPackageName());
            hosts.service.destroy();
            PushHosts.await("disconnect", () -> hosts.brokerLog().contains("Received DISCONNECT from app1"));
            PushClient.checkPushOnline(app);
            // Two 10000 codes are expected: one from the first connect and one from the reconnect.
            PushHosts.await("reconnect", () -> PushHosts.count(hosts.received, "10000") == 2);
            PushHosts.await("connected", work::getConnState);
        }
    }
}
