/*
 * Checks that subTopic returns its code, keeps the topic in shared preferences, has the web API
 * pull the topic's history, and makes the broker log mention the topic.
 */
package com.ralvalor.pushsdk;

import android.app.Application;

import com.ralvalor.pushsdk.utils.SharedPreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 3: subTopic stores the topic, subscribes it on the broker and pulls its history. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

    @Test
    public void subTopicStoresSubscribesAndPulls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (PushHosts hosts = new PushHosts(app)) {
            hosts.connect();
            assertEquals(30020, PushClient.subTopic(app, "app1/news"));
            assertTrue(SharedPreUtils.getPushTopics(app).contains("app1/news"));
            // The pull runs asynchronously, so it is awaited; the broker log is read afterwards
            // without waiting.
            PushHosts.await("history pull", () -> hosts.webApi.pulls().contains("app1/news"));
            assertTrue(hosts.brokerLog().contains("app1/news"));
        }
    }
}
