/*
 * Publishes kick notices on @SYS/notice topics. A notice for another client id must leave the app
 * bound and still receiving. A notice for app1 must report 10005, clear the bind state and stop
 * delivery on app1/news. Messages on the default app1/npc topic still arrive after the kick.
 */
package com.ralvalor.pushsdk;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 10: a notice for the own client id unbinds the app and drops its topics; one for another id changes nothing. */
@RunWith(RobolectricTestRunner.class)
public class KickOffTest {

    @Test
    public void ownNoticeUnbindsOtherNoticeDoesNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (PushHosts hosts = new PushHosts(app)) {
            hosts.connect();
            hosts.subscribe("app1/news");
            hosts.subscribe("@SYS/notice/app1");
            hosts.subscribe("@SYS/notice/other");
            assertTrue(PushClient.getPushBindState(app));

            hosts.webApi.publish("@SYS/notice/other", "kick");
            // This message arrives only after the other notice was handled, so the bind-state
            // check that follows it is meaningful.
            hosts.webApi.push("app1/news", "still bound", 5);
            PushHosts.await("message after the other notice", () -> hosts.received.contains("still bound"));
            assertTrue(PushClient.getPushBindState(app));
            // 10005 is the code reported on a kick, and it must not appear for a notice aimed at
            // another id.
            assertFalse(hosts.received.contains("10005"));

            hosts.webApi.publish("@SYS/notice/app1", "kick");
            PushHosts.await("code 10005", () -> hosts.received.contains("10005"));
            assertFalse(PushClient.getPushBindState(app));
            hosts.webApi.push("app1/news", "after the kick", 5);
            // The default-topic message acts as a marker: once it is received, the earlier news
            // push has had its chance to arrive.
            hosts.webApi.push("app1/npc", "default topic", 5);
            PushHosts.await("default topic", () -> hosts.received.contains("default topic"));
            // The test waits a while longer before asserting, so a late news message would still
            // be caught.
            PushHosts.settle();
            assertFalse(hosts.received.contains("after the kick"));
        }
    }
}
