/*
 * Checks that stopPush and startPush act only on this app's topics. A second package subscribes
 * through the same binder, and its messages must keep arriving as broadcasts to that package while
 * this app's push is off. After the start, a new history pull for this app's topic shows that it
 * was subscribed again, and a fresh message arrives.
 */
package com.ralvalor.pushsdk;

import android.app.Application;
import android.content.Intent;

import com.ralvalor.pushsdk.utils.ProviderUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: stopPush unsubscribes the app's topics (and only its own) and switches push off; startPush subscribes them again. */
@RunWith(RobolectricTestRunner.class)
public class StopStartPushTest {

    @Test
    public void stopAndStartPush() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (PushHosts hosts = new PushHosts(app)) {
            hosts.connect();
            hosts.subscribe("app1/news");
            // a topic another package subscribed through the same service
            PushHosts.answerGuardBind(app, hosts.guard, "com.other");
            ProviderUtil.getPushWorkBinder(app, app.getPackageName())
                    .subTopic(Collections.singletonList("other/news"), "com.other");
            // The web API's pull for the other topic shows that its subscription went through
            // before push is stopped.
            PushHosts.await("other package's topic", () -> hosts.webApi.pulls().contains("other/news"));

            // The expected return codes of stopPush and of a subTopic while stopped; push state
            // reads false in between.
            assertEquals(30060, PushClient.stopPush(app));
            assertFalse(PushClient.getPushState(app));
            assertEquals(30023, PushClient.subTopic(app, "app1/sport"));
            hosts.webApi.push("app1/news", "while stopped", 5);
            hosts.webApi.push("other/news", "for the other app", 5);
            // Waiting until the other package's message arrives gives the broker time to deliver
            // both pushes; settle then adds a further pause before the absence check.
            PushHosts.await("the other package's message", () -> shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(i -> "com.other".equals(i.getPackage()) && "for the other app".equals(i.getStringExtra("c"))));
            PushHosts.settle();
            assertFalse(hosts.received.contains("while stopped"));

            // Pulls are counted before the start, so the await below needs a new pull rather than
            // the one left from the first subscribe.
            int pulls = PushHosts.count(hosts.webApi.pulls(), "app1/news");
            assertEquals(30050, PushClient.startPush(app));
            assertTrue(PushClient.getPushState(app));
            PushHosts.await("subscribed again", () -> PushHosts.count(hosts.webApi.pulls(), "app1/news") > pulls);
            hosts.webApi.push("app1/news", "started", 5);
            PushHosts.await("message after start", () -> hosts.received.contains("started"));
        }
    }
}
