package com.ralvalor.pushsdk;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/** Job 5: the history pull after subscribing and a type-2 signal fetch stored messages, delete them and hand them to the app. */
@RunWith(RobolectricTestRunner.class)
public class PullMessageTest {

    @Test
    public void historyPullAndSignalDeliverStoredMessages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (PushHosts hosts = new PushHosts(app)) {
            hosts.connect();
            hosts.webApi.push("app1/news", "while away", 2);
            hosts.subscribe("app1/news");
            PushHosts.await("history", () -> hosts.received.contains("while away"));
            // the SDK pulls a topic at most once in 100 ms
            Thread.sleep(200);
            hosts.webApi.push("app1/news", "signalled", 2);
            PushHosts.await("signalled", () -> hosts.received.contains("signalled"));
            assertTrue(hosts.webApi.stored("app1/news").isEmpty());
        }
    }
}
