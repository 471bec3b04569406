package com.ralvalor.pushsdk;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** Job 4: a direct message reaches the app with its text, topic and id; type 1 is then deleted on the web API. */
@RunWith(RobolectricTestRunner.class)
public class DirectMessageTest {

    @Test
    public void directMessagesReachTheAppAndType1IsDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (PushHosts hosts = new PushHosts(app)) {
            hosts.connect();
            hosts.subscribe("app1/news");
            long kept = hosts.webApi.push("app1/news", "cached", 4);
            PushHosts.await("type 4", () -> hosts.received.contains("cached"));
            long id = hosts.webApi.push("app1/news", "direct", 1);
            PushHosts.await("type 1", () -> hosts.received.contains("direct"));
            assertEquals(Long.valueOf(id), hosts.ids.get(hosts.ids.size() - 1));
            // type 1 is deleted from its id on, type 4 stays
            PushHosts.await("delete", () -> !hosts.webApi.stored("app1/news").contains(id));
            assertEquals(Collections.singletonList(kept), hosts.webApi.stored("app1/news"));
        }
    }
}
