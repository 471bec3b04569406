package com.ralvalor.pushsdk;

import android.app.Application;

import com.ralvalor.pushsdk.utils.SharedPreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 2: the service looks the broker up, connects, subscribes its default topics, binds and re-subscribes stored topics. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void initConnectsBindsAndResubscribesStoredTopics() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (PushHosts hosts = new PushHosts(app)) {
            assertEquals(30010, PushClient.init(app, "app1", "user1", "key1"));
            SharedPreUtils.saveTopics(app, Collections.singletonList("app1/stored"));
            hosts.startRequestedService();

            PushHosts.await("connection", () -> hosts.received.contains("10000"));
            assertEquals(Collections.singletonList("app1"), hosts.webApi.lookups());
            assertTrue(hosts.brokerLog().contains("New client connected from 127.0.0.1"));
            PushHosts.await("bind", () -> !hosts.webApi.bindings().isEmpty());
            Map<String, String> binding = hosts.webApi.bindings().get(0);
            assertEquals("app1", binding.get("connId"));
            assertEquals("user1", binding.get("userId"));
            assertEquals("app1", SharedPreUtils.getConnid(app));
            // after the bind the stored topic is subscribed again, and its history pulled
            PushHosts.await("stored topic", () -> hosts.webApi.pulls().contains("app1/stored"));
            // the default topic <client id>/npc is subscribed
            hosts.webApi.push("app1/npc", "to the client", 4);
            PushHosts.await("message on the default topic", () -> hosts.received.contains("to the client"));
        }
    }
}
