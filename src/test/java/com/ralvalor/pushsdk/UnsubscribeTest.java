/*
 * Subscribes two topics, unsubscribes one, and then checks the stored list, the broker's log, and
 * delivery: the remaining topic still receives messages and the removed one does not.
 */
package com.ralvalor.pushsdk;

import android.app.Application;

import com.ralvalor.pushsdk.utils.SharedPreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Job 6: unsubscribe removes the stored topic and unsubscribes it on the broker. */
@RunWith(RobolectricTestRunner.class)
public class UnsubscribeTest {

    @Test
    public void unsubscribeRemovesTheTopic() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (PushHosts hosts = new PushHosts(app)) {
            hosts.connect();
            // The second topic acts as a marker: once its message arrives, an earlier message on
            // the removed topic would have had its chance to arrive too.
            hosts.subscribe("app1/news");
            hosts.subscribe("app1/sport");
            assertEquals(30030, PushClient.unsubscribe(app, "app1/news"));
            assertFalse(SharedPreUtils.getPushTopics(app).contains("app1/news"));
            // Waits for the broker log line recording the unsubscribe from client app1.
            PushHosts.await("broker unsubscribe", () -> hosts.brokerLog().contains("Received UNSUBSCRIBE from app1"));
            hosts.webApi.push("app1/news", "gone", 4);
            hosts.webApi.push("app1/sport", "still here", 4);
            // gone is published before still here, so awaiting still here and then settling leaves
            // time for any stray delivery of gone before the check.
            PushHosts.await("other topic", () -> hosts.received.contains("still here"));
            PushHosts.settle();
            assertFalse(hosts.received.contains("gone"));
        }
    }
}
